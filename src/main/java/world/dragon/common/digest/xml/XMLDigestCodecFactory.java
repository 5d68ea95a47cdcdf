/*
 * Holds the single registry of XMLDigestCodec instances and dispatches encoding and decoding
 * through them in descending priority. The private constructor registers the four built-in codecs,
 * and registXMLDecoder can add more at any time. Registration only appends to the list and sets a
 * flag. The sorted array used for dispatch is rebuilt from the list the next time encode or decode
 * asks for it.
 */
package world.dragon.common.digest.xml;

import java.util.ArrayList;
import java.util.Arrays;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import world.dragon.common.digest.xml.primitive.AttributeBaseXMLCodec;
import world.dragon.common.digest.xml.primitive.PrimitiveMasterXMLCodec;
import world.dragon.common.digest.xml.ref.ReferenceXMLCodec;
import world.dragon.common.digest.xml.relation.RelationFieldXMLCodec;
import world.dragon.lang.Constant;
import world.dragon.lang.ExceptionGW;
import world.dragon.lang.ResourceContext;
import world.dragon.util.StringUtils;

/**
 * <p>
 * XML类解码器
 */
public final class XMLDigestCodecFactory {

    private static final XMLDigestCodecFactory factory;

    public static final XMLDigestCodecFactory getFactory() {
        return factory;
    }

    private static final boolean INNER_DEBUG = false;

    static {
        factory = new XMLDigestCodecFactory();
    }

    private XMLDigestCodecFactory() {
        super();
        // Codecs of equal priority keep this registration order, because Arrays.sort on objects is
        // stable.
        registXMLDecoder(PrimitiveMasterXMLCodec.getCodec());
        registXMLDecoder(RelationFieldXMLCodec.getCodec());
        registXMLDecoder(ReferenceXMLCodec.getCodec());
        registXMLDecoder(AttributeBaseXMLCodec.getCodec());
    }

    final ArrayList<XMLDigestCodec> list = new ArrayList<XMLDigestCodec>();

    XMLDigestCodec[] decoders = new XMLDigestCodec[0];

    boolean modify = false;

    /**
     * <p>
     * 注册一个XML解码器
     *
     * @param decoder XML解码器
     */
    public final void registXMLDecoder(final XMLDigestCodec decoder) {
        synchronized (this.list) {
            // Duplicates are found by equals; a repeat registration is reported and not added.
            if (this.list.contains(decoder)) {
                ExceptionGW.filterMessage(StringUtils.getSequenceMappedMessage(
                        "already.contain.decoder", decoder.toString()));
                return;
            }

            this.list.add(decoder);

            this.modify = true;
        }
    }

    /**
     * Copies and sorts the list only when modify is set, so repeated calls reuse the same array
     * until another codec is registered.
     */
    private final XMLDigestCodec[] getDecoders() {
        synchronized (this.list) {
            if (this.modify) {
                this.decoders = (XMLDigestCodec[]) this.list.toArray(new XMLDigestCodec[list.size()]);
                Arrays.sort(this.decoders, XMLDigestCodec.comparator);
                this.modify = false;
            }
        }
        return this.decoders;
    }

    /**
     * <p>
     * 将obj写入elm
     *
     * @param elm 目标节点
     * @param obj 目标对象
     * @return 成功标志
     * @throws XMLDigestFailException 错误
     */
    public final boolean encode(Element elm, Object obj) throws XMLDigestFailException {

        final XMLDigestCodec[] decoders = getDecoders();
        final int length = decoders.length;
        boolean result = false;
        try {
            for (int i = 0; i < length; i++) {
                final XMLDigestCodec codec = decoders[i];

                // The first codec that reports it wrote the object ends the search; false is
                // returned only when none of them did.
                if (codec.encode(elm, obj)) {
                    result = true;
                    return result;
                }
            }
            return false;
        } finally {
            ResourceContext.recycleList(list);
        }
    }

    /**
     * <p>
     * 按优先级依次执行解码器，返回第一个能够解释node的对象；
     * 没有解码器能够解释时返回Constant.NULL_SINGLE_ARRAY
     */
    public final Object decode(Object parent, Node node) throws XMLDigestFailException {

        if (node == null) {

            return null;

        } else {

            final XMLDigestCodec[] decoders = getDecoders();

            final int length = decoders.length;
            try {
                for (int i = 0; i < length; i++) {
                    final XMLDigestCodec decoder = decoders[i];

                    final Object obj = decoder.decode(parent, node);
                    if (obj != null) {
                        // A non-null result ends the search; Constant.NULL means a codec decoded
                        // the node to null, which is why it is turned into a real null here.
                        return obj == Constant.NULL ? null : obj;
                    }
                }
            } finally {
                ResourceContext.recycleList(list);
            }

            // Reached only when every codec returned null for the node.
            return Constant.NULL_SINGLE_ARRAY;
        }
    }
}
