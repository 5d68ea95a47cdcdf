/*
 * Codec for byte arrays under the type name binary, written as one hexadecimal text node built by
 * NumberUtil and read back by parsing that hex string into bytes.
 */
package world.dragon.common.digest.xml.primitive;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import world.dragon.util.NumberUtil;

public final class ByteArrayXMLCodec extends AbstractSingleCodec
{
    public ByteArrayXMLCodec()
    {
        // new byte[0].getClass() is byte[].class.
        super("binary", new Class<?>[] { new byte[0].getClass() });
    }

    @Override
    protected final Node convertEncode(final Element elm, final Object obj)
    {
        byte[] values = (byte[]) (byte[]) obj;
        return super.convertEncode(elm, NumberUtil.convertBytesToHex(values));
    }

    @Override
    protected final Object convertDecode(final String value)
    {
        return NumberUtil.getHexToByteArray(value);
    }
}
