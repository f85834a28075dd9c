/*
 * Builds a compact binary record out of a sequence of typed values. Each write call appends one
 * entry to lengths and the value's encoded bytes to data, and keeps the value itself in a per-type
 * list that the getters expose. toBytes emits a header and then every data byte in write order;
 * the header holds the two low bytes of version and then every length as four little-endian bytes.
 * serialize appends a CRC32 of that result. Integers, longs and dates use the fewest little-endian
 * bytes that hold the value unless a length is forced, while strings and doubles are written as
 * text, so the order of write calls alone defines the layout.
 */
package at.g4g.shakeit.core;

import at.g4g.shakeit.services.ServerClient;
import at.g4g.shakeit.util.Pair;
import at.g4g.shakeit.util.Utils;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.CRC32;

public class TypedWriter {
	
	/**
	 * Holds the encoded byte count of each written field, in call order. Every write method adds
	 * its entry and the matching bytes to data together, since toBytes uses this list as the
	 * header for data.
	 */
	ArrayList<Integer> lengths = new ArrayList<Integer>();
	/**
	 * Holds the encoded bytes of all fields, concatenated with no separators. Only the matching
	 * lengths entry marks where a field ends.
	 */
	ArrayList<Byte> data = new ArrayList<Byte>();
	

	/**
	 * Only the two low bytes of this value reach the output, least significant first, in toBytes.
	 */
	private int version;
	
	/**
	 * These lists record the values passed to the scalar write methods, in call order and
	 * including nulls. toBytes never reads them; they only serve callers through the getters.
	 */
	private ArrayList<Long> longs = new ArrayList<Long>();
	private ArrayList<String> strings = new ArrayList<String>();
	private ArrayList<Date> dates = new ArrayList<Date>();
	private ArrayList<Double> doubles = new ArrayList<Double>();
	private ArrayList<Boolean> booleans = new ArrayList<Boolean>();
	private ArrayList<byte[]> binaries = new ArrayList<byte[]>();
	
	/**
	 * These lists record the lists passed to writeList. Nullable int and long lists share intLists
	 * and longLists with the plain kinds, and both date list kinds share dateLists.
	 */
	private ArrayList<ArrayList<Integer>> intLists = new ArrayList<ArrayList<Integer>>();
	private ArrayList<ArrayList<Long>> longLists = new ArrayList<ArrayList<Long>>();
    private ArrayList<ArrayList<Date>> dateLists = new ArrayList<ArrayList<Date>>();
    private ArrayList<ArrayList<Boolean>> booleanLists = new ArrayList<ArrayList<Boolean>>();
    private ArrayList<ArrayList<BigDecimal>> decimalLists = new ArrayList<ArrayList<BigDecimal>>();
    private ArrayList<ArrayList<String>> stringLists = new ArrayList<ArrayList<String>>();
    private ArrayList<ArrayList<byte[]>> binaryLists = new ArrayList<ArrayList<byte[]>>(); 
	
	public int getVersion() {
		return version;
	}
	
	public void setVersion(int v) {
		version = v;
	}
	
	/**
	 * A null string records length zero and writes no bytes. getBytes uses the platform default
	 * charset, so the length is the encoded byte count rather than the character count.
	 */
	public void writeString(String s) {
		if (s == null) {
			lengths.add(0);
		} else {
			byte[] b = s.getBytes();
			lengths.add(b.length);
			for(byte bb : b) {
				data.add(bb);
			}
		}
		getStrings().add(s);
	}
	
