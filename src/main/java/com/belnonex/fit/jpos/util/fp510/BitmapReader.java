/*
 * Decodes an uncompressed Windows BMP with 1, 4, 8 or 24 bits per pixel and a 40-byte info header,
 * read either from a file through read() or from a byte array through readMemory(), into pix: a
 * top-down array of 0xAARRGGBB ints, width times height long. Both paths run the same four steps
 * in a fixed order: file header, info header, color table, then pixel rows. Each step fills fields
 * the next one needs: bfOffBits sizes the color table, widthbytes sizes each row, and rgbquad maps
 * palette indices to colors. The dithering and resize methods then turn pix into per-pixel 0/1
 * arrays, pixMono for black dots and pixColor for the second color. Callers fetch these with
 * getPixMono/getPixColor and read the matching size from getWidth/getHeight.
 */
package com.belnonex.fit.jpos.util.fp510;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * ビットマップファイル読み取りクラス。 ビットマップをファイルまたはバッファから読み込む
 */
public class BitmapReader extends BitmapHeader {

	/**
	 * @uml.property name="_file"
	 * @uml.associationEnd 
	 */
	private File _file;
	/**
	 * @uml.property name="_fis"
	 * @uml.associationEnd 
	 */
	private FileInputStream _fis;
	/**
	 * @uml.property name="_byteArray"
	 * @uml.associationEnd 
	 */
	private ByteArrayOutputStream _byteArray;
	/**
	 * Read position in the array given to readMemory; each Memory step advances it past what it
	 * consumed, so those steps only work in the order readMemory calls them.
	 */
	private int byteOffset = 0;

	/**
	 * Color table as opaque 0xFFRRGGBB ints indexed by the palette index of 1, 4 and 8 bit pixels;
	 * entries the file does not supply stay 0.
	 */
	private int rgbquad[];
	/**
	 * @uml.property name="pix"
	 */
	private int pix[];
	/**
	 * @uml.property name="pixMono"
	 */
	private int pixMono[];
	/**
	 * @uml.property name="pixColor"
	 */
	private int pixColor[];
	/**
	 * @uml.property name="bitmapWidth"
	 */
	private int bitmapWidth;
	/**
	 * @uml.property name="bitmapHeight"
	 */
	private int bitmapHeight;
	/**
	 * Bytes per stored row including padding to a 4-byte boundary, set by checkBitmapSize; e.g.
	 * width 10 at 24 bits is 30 bytes of data padded to 32.
	 */
	private int widthbytes;

	/**
	 * RGB値からモノクロに変換するための閾値を示す配列。 8x8ドットのマトリクスの各セルで示すRGB(
	 * R+G+B ) の限界値を示す配列。
	 */
	int pattern[][] = { 
			{ 0, 384, 96, 480, 24, 408, 120, 504 },
			{ 576, 192, 672, 288, 600, 216, 696, 312 }, 
			{ 144, 528, 48, 432, 168, 552, 72, 456 },
			{ 720, 336, 624, 240, 744, 360, 648, 264 }, 
			{ 36, 420, 132, 516, 12, 396, 108, 492 },
			{ 612, 228, 708, 324, 588, 204, 684, 300 }, 
			{ 180, 564, 84, 468, 156, 540, 60, 444 },
			{ 756, 372, 660, 276, 732, 348, 636, 252 } 
	};

	/**
	 * @param file
	 */
	public BitmapReader(File file) {
		// Nothing is opened here; the file is only read when read() is called.
		_byteArray = new ByteArrayOutputStream();
		this._file = file;
	}

	/**
	 * read BitmapFileHeader and BitmapInfoHeader from file
	 * 
	 * @exception IOException
	 */
	public void read() throws IOException {
		// The stream is shared with the helper steps through _fis, and the finally block closes it
		// even when a header check throws.
		_fis = new FileInputStream(_file);

		try {
			readFileHeader();
			readInfoHeader();
			readRGBQuad();
			readBitmap();
		} finally {
			_fis.close();
		}
	}

	/**
	 * read BitmapFileHeader and BitmapInfoHeader from byte array
	 * 
	 * @exception IOException
	 */
	public void readMemory(byte data[]) throws IOException {
		// data must hold the whole BMP image starting with the file header; size checks use
		// data.length in place of the file length.
		readFileHeaderMemory(data);
		readInfoHeaderMemory(data);
		readRGBQuadMemory(data);
		readBitmapMemory(data);
	}

