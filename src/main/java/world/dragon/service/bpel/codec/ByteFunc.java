/*
 * Converts between big-endian byte arrays and Java primitive values. The toX methods split a boxed
 * value into bytes with the most significant byte first, and byteToInt and byteToLong join such
 * bytes back into a number. The INDEX_ constants number the value kinds, and match the labels
 * DebugMessage prints.
 */
package world.dragon.service.bpel.codec;

public class ByteFunc
{
	public static final int INDEX_BOOLEAN = 0;
	public static final int INDEX_INT 	 = 1;
	public static final int INDEX_SHORT   = 2;
	public static final int INDEX_DOUBLE  = 3;
	public static final int INDEX_LONG    = 4;
	public static final int INDEX_CHAR    = 5;
	public static final int INDEX_BYTE    = 6;
	public static final int INDEX_BYTES    = 7;
	public static final int INDEX_STRING  = 8;
	public static final int INDEX_OBJECT  = 9;
	public static final int INDEX_VECTOR  = 10;
	public static final int INDEX_HASH    = 11;
	public static final int INDEX_TABLE   = 12;

	/**
	 * convert byte[]   to 	int value
	 * @param 	b		the byte[] to convert
	 * @return int	the converted value
	 */
	public static int byteToInt(byte[] b)
	{
		// Only lengths 2, 3 and 4 are decoded, with each byte read unsigned; {0x01,0x02} gives
		// 0x0102 = 258. Any other length returns -1, and a 4-byte {0xFF,0xFF,0xFF,0xFF} also
		// decodes to -1.
		switch (b.length)
		{
			case 2:
				{
					int tintin= unsignedByteToInt(b[0]);
					tintin <<= 8;
					tintin |= unsignedByteToInt(b[1]);
					return tintin;
				}
			case 3:
				{
					// Three bytes fill bits 23 to 0; {0x01,0x00,0x00} gives 65536.
					int toto = unsignedByteToInt(b[0]);
					toto <<= 16;
					int temp = unsignedByteToInt(b[1]);
					temp <<= 8;
					toto = toto | temp | unsignedByteToInt(b[2]);
					return toto;
				}
			case 4:
				{
					int result = unsignedByteToInt(b[0]);
					result <<= 24;
					int tmp1 = unsignedByteToInt(b[1]);
					int tmp2 = unsignedByteToInt(b[2]);
					tmp1 <<= 16;
					tmp2 <<= 8;
					result = result | tmp1 | tmp2 | unsignedByteToInt(b[3]);
					return result;
				}
			default:
				return -1;
		}
	}

	public static long byteToLong(byte[] b)
	{
		// Reads b[0] to b[7] as one big-endian long. An array shorter than 8 throws
		// ArrayIndexOutOfBoundsException, and bytes past index 7 are ignored.
		long value = (long)(b[0] & 0xff) <<  56 |
                     (long)(b[1] & 0xff) <<  48 |
					 (long)(b[2] & 0xff) <<  40 |
					 (long)(b[3] & 0xff) <<  32 |
					 (long)(b[4] & 0xff) <<  24 |
					 (long)(b[5] & 0xff) <<  16 |
					 (long)(b[6] & 0xff) <<  8 |
					 ((b[7] & 0xff) << 0);
		return value;
	}

	public static int unsignedByteToInt(byte b)
	{
		// Masking drops sign extension, so byte -1 (0xFF) becomes 255 rather than -1.
		return b & 0xff;
	}

	public static byte toBoolean(Boolean value)
	{
		byte b = 1;
		// Unboxing a null value throws NullPointerException; true gives 1 and false gives 0.
		if ( value.booleanValue() == false )
		{
			b = 0;
		}
		return b;
	}

	public static byte[] toInteger(Integer value)
	{
		byte[] b = new byte[4];

		int v = value.intValue();
		// Most significant byte first; 258 gives {0x00,0x00,0x01,0x02}, which byteToInt reads back
		// as 258.
		b[0] = (byte)( 0xFF & (v >> 24) );
		b[1] = (byte)( 0xFF & (v >> 16) );
		b[2] = (byte)( 0xFF & (v >>  8) );
		b[3] = (byte)( 0xFF & (v		) );
		return b;
	}

	public static byte[] toShort(Short value)
	{
		byte[] b = new byte[2];

		int v = value.intValue();
		// Keeps only the low 16 bits, so -1 gives {0xFF,0xFF}, which byteToInt reads back as
		// 65535, not -1.
		b[0] = (byte)( 0xFF & (v >>  8) );
		b[1] = (byte)( 0xFF & (v    	) );

		return b;
	}

	public static byte[] toLong(Long value)
	{
		byte[] b = new byte[8];

		long v = value.longValue();
		// Eight bytes, most significant first, in the layout byteToLong reads.
		b[0] = (byte)( 0xFF & (v >> 56) );
		b[1] = (byte)( 0xFF & (v >> 48) );
		b[2] = (byte)( 0xFF & (v >> 40) );
		b[3] = (byte)( 0xFF & (v >> 32) );
		b[4] = (byte)( 0xFF & (v >> 24) );
		b[5] = (byte)( 0xFF & (v >> 16) );
		b[6] = (byte)( 0xFF & (v >>  8) );
		b[7] = (byte)( 0xFF & (v	  ) );
		return b;
	}

	public static byte[] toDouble(Double value)
	{
		byte[] b = new byte[8];

		// Encodes the IEEE 754 bit pattern, so byteToLong followed by Double.longBitsToDouble
		// restores the value.
		long v = Double.doubleToLongBits(value.doubleValue());
		b[0] = (byte)( 0xFF & (v >> 56) );
		b[1] = (byte)( 0xFF & (v >> 48) );
		b[2] = (byte)( 0xFF & (v >> 40) );
		b[3] = (byte)( 0xFF & (v >> 32) );
		b[4] = (byte)( 0xFF & (v >> 24) );
		b[5] = (byte)( 0xFF & (v >> 16) );
		b[6] = (byte)( 0xFF & (v >>  8) );
		b[7] = (byte)( 0xFF & (v        ) );
		return b;
	}

	public static byte[] toChar(Character value)
	{
		byte[] b = new byte[2];

		// The UTF-16 code unit as two big-endian bytes; 'A' (65) gives {0x00,0x41}.
		int v = value.charValue();
		b[0] = (byte)( 0xFF & (v >>  8) );
		b[1] = (byte)( 0xFF & (v    	) );

		return b;
	}

}