	/**
	 * Encodes a whole list as one field whose lengths entry is the sum of all bytes appended for
	 * it. type selects the encoding; a value matching none of the ServerClient list constants
	 * writes and records nothing.
	 */
	@SuppressWarnings("unchecked")
	public void writeList(List l, int type) {
    	if (type == ServerClient.INT_LIST) {
    		ArrayList<Integer> v = (ArrayList<Integer>)l;
    		if (l==null) {
    			lengths.add(0);
    		} else {
    			// Each element takes a fixed four bytes with no per-element prefix, so the field
    			// length is size times four. For example, [1, 256] gives 01 00 00 00 00 01 00 00
    			// with length 8.
    			lengths.add(v.size() * 4);
	    		for(int i : v) {
	    			byte[] tmp = ByteBuffer.allocate(4).putInt(i).array();
	    			for(int j=0;j<4;j++) {
	    				// ByteBuffer yields big-endian bytes, so reading tmp from index 3 down to
	    				// 0 stores each int least significant byte first.
	    				data.add(tmp[3-j]);
	    			}
	    		}
	    		getIntLists().add(v);
    		}
    	} else if (type == ServerClient.LONG_LIST) {
    		ArrayList<Long> v = (ArrayList<Long>)l;
    		if (l==null) {
    			lengths.add(0);
    		} else {
    			// The same layout as the int list, at eight bytes per element, with the bytes
    			// reversed from index 7 down to 0.
    			lengths.add(v.size() * 8);
    			for(long i : v) {
    				byte[] tmp = ByteBuffer.allocate(8).putLong(i).array();
	    			for(int j=0;j<8;j++) {
	    				data.add(tmp[7-j]);
	    			}
    			}
    			getLongLists().add(v);
    		}
    	} else if (type == ServerClient.BOOLEAN_LIST) {
    		ArrayList<Boolean> vOut = new ArrayList<Boolean>();
    		if (l==null) {
    			lengths.add(0);
    		} else {
    			ArrayList<Boolean> v = (ArrayList<Boolean>)l;
    			// Each element gets a four-byte presence flag, 1 or 0, followed by one value byte
    			// only when it is present. For example, [true, null] writes 01 00 00 00 01 00 00
    			// 00 00, so totalBytes is 9.
    			int totalBytes = 0;
	    		for(Boolean b : v) {
	    			totalBytes += 4;
	    			if (b != null) {
	    				//has value
    					writeIntBytes(1, data);
	    				if (b) {
	    					data.add((byte)1);
	    				} else {
	    					data.add((byte)0);
	    				}
	    				totalBytes += 1;
	    			} else {
	    				//null value
	    				writeIntBytes(0, data);
	    			}
	    			vOut.add(b);
	    		}
	    		lengths.add(totalBytes);
    		}
    		// vOut is recorded even for a null list, so booleanLists gains an empty entry in that
    		// case.
    		getBooleanLists().add(vOut);
    	} else if (type == ServerClient.DECIMAL_LIST) {
    		ArrayList<BigDecimal> v;
    		// First the list is treated as Doubles and converted; if that conversion throws, the
    		// list is used as BigDecimals directly.
    		try {
    			v = Utils.toBigDecimals((ArrayList<Double>)l);
    		} catch (Exception e) {
    			//should the list already contain big decimals
    			v = (ArrayList<BigDecimal>)l;
    		}
    		ArrayList<BigDecimal> vOut = new ArrayList<BigDecimal>();
    		int totalBytes = 0;
    		// Each decimal is written as its toString text behind a four-byte little-endian
    		// length, and a null writes only a zero length. A decimal whose text is "1.5" followed
    		// by a null gives 4+3+4 = 11 bytes.
    		for(BigDecimal d : v) {
    			totalBytes += 4;
    			if (d != null) {
    				//has value
    				byte[] b = d.toString().getBytes();
    				totalBytes += b.length;
    				//write length
    				writeIntBytes(b.length, data);
    				//write data
    				for(byte bb : b) {
    					data.add(bb);
    				}
    			} else {
    				//null value - write length zero
    				writeIntBytes(0, data);
    			}
    			vOut.add(d);
    		}
    		lengths.add(totalBytes);
    		decimalLists.add(vOut);
    	} else if (type == ServerClient.STRING_LIST) {
    		ArrayList<String> v = (ArrayList<String>)l;
    		ArrayList<String> vOut = new ArrayList<String>();
    		int totalBytes = 0;
    		// Uses the same prefix-plus-bytes layout as the decimal list. The byte length comes
    		// from the default charset, and a null element is just a zero prefix.
    		for(String s : v) {
    			totalBytes += 4;
    			if (s != null) {
    				//has value
    				byte[] b = s.getBytes();
    				totalBytes += b.length;
    				//write length
    				writeIntBytes(b.length, data);
    				//write data
    				for(byte bb : b) {
    					data.add(bb);
    				}
    			} else {
    				//null value (only length zero)
    				writeIntBytes(0, data);
    			}
    			vOut.add(s);
    		}
    		lengths.add(totalBytes);
    		getStringLists().add(vOut);
    	} else if (type == ServerClient.NULLABLE_INT_LIST) {
    		ArrayList<Integer> v = (ArrayList<Integer>)l;
    		ArrayList<Integer> vOut = new ArrayList<Integer>();
    		if (l==null) {
    			lengths.add(0);
    		} else {
	    		int totalBytes = 0;  
	    		for(Integer i : v) {
	    			totalBytes += 4;
	    			// A present value is written as a length prefix of 4 and then its four bytes,
	    			// least significant first, because j walks tmp from the end. For example, [5,
	    			// null] gives 04 00 00 00 05 00 00 00 00 00 00 00, a total of 12.
	    			if (i != null) {
	    				byte[] tmp = ByteBuffer.allocate(4).putInt(i).array();
		    			writeIntBytes(tmp.length, data);
		    			totalBytes += tmp.length;
		    			for(int j=tmp.length;j>0;j--) {
		    				data.add(tmp[j-1]);
		    			}	
	    			} else {
	    				//write length
	    				writeIntBytes(0, data);
	    			}
	    			vOut.add(i);
	    		}
	    		lengths.add(totalBytes);
    		}
    		getIntLists().add(vOut);
    	} else if (type == ServerClient.NULLABLE_LONG_LIST) {
    		ArrayList<Long> v = (ArrayList<Long>)l;
    		ArrayList<Long> vOut = new ArrayList<Long>();
    		if (l==null) {
    			lengths.add(0);
    		} else {
    			int totalBytes = 0;
	    		for(Long i : v) {
	    			totalBytes += 4;
	    			// Like the nullable int list, but a present value takes a prefix of 8 and
	    			// eight reversed bytes, so it costs 12 bytes and a null costs 4.
	    			if (i != null) {
	    				byte[] tmp = ByteBuffer.allocate(8).putLong(i).array();
		    			writeIntBytes(tmp.length, data);
		    			totalBytes += tmp.length;
		    			for(int j=tmp.length;j>0;j--) {
		    				data.add(tmp[j-1]);
		    			}	
	    			} else {
	    				//write length
	    				writeIntBytes(0, data);
	    			}
	    			vOut.add(i);
	    		}
	    		lengths.add(totalBytes);	
    		}
    		getLongLists().add(vOut);
    	} else if (type == ServerClient.DATE_LIST) {
    		// Each element is a Pair of a Date and an optional Integer byte count. Each entry gets
    		// a four-byte length prefix, after which its seconds value is written least
    		// significant byte first.
    		ArrayList<Pair> v = (ArrayList<Pair>)l;
    		ArrayList<Date> vOut = new ArrayList<Date>();
    		int totalBytes = 0;
    		for(Pair date : v) {
    			Date d = (Date) date.first;
    			Integer customBytes = (Integer) date.second;
    			totalBytes += 4;
    			if (d == null) {
    				//write length
    				writeIntBytes(0, data);
    			} else {
    	    		//seconds since 2014-01-01 00:00 UTC
    	    		long utcSeconds = d.getTime()/1000-1388534400;
    	    		byte[] tmp = ByteBuffer.allocate(8).putLong(utcSeconds).array();
    	    		// With a custom count, that count goes into the prefix and totalBytes, and the
    	    		// loop copies the lowest bytes of the value but never more than eight.
    	    		if (customBytes != null) {
    	    			//custom number of bytes
    	    			totalBytes += customBytes;
    	    			writeIntBytes(customBytes, data);
    	    			for(int j=0;j<customBytes && j<=7;j++) {
		    				data.add(tmp[7-j]);
		    			}	
    	    		} else {
	    	    		// Without a custom count, the masks clear the low one to seven bytes in
	    	    		// turn, and the first result that is zero picks the width. Negative values
	    	    		// have their high bits set and always take eight bytes. For example, 86400
	    	    		// is 0x15180, which fails the one- and two-byte masks and is written as
	    	    		// three bytes, 80 51 01.
	    	    		if ((utcSeconds & 0xFFFFFFFFFFFFFF00L)==0) {
	    	    			totalBytes += 1;
	    	    			writeIntBytes(1, data);
	    	    			data.add(tmp[7]);
	    	    		} else if ((utcSeconds & 0xFFFFFFFFFFFF0000L)==0) {
	    	    			totalBytes += 2;
	    	    			writeIntBytes(2, data);
	    	    			data.add(tmp[7]);
	    	    			data.add(tmp[6]);
	    	    		} else if ((utcSeconds & 0xFFFFFFFFFF000000L)==0) {
	    	    			totalBytes += 3;
	    	    			writeIntBytes(3, data);
	    	    			data.add(tmp[7]);
	    	    			data.add(tmp[6]);
	    	    			data.add(tmp[5]);
	    	    		} else if ((utcSeconds & 0xFFFFFFFF00000000L)==0) {
	    	    			totalBytes += 4;
	    	    			writeIntBytes(4, data);
	    	    			data.add(tmp[7]);
	    	    			data.add(tmp[6]);
	    	    			data.add(tmp[5]);
	    	    			data.add(tmp[4]);
	    	    		} else if ((utcSeconds & 0xFFFFFF0000000000L)==0) {
	    	    			totalBytes += 5;
	    	    			writeIntBytes(5, data);
	    	    			data.add(tmp[7]);
	    	    			data.add(tmp[6]);
	    	    			data.add(tmp[5]);
	    	    			data.add(tmp[4]);
	    	    			data.add(tmp[3]);
	    	    		} else if ((utcSeconds & 0xFFFF000000000000L)==0) {
	    	    			totalBytes += 6;
	    	    			writeIntBytes(6, data);
	    	    			data.add(tmp[7]);
	    	    			data.add(tmp[6]);
	    	    			data.add(tmp[5]);
	    	    			data.add(tmp[4]);
	    	    			data.add(tmp[3]);
	    	    			data.add(tmp[2]);
	    	    		} else if ((utcSeconds & 0xFF00000000000000L)==0) {
	    	    			totalBytes += 7;
	    	    			writeIntBytes(7, data);
	    	    			data.add(tmp[7]);
	    	    			data.add(tmp[6]);
	    	    			data.add(tmp[5]);
	    	    			data.add(tmp[4]);
	    	    			data.add(tmp[3]);
	    	    			data.add(tmp[2]);
	    	    			data.add(tmp[1]);
	    	    		} else {
	    	    			totalBytes += 8;
	    	    			writeIntBytes(8, data);
	    	    			data.add(tmp[7]);
	    	    			data.add(tmp[6]);
	    	    			data.add(tmp[5]);
	    	    			data.add(tmp[4]);
	    	    			data.add(tmp[3]);
	    	    			data.add(tmp[2]);
	    	    			data.add(tmp[1]);
	    	    			data.add(tmp[0]);
	    	    		}	  
    	    		}
    			}
    			vOut.add(d);
    		}
    		lengths.add(totalBytes);
    		getDateLists().add(vOut);
    	} else if (type == ServerClient.SIZED_DATE_LIST) {
    		ArrayList<Pair> v = (ArrayList<Pair>)l;
    		ArrayList<Date> vOut = new ArrayList<Date>();
    		int totalBytes = 0;
    		for(Pair date : v) {
    			Date d = (Date) date.first;
    			Integer customBytes = (Integer) date.second;
    			totalBytes += 4;
    			if (d == null) {
    				//write length
    				writeIntBytes(0, data);
    			} else {
    	    		//seconds since 2014-01-01 00:00 UTC
    	    		long utcSeconds = d.getTime()/1000-1388534400;
    	    		byte[] tmp = ByteBuffer.allocate(8).putLong(utcSeconds).array();
    	    		if (customBytes != null) {
    	    			//custom number of bytes
    	    			totalBytes += customBytes;
    	    			writeIntBytes(customBytes, data);
    	    			for(int j=0;j<customBytes && j<=7;j++) {
		    				data.add(tmp[7-j]);
		    			}	
    	    		} else {
	    	    		if ((utcSeconds & 0xFFFFFFFFFFFFFF00L)==0) {
	    	    			totalBytes += 1;
	    	    			writeIntBytes(1, data);
	    	    			data.add(tmp[7]);
	    	    		} else if ((utcSeconds & 0xFFFFFFFFFFFF0000L)==0) {
	    	    			totalBytes += 2;
	    	    			writeIntBytes(2, data);
	    	    			data.add(tmp[7]);
	    	    			data.add(tmp[6]);
	    	    		} else if ((utcSeconds & 0xFFFFFFFFFF000000L)==0) {
	    	    			totalBytes += 3;
	    	    			writeIntBytes(3, data);
	    	    			data.add(tmp[7]);
	    	    			data.add(tmp[6]);
	    	    			data.add(tmp[5]);
	    	    		} else if ((utcSeconds & 0xFFFFFFFF00000000L)==0) {
	    	    			totalBytes += 4;
	    	    			writeIntBytes(4, data);
	    	    			data.add(tmp[7]);
	    	    			data.add(tmp[6]);
	    	    			data.add(tmp[5]);
	    	    			data.add(tmp[4]);
	    	    		} else if ((utcSeconds & 0xFFFFFF0000000000L)==0) {
	    	    			totalBytes += 5;
	    	    			writeIntBytes(5, data);
	    	    			data.add(tmp[7]);
	    	    			data.add(tmp[6]);
	    	    			data.add(tmp[5]);
	    	    			data.add(tmp[4]);
	    	    			data.add(tmp[3]);
	    	    		} else if ((utcSeconds & 0xFFFF000000000000L)==0) {
	    	    			totalBytes += 6;
	    	    			writeIntBytes(6, data);
	    	    			data.add(tmp[7]);
	    	    			data.add(tmp[6]);
	    	    			data.add(tmp[5]);
	    	    			data.add(tmp[4]);
	    	    			data.add(tmp[3]);
	    	    			data.add(tmp[2]);
	    	    		} else if ((utcSeconds & 0xFF00000000000000L)==0) {
	    	    			totalBytes += 7;
	    	    			writeIntBytes(7, data);
	    	    			data.add(tmp[7]);
	    	    			data.add(tmp[6]);
	    	    			data.add(tmp[5]);
	    	    			data.add(tmp[4]);
	    	    			data.add(tmp[3]);
	    	    			data.add(tmp[2]);
	    	    			data.add(tmp[1]);
	    	    		} else {
	    	    			totalBytes += 8;
	    	    			writeIntBytes(8, data);
	    	    			data.add(tmp[7]);
	    	    			data.add(tmp[6]);
	    	    			data.add(tmp[5]);
	    	    			data.add(tmp[4]);
	    	    			data.add(tmp[3]);
	    	    			data.add(tmp[2]);
	    	    			data.add(tmp[1]);
	    	    			data.add(tmp[0]);
	    	    		}	  
    	    		}
    			}
    			vOut.add(d);
    		}
    		lengths.add(totalBytes);
    		getDateLists().add(vOut);
    	} else if (type == ServerClient.BINARY_LIST) {
    		ArrayList<byte[]> v = (ArrayList<byte[]>)l;
    		ArrayList<byte[]> vOut = new ArrayList<byte[]>();
    		int totalBytes = 0;
    		// Raw bytes go behind a four-byte little-endian length. A null array and an empty
    		// array both produce a zero prefix and no bytes.
    		for(byte[] b : v) {
    			totalBytes += 4;
    			if (b != null) {
    				totalBytes += b.length;
    				writeIntBytes(b.length, data);
    				for(byte bb : b) {
    					data.add(bb);
    				}
    			} else {
    				//null value (only length zero)
    				writeIntBytes(0, data);
    			}
    			vOut.add(b);
    		}
    		lengths.add(totalBytes);
    		getBinaryLists().add(vOut);
    	}
	}
	
