/*
 * Plain data holder with no behaviour: the raw bytes of the two BMP header blocks plus the header
 * fields decoded from them.
 */
package com.belnonex.fit.jpos.util.fp510;

/**
 * BMPファイルのヘッダ項目 (BITMAPFILEHEADER / BITMAPINFOHEADER)。BitmapReaderが読み書きする。
 */
public class BitmapHeader {
	protected ByteArrayManipulator fileheader;
	protected ByteArrayManipulator infoheader;

	protected int bfType;
	protected int bfSize;
	protected int bfOffBits;

	protected int biSize;
	protected int biWidth;
	protected int biHeight;
	protected int biBitCount;
	protected int biCompression;
}