	/**
	 * カラーをモノクロ(1bit)にする
	 */
	public void ditheringMonoColor() {
		int col;
		int R;
		int G;
		int B;
		int intensity;
		int x, y;
		int th;
		
		// Starts all zero, so only pixels darker than their threshold become 1; pix itself is left
		// unchanged.
		int[] reducePix = new int[bitmapWidth * bitmapHeight];

		//全体走査
		for (y = 0; y < bitmapHeight; ++y) {
			for (x = 0; x < bitmapWidth; ++x) {
				//RGB抽出
				col = pix[y * bitmapWidth + x];
				R = (col >> 16) & 0xff; //R抽出
				G = (col >> 8) & 0xff; //G抽出
				B = col & 0xff; //B抽出
				intensity = R + G + B; //合計値

				// The threshold comes from the 8x8 table by (x mod 8, y mod 8), so one flat color
				// produces a repeating dot pattern; e.g. gray 0x808080 sums to 384, which gives no
				// dot where th is 0 and a dot where th is 576.
				th = pattern[x & 7][y & 7]; //閾値取得
				//閾値未満であれば
				if (intensity < th || intensity <= 0) {
					// R+G+B runs 0..765 and the thresholds run 0..756 in steps of 12, so pure
					// white is never a dot; the intensity <= 0 term makes pure black a dot even in
					// the cell whose threshold is 0.
					reducePix[y * bitmapWidth + x] = 1;
				}
			}
		}

		//ピクセルデータセット
		pixMono = reducePix;
	}

	/**
	 * カラーを２色(1bit)にする
	 */
	public void dithering2Color() {
		int col;
		int x, y;

		// Alpha is ignored: pure white sets neither array, pure black sets only pixMono, and any
		// other color (e.g. 0xFF0000) sets only pixColor, so no pixel is 1 in both.
		int[] reducePixMono = new int[bitmapWidth * bitmapHeight];
		int[] reducePixColor = new int[bitmapWidth * bitmapHeight];

		//全体走査
		for (y = 0; y < bitmapHeight; ++y) {
			for (x = 0; x < bitmapWidth; ++x) {
				col = pix[y * bitmapWidth + x];
				// 白の場合（0x00ffffff）
				if ((col & 0x00ffffff) == 0x00ffffff) {
					reducePixMono[y * bitmapWidth + x] = 0;
					reducePixColor[y * bitmapWidth + x] = 0;
					// 黒の場合（0x00000000）
				} else if ((col & 0x00ffffff) == 0x000000) {
					reducePixMono[y * bitmapWidth + x] = 1;
					reducePixColor[y * bitmapWidth + x] = 0;
					// その他の場合
				} else {
					reducePixMono[y * bitmapWidth + x] = 0;
					reducePixColor[y * bitmapWidth + x] = 1;
				}
			}
		}

		//変換
		pixMono = reducePixMono;
		pixColor = reducePixColor;
	}

	/**
	 * 拡大/縮小
	 * 
	 * @param afterWidth 変更後の幅
	 */
	public void resizePix(int afterWidth) {
		// Nearest-neighbour scaling that keeps the aspect ratio with a truncated height; e.g.
		// 640x480 resized to width 320 gives 240 rows.
		int x = 0, y = 0; //元イメージ上の座標
		//変更後の高さ
		int afterHeight = (int)(((double)afterWidth / (double)bitmapWidth) * bitmapHeight);			
		//新規イメージ
		int[] resize = new int[afterWidth * afterHeight];
		// Kept after the loop: once it ends, i equals afterHeight - 1 (for afterHeight of at least
		// 1), and the last-row pass and the corner write use that row.
		int i; //修正後イメージの行
		
		// 全体走査
		// 修正後イメージの座標を元イメージに当てはめて走査
		for (i = 0; i < afterHeight - 1; ++i) {
			// Covers columns 0..afterWidth-2; the last column of each output row is copied
			// separately from the last pixel of source row y.
			for (int j = 0; j < afterWidth - 1; ++j) {
				//イメージ上の座標
				x = (int)(((double)bitmapWidth / (double)afterWidth) * j);
				y = (int)(((double)bitmapHeight / (double)afterHeight) * i);
				//対象座標が元イメージのサイズを超えていなければ小数点以下切り捨てで当てはめ
				if(x < bitmapWidth && y < bitmapHeight) {
					resize[i * afterWidth + j] = pix[y * bitmapWidth + x];
				}
			}
			//X軸最後を処理
			resize[(i + 1) * afterWidth - 1] = pix[(y + 1) * bitmapWidth - 1];
		}

		//Y軸最後処理
		for(int j = 0; j < afterWidth - 1; ++j) {
			//イメージ上の座標
			x = (int)(((double)bitmapWidth / (double)afterWidth) * j);
			//X軸が元イメージのサイズを超えていなければ小数点以下切り捨てで当てはめ
			if(x < bitmapWidth) {
				// The last output row always samples the last source row, so the bottom edge of
				// the image is kept.
				resize[i * afterWidth + j] = pix[(bitmapHeight - 1) * bitmapWidth + x];
			}
		}
		
		// X,Y軸最後を処理
		resize[(i + 1) * afterWidth - 1] = pix[bitmapHeight * bitmapWidth - 1];

		//修正後のピクセルにセット
		pix = resize;
		
		//幅、高さを変更
		bitmapWidth = afterWidth;
		// From here on the dimensions describe the resized pix, so later dithering calls walk the
		// new size.
		bitmapHeight = afterHeight;
	}