	/**
	 * Writes the value least significant byte first, using only as many bytes as it needs. The
	 * count goes into lengths rather than in front of the bytes.
	 */
	public void writeLong(Long l, Integer forceLength) {
		if (l == null) {
			lengths.add(0);
		} else {
			byte[] b = ByteBuffer.allocate(8).putLong(l).array();
			// A forced length is recorded as given, and the loop copies that many of the lowest
			// bytes but at most eight. Forcing 2 for 300 therefore writes 2C 01.
			if (forceLength!=null) {
				lengths.add(forceLength);
				for(int j=0;j<forceLength && j<=7;j++) {
    				data.add(b[7-j]);
    			}
			} else {
				// The masks work as in the date encoding. For example, 300 is 0x12C, which fails
				// the one-byte mask and passes the two-byte mask, so lengths gets 2 and data gets
				// 2C then 01.
				if (((l) & 0xFFFFFFFFFFFFFF00L)==0) {
					lengths.add(1);
	    			data.add(b[7]);
				} else if (((l) & 0xFFFFFFFFFFFF0000L)==0) {
					lengths.add(2);
					data.add(b[7]);
	    			data.add(b[6]);
				} else if (((l) & 0xFFFFFFFFFF000000L)==0) {
					lengths.add(3);
					data.add(b[7]);
	    			data.add(b[6]);
	    			data.add(b[5]);
				} else if (((l) & 0xFFFFFFFF00000000L)==0) {
					lengths.add(4);
					data.add(b[7]);
	    			data.add(b[6]);
	    			data.add(b[5]);
	    			data.add(b[4]);
				} else if (((l) & 0xFFFFFF0000000000L)==0) {
					lengths.add(5);
					data.add(b[7]);
	    			data.add(b[6]);
	    			data.add(b[5]);
	    			data.add(b[4]);
	    			data.add(b[3]);
				} else if (((l) & 0xFFFF000000000000L)==0) {
					lengths.add(6);
					data.add(b[7]);
	    			data.add(b[6]);
	    			data.add(b[5]);
	    			data.add(b[4]);
	    			data.add(b[3]);
	    			data.add(b[2]);
				} else if (((l) & 0xFF00000000000000L)==0) {
					lengths.add(7);
					data.add(b[7]);
	    			data.add(b[6]);
	    			data.add(b[5]);
	    			data.add(b[4]);
	    			data.add(b[3]);
	    			data.add(b[2]);
	    			data.add(b[1]);
				} else {
					lengths.add(8);
					data.add(b[7]);
	    			data.add(b[6]);
	    			data.add(b[5]);
	    			data.add(b[4]);
	    			data.add(b[3]);
	    			data.add(b[2]);
	    			data.add(b[1]);
	    			data.add(b[0]);
				}
			}
		}
		getLongs().add(l);
	}
	
