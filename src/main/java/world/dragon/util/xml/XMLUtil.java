/*
 * Reads, queries and writes W3C DOM trees. Input bytes are decoded with the charset named in the
 * XML header. Lookups visit only direct children and come in first-match, collect-into-list and
 * callback forms; in the extractChildElement family the name ".body" stands for the starting
 * element itself. Slash-separated path strings are parsed once into cached XMLPathStruct objects,
 * whose segments may carry an index, an attribute selector or an attribute filter, and are then
 * evaluated against an element to give a string or an element array. Serialisation writes nodes
 * recursively into an Appendable, indenting by depth and escaping markup characters, while scratch
 * buffers and lists are borrowed from ResourceContext and returned in finally blocks.
 */
package world.dragon.util.xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

import world.dragon.io.IOUtil;
import world.dragon.lang.Constant;
import world.dragon.lang.ExceptionGW;
import world.dragon.lang.ResourceContext;
import world.dragon.util.ArrayMap;
import world.dragon.util.ArrayUtilities;
import world.dragon.util.NumberUtil;
import world.dragon.util.StringUtils;

public final class XMLUtil implements XMLConstants {

    /**
     * Marker searched for in the header; only a double-quoted encoding declaration is recognised,
     * so encoding='GBK' falls back to Constant.FILE_ENCODING.
     */
    private static final String ENCODING_INDEX = "encoding=\"";

    /** encoding index */
    private static final int ENCODING_INDEX_LENGTH = ENCODING_INDEX.length();

    /**
     * 将读取的xml字节流保存为字符串,按xml头中声明的字符集编码解码,未声明时使用默认文件编码
     *
     * @param in
     */
    public static final String readXmlBodyFromStream(InputStream in) {
        // The whole stream is read into memory before anything is decoded, because the charset is
        // only known once the header bytes are seen.
        byte[] bin = IOUtil.readFullyBin(in);
        // The header ends at the first '>' byte, which is found on the raw bytes, so this works
        // for any charset that encodes '>' as that single byte.
        int index = ArrayUtilities.findArrayIndex(bin, (byte) '>');
        // Decoding the header with the platform default charset is enough here, since it only
        // needs to locate ASCII text.
        String xmlHeader = new String(bin, 0, index);
        int encodingIndex = xmlHeader.indexOf(ENCODING_INDEX);
        // For the header <?xml version="1.0" encoding="GBK"?>, encodingIndex points at encoding=",
        // the value starts ENCODING_INDEX_LENGTH characters later, and encodingEnd is the next
        // double quote, giving the value GBK.
        int encodingEnd = encodingIndex < 0
                ? -1
                : xmlHeader.indexOf("\"", encodingIndex
                        + ENCODING_INDEX_LENGTH);
        String encoding = encodingIndex < 0 ? Constant.FILE_ENCODING
                : xmlHeader.substring(encodingIndex + ENCODING_INDEX_LENGTH,
                        encodingEnd);
        try {
            // The full byte array, header included, is decoded, so the returned string still
            // begins with the XML declaration.
            return new String(bin, encoding);
        } catch (UnsupportedEncodingException thw) {
            // An unknown charset name is reported through ExceptionGW with the offending name, and
            // null is returned if that call comes back.
            ExceptionGW.filterThrowable(-1, ResourceContext
                    .getBundledMessage("invalid.xml.encoding", encoding), thw);
            return null;
        }
    }

    /**
     * 返回元素属性，如果不存在则返回null
     *
     * @param node
     *            所提取的属性
     * @param key
     *            属性名称
     * @return 返回元素属性，如果不存在则返回null
     */
    public static final String getAttribute(Node node, String key) {
        return getAttribute(node, key, null);
    }

    /**
     * 获取元素属性，如果不存在则指定默认值
     *
     * @param node
     *            所提取的属性
     * @param key
     *            属性名称
     * @param defaultValue
     *            defaultValue
     * @return 返回元素属性，如果不存在则指定默认值
     */
    public static final String getAttribute(Node node, String key,
            String defaultValue) {
        // Reading through getAttributeNode tells an absent attribute (null, so defaultValue) apart
        // from a present empty one ("" is returned as is).
        if (node instanceof Element) {
            Attr value = ((Element) node).getAttributeNode(key);
            return value == null ? defaultValue : value.getValue();
        }
        // Only Element nodes are read; any other node type, or a null node, yields null whatever
        // defaultValue is.
        return null;
    }

    /**
     * 比较Attribute
     *
     * @param node
     * @param key
     * @param value
     */
    public static final boolean compareAttribute(Node node, String key,
            String value) {
        String compareValue = getAttribute(node, key);
        // Matching ignores case, so compareAttribute(e, "type", "BOOK") is true for type="book"; a
        // missing attribute always gives false.
        return compareValue != null && value.equalsIgnoreCase(compareValue);
    }

    /**
     * 获取元素的文本值,文本值是指非属性值
     *
     * @param node
     */
    public static final String getElementValue(Element node) {
        // An element with no children gives the blank string rather than null, which the loop
        // below would never produce.
        if (!node.hasChildNodes()) {
            return Constant.BLANK_STRING;
        }
        Node targetNode = node.getFirstChild();
        StringBuffer buffer = null;
        try {
            buffer = ResourceContext.getAppendable();
            String tmpValue = null;
            // Only direct children are inspected; nested elements are not descended into.
            while (targetNode != null) {
                // The inner try/finally moves to the next sibling even when a case leaves through
                // return, so the loop cannot stall on one node.
                try {
                    switch (targetNode.getNodeType()) {
                    case Node.TEXT_NODE:
                        tmpValue = ((Text) targetNode).getData();
                        if (tmpValue != null && tmpValue.length() > 0) {
                            buffer.append(tmpValue);
                        }
                        break;
                    case Node.CDATA_SECTION_NODE:
                        tmpValue = ((CharacterData) targetNode).getData();
                        if (tmpValue != null) {
                            buffer.append(tmpValue);
                        }
                        break;
                    default:
                        // Any child other than text or CDATA, such as an element, comment or
                        // entity reference, makes the whole value null; <a>x<b/></a> therefore
                        // gives null, not "x".
                        return null;
                    }
                } finally {
                    targetNode = targetNode.getNextSibling();
                }
            }
            return buffer.toString();
        } catch (Throwable thw) {
            ExceptionGW.filterThrowable("extract.node.error", thw);
            return null;
        } finally {
            // The pooled buffer is handed back on every exit path, including the early null
            // return, so its contents must not be used after this point.
            ResourceContext.recycleAppendable(buffer);
        }
    }

