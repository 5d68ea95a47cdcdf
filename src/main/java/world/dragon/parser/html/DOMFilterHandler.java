/*
 * Turns HTML read from a Reader into a DOM Document by running this handler's state machine over a
 * Context whose callbacks build the tree. The Context keeps a cursor element: opening tags append
 * a child and move into it, closing tags climb to the matching ancestor, and void tags step back
 * out when their tag ends. Text, attributes, comments and block bodies attach to the cursor, and
 * everything hangs under a synthetic html-dom root.
 */
package world.dragon.parser.html;

import java.io.Reader;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import world.dragon.lang.Constant;
import world.dragon.lang.ResourceContext;
import world.dragon.util.xml.XMLBuilderDelegator;

/**
 * DOMフィルターハンドラ。
 * 状態遷移モデルを利用してDOMへのフィルタを行い、その結果をDOMツリーで返す。
 *
 */
@Deprecated
public final class DOMFilterHandler extends MarkUpHandlerAdapter {

    public final static Document stripHtmlDocument(final Reader in) {
        Context context = null;
        try {
            context = new Context(in, false);
            final DOMFilterHandler handler = new DOMFilterHandler();
            handler.handle(context);
            // Text still buffered when the input ends would otherwise be lost, so it is flushed as
            // a final text node.
            context.raisePlaneText(context.popupBuffer());
            return context.document;
        } catch(RuntimeException re) {
            // Unchecked exceptions pass through unchanged; checked ones such as I/O errors are
            // wrapped in HtmlParseException.
            throw re;
        } catch(Throwable thw) {
            throw new HtmlParseException(ResourceContext.getBundledMessage("strip.html.document.error"), thw);
        }
    }

    /** 閉じタグを持たない要素。 */
    static final List<String> EMPTY_TAGS = Arrays.asList("area", "base", "br", "col", "embed", "hr", "img", "input", "link", "meta", "param", "source", "track", "wbr");

    /**
     * コンストラクタ。
     */
    public DOMFilterHandler() {
        super(-1);
    }

    static class Context extends MarkupContext {

        Document document = null;
        Element current = null;
        
        public Context(final Reader reader, final boolean recordCommand) {
            super(reader, recordCommand);
            this.document = XMLBuilderDelegator.getEmptyDocument();
            // The html-dom root gives the cursor a starting element, so input that opens no tag
            // still has a parent for its text.
            this.current = this.document.createElement("html-dom");
            this.document.appendChild(this.current);
        }

        protected void raisePlaneText(final String text) {
            if (this.current == null) {
                return;
            } else {
                this.current.appendChild(current.getOwnerDocument().createTextNode(text));
            }
        }

        @Override
        protected final void raiseTag(final String name, final boolean close) {
            if (close) {
                Element target = this.current;
                // Climbs from the cursor to the nearest ancestor whose name matches, ignoring
                // case. If the document node is reached first, the close tag is ignored and the
                // cursor stays put.
                while(!target.getTagName().equalsIgnoreCase(name)) {
                    final Node parent = target.getParentNode();
                    if (parent instanceof Element == false) {
                        return;
                    } else {
                        target = (Element) parent;
                    }
                }
                final Node parent = target.getParentNode();
                // The cursor moves to the matched element's parent: with current b inside p inside
                // html-dom, "</p>" leaves the cursor on html-dom.
                this.current = (parent instanceof Element ?
                        (Element) parent : this.document.getDocumentElement());
                return;
            } else {
                try {
                    final Element elm = this.document.createElement(name);
                    (this.current == null ? this.document : this.current).appendChild(elm);
                    this.current = elm;
                } catch (Throwable thw) {
                    throw new HtmlParseException(ResourceContext.getBundledMessage("create.element.error", name), thw);
                }
            }
        }

        @Override
        protected void raiseTagEnd(final String name) {
            // Void elements never get a close tag, so the cursor leaves them when their opening
            // tag ends; otherwise text after <br> would nest inside it.
            if (!this.isCloseTag && name != null && EMPTY_TAGS.contains(name.toLowerCase())) {
                this.current = (Element) this.current.getParentNode();
            }
        }

        @Override
        protected void raiseAttribute(final String key, final String value) {
            if (this.current == null) {
                return;
            } else {
                try {
                    // Attributes go on the cursor, which right after an opening tag is that new
                    // element.
                    this.current.setAttribute(key, value);
                } catch(RuntimeException re) {
                    re.printStackTrace();
                    throw re;
                }
            }
        }

        @Override
        protected void raiseBlankAttribute(final String key) {
            if (this.current == null) {
                return;
            } else {
                try {
                    this.current.setAttribute(key, Constant.BLANK_STRING);
                } catch(RuntimeException re) {
                    re.printStackTrace();
                    throw re;
                }
            }
        }

        protected void raiseComment(final String comment) {
            this.current.appendChild(this.current.getOwnerDocument().createComment(comment));
        }

        protected void raiseBlockTagBody(final String body)
        {
            this.current.appendChild(this.current.getOwnerDocument().createCDATASection(body));
        }

    }

}
