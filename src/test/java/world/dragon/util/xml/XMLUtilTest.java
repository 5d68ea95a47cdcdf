/*
 * Parses a small document, writes it out with XMLWriter and reads it back. It then checks
 * XMLUtil's attribute and child lookups, its path syntax and XPathContext against the result. The
 * other tests check that a backslash and a line break survive writing, that the key-only path form
 * {k} picks the b with an empty k, and that an index past the end finds nothing.
 */
package world.dragon.util.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.xml.xpath.XPath;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import world.dragon.LibraryStart;
import world.dragon.common.digest.xml.resource.XMLInputSourceContext;

public class XMLUtilTest {
	/**
	 * Under a there are three b children: the first plain, the second with k=2 and a c child with
	 * attribute at, and the third with an empty k.
	 */
	static final String XML = "<r id=\"1\"><a><b>one</b><b k=\"2\"><c at=\"v\">t</c></b><b k=\"\">empty</b></a></r>";

	@Test
	public void domHelpersPathsAndWriterRoundTrip() throws Throwable {
		LibraryStart.start();
		Document doc = XMLInputSourceContext.createFromStream(new ByteArrayInputStream(XML.getBytes("UTF-8")), false);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		XMLWriter.serializeDocumentToStream(doc, out, "UTF-8", false);
		// written back and read again
		Element root = XMLUtil.getTopElement(XMLInputSourceContext.create(out.toString("UTF-8"), false));
		assertEquals("1", XMLUtil.getAttribute(root, "id"));
		assertNull(XMLUtil.getAttribute(root, "none"));
		// A missing attribute gives null, or the default when one is passed.
		assertEquals("d", XMLUtil.getAttribute(root, "none", "d"));
		Element a = XMLUtil.getFirstNamedElement(root, "a");
		assertEquals(3, XMLUtil.countChildElement(a, "b"));
		assertEquals("one", XMLUtil.getStringValue(XMLUtil.getFirstNamedElement(a, "b")));
		// Path syntax as used here: [1] picks the second b, because index 0 is the first; (at)
		// reads an attribute; and {k:2} picks by attribute value.
		assertEquals("v", XMLUtil.getTargetElementValue(root, "a/b[1]/c(at)"));
		assertEquals("t", XMLUtil.getTargetElementValue(root, "a/b{k:2}/c"));
		// Without a filter, a/b gives all three b elements.
		assertEquals(3, XMLUtil.getTargetElements(root, "a/b").length);
		assertEquals("2", XMLUtil.getTargetElements(root, "a/b{k:2}")[0].getAttribute("k"));
		assertEquals("v", XMLUtil.getElementAttributes(XMLUtil.getTargetElements(root, "a/b[1]/c")[0]).get("at"));
		XPath xpath = XPathContext.getXPathInstance();
		// //c searches the whole tree below root and finds the single c.
		assertEquals("v", XPathContext.selectSingleNode(xpath, root, "//c").getAttribute("at"));
		assertEquals(3, XPathContext.xpathIterate(xpath, root, "a/b").size());
	}

	/** a backslash and a line break are written back as they are, by the writer and by the node printer */
	@Test
	public void backslashAndLineBreakWrittenAsTheyAre() throws Throwable {
		LibraryStart.start();
		// In the Java literal, \\ is one backslash and \n a real line break inside the text.
		Document doc = XMLInputSourceContext.create("<r a=\"x\\y\">p\\q\nr</r>", false);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		XMLWriter.serializeDocumentToStream(doc, out, "UTF-8", false);
		Element root = XMLUtil.getTopElement(XMLInputSourceContext.create(out.toString("UTF-8"), false));
		assertEquals("x\\y", XMLUtil.getAttribute(root, "a"));
		assertEquals("p\\q\nr", root.getTextContent());
		// getNodeToString prints the element's markup, and the text appears there unchanged.
		assertTrue(XMLUtil.getNodeToString(root).contains(">p\\q\nr<"));
	}

	@Test
	public void keyOnlyPathFormFindsEmptyAttribute() throws Exception {
		LibraryStart.start();
		Element root = XMLUtil.getTopElement(XMLInputSourceContext.create(XML, false));
		// {k} with no value matches only the b whose k is present and empty; neither the first b,
		// which has no k, nor the one with k=2 is found.
		assertEquals("empty", XMLUtil.getTargetElementValue(root, "a/b{k}"));
		Element[] found = XMLUtil.getTargetElements(root, "a/b{k}");
		assertEquals(1, found.length);
		assertEquals("empty", XMLUtil.getStringValue(found[0]));
	}

	@Test
	public void indexPastTheEndFindsNothing() throws Exception {
		LibraryStart.start();
		Element root = XMLUtil.getTopElement(XMLInputSourceContext.create(XML, false));
		// [5] is past the three b elements, so the value is null rather than an exception.
		assertNull(XMLUtil.getTargetElementValue(root, "a/b[5]"));
	}
}