	/**
	 * 画像を拡大/縮小して画像データをドット（構成色：黒）に変更する
	 * 
	 * @param afterWidth
	 *            変換後の画像の幅
	 */
	public void resizeDitherPixMono(int afterWidth) {
		// Combines the resize mapping with the same threshold test as ditheringMonoColor and
		// writes only pixMono; pix is not replaced, only the dimensions change.
		int col, R, G, B, intensity, th;
		int x = 0, y = 0; //元イメージ上の座標
		//変更後の高さ
		int afterHeight = (int)(((double)afterWidth / (double)bitmapWidth) * bitmapHeight);			
		//新規イメージ
		int[] reducePix = new int[afterWidth * afterHeight];
		// As in resizePix, i ends at afterHeight - 1 and selects the row written by the last-row
		// pass and the corner.
		int i; //修正後イメージの行

		// 全体走査
		// 修正後イメージの座標を元イメージに当てはめて走査
		for (i = 0; i < afterHeight - 1; ++i) {
			for (int j = 0; j < afterWidth - 1; ++j) {
				//イメージ上の座標
				x = (int)(((double)bitmapWidth / (double)afterWidth) * j);
				y = (int)(((double)bitmapHeight / (double)afterHeight) * i);
				//対象座標が元イメージのサイズを超えていなければ小数点以下切り捨てで当てはめ
				if(x < bitmapWidth && y < bitmapHeight) {
					//RGB値抽出
					col = pix[y * bitmapWidth + x];
					R = (col >> 16) & 0xff; //R抽出
					G = (col >> 8) & 0xff; //G抽出
					B = col & 0xff; //B抽出
					intensity = R + G + B; //合計値

					// The threshold is indexed by source coordinates (x, y), not output
					// coordinates (j, i), so the dot pattern follows the source pixels.
					th = pattern[x & 7][y & 7]; //閾値取得
					//閾値未満であれば
					if (intensity < th || intensity <= 0) {
						reducePix[i * afterWidth + j] = 1;
					}
				}
			}
			//X軸最後を処理

			//RGB値抽出
			col = pix[(y + 1) * bitmapWidth - 1];
			R = (col >> 16) & 0xff; //R抽出
			G = (col >> 8) & 0xff; //G抽出
			B = col & 0xff; //B抽出
			intensity = R + G + B; //合計値
			
			// For the last column, th reuses the x and y left over from the row's final inner
			// iteration.
			th = pattern[x & 7][y & 7]; //閾値取得
			//閾値未満であれば
			if (intensity < th || intensity <= 0) {
				reducePix[(i + 1) * afterWidth - 1] = 1;
			}
			
		}

		//Y軸最後処理
		for(int j = 0; j < afterWidth - 1; ++j) {
			//イメージ上の座標
			x = (int)(((double)bitmapWidth / (double)afterWidth) * j);
			//X軸が元イメージのサイズを超えていなければ小数点以下切り捨てで当てはめ
			if(x < bitmapWidth) {
				//RGB値抽出
				col = pix[(bitmapHeight - 1) * bitmapWidth + x];
				R = (col >> 16) & 0xff; //R抽出
				G = (col >> 8) & 0xff; //G抽出
				B = col & 0xff; //B抽出
				intensity = R + G + B; //合計値
				
				// In the last-row pass, y still holds its value from the main loop's final row.
				th = pattern[x & 7][y & 7]; //閾値取得
				//閾値未満であれば
				if (intensity < th || intensity <= 0) {
					reducePix[i * afterWidth + j] = 1;
				}
			}
		}

		// X,Y軸最後を処理

		//RGB値抽出
		col = pix[bitmapHeight * bitmapWidth - 1];
		R = (col >> 16) & 0xff; //R抽出
		G = (col >> 8) & 0xff; //G抽出
		B = col & 0xff; //B抽出
		intensity = R + G + B; //合計値
		
		// The corner pixel uses whatever x and y the last-row pass left behind.
		th = pattern[x & 7][y & 7]; //閾値取得
		//閾値未満であれば
		if (intensity < th || intensity <= 0) {
			reducePix[(i + 1) * afterWidth - 1] = 1;
		}

		//幅、高さを変更
		bitmapWidth = afterWidth;
		bitmapHeight = afterHeight;
		
		// 新規ピクセルセット
		pixMono = reducePix;
	}