    /**
     * 提取某一个元素下面的所有子元素,如果名称为null则视为全选
     *
     * @param elm
     * @param list
     */
    public static final Element extractChildElement(Element elm,
            List<Element> list) {
        // With a non-null list, every child element is added and the result is always null; the
        // first child element is returned only when list is null.
        return extractChildElement(elm, null, list);
    }

    /**
     * 提取首个元素
     *
     * @param elm
     * @param name
     */
    public static final Element getFirstNamedElement(Element elm, String name) {
        // Passing a null list makes extractChildElement stop at the first match; the name ".body"
        // returns elm itself.
        return extractChildElement(elm, name, null);
    }

    /**
     * 统计某一个元素下面指定名称的子元素数量,如果名称为null则视为全选
     *
     * @param parent
     * @param name
     */
    public static final int countChildElement(Element parent, String name) {
        int count = 0;
        // 没有子节点
        if (!parent.hasChildNodes()) {
            return count;
        }
        Node targetNode = parent.getFirstChild();
        while (targetNode != null) {
            try {
                // The continue still passes through the finally block, which is what moves the
                // loop to the next sibling; without it, a non-element node would repeat forever.
                if (targetNode.getNodeType() != Node.ELEMENT_NODE) {
                    continue;
                }
                Element elm = (Element) targetNode;
                // Names are compared with equals on getNodeName, so the match is case-sensitive
                // and includes any namespace prefix.
                if (name == null || name.equals(elm.getNodeName())) {
                    count++;
                }
            } finally {
                targetNode = targetNode.getNextSibling();
            }
        }

        return count;
    }

    /**
     * get all child elements with the given name
     */
    public static final List<Element> getChildElement(Element parent,
            String name) {
        // The list comes from ResourceContext.getList() and is handed to the caller; it is not
        // recycled here.
        List<Element> list = ResourceContext.getList();
        extractChildElement(parent, name, list);
        return list;
    }

    /**
     * extract child element to the list if collection not null, otherwise
     * return the first matching child
     *
     * @param parent
     * @param name
     * @param list
     *            the collection for child element.if null only obtain first
     *            children
     * @return extract first
     */
    public static final Element extractChildElement(Element parent,
            String name, List<Element> list) {
        // ".body" selects the parent itself: it is returned in first-match mode, or added to the
        // list once with null returned.
        if (name != null && name.equals(".body")) {
            if (list == null) {
                return parent;
            } else {
                list.add(parent);
                return null;
            }
        }
        if (!parent.hasChildNodes()) {
            return null;
        }
        Node targetNode = parent.getFirstChild();

        while (targetNode != null) {
            try {
                // As in countChildElement, continue relies on the finally block below to advance
                // to the next sibling.
                if (targetNode.getNodeType() != Node.ELEMENT_NODE) {
                    continue;
                }
                Element elm = (Element) targetNode;
                if (name == null || name.equals(elm.getNodeName())) {
                    // A null list switches to first-match mode and ends the scan at once;
                    // otherwise every match is collected in document order and null is returned.
                    if (list == null) {
                        return elm;
                    } else {
                        list.add(elm);
                    }
                }
            } finally {
                targetNode = targetNode.getNextSibling();
            }
        }
        return null;
    }

    /**
     * Callback for processChildElement; whatever it throws is passed straight through to that
     * method's caller.
     */
    @FunctionalInterface
    public static interface SubElementProcessor {
        public void process(Element elm) throws Throwable;
    }

    /***
     * process each sub element
     */
    public static final void processChildElement(Node node, String name,
            SubElementProcessor processor) throws Throwable {

        // 没有子节点
        if (!node.hasChildNodes()) {
            // A childless node means the processor is never called.
            return;
        }
        Node targetNode = node.getFirstChild();

        // The next sibling is read in the finally block after process returns, so changes the
        // processor makes to the sibling chain decide which nodes are visited next.
        while (targetNode != null) {
            try {
                if (targetNode.getNodeType() != Node.ELEMENT_NODE) {
                    continue;
                }
                Element elm = (Element) targetNode;
                if (name == null || name.equals(elm.getNodeName())) {
                    // Matching children are handed over in document order; the first Throwable
                    // from the processor ends the walk and propagates.
                    processor.process(elm);
                }
            } finally {
                targetNode = targetNode.getNextSibling();
            }

        }
    }

    /**
     * 添加一个元素节点,并设置其value属性
     *
     * @param doc
     * @param root
     * @param node_name
     * @param node_value
     */
    public static final Element append(Document doc, Element root,
            String node_name, String node_value) throws Exception {
        Element add = doc.createElement(node_name);
        // The value is stored as a "value" attribute rather than as text, which is the form
        // getStringValue reads first.
        add.setAttribute("value", node_value);
        return (Element) root.appendChild(add);
    }

