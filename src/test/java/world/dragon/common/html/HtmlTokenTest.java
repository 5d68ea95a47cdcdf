/*
 * Drives HtmlTokenUtil.parse into an HtmlDocument and logs each token with the name of the
 * innermost open tag after the document has handled it. The expected strings show how tags, text,
 * comments, scripts and self-closed tags nest. One test also checks the indentation
 * HtmlTableFilter gives a table.
 */
package world.dragon.common.html;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import world.dragon.LibraryStart;

public class HtmlTokenTest {
	/** Feeds an HtmlDocument and records each token with the open tag it lands in. */
	private static List<String> read(String html) {
		final HtmlDocument doc = new HtmlDocument();
		final List<String> log = new ArrayList<String>();
		HtmlTokenUtil.parse(html, new HtmlTokenUtil.HtmlTokenListener() {
			public void fireStart() {
				doc.fireStart();
			}

			public void firePlane(String elm) {
				doc.firePlane(elm);
				// Empty text runs are left out of the log.
				if (elm.length() > 0)
					log.add(elm + "@" + doc.chain.get(doc.chain.size() - 1).name);
			}

			public void fireElement(String elm) {
				doc.fireElement(elm);
				log.add(elm + "@" + doc.chain.get(doc.chain.size() - 1).name);
			}

			public void fireFinish(Throwable remark) {
				doc.fireFinish(remark);
				// end N gives how many tags remain open; in each case here only the document entry
				// is left.
				log.add("end " + doc.chain.size());
			}
		});
		return log;
	}

	@Test
	public void tokensBuildDocumentAndTableIsIndented() throws Exception {
		LibraryStart.start();
		assertEquals("[<p class=\"a\">@p, x@p, <!-- c -->@p, </p>@document, y@document, end 1]",
				read("<p class=\"a\">x<!-- c --></p>y").toString());
		assertEquals("\r\n<table>\r\n\t<tr>\r\n\t\t<td>a</td>\r\n\t</tr>\r\n</table>",
				new HtmlTableFilter().parse("<table><tr><td>a</td></tr></table>"));
	}

	@Test
	public void scriptsSelfClosedAndUnterminatedTags() throws Exception {
		LibraryStart.start();
		// Inside a script the < of a<b opens no tag, so the whole script arrives as one token and
		// the document stays the open tag.
		assertEquals("[<script type=\"t\">a<b</script>@document, z@document, end 1]",
				read("<script type=\"t\">a<b</script>z").toString());
		assertEquals("a<b", ((HtmlDocument.HtmlScript) new HtmlDocument().parseHtmlTag("<script type=\"t\">a<b</script>")).body);
		assertEquals("[<p>@p, a@p, <br/>@p, b@p, <img src=\"x\" />@p, </p>@document, end 1]",
				read("<p>a<br/>b<img src=\"x\" /></p>").toString());
		// A < that never closes is kept as text and opens nothing.
		assertEquals("[a@document, <b@document, end 1]", read("a<b").toString());
	}
}
