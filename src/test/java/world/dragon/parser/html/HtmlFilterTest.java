/*
 * Runs the same HTML through two readers. StringFilterHandler.stripHtmlText returns only the text.
 * DOMFilterHandler.stripHtmlDocument builds a DOM whose root html-dom element wraps the parsed
 * nodes. The dom helper serializes that root with a JAXP identity Transformer, so markup can be
 * compared as a plain string.
 */
package world.dragon.parser.html;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.Test;

import world.dragon.LibraryStart;

public class HtmlFilterTest {
	private static String text(String html) {
		return StringFilterHandler.stripHtmlText(new StringReader(html));
	}

	private static String dom(String html) throws Exception {
		// newTransformer with no stylesheet copies the tree unchanged. Omitting the XML
		// declaration makes the output start at the html-dom element.
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		StringWriter out = new StringWriter();
		transformer.transform(new DOMSource(DOMFilterHandler.stripHtmlDocument(new StringReader(html)).getDocumentElement()), new StreamResult(out));
		return out.toString();
	}

	@Test
	public void stripsTextAndBuildsDocument() throws Exception {
		LibraryStart.start();
		String html = "<html><body><p class=\"a\">Hi&nbsp;there</p></body></html>";
		// In text mode &nbsp; becomes a space. The DOM keeps the entity as literal text, so
		// serializing escapes its ampersand to &amp;.
		assertEquals("Hi there", text(html));
		assertEquals("<html-dom><html><body><p class=\"a\">Hi&amp;nbsp;there</p></body></html></html-dom>", dom(html));
	}

	@Test
	public void declarationsCommentsAndBlankAttributes() throws Exception {
		LibraryStart.start();
		// The doctype is dropped in both modes, but the comment survives only in the DOM.
		assertEquals("Hi", text("<!DOCTYPE html><!-- c --><p>Hi</p>"));
		assertEquals("<html-dom><!-- c --><p>Hi</p></html-dom>", dom("<!DOCTYPE html><!-- c --><p>Hi</p>"));
		// A bare attribute gets an empty value, and an unquoted value is written back quoted.
		assertEquals("<html-dom><p hidden=\"\">x</p><p class=\"a\">y</p></html-dom>", dom("<p hidden>x</p><p class=a>y</p>"));
	}

	@Test
	public void textOutsideTagsIsKept() throws Exception {
		LibraryStart.start();
		assertEquals("plain text only", text("plain text only"));
		// Text before, between and after tags is kept in order, with its spaces.
		assertEquals("a b tail", text("a <p>b</p> tail"));
		assertEquals("<html-dom>a <p>b</p> tail</html-dom>", dom("a <p>b</p> tail"));
		// a close tag with no open element leaves the text in the elements still open
		assertEquals("<html-dom><div><p>ab</p>c</div>d</html-dom>", dom("<div><p>a</span>b</p>c</div>d"));
	}

	@Test
	public void emptyAndBlockElementsCloseQuietly() throws Exception {
		LibraryStart.start();
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		String html;
		// System.out is captured to prove that parsing empty and raw-text elements prints nothing.
		// It is restored in finally, even if parsing throws.
		System.setOut(new PrintStream(printed, true));
		try {
			html = dom("<p>a<br/>b<img src=x>c</p><script>if(a<b)x();</script><i>z</i><style>p{}</style>e");
		} finally {
			System.setOut(stdout);
		}
		// br and img become empty elements. Script and style bodies go into CDATA, so "a<b" inside
		// the script is not read as a tag.
		assertEquals("<html-dom><p>a<br/>b<img src=\"x\"/>c</p><script><![CDATA[if(a<b)x();]]></script><i>z</i>"
				+ "<style><![CDATA[p{}]]></style>e</html-dom>", html);
		assertEquals("", printed.toString());
	}

	@Test
	public void parseErrorIsThrown() throws Exception {
		LibraryStart.start();
		try {
			// A doubled "<" inside an element makes the text reader throw HtmlParseException.
			text("<p>a<<b</p>");
			fail();
		} catch (HtmlParseException expected) {
		}
	}
}