    /**
     * 添加一个元素节点,如果已存在同名且value属性相同的元素则直接返回该元素
     *
     * @param doc
     * @param root
     * @param node_name
     * @param node_value
     */
    public static final Element uniqueAppend(Document doc, Element root,
            String node_name, String node_value) throws Exception {
        // Only direct children are searched, and the first element whose name and value attribute
        // both match is reused.
        NodeList sub_list = root.getChildNodes();
        Node tmp_node = null;
        for (int idx = 0; idx < sub_list.getLength(); idx++) {
            tmp_node = sub_list.item(idx);
            if (tmp_node.getNodeType() == Node.ELEMENT_NODE) {
                if (tmp_node.getNodeName().equals(node_name)) {
                    // DOM getAttribute returns "" for a missing attribute, so a node_value of ""
                    // also matches a same-named child that has no value attribute; a null
                    // node_value never matches and always appends.
                    if (((Element) tmp_node).getAttribute("value")
                            .equals(node_value)) {
                        return (Element) tmp_node;
                    }
                }
            }
        }
        return append(doc, root, node_name, node_value);
    }

    /**
     * 获取节点的字符串值,如果属性值不存在的话,则用元素的文本值作为属性值. 如果节点不存在,则默认值为null
     *
     * @param nodeTarget
     * @return 如果属性值不存在的话,则用元素的文本值作为属性值.
     */
    public static final String getStringValue(Element nodeTarget) {
        return getStringValue(nodeTarget, null);
    }

    /**
     * 获取节点的字符串值,如果属性值不存在的话,则用元素的文本值作为属性值. 如果节点不存在或没有文本值,则返回defaultValue
     *
     * @param nodeTarget
     * @param defaultValue
     * @return 如果元素的属性值存在,那么将优先使用属性值
     */
    public static final String getStringValue(Element nodeTarget,
            String defaultValue) {
        // A null element gives defaultValue, so callers can pass the result of a failed lookup
        // straight in.
        if (nodeTarget == null) {
            return defaultValue;
        }
        String value = nodeTarget.getAttribute("value");
        // A non-empty value attribute wins: <a value="x">y</a> gives "x", whereas <a
        // value="">y</a> falls through and gives "y".
        if (value != null && value.length() > 0) {
            return value;
        }
        NodeList listSubNodes = nodeTarget.getChildNodes();
        Node nodeSubNode = null;
        String tmpValue = null;
        boolean append = false;
        StringBuffer buffer = null;
        try {
            buffer = ResourceContext.getAppendable();
            for (int j = 0; j < listSubNodes.getLength(); j++) {
                nodeSubNode = listSubNodes.item(j);
                // Unlike getElementValue, child elements, comments and other node types are
                // skipped rather than turning the result into null.
                switch (nodeSubNode.getNodeType()) {
                case Node.TEXT_NODE:
                    tmpValue = ((Text) nodeSubNode).getData();
                    if (tmpValue != null && tmpValue.length() > 0) {
                        append = true;
                        buffer.append(tmpValue);
                    }
                    break;
                case Node.CDATA_SECTION_NODE:
                    tmpValue = ((CharacterData) nodeSubNode).getData();
                    // An empty CDATA section still sets append, so <a><![CDATA[]]></a> gives ""
                    // rather than defaultValue.
                    if (tmpValue != null) {
                        append = true;
                        buffer.append(tmpValue);
                    }
                    break;
                default:
                    break;
                }
            }
            // With no text collected, as in <a><b/></a>, defaultValue is returned instead of an
            // empty string.
            if (!append) {
                return defaultValue;
            } else {
                return buffer.toString();
            }
        } catch (Throwable thw) {
            ExceptionGW.filterThrowable("extract.node.error", thw);
            return null;
        } finally {
            ResourceContext.recycleAppendable(buffer);
        }
    }

    /**
     * Collects the text pieces of nodeTarget's direct children into a new list, one entry per text
     * or CDATA node.
     */
    public static final LinkedList<String> getChainedStringValue(
            Node nodeTarget) {
        LinkedList<String> returnValue = new LinkedList<String>();
        putChainedStringValue(nodeTarget, returnValue);
        return returnValue;
    }

    /**
     * Appends to the end of the caller's list without clearing it, so several nodes can be
     * gathered into one list.
     */
    public static final void putChainedStringValue(Node nodeTarget,
            LinkedList<String> returnValue) {
        NodeList listSubNodes = nodeTarget.getChildNodes();
        Node nodeSub = null;
        String targetValue = null;
        for (int j = 0; j < listSubNodes.getLength(); j++) {
            nodeSub = listSubNodes.item(j);
            switch (nodeSub.getNodeType()) {
            case Node.TEXT_NODE:
                targetValue = ((Text) nodeSub).getData();
                if (targetValue != null && targetValue.length() > 0) {
                    // Emptiness is tested before trimming, so a whitespace-only text node such as
                    // "\n  " is added as "" rather than skipped.
                    returnValue.add(targetValue.trim());
                }
                break;
            case Node.CDATA_SECTION_NODE:
                targetValue = ((CharacterData) nodeSub).getData();
                if (targetValue != null && targetValue.length() > 0) {
                    returnValue.add(targetValue.trim());
                }
                break;
            default:
                break;
            }
        }
    }

    /**
     * 路径是希望获取在doc以下elm规定位置所能找到的节点，如果路径不存在则返回null <br/>
     * .body代表本身节点<br/>
     * doc为查找的起点
     *
     * @param doc
     * @param elm
     * @param offset
     *            偏移
     */
    private static final Element getPathElement(Element doc, String[] elm,
            int offset) {
        // Starting at doc, each step moves to the first child whose name matches the next segment,
        // and ".body" stays on the current element.
        Element current = doc;
        // The offset drops trailing segments: for ["a","b","c"] with offset 1 only a and b are
        // walked, leaving the last name for the caller to resolve.
        final int length = elm.length - offset;
        for (int i = 0; i < length; i++) {
            String name = elm[i];
            Element search = getFirstNamedElement(current, name);
            if (search == null) {
                return null;
            }
            current = search;
        }
        return current;
    }

