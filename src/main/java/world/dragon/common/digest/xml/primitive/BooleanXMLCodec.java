/*
 * Codec for boolean values: only the text "true", in any letter case, decodes to true; anything
 * else, including null, decodes to false.
 */
package world.dragon.common.digest.xml.primitive;

public final class BooleanXMLCodec extends AbstractSingleCodec
{
    public BooleanXMLCodec()
    {
        super("boolean", new Class<?>[] { Boolean.class, boolean.class });
    }

    @Override
    protected final Object convertDecode(final String value)
    {
        return value == null ? Boolean.FALSE.booleanValue() : value.equalsIgnoreCase("true");
    }
}
