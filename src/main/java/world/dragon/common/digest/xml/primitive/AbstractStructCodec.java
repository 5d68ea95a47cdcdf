/*
 * Base for codecs whose element holds child elements rather than text. decode gathers the direct
 * child elements into a pooled list and returns null for a childless element unless isMustConvert
 * says conversion is required; otherwise it hands the list to the subclass's convert.
 */
package world.dragon.common.digest.xml.primitive;

import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import world.dragon.common.digest.xml.XMLDigestFailException;
import world.dragon.lang.ResourceContext;
import world.dragon.util.xml.XMLUtil;

public abstract class AbstractStructCodec extends PrimitiveCodecSupport
{
    protected AbstractStructCodec(final String type, final Class<?>[] array)
    {
        super(type, array);
    }

    protected AbstractStructCodec(final String type, final String[] alias, final Class<?>[] array)
    {
        super(type, alias, array);
    }

    @Override
    protected int getType()
    {
        return 2;
    }

    @Override
    public final Object decode(final Element elm) throws XMLDigestFailException
    {
        final boolean mustConvert = isMustConvert(elm);
        List<Element> list = null;
        try
        {
            list = ResourceContext.getList();
            XMLUtil.extractChildElement(elm, list);
            final int length = list.size();
            // An empty element is still converted when isMustConvert is true, so an explicitly
            // typed empty collection decodes to an empty value instead of null.
            if (length == 0 && !mustConvert)
                return null;
            return convert(list);
        }
        finally
        {
            // The pooled list is recycled once convert returns, so convert must not keep a
            // reference to it.
            ResourceContext.recycleList(list);
        }
    }

    protected abstract boolean isMustConvert(Node node);

    protected abstract Object convert(List<Element> list) throws XMLDigestFailException;
}
