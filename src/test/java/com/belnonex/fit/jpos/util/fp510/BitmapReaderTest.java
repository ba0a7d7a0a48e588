/*
 * Builds BMP files in memory and checks that BitmapReader reads 1-bit and 24-bit versions of the
 * same picture. Both must give the same dimensions and, after ditheringMonoColor, the same
 * black-and-white pixel array. Data that is not a bitmap must raise IOException.
 */
package com.belnonex.fit.jpos.util.fp510;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;

public class BitmapReaderTest {

	/** Writes a BMP of the given bit count (1 or 24); black[y][x] true is a black pixel, row 0 on top. */
	public static byte[] bmp(boolean[][] black, int bitCount) {
		int height = black.length, width = black[0].length;
		// Rows pad to a multiple of 4 bytes: a width of 10 gives 4 bytes at 1 bit and 32 bytes at
		// 24 bits, of which 30 are used.
		int rowBytes = ((width * bitCount + 31) / 32) * 4;
		// Two 4-byte palette entries are added, so at 1 bit the pixel data starts at 14+40+8 = 62.
		int palette = bitCount == 1 ? 8 : 0;
		int offBits = 14 + 40 + palette;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write('B');
		out.write('M');
		le(out, offBits + rowBytes * height, 4);
		le(out, 0, 4);
		le(out, offBits, 4);
		le(out, 40, 4);
		le(out, width, 4);
		// A positive height means bottom-up rows, which is why the loop below writes row height-1
		// first.
		le(out, height, 4);
		le(out, 1, 2);
		le(out, bitCount, 2);
		le(out, 0, 4);
		le(out, rowBytes * height, 4);
		// Zeroes the x and y resolution, colors used and important colors fields.
		le(out, 0, 16);
		if (bitCount == 1) {
			// Palette index 0 is black and index 1 is white.
			le(out, 0x000000, 4);
			le(out, 0xffffff, 4);
		}
		for (int y = height - 1; y >= 0; y--) {
			byte[] row = new byte[rowBytes];
			for (int x = 0; x < width; x++) {
				if (bitCount == 1) {
					if (!black[y][x]) {
						// Set bits mark white pixels, most significant bit first; for example, x =
						// 9 sets 0x40 in byte 1.
						row[x >> 3] |= 0x80 >> (x & 7);
					}
				} else if (!black[y][x]) {
					// Black pixels stay as zeroed bytes, while white pixels set blue, green and
					// red to 0xff.
					row[x * 3] = row[x * 3 + 1] = row[x * 3 + 2] = (byte) 0xff;
				}
			}
			out.write(row, 0, rowBytes);
		}
		return out.toByteArray();
	}

	/**
	 * Writes the low bytes of value, least significant first.
	 */
	private static void le(ByteArrayOutputStream out, long value, int bytes) {
		for (int i = 0; i < bytes; i++) {
			out.write((int) (value >> (8 * i)) & 0xff);
		}
	}

	private static final boolean[][] IMAGE = {
		{ true, false, false, true, true, false, false, false, false, true },
		{ false, true, false, false, false, false, false, false, true, false },
		{ false, false, true, true, false, true, false, true, false, false },
	};

	private int[] readMono(byte[] data) throws IOException {
		File file = File.createTempFile("bmp", ".bmp");
		file.deleteOnExit();
		Files.write(file.toPath(), data);
		BitmapReader reader = new BitmapReader(file);
		reader.read();
		assertEquals(10, reader.getWidth());
		assertEquals(3, reader.getHeight());
		reader.ditheringMonoColor();
		return reader.getPixMono();
	}

	@Test
	public void readsOneBitAndTwentyFourBitBitmaps() throws IOException {
		int[] expected = new int[30];
		for (int y = 0; y < 3; y++) {
			for (int x = 0; x < 10; x++) {
				// Expected pixels run row by row from the top, with 1 for black.
				expected[y * 10 + x] = IMAGE[y][x] ? 1 : 0;
			}
		}
		assertArrayEquals(expected, readMono(bmp(IMAGE, 1)));
		assertArrayEquals(expected, readMono(bmp(IMAGE, 24)));
	}

	@Test(expected = IOException.class)
	public void rejectsAFileThatIsNotABitmap() throws IOException {
		// Data that does not start with BM must make the reader throw IOException.
		readMono("GIF89a not a bitmap at all, only some text to fill the header".getBytes());
	}
}
