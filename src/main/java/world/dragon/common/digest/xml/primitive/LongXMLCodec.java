/*
 * Codec for long values: null text gives 0L, and other text goes through Long.parseLong, which
 * rejects an L suffix.
 */
package world.dragon.common.digest.xml.primitive;

public final class LongXMLCodec extends AbstractSingleCodec
{
    public LongXMLCodec()
    {
        super("long", new Class<?>[] { Long.class, long.class });
    }

    @Override
    protected final Object convertDecode(final String value)
    {
        return value == null ? 0L : Long.parseLong(value);
    }
}