    /**
     * 获取指定子元素的指定序数的元素,如果不存在,则返回null
     *
     * @param doc
     * @param elm
     * @param offset
     */
    private static final Element getPathElement(Element doc, String[] elm,
            int offset, String subName, int sequence) {
        // The parent is reached by the first-match walk, and the sequence is applied only among
        // the children of that final parent.
        Element element = getPathElement(doc, elm, offset);
        if (element == null) {
            return null;
        }
        List<Element> list = null;
        try {
            list = ResourceContext.getList();
            extractChildElement(element, subName, list);
            // The index is zero-based: sequence 1 picks the second child named subName, and an
            // index at or past the count gives null.
            return list.size() <= sequence ? null : list.get(sequence);
        } finally {
            // Only the list container goes back to the pool; the chosen Element has already been
            // taken out of it.
            ResourceContext.recycleList(list);
        }
    }

    /**
     * 简单的元素路径解析引擎
     */
    static final class XMLPathStruct {

        final String source;

        /**
         * One parsed XMLPathElement per slash-separated segment, in path order.
         */
        final ArrayList<XMLPathElement> list;

        /**
         * The constructor parses the whole path at once and checks it before the struct is cached
         * by lookupXMLPathStruct.
         */
        XMLPathStruct(String source) {
            this.source = source;
            list = new ArrayList<XMLPathElement>();
            String[] elm = StringUtils.splitStringByChar(source, '/');
            final int length = elm.length;
            for (int i = 0; i < length; i++) {
                list.add(new XMLPathElement(elm[i]));
            }
            // Only the last segment may select an attribute, because an attribute node cannot be
            // walked into; any earlier "(name)" is reported as attr.node.must.locate.end.of.path.
            for (int i = 0; i < (length - 1); i++) {
                XMLPathElement pElm = list.get(i);
                if (pElm.attrFlag) {
                    ExceptionGW.filterMessage(-1,
                            "attr.node.must.locate.end.of.path",
                            new String[] { source });
                }
            }
        }

        /**
         * Returns the elements selected by the last segment under the element reached by all
         * earlier segments, or null if any earlier step finds nothing.
         */
        Element[] extract(Element parent) {
            ArrayList<XMLPathElement> list = this.list;
            final int length = list.size();

            Element current = parent;
            // Every segment except the last must resolve to an element through its evaluate rule
            // (first match, index or filter).
            for (int i = 0; i < (length - 1); i++) {
                if (current == null) {
                    return null;
                }
                XMLPathElement path = list.get(i);
                Node value = path.evaluate(current);
                if (value == null) {
                    return null;
                }
                switch (value.getNodeType()) {
                case Node.ELEMENT_NODE:
                    current = (Element) value;
                    continue;
                case Node.ATTRIBUTE_NODE:
                    return null;
                default:
                    return null;
                }
            }
            // The last segment uses extract, which can return several elements rather than one
            // node.
            return list.get(length - 1).extract(current);
        }

        /**
         * Resolves the whole path to a string: an element ends in getStringValue (value attribute
         * first, then text) and an attribute ends in its value.
         */
        String evaluate(Element parent) {
            ArrayList<XMLPathElement> list = this.list;
            final int length = list.size();

            Element current = parent;
            Attr attrNode = null;
            Node value = null;
            // All segments, the last included, are resolved through evaluate, so each step picks
            // exactly one node.
            for (int i = 0; i < length; i++) {
                if (current == null) {
                    return null;
                }
                XMLPathElement path = list.get(i);
                value = path.evaluate(current);
                if (value == null) {
                    return null;
                }
                switch (value.getNodeType()) {
                case Node.ELEMENT_NODE:
                    current = (Element) value;
                    break;
                // Setting current to null makes any further segment return null at the top of the
                // loop, so an attribute only counts as the final step.
                case Node.ATTRIBUTE_NODE:
                    current = null;
                    attrNode = (Attr) value;
                    break;
                default:
                    return null;
                }
            }
            // For <db><url value="x" port="1"/></db> with parent db, the path "url" gives "x" and
            // "url(port)" gives "1".
            if (current != null) {
                return getStringValue(current);
            } else if (attrNode != null) {
                return attrNode.getValue();
            }
            return null;
        }

    }

    /**
     * xml path 元素
     *
     */
    static final class XMLPathElement {

        /**
         * Segment syntax is name, then optionally [index], (attribute) and {key} or {key:value};
         * for example "item[2](id)" or "item{type:book}".
         */
        final String source;
        /** 是否带有序号、属性或属性查询修饰 */
        final boolean manangeFlag;
        /**
         * Set only when a '[' after the first character is followed by a ']'; the index is
         * zero-based.
         */
        final boolean sequenceFlag;
        final int sequence;
        final boolean attrFlag;
        final boolean attrSearchFlag;
        final String attrName;
        final String attrSearchKey;
        final String attrSearchValue;
        final String elementName;