	/**
	 * 画像を拡大/縮小して画像データをドットに変更する<br>
	 * 構成色：黒、白
	 * 
	 * @param afterWidth
	 *            拡大/縮小後の幅
	 */
	public void resizeDitherPixColor(int afterWidth) {
		// Applies dithering2Color's white/black/other rule while resizing, filling both arrays at
		// the new size; pix keeps its original size.
		int col;
		int x = 0, y = 0; //元イメージ上の座標
		//変更後の高さ
		int afterHeight = (int)(((double)afterWidth / (double)bitmapWidth) * bitmapHeight);			
		//新規イメージ
		int[] reducePixMono = new int[afterWidth * afterHeight];
		int[] reducePixColor = new int[afterWidth * afterHeight];
		int i; //修正後イメージの行

		// 全体走査
		// 修正後イメージの座標を元イメージに当てはめて走査
		for (i = 0; i < afterHeight - 1; ++i) {
			for (int j = 0; j < afterWidth - 1; ++j) {
				//イメージ上の座標
				x = (int)(((double)bitmapWidth / (double)afterWidth) * j);
				y = (int)(((double)bitmapHeight / (double)afterHeight) * i);
				//対象座標が元イメージのサイズを超えていなければ小数点以下切り捨てで当てはめ
				if(x < bitmapWidth && y < bitmapHeight) {
					//RGB値抽出
					col = pix[y * bitmapWidth + x];
					// 白の場合（0x00ffffff）
					if ((col & 0x00ffffff) == 0x00ffffff) {
						reducePixMono[i * afterWidth + j] = 0;
						reducePixColor[i * afterWidth + j] = 0;
						// 黒の場合（0x00000000）
					} else if ((col & 0x00ffffff) == 0x000000) {
						reducePixMono[i * afterWidth + j] = 1;
						reducePixColor[i * afterWidth + j] = 0;
						// その他の場合
					} else {
						reducePixMono[i * afterWidth + j] = 0;
						reducePixColor[i * afterWidth + j] = 1;
					}
				}
			}
			//X軸最後を処理
			
			//RGB値抽出
			col = pix[(y + 1) * bitmapWidth - 1];
			// 白の場合（0x00ffffff）
			if ((col & 0x00ffffff) == 0x00ffffff) {
				reducePixMono[(i + 1) * afterWidth - 1] = 0;
				reducePixColor[(i + 1) * afterWidth - 1] = 0;
				// 黒の場合（0x00000000）
			} else if ((col & 0x00ffffff) == 0x000000) {
				reducePixMono[(i + 1) * afterWidth - 1] = 1;
				reducePixColor[(i + 1) * afterWidth - 1] = 0;
				// その他の場合
			} else {
				reducePixMono[(i + 1) * afterWidth - 1] = 0;
				reducePixColor[(i + 1) * afterWidth - 1] = 1;
			}
		}

		//Y軸最後処理
		for(int j = 0; j < afterWidth - 1; ++j) {
			//イメージ上の座標
			x = (int)(((double)bitmapWidth / (double)afterWidth) * j);
			//X軸が元イメージのサイズを超えていなければ小数点以下切り捨てで当てはめ
			if(x < bitmapWidth) {
				//RGB値抽出
				col = pix[(bitmapHeight - 1) * bitmapWidth + x];
				// 白の場合（0x00ffffff）
				if ((col & 0x00ffffff) == 0x00ffffff) {
					reducePixMono[i * afterWidth + j] = 0;
					reducePixColor[i * afterWidth + j] = 0;
					// 黒の場合（0x00000000）
				} else if ((col & 0x00ffffff) == 0x000000) {
					reducePixMono[i * afterWidth + j] = 1;
					reducePixColor[i * afterWidth + j] = 0;
					// その他の場合
				} else {
					reducePixMono[i * afterWidth + j] = 0;
					reducePixColor[i * afterWidth + j] = 1;
				}
			}
		}
		
		// X,Y軸最後を処理

		//RGB値抽出
		col = pix[bitmapHeight * bitmapWidth - 1];
		// 白の場合（0x00ffffff）
		if ((col & 0x00ffffff) == 0x00ffffff) {
			reducePixMono[(i + 1) * afterWidth - 1] = 0;
			reducePixColor[(i + 1) * afterWidth - 1] = 0;
			// 黒の場合（0x00000000）
		} else if ((col & 0x00ffffff) == 0x000000) {
			reducePixMono[(i + 1) * afterWidth - 1] = 1;
			reducePixColor[(i + 1) * afterWidth - 1] = 0;
			// その他の場合
		} else {
			reducePixMono[(i + 1) * afterWidth - 1] = 0;
			reducePixColor[(i + 1) * afterWidth - 1] = 1;
		}

		//幅、高さを変更
		bitmapWidth = afterWidth;
		bitmapHeight = afterHeight;

		// 新規ピクセルセット
		pixMono = reducePixMono;
		pixColor = reducePixColor;
	}

