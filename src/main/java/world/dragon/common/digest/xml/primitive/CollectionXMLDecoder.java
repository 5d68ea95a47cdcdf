/*
 * Codec for any Collection, written as one child element named elm per member and always read back
 * as an ArrayList. Both directions register the collection with SerialCycleIndicator while walking
 * its members, pass each member through a filter or revert step, and unregister it in finally. The
 * unregister call depends on whether registIndicator reported a new registration.
 */
package world.dragon.common.digest.xml.primitive;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import world.dragon.common.digest.xml.XMLDigestCodecFactory;
import world.dragon.common.digest.xml.XMLDigestFailException;
import world.dragon.common.digest.xml.XMLSerializerDelegator;
import world.dragon.io.SerialCycleIndicator;
import world.dragon.lang.Constant;
import world.dragon.util.xml.XMLUtil;

public final class CollectionXMLDecoder extends AbstractStructCodec
{
    public CollectionXMLDecoder()
    {
        super("list", new Class<?>[] { Collection.class });
    }

    @Override
    protected boolean isMustConvert(final Node node)
    {
        // A missing type attribute defaults to a blank string, so a childless element is decoded
        // only when it is explicitly typed list.
        return XMLUtil.getAttribute(node, "type", Constant.BLANK_STRING).equalsIgnoreCase("list");
    }

    @Override
    protected void append(final Element elm, final Object obj) throws XMLDigestFailException
    {
        final Collection<?> array = (Collection<?>) obj;
        boolean create = false;
        try
        {
            create = SerialCycleIndicator.registIndicator(array);
            for (Object tmp : array)
                XMLSerializerDelegator.appendNamedElement(elm, "elm", SerialCycleIndicator.filterUnknownObject(tmp));
        }
        finally
        {
            // removeStruct pairs with a registration this call created and removeIndicator with
            // one that already existed; finally runs either one even when a nested encode throws.
            if (create)
                SerialCycleIndicator.removeStruct(array);
            else
                SerialCycleIndicator.removeIndicator(array);
        }
    }

    @Override
    protected Object convert(final List<Element> list) throws XMLDigestFailException
    {
        final int length = list.size();
        // Members are collected into a fresh ArrayList whatever Collection type was written, in
        // the order the child elements appear.
        final ArrayList<Object> values = new ArrayList<Object>();
        boolean create = false;
        try
        {
            create = SerialCycleIndicator.registIndicator(values);
            for (int i = 0; i < length; i++)
            {
                final Element subElm = list.get(i);
                // Members are decoded with a null parent.
                final Object value = XMLDigestCodecFactory.getFactory().decode(null, subElm);
                values.add(SerialCycleIndicator.revertUnknownObject(value));
            }
        }
        finally
        {
            if (create)
                SerialCycleIndicator.removeStruct(values);
            else
                SerialCycleIndicator.removeIndicator(values);
        }
        return values;
    }
}
