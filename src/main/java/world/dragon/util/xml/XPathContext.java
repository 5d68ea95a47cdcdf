package world.dragon.util.xml;

import java.util.ArrayList;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Xpath处理上下文
 * 用于简化XPath工具类的使用代码
 */
public final class XPathContext {
    /** xpath工厂 */
    private static final XPathFactory factory = XPathFactory.newInstance();
    
    /**
     * 获取XPath处理工具实例对象
     * @return XPath处理工具实例对象
     */
    public static final XPath getXPathInstance() { return factory.newXPath(); }

    /**
     * 回收XPath处理工具实例对象
     * @param xpath 回收的XPath对象
     */
    public static final void clearXPathInstance(XPath xpath) {}
    
    /**
     * 选择指定路径下的单个节点
     * @param xpath xpath对象
     * @param root 根节点
     * @param path XPath
     * @return 单个节点
     * @throws Throwable 异常对象
     */
    public static final Element selectSingleNode(XPath xpath, Node root, String path) throws Throwable {
        //匹配到的节点列表对象
        NodeList result = (NodeList)xpath.evaluate(path, root, XPathConstants.NODESET);
        // Matches are scanned in the returned order and the first Element wins; text, attribute
        // and other non-element matches are skipped.
        int length = result.getLength();
        
        for (int i = 0; i < length; i++) {
            Node node = result.item(i);
            if (node instanceof Element) return (Element)node;
        }
        
        // An empty result, or one with no element in it, gives null.
        return null;
    }
    
    /**
     * 迭代XPath所搜寻到的节点
     * @param xpath xpath对象
     * @param root 根节点
     * @param path XPath
     * @return 所有元素节点
     * @throws Throwable 异常对象
     */
    public static final ArrayList<Element> xpathIterate(XPath xpath, Node root, String path) throws Throwable {
        //返回对象
        ArrayList<Element> returnValue = new ArrayList<Element>();
        //匹配到的节点列表对象
        NodeList result = (NodeList)xpath.evaluate(path, root, XPathConstants.NODESET);
        // Non-element matches are dropped; with no element matches the list is empty, never null.
        int length = result.getLength();
        
        for (int i = 0; i < length; i++) {
            Node node = result.item(i);
            if (node instanceof Element) returnValue.add((Element)node);
        }
        
        return returnValue;
    }
}