	/**
	 * ビットマップイメージデータ(モノクロ)を得る。
	 * 
	 * @return 
	 * 		{@link #pixMono}
	 */
	public int[] getPixMono() {
		// Returns the internal array itself, or null until a dithering or resizeDither method has
		// run.
		return pixMono;
	}

	/**
	 * Null until dithering2Color or resizeDitherPixColor has run; 1 marks a pixel that is neither
	 * pure white nor pure black.
	 */
	public int[] getPixColor() {
		return pixColor;
	}

	/**
	 * @uml.property name="bitmapWidth"
	 */
	public int getWidth() {
		// Reflects the last resize, not necessarily the size of the file.
		return bitmapWidth;
	}

	/**
	 * @uml.property name="bitmapHeight"
	 */
	public int getHeight() {
		return bitmapHeight;
	}

	// MARK:BitmapFileHeader

	private void readFileHeader() throws IOException {
		// The 14-byte BITMAPFILEHEADER holds the type at offset 0, the file size at 2 and the
		// pixel data offset at 10.
		fileheader = new ByteArrayManipulator(14, false);
		if (!readFully(_fis, fileheader.getBytes())) {
			throw new IOException("insufficient BITMAPFILEHEADER");
		}
		bfType = fileheader.getU2(0);
		bfSize = fileheader.getS4(2);
		bfOffBits = fileheader.getS4(10);
		// 0x4d42 is the "BM" signature read as a little-endian u2.
		if (bfType != 0x4d42) {
			throw new IOException("not bmp file");
		}
		// An offset beyond the file is rejected before any further reads.
		if (bfOffBits > _file.length()) {
			throw new IOException("invalid bfOffBits:" + bfOffBits);
		}
	}

	/**
	 * Checks that both headers (14 + 40 bytes) fit, because readInfoHeaderMemory copies 40 bytes
	 * without a check of its own.
	 */
	private void readFileHeaderMemory(byte data[]) throws IOException {
		if (data.length < 14 + 40) {
			throw new IOException("insufficient bitmap header");
		}
		_byteArray.reset();

		byteOffset = 0;
		_byteArray.write(data, byteOffset, 14);

		// Leaves the cursor on the info header for the next step.
		byteOffset = 14;
		fileheader = new ByteArrayManipulator(_byteArray.toByteArray(),false);

		bfType = fileheader.getU2(0);
		bfSize = fileheader.getS4(2);
		bfOffBits = fileheader.getS4(10);
		if (bfType != 0x4d42) {
			throw new IOException("not bmp file");
		}
		if (bfOffBits > data.length) {
			throw new IOException("invalid bfOffBits:" + bfOffBits);
		}
	}

	// MARK:BitmapInfoHeader

