/*
 * Owns two shared DOM builders, one validating and one not, and parses input streams with them.
 * Both factories are set to refuse external general and parameter entities, and the builders are
 * created once in the static initializer. Parsing locks the chosen builder and installs a handler
 * that only logs warnings, errors and fatal errors with position text. The parse returns the
 * document, or null on failure.
 */
package world.dragon.util.xml;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

import world.dragon.lang.ExceptionGW;
import world.dragon.lang.ResourceContext;
import world.dragon.logging.CommonLogGW;

/**
 * XML构建器
 * 用于协助进行XML工作
 */
public final class XMLBuilderDelegator {
    //=======================常量声明================================
    private static final DocumentBuilderFactory CHECK_BUILDER_FACTORY = DocumentBuilderFactory.newInstance();
    //const不检查的文档构建器
    private static final DocumentBuilderFactory NONE_CHECK_BUILDER_FACTORY = DocumentBuilderFactory.newInstance();
    //xml文档构建器对象
    private static DocumentBuilder checkDocumentBuilder, noneCheckDocumentBuilder;
    //错误处理接口
    private static final ErrorHandler ERROR_HANDLER;
    //=======================常量声明================================
    
    static {
        //验证工作
        CHECK_BUILDER_FACTORY.setValidating(true);
        //不检查工作
        NONE_CHECK_BUILDER_FACTORY.setValidating(false);
        // If setFeature or newDocumentBuilder fails, the catch below logs the failure and leaves
        // any builder not yet created null. Calls that later use a null builder fail at that
        // point.
        try {
            //禁止加载外部实体
            CHECK_BUILDER_FACTORY.setFeature("http://xml.org/sax/features/external-general-entities", false);
            CHECK_BUILDER_FACTORY.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            NONE_CHECK_BUILDER_FACTORY.setFeature("http://xml.org/sax/features/external-general-entities", false);
            NONE_CHECK_BUILDER_FACTORY.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            checkDocumentBuilder = CHECK_BUILDER_FACTORY.newDocumentBuilder();
            noneCheckDocumentBuilder = NONE_CHECK_BUILDER_FACTORY.newDocumentBuilder();
        } catch (Throwable thw) {
            CommonLogGW.fatal("xml.builder.initialize.error", thw);
        }
        
        // The handler only logs and returns, and none of its methods throws. Whether parsing stops
        // is therefore left to the parser.
        ERROR_HANDLER = new ErrorHandler() {
            /*
             * (non-Javadoc)
             * @see org.xml.sax.ErrorHandler#warning(org.xml.sax.SAXParseException)
             */
            public void warning(SAXParseException ex) throws SAXException {
                // toString() here is the anonymous handler's own Object string, not the parsed
                // source.
                CommonLogGW.warn(ResourceContext.getBundledMessage("xml.parse.warning", toString(), getLocationString(ex), ex.getMessage()));
            }
            
            /*
             * (non-Javadoc)
             * @see org.xml.sax.ErrorHandler#error(org.xml.sax.SAXParseException)
             */
            public void error(SAXParseException ex) throws SAXException {
                CommonLogGW.error(ResourceContext.getBundledMessage("xml.parse.error", toString(), getLocationString(ex), ex.getMessage()), ex);
            }
            
            /*
             * (non-Javadoc)
             * @see org.xml.sax.ErrorHandler#fatalError(org.xml.sax.SAXParseException)
             */
            public void fatalError(SAXParseException ex) throws SAXException {
                CommonLogGW.error(ResourceContext.getBundledMessage("xml.parse.fatal", toString(), getLocationString(ex), ex.getMessage()), ex);
            }
            
            /**
             * 获取位置信息
             * @param ex SAXParseException
             * @return 位置字符串
             */
            private String getLocationString(SAXParseException ex) {
                StringBuffer str = new StringBuffer();
                String systemId = ex.getSystemId();
                
                // Only the part after the last slash is kept, so a full URL or path shrinks to its
                // file name.
                if (systemId != null) {
                    int index = systemId.lastIndexOf('/');
                    
                    if (index != -1)
                        systemId = systemId.substring(index + 1);
                    
                    str.append(systemId);
                }
                
                str.append(':');
                str.append(ex.getLineNumber());
                str.append(':');
                str.append(ex.getColumnNumber());
                
                return str.toString();
            }
        };
    }
    
    /**
     * 获取空的Document对象
     * @return 空的Document对象
     */
    public synchronized static Document getEmptyDocument() { return noneCheckDocumentBuilder.newDocument(); }
    
    /**
     * 获取支持校验的构建器
     * @return 支持校验的构建器
     */
    public static DocumentBuilder getCheckDocumentBuilder() { return checkDocumentBuilder; }
    
    /**
     * 获取不支持校验的构建器
     * @return 不支持校验的构建器
     */
    public static DocumentBuilder getNoneCheckDocumentBuilder() { return noneCheckDocumentBuilder; }
    
    /**
     * 根据输入的xml文档信息创建文档对象
     * @param in 文档对象输入数据流
     * @param check 是否检查有效性
     * @return 文档对象, 若创建失败时, 返回null
     */
    public static final Document createDocument(InputStream in, boolean check) {
        Document doc = null;
        // The stream is given as a byte stream, so the parser detects the encoding from the
        // content itself.
        InputSource source = new InputSource();
        source.setByteStream(in);
        
        try {
            DocumentBuilder builder = check ? checkDocumentBuilder : noneCheckDocumentBuilder;
            
            // A DocumentBuilder is not safe for concurrent use, so the shared instance stays
            // locked while the handler is set and the parse runs. Code that reaches a builder
            // through the getters should lock the same object.
            synchronized (builder) {
                builder.setErrorHandler(ERROR_HANDLER);
                doc = builder.parse(source);
            }
        } catch (Throwable thw) {
            // The message carries the InputSource's own toString, not the stream contents. If
            // filterThrowable returns normally, doc stays null.
            ExceptionGW.filterThrowable(ResourceContext.getBundledMessage("xml.parse.error", source.toString()), thw);
        }
        
        return doc;
    }
}