	public void writeLong(Long l) {
		writeLong(l, null);
	}
	
	public void writeInt(Integer i) {
		// The int is widened to long with sign extension, so -1 takes all eight bytes, FF each,
		// while small non-negative ints stay short.
		writeLong(i == null ? null : (long)i, null);
	}
	
	public void writeInt(Integer i, Integer forceLength) {
		writeLong(i == null ? null : (long)i, forceLength);
	}
	
	/**
	 * The bytes are copied unchanged; only the array reference is kept in binaries.
	 */
	public void writeBytes(byte[] b) {
		if (b==null) {
			lengths.add(0);
		} else {
			lengths.add(b.length);
			for(byte bb : b) {
				data.add(bb);
			}
		}
		getBinaries().add(b);
	}
	
	/**
	 * A present value takes exactly one byte and a null takes none, so a lengths entry of 0 stands
	 * for null.
	 */
	public void writeBoolean(Boolean b) {
		if (b == null) {
			lengths.add(0);
		} else {
			lengths.add(1);
			// The comparison checks identity against Boolean.TRUE, so only that instance yields 1.
			data.add(b == Boolean.TRUE ? (byte)1 : (byte)0);
		}
		getBooleans().add(b);
	}
	
	/**
	 * Uses the same seconds value and width selection as the date list entries, but the byte count
	 * goes into lengths instead of a four-byte prefix.
	 */
	public void writeDate(Date d, Integer forceLength) {
		if (d == null) {
			lengths.add(0);
		} else {
    		//seconds since 2014-01-01 00:00 UTC
    		long utcSeconds = d.getTime()/1000-1388534400;
    		byte[] tmp = ByteBuffer.allocate(8).putLong(utcSeconds).array();
    		if (forceLength != null) {
    			//force length
    			lengths.add(forceLength);
    			// The forced length is recorded as given, and the loop copies that many of the
    			// lowest bytes, at most eight.
    			for(int j=0;j<forceLength && j<=7;j++) {
    				data.add(tmp[7-j]);
    			}
    		} else {
	    		if ((utcSeconds & 0xFFFFFFFFFFFFFF00L)==0) {
	    			lengths.add(1);
	    			data.add(tmp[7]);
	    		} else if ((utcSeconds & 0xFFFFFFFFFFFF0000L)==0) {
	    			lengths.add(2);
	    			data.add(tmp[7]);
	    			data.add(tmp[6]);
	    		} else if ((utcSeconds & 0xFFFFFFFFFF000000L)==0) {
	    			lengths.add(3);
	    			data.add(tmp[7]);
	    			data.add(tmp[6]);
	    			data.add(tmp[5]);
	    		} else if ((utcSeconds & 0xFFFFFFFF00000000L)==0) {
	    			lengths.add(4);
	    			data.add(tmp[7]);
	    			data.add(tmp[6]);
	    			data.add(tmp[5]);
	    			data.add(tmp[4]);
	    		} else if ((utcSeconds & 0xFFFFFF0000000000L)==0) {
	    			lengths.add(5);
	    			data.add(tmp[7]);
	    			data.add(tmp[6]);
	    			data.add(tmp[5]);
	    			data.add(tmp[4]);
	    			data.add(tmp[3]);
	    		} else if ((utcSeconds & 0xFFFF000000000000L)==0) {
	    			lengths.add(6);
	    			data.add(tmp[7]);
	    			data.add(tmp[6]);
	    			data.add(tmp[5]);
	    			data.add(tmp[4]);
	    			data.add(tmp[3]);
	    			data.add(tmp[2]);
	    		} else if ((utcSeconds & 0xFF00000000000000L)==0) {
	    			lengths.add(7);
	    			data.add(tmp[7]);
	    			data.add(tmp[6]);
	    			data.add(tmp[5]);
	    			data.add(tmp[4]);
	    			data.add(tmp[3]);
	    			data.add(tmp[2]);
	    			data.add(tmp[1]);
	    		} else {
	    			lengths.add(8);
	    			data.add(tmp[7]);
	    			data.add(tmp[6]);
	    			data.add(tmp[5]);
	    			data.add(tmp[4]);
	    			data.add(tmp[3]);
	    			data.add(tmp[2]);
	    			data.add(tmp[1]);
	    			data.add(tmp[0]);
	    		}	    		
    		}
		}
		getDates().add(d);
	}
	