	private void readInfoHeader() throws IOException {
		// Width, height, bit count and compression sit at offsets 4, 8, 14 and 16 of the 40-byte
		// header.
		infoheader = new ByteArrayManipulator(40, false);
		if (!readFully(_fis, infoheader.getBytes())) {
			throw new IOException("insufficient BITMAPINFOHEADER");
		}

		biSize = infoheader.getS4(0);
		biWidth = infoheader.getS4(4);
		biHeight = infoheader.getS4(8);
		biBitCount = infoheader.getU2(14);
		biCompression = infoheader.getS4(16);

		// Only the 40-byte header form is accepted; other header sizes stop here.
		if (biSize != 40) {
			throw new IOException("OS2 bmp?");
		}
		// Height is taken as stored, so a negative (top-down) height is rejected by
		// checkBitmapSize.
		bitmapWidth = biWidth;
		bitmapHeight = biHeight;

		if (biBitCount != 1 && biBitCount != 4 && biBitCount != 8
				&& biBitCount != 24) {
			throw new IOException("invalid biBitCount:" + biBitCount);
		}
		// Only compression value 0, uncompressed rows, is decoded.
		if (biCompression != 0) {
			throw new IOException("compression not supported");
		}
		// Available bytes run from the pixel data start to the end; Math.max keeps a too-small
		// bfOffBits from enlarging that count.
		checkBitmapSize(_file.length() - Math.max(bfOffBits, 14 + 40));
	}

	/**
	 * Row size rounds bits up to 32; e.g. width 10 at 1 bit gives 41 & ~31 = 32 bits = 4 bytes,
	 * and at 24 bits gives 271 & ~31 = 256 bits = 32 bytes.
	 */
	private void checkBitmapSize(long available) throws IOException {
		// the width of the bitmap must be padded to multiple of 4bytes(32bit)
		long lineBytes = ((long) bitmapWidth * biBitCount + 31 & ~31L) >>> 3;
		// The MAX_VALUE - 7 limit keeps bitmapWidth + 7 in readBitmap from overflowing, and the
		// product limit keeps width * height within an int.
		if (bitmapWidth <= 0 || bitmapHeight <= 0
				|| bitmapWidth > Integer.MAX_VALUE - 7
				|| (long) bitmapWidth * bitmapHeight > Integer.MAX_VALUE
				|| lineBytes * bitmapHeight > available) {
			throw new IOException("invalid bitmap size:" + bitmapWidth + "x"
					+ bitmapHeight);
		}
		widthbytes = (int) lineBytes;
	}

	/**
	 * Relies on byteOffset = 14 left by readFileHeaderMemory.
	 */
	private void readInfoHeaderMemory(byte data[]) throws IOException {
		_byteArray.reset();
		_byteArray.write(data, byteOffset, 40);
		byteOffset += 40;
		infoheader = new ByteArrayManipulator(_byteArray.toByteArray(),false);

		biSize = infoheader.getS4(0);
		biWidth = infoheader.getS4(4);
		biHeight = infoheader.getS4(8);
		biBitCount = infoheader.getU2(14);
		biCompression = infoheader.getS4(16);

		if (biSize != 40) {
			throw new IOException("OS2 bmp?");
		}
		bitmapWidth = biWidth;
		bitmapHeight = biHeight;

		if (biBitCount != 1 && biBitCount != 4 && biBitCount != 8
				&& biBitCount != 24) {
			throw new IOException("invalid biBitCount:" + biBitCount);
		}
		if (biCompression != 0) {
			throw new IOException("compression not supported");
		}
		checkBitmapSize((long) data.length - Math.max(bfOffBits, 14 + 40));
	}

	// MARK:RGB Quad

	private void readRGBQuad() throws IOException {
		// The table fills the gap between the headers and the pixel data; e.g. an 8-bit file with
		// bfOffBits 1078 has 1024 bytes, or 256 entries.
		int rgbquadbytes = bfOffBits - 14 - 40;
		// Takes the larger of the stored entries and 1 << bits, so palette indices cannot exceed
		// the array; 24-bit files with no table get length 0.
		rgbquad = new int[Math.max(rgbquadbytes > 0 ? rgbquadbytes >> 2 : 0,
				biBitCount <= 8 ? 1 << biBitCount : 0)];
		if (rgbquadbytes > 0) {
			byte bytesRgbQuad[] = new byte[rgbquadbytes];
			// Consuming the whole gap leaves the stream at bfOffBits, where readBitmap starts.
			if (!readFully(_fis, bytesRgbQuad)) {
				throw new IOException("insufficient color table");
			}
			int rgbquadlen = rgbquadbytes >> 2;
			for (int i = 0; i < rgbquadlen; i++) {
				final int i4 = i << 2;
				// Entries are stored B, G, R, reserved; the reserved byte is dropped and alpha is
				// forced to 0xff.
				rgbquad[i] = (0xff << 24) | // A
				(bytesRgbQuad[i4 + 2] & 0xff) << 16 | // R
				(bytesRgbQuad[i4 + 1] & 0xff) << 8 | // G
				(bytesRgbQuad[i4] & 0xff); // B
			}
		}
	}

