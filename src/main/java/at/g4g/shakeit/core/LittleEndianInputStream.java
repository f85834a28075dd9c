/*
 * Reads little-endian binary values through the DataInput interface. Multi-byte integers are read
 * in full into an 8-byte scratch buffer through the wrapped DataInputStream and then rebuilt low
 * byte first. Single-byte, boolean, string and bulk reads pass straight to that DataInputStream or
 * to the raw source. Floats and doubles reuse the integer readers and reinterpret the bits. Every
 * multi-byte read shares the scratch buffer, so calls on one instance must not overlap across
 * threads.
 */
package at.g4g.shakeit.core;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class LittleEndianInputStream extends InputStream implements DataInput {

    private InputStream source;
    private DataInputStream dataIn;
	/**
	 * Reused by every multi-byte read; 8 bytes fits the widest value, a long.
	 */
	private byte[] scratch;

    public LittleEndianInputStream(InputStream source) {
        this.source = source;
        this.dataIn = new DataInputStream(source);
		scratch = new byte[8];
	}
	
	@Override
	public int available() throws IOException {
		return dataIn.available();
	}

	final public short readShort() throws IOException {
		dataIn.readFully(scratch, 0, 2);
		// Byte 0 is the low byte, so bytes 0x34, 0x12 give 0x1234. The short cast keeps the sign,
		// so 0xFF, 0xFF gives -1.
		return (short)(((scratch[1] & 0xff) << 8) | (scratch[0] & 0xff));
	}

	public final int readInt24() throws IOException {
		dataIn.readFully(scratch, 0, 3);
		// All three bytes are masked, so the result is unsigned, from 0 to 0xFFFFFF, with no sign
		// extension.
		return ((scratch[2] & 0xff) << 16) | ((scratch[1] & 0xff) << 8) | (scratch[0] & 0xff);
		
	}
	
	final public int readUnsignedShort() throws IOException {
		dataIn.readFully(scratch, 0, 2);
		// Same layout as readShort but without the cast, so bytes 0xFF, 0xFF give 65535.
		return ((scratch[1] & 0xff) << 8) | (scratch[0] & 0xff);
	}

	final public char readChar() throws IOException {
		dataIn.readFully(scratch, 0, 2);
		return (char)(((scratch[1] & 0xff) << 8) | (scratch[0] & 0xff));
	}

	final public int readInt() throws IOException {
		dataIn.readFully(scratch, 0, 4);
		// Byte 3 needs no mask because the shift by 24 drops its sign-extension bits, leaving its
		// top bit as the sign of the int.
		return (scratch[3] << 24) | ((scratch[2] & 0xff) << 16) | ((scratch[1] & 0xff) << 8) | (scratch[0] & 0xff);
	}

	public final long readInt40() throws IOException {
		dataIn.readFully(scratch, 0, 5);
		// The upper bytes are widened to long before shifting, because an int shift by 32 or more
		// would wrap. The result is unsigned, at most 2^40 - 1.
		return ((long)(scratch[4] & 0xff) << 32) | ((long)(scratch[3] & 0xff) << 24) | ((scratch[2] & 0xff) << 16) | ((scratch[1] & 0xff) << 8) | (scratch[0] & 0xff);
	}

	public final long readInt48() throws IOException {
		dataIn.readFully(scratch, 0, 6);
		return ((long)(scratch[5] & 0xff) << 40) | ((long)(scratch[4] & 0xff) << 32) | ((long)(scratch[3] & 0xff) << 24) | ((scratch[2] & 0xff) << 16) | ((scratch[1] & 0xff) << 8) | (scratch[0] & 0xff);
	}

	public final long readInt56() throws IOException {
		dataIn.readFully(scratch, 0, 7);
		return ((long)(scratch[6] & 0xff) << 48) | ((long)(scratch[5] & 0xff) << 40) |((long)(scratch[4] & 0xff) << 32) | ((long)(scratch[3] & 0xff) << 24) | ((scratch[2] & 0xff) << 16) | ((scratch[1] & 0xff) << 8) | (scratch[0] & 0xff);
	}

	final public long readLong() throws IOException {
		dataIn.readFully(scratch, 0, 8);
		// As in readInt, the top byte is left unmasked so its high bit becomes the sign of the
		// long.
		return
			(((long)scratch[7] << 56) |
					((long)(scratch[6] & 0xff) << 48) |
					((long)(scratch[5] & 0xff) << 40) |
					((long)(scratch[4] & 0xff) << 32) |
					((long)(scratch[3] & 0xff) << 24) |
					((long)(scratch[2] & 0xff) << 16) |
					((long)(scratch[1] & 0xff) << 8) |
					((long)(scratch[0] & 0xff))
			);
	}
	
	
	
	

	

	final public float readFloat() throws IOException
    {
        // The four bytes are read little-endian by readInt and the bit pattern is then taken as an
        // IEEE float.
        return Float.intBitsToFloat(readInt());
    }
	
	final public double readDouble() throws IOException
	{
		return Double.longBitsToDouble(readLong());
	}

	// forward methods to the actual input stream

	public final int read(byte[] buffer, int offset, int length) throws IOException {
		// Reads the source directly and may return fewer than length bytes, or -1 at the end.
		// DataInputStream adds no buffering, so this stays in step with the other readers.
		return source.read(buffer, offset, length);
	}
	
	public final void readFully(byte[] buffer) throws IOException {
		dataIn.readFully(buffer, 0, buffer.length);
		
	}

	public final void readFully(byte[] buffer, int offset, int length) throws IOException {
		dataIn.readFully(buffer, offset, length);		
	}

	public final int skipBytes(int n) throws IOException {
		return dataIn.skipBytes(n);
	}

	public final boolean readBoolean() throws IOException {
		return dataIn.readBoolean();
	}

	public final byte readByte() throws IOException {
		return dataIn.readByte();
	}

	public int read() throws IOException {
		return source.read();
	}

	public final int readUnsignedByte() throws IOException {
		return dataIn.readUnsignedByte();
	}

	@Deprecated
	public final String readLine() throws IOException {
		return dataIn.readLine();
	}

	public final String readUTF() throws IOException {
		return dataIn.readUTF();
	}
	
	
	public final void close() throws IOException {
		// Closing the DataInputStream also closes the wrapped source.
		dataIn.close();
	}



}