	public void writeDate(Date d) {
		writeDate(d, null);
	}
	
	/**
	 * The double is written as its Double.toString text. For example, 2.5 becomes "2.5", which is
	 * 3 bytes, and 100.0 becomes "100.0", which is 5 bytes.
	 */
	public void writeDouble(Double d) {
		if (d == null) {
			lengths.add(0);
		} else {
			byte[] b = Double.toString(d).getBytes();
			lengths.add(b.length);
			for(byte bb : b) {
				data.add(bb);
			}			
		}
		getDoubles().add(d);
	}
	
	/**
	 * The caller's text is written in place of Double.toString, while the number itself goes into
	 * doubles. If either argument is null, only a zero length is written.
	 */
	public void writeDoubleWithText(Double d, String text) {
		if (d == null || text == null) {
			lengths.add(0);
		} else {
			byte[] b = text.getBytes();
			lengths.add(b.length);
			for(byte bb : b) {
				data.add(bb);
			}		
		}
		getDoubles().add(d);
	}
		
	/**
	 * Rebuilds the whole output on each call from lengths and data. For example, version 3
	 * followed by a single writeLong(300) gives 03 00, 02 00 00 00, 2C 01, which is 8 bytes in
	 * all.
	 */
	public byte[] toBytes() {
		int i = 0;
		// Reads the version field before the local list of the same name shadows it for the rest
		// of the method.
		byte[] bVersion = ByteBuffer.allocate(4).putInt(version).array();
		ArrayList<Byte> version = new ArrayList<Byte>();
		version.add(bVersion[3]);
		version.add(bVersion[2]);
		for(int l : lengths) {
			byte[] lengthA = ByteBuffer.allocate(4).putInt(l).array(); 
			version.add(lengthA[3]);
			version.add(lengthA[2]);
			version.add(lengthA[1]);
			version.add(lengthA[0]);
		}
		// The local list now holds the full header, so the output is the header size plus the data
		// size.
		byte[] out = new byte[version.size() + data.size()];
		for (byte b : version) {
			out[i] = b;
			i++;
		}		
		for (byte b : data) {
			out[i] = b;
			i++;
		}
		return out;
	}
	