	/**
	 * Same as readRGBQuad, but it also moves byteOffset to the start of the pixel data when a
	 * table is present.
	 */
	private void readRGBQuadMemory(byte data[]) throws IOException {
		int rgbquadbytes = bfOffBits - 14 - 40;

		_byteArray.reset();
		rgbquad = new int[Math.max(rgbquadbytes > 0 ? rgbquadbytes >> 2 : 0,
				biBitCount <= 8 ? 1 << biBitCount : 0)];
		
		if (rgbquadbytes > 0) {
			_byteArray.write(data, byteOffset, rgbquadbytes);
			byteOffset += rgbquadbytes;

			byte bytesRgbQuad[] = new byte[rgbquadbytes];
			bytesRgbQuad = _byteArray.toByteArray();
			
			int rgbquadlen = rgbquadbytes >> 2;
			for (int i = 0; i < rgbquadlen; i++) {
				final int i4 = i << 2;
				rgbquad[i] = (0xff << 24) | // A
				(bytesRgbQuad[i4 + 2] & 0xff) << 16 | // R
				(bytesRgbQuad[i4 + 1] & 0xff) << 8 | // G
				(bytesRgbQuad[i4] & 0xff); // B
			}
		}
	}
	
	// MARK:Bitmap
	
	private void readBitmap() throws IOException {
		// BMP rows run bottom-up, so xy drops by one width before each row; e.g. a 4x3 image fills
		// its rows at 8, 4, then 0.
		int xy = bitmapWidth * bitmapHeight;
		pix = new int[xy];
		byte bline[] = new byte[widthbytes];
		// Seven spare slots absorb the overshoot of writing 8 pixels per byte at 1 bit or 2 per
		// byte at 4 bits; e.g. width 10 at 1 bit writes 16 entries.
		int iline[] = new int[bitmapWidth + 7];
		int x;
		switch (biBitCount) {
		case 1:
			while (xy > 0) {
				xy -= bitmapWidth;
				if (!readFully(_fis, bline)) {
					throw new IOException("insufficient bitmap");
				}
				x = 0;
				for (int by, i = 0; x < bitmapWidth;) {
					by = bline[x >>> 3];
					for (i = 0; i < 8; i++) {
						// The most significant bit is the leftmost pixel.
						iline[x++] = rgbquad[(by >>> 7) & 1];
						by <<= 1; // next bit
					}
				}
				for (x = 0; x < bitmapWidth; x++) {
					pix[xy + x] = iline[x];
				}
			}
			break;
		case 4:
			while (xy > 0) {
				xy -= bitmapWidth;
				if (!readFully(_fis, bline)) {
					throw new IOException("insufficient bitmap");
				}
				x = 0;
				for (int by; x < bitmapWidth;) {
					by = bline[x >>> 1];
					// The high nibble is the left pixel of the pair.
					iline[x++] = rgbquad[(by >>> 4) & 0x0f];
					iline[x++] = rgbquad[by & 0x0f];
				}
				for (x = 0; x < bitmapWidth; x++) {
					pix[xy + x] = iline[x];
				}
			}
			break;
		case 8:
			while (xy > 0) {
				xy -= bitmapWidth;
				if (!readFully(_fis, bline)) {
					throw new IOException("insufficient bitmap");
				}
				for (x = 0; x < bitmapWidth; x++) {
					// Masking gives an index of 0..255, matching the 256-entry table.
					iline[x] = rgbquad[bline[x] & 0xff];
				}
				for (x = 0; x < bitmapWidth; x++) {
					pix[xy + x] = iline[x];
				}
			}
			break;
		// Only 24 bits reaches this branch, because readInfoHeader accepts just 1, 4, 8 and 24.
		default:
			while (xy > 0) {
				xy -= bitmapWidth;
				if (!readFully(_fis, bline)) {
					throw new IOException("insufficient bitmap");
				}
				int x3 = 0;
				for (x = 0; x < bitmapWidth; x++) {
					// Each pixel takes 3 bytes, so the padding at the end of the row is skipped.
					iline[x] = getRGB(bline, x3);
					x3 += 3; //次の色
				}
				for (x = 0; x < bitmapWidth; x++) {
					pix[xy + x] = iline[x];
				}
			}
			break;
		}
	}

