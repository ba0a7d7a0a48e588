/*
 * Reads unsigned 16-bit and signed 32-bit integers at a byte offset, in either byte order, from an
 * array it wraps without copying.
 */
package com.belnonex.fit.jpos.util.fp510;

/**
 * バイト配列から符号なし2バイト・符号付き4バイトの値を取り出す。bigEndianがfalseならリトルエンディアン。
 */
public class ByteArrayManipulator {
	private byte[] data;
	private boolean bigEndian;

	public ByteArrayManipulator(int size, boolean bigEndian) {
		this(new byte[size], bigEndian);
	}

	public ByteArrayManipulator(byte[] data, boolean bigEndian) {
		this.data = data;
		this.bigEndian = bigEndian;
	}

	public byte[] getBytes() {
		return data;
	}

	public int getU2(int offset) {
		return (int) get(offset, 2);
	}

	public int getS4(int offset) {
		return (int) get(offset, 4);
	}

	/**
	 * Builds the value most significant byte first, picking each index by byte order.
	 * Little-endian bytes 0x34,0x12 at offset 0 give 0x12 and then 0x1234. For four bytes the cast
	 * to int keeps the sign, so FF FF FF FF reads as -1. Offsets past the end throw
	 * ArrayIndexOutOfBoundsException.
	 */
	private long get(int offset, int length) {
		long value = 0;
		for (int i = 0; i < length; i++) {
			int index = bigEndian ? offset + i : offset + length - 1 - i;
			value = (value << 8) | (data[index] & 0xff);
		}
		return value;
	}
}
