/*
 * Codec for int values, with integer passed as an alias; null text gives 0, and other text goes
 * through Integer.parseInt, so "1.5" throws.
 */
package world.dragon.common.digest.xml.primitive;

public final class IntegerXMLCodec extends AbstractSingleCodec
{
    public IntegerXMLCodec()
    {
        super("int", new String[] { "integer" }, new Class<?>[] { Integer.class, int.class });
    }

    @Override
    protected final Object convertDecode(final String value)
    {
        return value == null ? 0 : Integer.parseInt(value);
    }
}