	/**
	 * Decodes the same way as readBitmap, copying each row from data at byteOffset, which starts
	 * where the color table ended.
	 */
	private void readBitmapMemory(byte data[]) throws IOException {
		int xy = bitmapWidth * bitmapHeight;
		pix = new int[xy];
		byte bline[] = new byte[widthbytes];
		int iline[] = new int[bitmapWidth + 7];
		int x;
		switch (biBitCount) {
		case 1:
			while (xy > 0) {
				xy -= bitmapWidth;

				_byteArray.reset();
				_byteArray.write(data, byteOffset, widthbytes);
				byteOffset += widthbytes;
				bline = _byteArray.toByteArray();

				x = 0;
				for (int by, i = 0; x < bitmapWidth;) {
					by = bline[x >>> 3];
					for (i = 0; i < 8; i++) {
						iline[x++] = rgbquad[(by >>> 7) & 1];
						by <<= 1; // next bit
					}
				}
				for (x = 0; x < bitmapWidth; x++) {
					pix[xy + x] = iline[x];
				}
			}
			break;
		case 4:
			while (xy > 0) {
				xy -= bitmapWidth;

				_byteArray.reset();
				_byteArray.write(data, byteOffset, widthbytes);
				byteOffset += widthbytes;
				bline = _byteArray.toByteArray();

				x = 0;
				for (int by; x < bitmapWidth;) {
					by = bline[x >>> 1];
					iline[x++] = rgbquad[(by >>> 4) & 0x0f];
					iline[x++] = rgbquad[by & 0x0f];
				}
				for (x = 0; x < bitmapWidth; x++) {
					pix[xy + x] = iline[x];
				}
			}
			break;
		case 8:
			while (xy > 0) {
				xy -= bitmapWidth;

				_byteArray.reset();
				_byteArray.write(data, byteOffset, widthbytes);
				byteOffset += widthbytes;
				bline = _byteArray.toByteArray();

				for (x = 0; x < bitmapWidth; x++) {
					iline[x] = rgbquad[bline[x] & 0xff];
				}
				for (x = 0; x < bitmapWidth; x++) {
					pix[xy + x] = iline[x];
				}
			}
			break;
		default:
			while (xy > 0) {
				xy -= bitmapWidth;

				_byteArray.reset();
				_byteArray.write(data, byteOffset, widthbytes);
				byteOffset += widthbytes;
				bline = _byteArray.toByteArray();

				int x3 = 0;
				for (x = 0; x < bitmapWidth; x++) {
					iline[x] = getRGB(bline, x3);
					x3 += 3; //次の色
				}
				for (x = 0; x < bitmapWidth; x++) {
					pix[xy + x] = iline[x];
				}
			}
			break;
		}
	}

	// MARK:getRGB

	private int getRGB(byte bytes[], int i) {
		// The bytes at i, i+1 and i+2 are B, G, R; masking after the shift removes the sign
		// extension of Java bytes.
		return 0xff000000 | // A
				(bytes[i + 2] << 16 & 0xff0000) | // R
				(bytes[i + 1] << 8 & 0xff00) | // G
				(bytes[i] & 0xff); // B
	}

	private boolean readFully(InputStream in, byte buffer[]) throws IOException {
		return readFully(in, buffer, 0, buffer.length);
	}

	// reads until len bytes are read; false if the stream ends before that
	private boolean readFully(InputStream in, byte buffer[], int off, int len)
			throws IOException {
		// Loops because InputStream.read may return fewer bytes than requested.
		while (len > 0) {
			int rd = in.read(buffer, off, len);
			if (rd < 0) {
				return false;
			}
			len -= rd;
			off += rd;
		}
		return true;
	}

	/**
	 * get the number of bits per pixel
	 */
	public int getIs2Color() {
		// Returns the bit depth, not a boolean; e.g. 1 for a monochrome file and 24 for true
		// color.
		return biBitCount;
	}
}