        /**
         * Each marker is looked up with indexOf, so only its first occurrence counts, and a marker
         * at position 0 is ignored, which forces a non-empty element name.
         */
        XMLPathElement(String loopNodeName) {
            this.source = loopNodeName;
            int startSequence = loopNodeName.indexOf('[');
            int endSequence = loopNodeName.indexOf(']');
            this.sequenceFlag = startSequence > 0
                    && endSequence > startSequence;
            // The digits between the brackets are parsed with -1 passed as the fallback; with no
            // brackets the index is 0.
            this.sequence = sequenceFlag
                    ? NumberUtil.parseInteger(loopNodeName, startSequence + 1,
                            endSequence, -1)
                    : 0;
            int startAttr = loopNodeName.indexOf('(');
            int endAttr = loopNodeName.indexOf(')');
            // "(id)" selects the attribute id of the chosen element instead of the element itself.
            this.attrFlag = startAttr > 0 && endAttr > startAttr;
            this.attrName = attrFlag
                    ? loopNodeName.substring(startAttr + 1, endAttr)
                    : null;
            int startAttrSearch = loopNodeName.indexOf('{');
            int endAttrSearch = loopNodeName.indexOf('}');
            // "{key}" matches elements whose key attribute is present and empty; "{key:value}"
            // matches those whose key attribute equals value exactly.
            this.attrSearchFlag = startAttrSearch > 0
                    && endAttrSearch > startAttrSearch;
            if (attrSearchFlag) {
                String tmpAttrName = loopNodeName
                        .substring(startAttrSearch + 1, endAttrSearch);
                // Only the first colon splits, so "{a:b:c}" gives key a and value b:c.
                int attrDelim = tmpAttrName.indexOf(':');
                attrSearchKey = attrDelim < 0 ? tmpAttrName
                        : tmpAttrName.substring(0, attrDelim);
                attrSearchValue = attrDelim < 0 ? null
                        : tmpAttrName.substring(attrDelim + 1);
            } else {
                attrSearchKey = null;
                attrSearchValue = null;
            }
            this.manangeFlag = sequenceFlag || attrFlag || attrSearchFlag;
            // The element name is the text before the earliest marker present: "item[2](id)" gives
            // item, "item{type:book}" gives item, and unused markers count as Integer.MAX_VALUE so
            // they never win the min.
            this.elementName = manangeFlag
                    ? loopNodeName
                            .substring(0,
                                    Math.min(
                                            Math.min(startSequence < 0
                                                    ? Integer.MAX_VALUE
                                                    : startSequence,
                                                    startAttr < 0
                                                            ? Integer.MAX_VALUE
                                                            : startAttr),
                                            startAttrSearch < 0
                                                    ? Integer.MAX_VALUE
                                                    : startAttrSearch))
                    : loopNodeName;
        }

        /**
         * 提取所有相对元素
         *
         * @param parent
         */
        Element[] extract(Element parent) {
            // Collects every child named elementName, then narrows by index or attribute filter.
            List<Element> list = null;
            List<Element> result = null;
            try {
                list = ResourceContext.getList();
                XMLUtil.extractChildElement(parent, elementName, list);
                // A plain segment returns all matching children, possibly as an empty array.
                if (!manangeFlag) {
                    return list.toArray(new Element[list.size()]);
                } else {
                    // An index in range wins over any filter; when it is out of range, the filter
                    // below is tried instead.
                    if (sequenceFlag && sequence < list.size()) {
                        return new Element[] { list.get(sequence) };
                    } else if (attrSearchFlag) {
                        final int length = list.size();
                        result = ResourceContext.getList();
                        for (int i = 0; i < length; i++) {
                            Element elm = list.get(i);
                            String attribute = XMLUtil.getAttribute(elm,
                                    attrSearchKey);
                            // The first test admits an empty attribute for "{key}" or any present
                            // one for "{key:value}"; the second then requires exact equality when
                            // a value was given.
                            if (attribute != null && (attrSearchValue != null
                                    || attribute.length() == 0)) {
                                if (attrSearchValue == null
                                        || attrSearchValue.equals(attribute)) {
                                    result.add(elm);
                                }
                            }
                        }
                        return result.toArray(new Element[result.size()]);
                    } else {
                        // A segment whose index is out of range with no filter, or whose only
                        // modifier is "(attr)", gives null here rather than an array.
                        return null;
                    }
                }
            } finally {
                // Both pooled lists are returned after the arrays have been copied out of them.
                ResourceContext.recycleList(result);
                ResourceContext.recycleList(list);
            }
        }

        /**
         * 产生相对路径
         *
         * @param parent
         */
        Node evaluate(Element parent) {
            // Picks exactly one element (the indexed one, the first that passes the filter, or the
            // first match) and then, if an attribute is selected, switches to that attribute node.
            Element target = null;
            if (manangeFlag) {
                List<Element> list = null;
                try {
                    list = ResourceContext.getList();
                    XMLUtil.extractChildElement(parent, elementName, list);
                    // With a sequence in range the index decides; an out-of-range index falls back
                    // to the filter only if one is present, otherwise nothing is found.
                    if (sequenceFlag && sequence < list.size()) {
                        target = list.get(sequence);
                    } else if (attrSearchFlag) {
                        final int length = list.size();
                        for (int i = 0; i < length; i++) {
                            Element elm = list.get(i);
                            String attribute = XMLUtil.getAttribute(elm,
                                    attrSearchKey);
                            // Unlike extract, the scan stops at the first element that passes, so
                            // "{type:book}" yields at most one element.
                            if (attribute != null) {
                                if (attrSearchValue == null
                                        && attribute.length() == 0) {
                                    target = elm;
                                    break;
                                } else if (attrSearchValue != null
                                        && attrSearchValue.equals(attribute)) {
                                    target = elm;
                                    break;
                                }
                            }
                        }
                    } else if (!sequenceFlag) {
                        // Reached only for an attribute-only segment such as "item(id)", which
                        // uses the first child named item.
                        target = list.size() > 0 ? list.get(0) : null;
                    }
                } finally {
                    ResourceContext.recycleList(list);
                }
            } else {
                // Without modifiers this is a plain first-match lookup, where ".body" resolves to
                // parent itself.
                target = XMLUtil.getFirstNamedElement(parent, elementName);
            }
            if (target == null) {
                return null;
            } else {
                // getAttributeNode gives null for a missing attribute, so evaluate returns null
                // and the path lookup ends there.
                return attrFlag ? target.getAttributeNode(attrName) : target;
            }
        }
    }

