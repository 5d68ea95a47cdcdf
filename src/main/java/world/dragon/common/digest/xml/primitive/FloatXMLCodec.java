/*
 * Codec for float values: null text gives 0, and other text goes through Float.parseFloat, which
 * also accepts NaN and Infinity.
 */
package world.dragon.common.digest.xml.primitive;

public final class FloatXMLCodec extends AbstractSingleCodec
{
    public FloatXMLCodec()
    {
        super("float", new Class<?>[] { Float.class, float.class });
    }

    @Override
    protected final Object convertDecode(final String value)
    {
        return value == null ? 0F : Float.parseFloat(value);
    }
}