	/**
	 * Returns toBytes followed by a four-byte CRC32, the form that includes the checksum.
	 */
	public byte[] serialize() {
		return appendChecksum();
	}
	
	/**
	 * Checksums a fresh toBytes result, so it matches what serialize appends as long as no write
	 * happens in between.
	 */
	public CRC32 getChecksum() {
		CRC32 c = new CRC32();
		c.update(toBytes());
		return c;
	}
	
	/**
	 * Checksums whatever bytes are passed in; the writer's own state is not involved.
	 */
	public CRC32 computeChecksum(byte[] data) {
		CRC32 c = new CRC32();
		c.update(data);
		return c;
	}
	
	byte[] appendChecksum() {
		byte[] tmp = toBytes();
		CRC32 crc32 = computeChecksum(tmp);
		// A CRC32 value fits in 32 bits, so only the bytes at indices 4 to 7 of this big-endian
		// array carry it.
		byte[] checksum = ByteBuffer.allocate(8).putLong(crc32.getValue()).array();
		byte[] out = new byte[tmp.length + 4];
		int i = 0;
		for (byte b : tmp) {
			out[i] = b;
			i++;
		}
		// The checksum is stored least significant byte first, like every other number in the
		// record, which makes the result exactly four bytes longer than toBytes.
		out[i] = checksum[7];
		out[i+1] = checksum[6];
		out[i+2] = checksum[5];
		out[i+3] = checksum[4];
		return out;
	}
	