    /**
     * Cache of parsed paths keyed by the exact path string; entries are only added, so each
     * distinct path is parsed once.
     */
    private static final ArrayMap<String, XMLPathStruct> mapPathStruct = new ArrayMap<String, XMLPathStruct>();

    private static final XMLPathStruct lookupXMLPathStruct(String path) {
        // Lookup and insert happen under one lock on the map, so concurrent callers cannot both
        // parse and store the same path.
        synchronized (mapPathStruct) {
            XMLPathStruct struct = mapPathStruct.get(path);
            if (struct != null) {
                return struct;
            } else {
                // If parsing reports an error that throws, nothing is stored, and the next call
                // tries the same path again.
                struct = new XMLPathStruct(path);
                mapPathStruct.put(path, struct);
                return struct;
            }
        }
    }

    /**
     * 根据路径提取制定的值
     *
     * @param doc
     * @param path
     */
    public static final String getTargetElementValue(Element doc, String path) {
        // The first segment is a child of doc, not doc itself; with doc as <config>, "db/url"
        // reads config/db/url.
        XMLPathStruct struct = lookupXMLPathStruct(path);
        return struct.evaluate(doc);
    }

    /**
     * get all elements in the specific path.
     *
     * @param doc
     * @param path
     */
    public static final Element[] getTargetElements(Element doc, String path) {
        // May return null, unlike _getTargetElements, when an intermediate segment is missing or
        // the last segment selects nothing.
        XMLPathStruct struct = lookupXMLPathStruct(path);
        return struct.extract(doc);
    }

    /**
     * 根据路径提取制定的值
     *
     * @param doc
     * @param path
     */
    public static final String _getTargetElementValue(Element doc, String path) {
        // Handles modifiers on the last segment only, parsing the path again on every call without
        // using the cache.
        String[] elm = StringUtils.splitStringByChar(path, '/');
        final int length = elm.length;
        String loopNodeName = elm[length - 1];
        Element loopRoot;
        int startSequence = loopNodeName.indexOf('[');
        int endSequence = loopNodeName.indexOf(']');
        boolean sequenceFlag = startSequence > 0 && endSequence > startSequence;
        // Here -1 means no index, so an index that fails to parse also ends up on the plain
        // full-path walk.
        int sequence = sequenceFlag
                ? NumberUtil.parseInteger(loopNodeName, startSequence + 1,
                        endSequence, -1)
                : -1;
        // Everything from '[' on is cut, which also removes a trailing "(attr)" from the name;
        // attrFlag is still computed from the uncut segment.
        if (sequenceFlag) { // 去掉序号部分
            elm[length - 1] = loopNodeName.substring(0, startSequence);
        }

        int startAttr = loopNodeName.indexOf('(');
        int endAttr = loopNodeName.indexOf(')');
        boolean attrFlag = startAttr > 0 && endAttr > startAttr;
        // With no index present, the "(attr)" part is cut from the name so the walk looks for the
        // bare element.
        if (attrFlag && !sequenceFlag) {// 去掉属性部分
            elm[length - 1] = loopNodeName.substring(0, startAttr);
        }

        String attrName = attrFlag
                ? loopNodeName.substring(startAttr + 1, endAttr)
                : Constant.BLANK_STRING;
        if (attrFlag) {
            int attrDelim = attrName.indexOf(':');
            // When the text in parentheses contains a colon at a position after the first
            // character, it is not treated as an attribute, and the whole original segment becomes
            // the element name.
            if (attrDelim > 0) {// 属性名含冒号时不按属性处理
                elm[length - 1] = loopNodeName;
                attrFlag = false;
            }
        }
        // Example: "a/b[1](id)" walks to a, takes its second child named b and then reads that
        // element's id attribute.
        loopRoot = sequence < 0 ? getPathElement(doc, elm, 0)
                : getPathElement(doc, elm, 1, elm[length - 1], sequence);
        // Either branch gives null when loopRoot is null, because getAttribute only reads Elements
        // and getStringValue has a null default.
        return attrFlag ? getAttribute(loopRoot, attrName)
                : getStringValue(loopRoot);
    }

    /**
     * 返回制定名称的全部子元素数组,最差也是零长度的数组,不会是null
     *
     * @param doc
     * @param path
     */
    public static final Element[] _getTargetElements(Element doc, String path) {
        // No modifiers are parsed: every segment except the last is walked by first match, and the
        // last is used as a plain child name.
        String[] elm = StringUtils.splitStringByChar(path, '/');
        final int length = elm.length;
        String loopNodeName = elm[length - 1];
        Element loopRoot;
        // Offset 1 stops before the last segment, which is then matched among that element's
        // children.
        loopRoot = getPathElement(doc, elm, 1);
        return getNamedChildElements(loopRoot, loopNodeName);
    }

    /**
     * Shared zero-length result; it has no elements, so sharing it between callers is harmless.
     */
    private static final Element[] BLANK_ELEMENT = new Element[0];

    /**
     * getNamedChildElements
     *
     * @param element
     * @param name
     * @return Element
     */
    public static final Element[] getNamedChildElements(Element element,
            String name) {
        // A missing parent gives an empty array rather than null, so callers can loop over the
        // result without a null check.
        if (element == null) {
            return BLANK_ELEMENT;
        }
        Node targetNode = element.getFirstChild();
        List<Element> list = null;
        try {
            list = ResourceContext.getList();
            while (targetNode != null) {
                try {
                    if (targetNode.getNodeType() == Node.ELEMENT_NODE) {
                        Element elm = (Element) targetNode;
                        // Names match ignoring case, unlike extractChildElement; a null name
                        // matches nothing and gives an empty array.
                        if (elm.getNodeName().equalsIgnoreCase(name)) {
                            list.add(elm);
                        }
                    }
                } finally {
                    targetNode = targetNode.getNextSibling();
                }
            }
            // The array is copied out before the pooled list is recycled in the finally block.
            return list.toArray(new Element[list.size()]);
        } finally {
            ResourceContext.recycleList(list);
        }
    }

