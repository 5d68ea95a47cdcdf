/*
 * Strips markup from HTML text. One shared handler parses with only the plain-text policy, and
 * each call's Context appends every text run between tags to one buffer while ignoring tag,
 * attribute and comment events.
 */
package world.dragon.parser.html;

import java.io.Reader;

import world.dragon.lang.ResourceContext;

@Deprecated
public final class StringFilterHandler extends MarkUpHandlerAdapter {
    static class Context extends MarkupContext {
        final StringBuffer buffer = new StringBuffer();

        public Context(Reader reader, boolean recordCommand) {
            super(reader, recordCommand);
        }

        @Override
        protected void raisePlaneText(String content) {
            buffer.append(content);
        }

        @Override
        protected void raiseAttribute(String name, String value) {
        }

        @Override
        protected void raiseComment(String content) {
        }

        @Override
        protected void raiseTag(String tag, boolean close) {
        }

        @Override
        protected void raiseTagEnd(String tag) {
        }

        @Override
        protected void raiseBlankAttribute(String name) {

        }

        @Override
        protected void raiseBlockTagBody(String body) {

        }
    }

    /**
     * Per-call parse state lives in the Context created by stripHtmlText.
     */
    private static final StringFilterHandler handler = new StringFilterHandler();

    public static final String stripHtmlText(Reader in) {
        Context context = null;
        try {
            context = new Context(in, false);
            handler.handle(context);
            // Text after the last tag is raised only when a '<' follows, so what remains in the
            // parser buffer is appended here.
            context.raisePlaneText(context.popupBuffer());

            StringBuffer buffer = context.buffer;
            int index = 0;
            // Each "&nbsp;" (six characters) becomes one space, searching again from the start
            // after every replacement: "a&nbsp;b" gives "a b".
            while ((index = buffer.indexOf("&nbsp;")) >= 0) {
                buffer.replace(index, index + 6, " ");
            }

            return buffer.toString().trim();
        } catch (Throwable t) {
            // Any failure, errors included, is wrapped in an HtmlParseException with a bundled
            // message.
            throw new HtmlParseException(ResourceContext.getBundledMessage("strip.html.text.error"), t);
        }
    }

    private StringFilterHandler() {
        // Without the attribute and comment policies, their contents are never collected.
        super(MarkupConstant.POLICY_PARSE_PLANE_TEXT);
    }

}
