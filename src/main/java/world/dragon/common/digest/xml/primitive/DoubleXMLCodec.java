/*
 * Codec for double values: null text gives 0, and other text goes through Double.parseDouble,
 * which also accepts NaN and Infinity.
 */
package world.dragon.common.digest.xml.primitive;

public final class DoubleXMLCodec extends AbstractSingleCodec
{
    public DoubleXMLCodec()
    {
        super("double", new Class<?>[] { Double.class, double.class });
    }

    @Override
    protected final Object convertDecode(final String value)
    {
        return value == null ? 0D : Double.parseDouble(value);
    }
}