    /**
     * Same scan as getTopElement, skipping doctype, comments and processing instructions, but made
     * while holding the XMLUtil class lock.
     */
    public static synchronized Element getFirstElementFromDocument(Document doc)
            throws Exception {
        Node targetNode = null;
        targetNode = doc.getFirstChild();
        while (targetNode != null) {
            if (targetNode instanceof Element) {
                return (Element) targetNode;
            }
            targetNode = targetNode.getNextSibling();
        }
        return null;
    }

    /**
     * Returns the attributes of elm as a new ArrayMap of name to value.
     */
    public static final Map<String, String> getElementAttributes(Element elm) {
        Map<String, String> prop = new ArrayMap<String, String>();
        putElementAttributes(elm, prop);
        return prop;
    }

    /**
     * 添加acttributes的信息
     *
     * @param elm
     * @param prop
     */
    public static final void putElementAttributes(Element elm,
            Map<String, String> prop) {
        // Attributes are taken in NamedNodeMap order; when trimmed names coincide, the later one
        // replaces the earlier under Map.put.
        NamedNodeMap map = elm.getAttributes();
        final int length = map.getLength();
        for (int i = 0; i < length; i++) {
            Node node = map.item(i);
            // Names are trimmed and entries with a blank name are skipped, while values are stored
            // exactly as the DOM gives them.
            final String key = StringUtils.trim(node.getNodeName());
            if (key.length() >= 1) {
                prop.put(key, node.getNodeValue());
            }
        }
    }

    /**
     * Returns the first Element child of the document, or null if there is none.
     */
    public static final Element getTopElement(Document doc) {
        Node targetNode = doc.getFirstChild();
        while (targetNode != null) {
            if (targetNode instanceof Element) {
                return (Element) targetNode;
            }
            targetNode = targetNode.getNextSibling();
        }
        return null;
    }

    /**
     * 将document转变为字符串
     *
     * @param doc
     * @throws Exception
     */
    public static final String getDocumentToString(Document doc, String charset)
            throws Exception {
        return getDocumentToString(doc, charset, false);
    }

    /**
     * 将document转变为字符串
     *
     * @param doc
     * @param canonical
     *            规范化xml
     * @throws Exception
     */
    public static final String getDocumentToString(Document doc, String charset,
            boolean canonical) throws Exception {
        // The declaration only names the charset; the result is a Java String, so whoever writes
        // it out must encode it in that same charset.
        StringBuffer buffer = null;
        try {
            buffer = ResourceContext.getAppendable();
            buffer.append("<?xml version=\"1.0\" encoding=\"");
            buffer.append(charset);
            buffer.append("\"?>\r\n");
            // Top-level nodes (doctype, processing instructions, the root element) are written in
            // order at depth 0, so indentation is on.
            Node node = doc.getFirstChild();
            while (node != null) {
                putNodeToBuffer(node, buffer, 0, canonical);
                node = node.getNextSibling();
            }
            return buffer.toString();
        } finally {
            ResourceContext.recycleAppendable(buffer);
        }
    }

    /**
     * get Node to text
     *
     * @param node
     */
    public static final String getNodeToString(Node node) {
        // Depth 0 turns indentation on, and canonical off leaves line breaks in text unescaped.
        return getNodeToString(node, 0, false);
    }

    /**
     * get Node to text
     *
     * @param node
     * @param depth
     *            制表符的深度,负数表示不缩进
     * @param canonical
     *            canonical形式
     */
    public static final String getNodeToString(Node node, int depth,
            boolean canonical) {
        StringBuffer buffer = null;
        try {
            buffer = ResourceContext.getAppendable();
            putNodeToBuffer(node, buffer, depth, canonical);
            return buffer.toString();
        } catch (Throwable e) {
            // Instead of throwing, a failure turns into a message string, so callers cannot tell
            // the result apart from real output by its type.
            return "node serialize fail:" + e.toString();
        } finally {
            ResourceContext.recycleAppendable(buffer);
        }
    }

