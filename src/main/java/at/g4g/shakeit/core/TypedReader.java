package at.g4g.shakeit.core;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.zip.CRC32;

/**
 * Reads back a record in the layout TypedWriter builds: the version, one length per field, then
 * the payloads. The field count is not in the record, so the reader is given it. Fields are read
 * in write order; a length of 0 reads as null.
 */
public class TypedReader {

	private final int version;
	private final byte[][] fields;
	private int next = 0;

	public TypedReader(byte[] record, int fieldCount) throws IOException {
		LittleEndianInputStream in = new LittleEndianInputStream(new ByteArrayInputStream(record));
		version = in.readUnsignedShort();
		fields = new byte[fieldCount][];
		for (int i = 0; i < fieldCount; i++) {
			fields[i] = new byte[in.readInt()];
		}
		for (byte[] field : fields) {
			in.readFully(field);
		}
	}

	/**
	 * Takes the output of TypedWriter.serialize() and checks its trailing CRC32 first.
	 */
	public static TypedReader fromSerialized(byte[] data, int fieldCount) throws IOException {
		if (data.length < 4)
			throw new IOException("record too short");
		CRC32 crc = new CRC32();
		crc.update(data, 0, data.length - 4);
		LittleEndianInputStream in = new LittleEndianInputStream(new ByteArrayInputStream(data, data.length - 4, 4));
		if ((in.readInt() & 0xFFFFFFFFL) != crc.getValue())
			throw new IOException("checksum mismatch");
		byte[] record = new byte[data.length - 4];
		System.arraycopy(data, 0, record, 0, record.length);
		return new TypedReader(record, fieldCount);
	}

	public int getVersion() {
		return version;
	}

	public byte[] readBytes() {
		byte[] b = fields[next++];
		return b.length == 0 ? null : b;
	}

	/**
	 * Up to eight little-endian bytes; fewer than eight are unsigned, eight carry the sign.
	 */
	public Long readLong() {
		byte[] b = readBytes();
		if (b == null)
			return null;
		long v = 0;
		for (int i = b.length - 1; i >= 0; i--) {
			v = (v << 8) | (b[i] & 0xff);
		}
		return v;
	}

	public Integer readInt() {
		Long l = readLong();
		return l == null ? null : l.intValue();
	}

	public String readString() {
		byte[] b = readBytes();
		return b == null ? null : new String(b, Charset.forName("UTF-8"));
	}

	public Boolean readBoolean() {
		byte[] b = readBytes();
		return b == null ? null : b[0] != 0;
	}

	/**
	 * Seconds since 2014-01-01 00:00 UTC, as TypedWriter.writeDate writes them.
	 */
	public Date readDate() {
		Long seconds = readLong();
		return seconds == null ? null : new Date((seconds + 1388534400L) * 1000L);
	}

	public Double readDouble() {
		String s = readString();
		return s == null ? null : Double.valueOf(s);
	}

	/**
	 * A LONG_LIST field: eight little-endian bytes per element. Null reads as an empty list.
	 */
	public ArrayList<Long> readLongList() throws IOException {
		ArrayList<Long> out = new ArrayList<Long>();
		byte[] b = readBytes();
		LittleEndianInputStream in = new LittleEndianInputStream(new ByteArrayInputStream(b == null ? new byte[0] : b));
		while (in.available() > 0) {
			out.add(in.readLong());
		}
		return out;
	}

	/**
	 * An INT_LIST field: four little-endian bytes per element.
	 */
	public ArrayList<Integer> readIntList() throws IOException {
		ArrayList<Integer> out = new ArrayList<Integer>();
		byte[] b = readBytes();
		LittleEndianInputStream in = new LittleEndianInputStream(new ByteArrayInputStream(b == null ? new byte[0] : b));
		while (in.available() > 0) {
			out.add(in.readInt());
		}
		return out;
	}

	/**
	 * A BOOLEAN_LIST field: a four-byte presence flag per element, then one value byte if present.
	 */
	public ArrayList<Boolean> readBooleanList() throws IOException {
		ArrayList<Boolean> out = new ArrayList<Boolean>();
		byte[] b = readBytes();
		LittleEndianInputStream in = new LittleEndianInputStream(new ByteArrayInputStream(b == null ? new byte[0] : b));
		while (in.available() > 0) {
			out.add(in.readInt() == 0 ? null : in.readBoolean());
		}
		return out;
	}
}
