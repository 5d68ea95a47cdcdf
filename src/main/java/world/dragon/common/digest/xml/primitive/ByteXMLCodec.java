/*
 * Codec for byte values: null or empty text decodes to 0, and other text goes through
 * Byte.parseByte, which throws outside the range -128 to 127.
 */
package world.dragon.common.digest.xml.primitive;

public final class ByteXMLCodec extends AbstractSingleCodec
{
    public ByteXMLCodec()
    {
        super("byte", new Class<?>[] { Byte.class, byte.class });
    }

    @Override
    protected final Object convertDecode(final String value)
    {
        return value == null || value.length() == 0 ? (byte) 0 : Byte.parseByte(value);
    }
}
