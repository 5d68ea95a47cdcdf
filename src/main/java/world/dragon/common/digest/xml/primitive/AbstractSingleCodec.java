/*
 * Base for codecs that store one scalar value per element. Encoding appends the node from
 * convertEncode, by default a text node of String.valueOf(obj). Decoding reads the value
 * attribute, or the element text when that attribute is absent, offers it to ValueFinderContext
 * first, and falls back to the subclass's convertDecode only when that yields null.
 */
package world.dragon.common.digest.xml.primitive;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import world.dragon.common.digest.xml.XMLDigestFailException;
import world.dragon.util.convertor.ValueFinderContext;
import world.dragon.util.xml.XMLUtil;

public abstract class AbstractSingleCodec extends PrimitiveCodecSupport
{
    protected AbstractSingleCodec(final String type, final String[] alias, final Class<?>[] array)
    {
        super(type, alias, array);
    }

    protected AbstractSingleCodec(final String type, final Class<?>[] array)
    {
        super(type, array);
    }

    @Override
    protected int getType()
    {
        // Returns 1, where AbstractStructCodec returns 2.
        return 1;
    }

    @Override
    protected final void append(final Element elm, final Object obj) throws XMLDigestFailException
    {
        final Node node = convertEncode(elm, obj);
        // A subclass can return null from convertEncode to leave the element without content.
        if (node == null)
            return;
        elm.appendChild(node);
    }

    @Override
    public final Object decode(final Element elm) throws XMLDigestFailException
    {
        // The attribute takes precedence over the text: <x value="5">7</x> decodes from "5".
        String value = XMLUtil.getAttribute(elm, "value");
        if (value == null)
            value = XMLUtil.getElementValue(elm);
        final Object obj = ValueFinderContext.getContext().extractValueFinder(value, null);
        return null == obj ? convertDecode(value) : obj;
    }

    protected Node convertEncode(final Element elm, final Object obj)
    {
        return elm.getOwnerDocument().createTextNode(String.valueOf(obj));
    }

    protected abstract Object convertDecode(String value);
}