	/**
	 * Returns the live list rather than a copy, so later writes show through it and any change a
	 * caller makes alters the record.
	 */
	public ArrayList<Long> getLongs() {
		return longs;
	}
	
	public ArrayList<String> getStrings() {
		return strings;
	}
	
	public ArrayList<Date> getDates() {
		return this.dates;
	}
	
	public ArrayList<Double> getDoubles() {
		return this.doubles;
	}
	
	public ArrayList<Boolean> getBooleans() {
		return this.booleans;
	}
	
	public ArrayList<byte[]> getBinaries() {
		return this.binaries;
	}

	public ArrayList<ArrayList<Integer>> getIntLists() {
		return intLists;
	}

	public ArrayList<ArrayList<Long>> getLongLists() {
		return longLists;
	}

	public ArrayList<ArrayList<Date>> getDateLists() {
		return dateLists;
	}

	public ArrayList<ArrayList<Boolean>> getBooleanLists() {
		return booleanLists;
	}
	
	// appends the int as four little-endian bytes
	private void writeIntBytes(int i, ArrayList<Byte> data) {
		// Every caller passes the data field, so these four bytes become part of the field
		// currently being built.
		byte[] tmp = ByteBuffer.allocate(4).putInt(i).array();
		data.add(tmp[3]);
		data.add(tmp[2]);
		data.add(tmp[1]);
		data.add(tmp[0]);
	}
	
	/**
	 * Builds new lists on each call from decimalLists, converting each value with doubleValue and
	 * keeping nulls in place, so a decimal list that fits no double exactly comes back rounded.
	 */
	public ArrayList<ArrayList<Double>> toDoubleLists() {
		ArrayList<ArrayList<Double>> out = new ArrayList<ArrayList<Double>>();
		for (ArrayList<BigDecimal> impL : decimalLists) {
			ArrayList<Double> outL = new ArrayList<Double>();
			for(BigDecimal imp : impL) {
				if (imp != null) {
					outL.add(imp.doubleValue());
				} else {
					outL.add(null);
				}
			}
			out.add(outL);
		}
		return out;
	}

	public ArrayList<ArrayList<String>> getStringLists() {
		return stringLists;
	}

	public ArrayList<ArrayList<byte[]>> getBinaryLists() {
		return binaryLists;
	}

	
}