    /**
     * Writes one node and its subtree: a depth of 0 or more indents with tabs, a negative depth
     * writes everything inline, and canonical expands entity references and escapes CR and LF.
     */
    public static final void putNodeToBuffer(Node node, Appendable buffer,
            int depth, boolean canonical) throws Exception {
        if (node == null) {
            return;
        }
        // Children get depth + 1 when indenting and stay at -1 otherwise, so turning indentation
        // off at the top turns it off for the whole subtree.
        final boolean tab = depth >= 0;
        final int type = node.getNodeType();
        // These flags decide after the switch whether a closing tag is needed and whether it
        // starts on its own indented line.
        boolean __HAS_CHILD__ = false;
        boolean __CONTAIN_ELEMENT__ = false;
        switch (type) {
        case Node.DOCUMENT_TYPE_NODE:
            buffer.append("<!DOCTYPE ");
            buffer.append(((DocumentType) node).getName());
            // The doctype is written with its name and a fixed SYSTEM literal, not the node's own
            // public or system identifiers.
            buffer.append(" SYSTEM \"~~\">\r\n");
            break;
        case Node.ELEMENT_NODE:
            // Each element starts on a new line indented by depth tabs, so the output begins with
            // a line break.
            if (tab) {
                buffer.append("\r\n");
                for (int k = 0; k < depth; k++) {
                    buffer.append("\t");
                }
            }
            buffer.append("<");
            buffer.append(node.getNodeName());
            // sortAttributes copies the attributes in NamedNodeMap order without reordering them,
            // and each value is escaped by normalizeToBuffer.
            Attr[] attrs = sortAttributes(node.getAttributes());
            for (int i = 0; i < attrs.length; i++) {
                Attr attr = attrs[i];
                buffer.append(" ");
                buffer.append(attr.getNodeName());
                buffer.append("=\"");
                normalizeToBuffer(attr.getNodeValue(), buffer, canonical);
                buffer.append("\"");
            }
            NodeList children = node.getChildNodes();
            // Any child at all, even whitespace text that is later dropped, produces a separate
            // closing tag instead of "/>".
            if (children != null && children.getLength() != 0) {
                int len = children.getLength();
                __HAS_CHILD__ = true;
                buffer.append(">");
                Node subNode;
                short subNodeType;
                for (int i = 0; i < len; i++) {
                    subNode = children.item(i);
                    subNodeType = subNode.getNodeType();
                    switch (subNodeType) {
                    case Node.CDATA_SECTION_NODE:
                    case Node.TEXT_NODE:
                        break;
                    default:
                        // Any child other than text or CDATA, including comments that are never
                        // written, moves the closing tag onto its own line.
                        __CONTAIN_ELEMENT__ = true;
                    }
                    putNodeToBuffer(subNode, buffer, tab ? depth + 1 : -1,
                            canonical);
                }
            } else {
                __HAS_CHILD__ = false;
                // Example at depth 0: <a><b/></a> becomes "\r\n<a>\r\n\t<b/>\r\n\r\n</a>", because
                // b ends with a break and a's closing tag adds another.
                buffer.append("/>");
                if (tab) {
                    buffer.append("\r\n");
                }
            }
            break;
        case Node.ENTITY_REFERENCE_NODE:
            // In canonical form the reference is replaced by its expanded children; otherwise it
            // is written back as &name;.
            if (canonical) {
                children = node.getChildNodes();
                if (children != null) {
                    int len = children.getLength();
                    for (int i = 0; i < len; i++) {
                        putNodeToBuffer(children.item(i), buffer,
                                tab ? depth + 1 : -1, canonical);
                    }
                }
            } else {
                buffer.append("&");
                buffer.append(node.getNodeName());
                buffer.append(";");
            }
            break;
        case Node.CDATA_SECTION_NODE:
            // CDATA content is written without escaping, because the section markers already
            // protect it.
            buffer.append("<![CDATA[");
            buffer.append(node.getNodeValue());
            buffer.append("]]>");
            break;
        case Node.TEXT_NODE:// 空白文本不输出
            // Text that is only whitespace, such as indentation from the source, is dropped, which
            // keeps re-serialised documents from gaining extra blank space.
            String nodeValue = node.getNodeValue();
            if (nodeValue.trim().length() == 0) {
                break;
            }
            normalizeToBuffer(nodeValue, buffer, canonical);
            break;
        case Node.DOCUMENT_NODE:
            // A document node can only be passed in directly, since it never appears as a child;
            // getDocumentToString starts from its children for this reason.
            throw new RuntimeException("Docuement Node not allow here!!");
        case Node.PROCESSING_INSTRUCTION_NODE:
            // Processing instructions are indented but, unlike elements, get no line break before
            // them, only one after.
            if (tab) {
                for (int k = 0; k < depth; k++) {
                    buffer.append("\t");
                }
            }
            buffer.append("<?");
            buffer.append(node.getNodeName());
            String data = node.getNodeValue();
            if (data != null && data.length() > 0) {
                buffer.append(" ");
                buffer.append(data);
            }
            buffer.append("?>");
            if (tab) {
                buffer.append("\r\n");
            }
            break;
        }
        // Node types without a case, such as comments, write nothing at all.
        if (type == Node.ELEMENT_NODE && __HAS_CHILD__) {
            // Text-only content stays inline, so <a>x</a> gives "<a>x</a>", while element content
            // gets the closing tag on a new line at the element's own depth.
            if (__CONTAIN_ELEMENT__ && tab) {
                buffer.append("\r\n");
                for (int k = 0; k < depth; k++) {
                    buffer.append("\t");
                }
            }
            buffer.append("</");
            buffer.append(node.getNodeName());
            buffer.append(">");
        }
    }

    /**
     * convert attribute map to array
     *
     * @param nodeMap
     */
    private static final Attr[] sortAttributes(NamedNodeMap nodeMap) {
        // A node without an attribute map, which is possible since the caller passes any Node's
        // getAttributes, gives an empty array.
        if (nodeMap == null) {
            return new Attr[0];
        }
        final int len = nodeMap.getLength();
        // A plain copy into an array in map order; nothing is sorted.
        Attr[] array = new Attr[len];
        for (int i = 0; i < len; i++) {
            array[i] = (Attr) nodeMap.item(i);
        }
        return array;
    }

    /**
     * normalize string
     *
     * @param s
     */
    private static final void normalizeToBuffer(String s, Appendable buffer,
            boolean canonical) throws IOException {
        // A null value writes nothing, so the caller's surrounding quotes are still closed.
        if (s == null) {
            return;
        }
        final int len = s.length();
        for (int i = 0; i < len; i++) {
            char ch = s.charAt(i);
            // The four characters that could end a quoted attribute or start markup are escaped,
            // so "a<b" becomes "a&lt;b"; the single quote and tab pass through unchanged.
            switch (ch) {
            case 60: // 小于
                buffer.append("&lt;");
                break;
            case 62: // 大于
                buffer.append("&gt;");
                break;
            case 38: // 与
                buffer.append("&amp;");
                break;
            case 34: // 双引号
                buffer.append("&quot;");
                break;
            case 13:// 回车
            case 10:// 换行
                // In canonical form CR and LF are written as numeric references, since ch widens
                // to its code: "\n" becomes "&#10;" and "\r" becomes "&#13;".
                if (canonical) {
                    buffer.append("&#");
                    buffer.append(Integer.toString(ch));
                    buffer.append(';');
                } else {
                    buffer.append(ch);
                }
                break;
            default:
                buffer.append(ch);
            }
        }
    }

}
