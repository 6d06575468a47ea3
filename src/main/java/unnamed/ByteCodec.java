/*
 * Converts between byte arrays and integers. readUnsignedShort and the write methods use
 * big-endian order (high byte first) at a given offset, while readShort and readInt decode
 * little-endian values from the start of the array. Each byte is masked with 255 so sign extension
 * cannot leak into higher bits.
 */
package unnamed;

public final class ByteCodec
{
	public static final int readUnsignedByte(byte[] source, int from) 
	{ return source[from] & 255; }

	public static final int readUnsignedShort(byte[] source, int from) 
	{ return ((source[from] & 255) << 8) | (source[from + 1] & 255); }

	public static final byte readByte(byte[] source) 
	{ return source[0]; }

	/**
	 * Bytes {0x34, 0x12} give 0x1234; results above 0x7FFF wrap to negative through the short
	 * cast.
	 */
	public static final short readShort(byte[] source) 
	{ return (short)(((source[1] & 255) << 8) | (source[0] & 255)); }

	public static final int readInt(byte[] source)
	{ return ((source[3] & 255) << 24) | ((source[2] & 255) << 16) | ((source[1] & 255) << 8) | ((source[0] & 255)); }

	public static final void writeShort(byte[] target, int to, int v) 
	{ target[to] = (byte)(v >> 8); target[to + 1] = (byte)v; }

	/**
	 * Stores only the low 24 bits of v; its top byte is dropped.
	 */
	public static final void writeInt24(byte[] target, int to, int v) 
	{ target[to] = (byte)(v >> 16); target[to + 1] = (byte)(v >> 8); target[to + 2] = (byte)v; }

	public static final void writeInt(byte[] target, int to, int v) 
	{ target[to] = (byte)(v >> 24); target[to + 1] = (byte)(v >> 16); target[to + 2] = (byte)(v >> 8); target[to + 3] = (byte)v; }
}
