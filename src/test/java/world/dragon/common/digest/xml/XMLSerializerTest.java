/*
 * Round-trips annotated objects through the XML digest layer. @MemberField fields map to child
 * elements, a clazz attribute picks the class to build, ref reads an element from another file,
 * and a constructor element with args calls a matching constructor. The tests read, write, copy
 * and clone these fixtures, including a list that holds itself, and copy fields between a class
 * and its subclass.
 */
package world.dragon.common.digest.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import world.dragon.LibraryStart;
import world.dragon.annotation.InitializeMethod;
import world.dragon.annotation.MemberField;
import world.dragon.annotation.ValidationMethod;
import world.dragon.common.digest.DigestUtil;
import world.dragon.common.digest.xml.resource.XMLInputSourceContext;
import world.dragon.digest.CloneTool;
import world.dragon.lang.Constant;

public class XMLSerializerTest {
	/**
	 * The transient steps string records the hooks run on an instance; iv means the initialize
	 * method ran before the validation method.
	 */
	public static class Item implements Serializable {
		private static final long serialVersionUID = 1L;
		@MemberField(elementName = "name")
		String name;
		@MemberField(elementName = "count")
		Integer count;
		/**
		 * clazz gives the element type of the list, so the <t> children in the first test are read
		 * as strings.
		 */
		@MemberField(elementName = "tags", clazz = String.class)
		final List<String> tags = new ArrayList<String>();
		@MemberField(elementName = "child")
		Object child;
		transient String steps = "";

		@InitializeMethod
		void init() {
			steps += "i";
		}

		@ValidationMethod
		void check() {
			steps += "v";
		}
	}

	/**
	 * Has no no-argument constructor and no mapped fields, so it can only be built through a
	 * <constructor> element; the one-argument form sets label to none.
	 */
	public static class Point {
		final int x;
		final String label;

		public Point(int x) {
			this(x, "none");
		}

		public Point(int x, String label) {
			this.x = x;
			this.label = label;
		}
	}

	public static class Book {
		/**
		 * .body maps the field to the element's own text rather than to a child element.
		 */
		@MemberField(elementName = ".body")
		String title;
	}

	public static class Novel extends Book {
		@MemberField(elementName = "genre")
		String genre;
	}

	static final String ITEM = Item.class.getName();

	/**
	 * Overwrites any earlier file of the same name in the temp directory and returns it so its
	 * absolute path can be used in a ref.
	 */
	static final File write(String name, String text) throws Exception {
		File file = new File(System.getProperty("java.io.tmpdir"), name);
		FileOutputStream out = new FileOutputStream(file);
		out.write(text.getBytes("UTF-8"));
		out.close();
		return file;
	}

	@Test
	public void xmlIsReadIntoObjectsWithRefsAndConstructors() throws Exception {
		LibraryStart.start();
		File ref = write("digest-ref.xml", "<item clazz=\"" + ITEM + "\"><name>inner</name></item>");
		// count carries type int, and child holds only a ref to the absolute path of the file
		// written above.
		String xml = "<item clazz=\"" + ITEM + "\"><name>outer</name><count type=\"int\">3</count>"
				+ "<tags><t>x</t><t>y</t></tags><child ref=\"" + ref.getAbsolutePath() + "\"/></item>";
		Item item = XMLSerializerDelegator.loadFromString(xml, Item.class);
		assertEquals("outer", item.name);
		assertEquals(Integer.valueOf(3), item.count);
		assertEquals(Arrays.asList("x", "y"), item.tags);
		assertEquals("iv", item.steps);
		assertEquals("inner", ((Item) item.child).name);
		// written back and read again
		Item again = XMLSerializerDelegator.loadFromString(XMLSerializerDelegator.getDigestXML(item, "item", "UTF-8"), Item.class);
		assertEquals("outer", again.name);
		assertEquals(Integer.valueOf(3), again.count);
		assertEquals(Arrays.asList("x", "y"), again.tags);
		assertEquals("inner", ((Item) again.child).name);
		// iterate a list of items; a constructor with typed args builds a Point
		String list = "<list><item clazz=\"" + ITEM + "\"><name>a</name></item><p clazz=\"" + Point.class.getName()
				+ "\"><constructor><args type=\"int\">4</args></constructor></p></list>";
		// Iterated for Item, the list yields only the Item element, so the Point is not among the
		// results.
		Item[] items = XMLSerializerDelegator.iterateFromStream(new ByteArrayInputStream(list.getBytes("UTF-8")), Item.class);
		assertEquals(1, items.length);
		assertEquals("a", items[0].name);
		// The same list iterated for Point yields the Point; its label of none shows the
		// one-argument int constructor was chosen.
		Point[] points = XMLSerializer.getSerializer().iterate(XMLInputSourceContext.create(list, false), Point.class);
		assertEquals(4, points[0].x);
		assertEquals("none", points[0].label);
	}

	@Test
	public void objectsAreWrittenCopiedAndCloned() throws Exception {
		LibraryStart.start();
		Item item = new Item();
		item.name = "n";
		item.count = 7;
		item.tags.add("t");
		File file = new File(System.getProperty("java.io.tmpdir"), "digest-out.xml");
		XMLSerializerDelegator.serializeToFile(item, file, "item", "UTF-8");
		Item read = XMLSerializerDelegator.loadFromStream(new java.io.FileInputStream(file), Item.class);
		assertEquals("n", read.name);
		assertEquals(Arrays.asList("t"), read.tags);
		Item copy = (Item) XMLSerializerDelegator.copy(item);
		assertNotSame(item, copy);
		assertEquals(Integer.valueOf(7), copy.count);
		Item clone = CloneTool.getCloneDigestObject(item);
		assertEquals("n", clone.name);
		assertEquals(item.tags, clone.tags);
		// The clone holds an equal but separate tags list.
		assertNotSame(item.tags, clone.tags);
		assertEquals("iv", clone.steps);
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("k", Arrays.asList(1, 2));
		// The map's list value must be a new instance too, so the copy goes deeper than the top
		// level.
		Object deep = DigestUtil.clone(map);
		assertEquals(map, deep);
		assertNotSame(map.get("k"), ((Map) deep).get("k"));
	}

	@Test
	public void cyclicListAndUntypedConstructorArgs() throws Exception {
		LibraryStart.start();
		List<Object> self = new ArrayList<Object>();
		self.add("a");
		self.add(self);
		// The copy of a list that contains itself must contain the copy itself, not a further
		// copy.
		List<?> back = (List<?>) XMLSerializerDelegator.copy(self);
		assertEquals("a", back.get(0));
		assertSame(back, back.get(1));
		// an <args> without type takes the class of its value
		String xml = "<p clazz=\"" + Point.class.getName() + "\"><constructor><args type=\"int\">5</args><args>c</args></constructor></p>";
		// The untyped args c is read as a String, so the (int, String) constructor is chosen.
		Point point = XMLSerializerDelegator.loadFromString(xml, Point.class);
		assertEquals(5, point.x);
		assertEquals("c", point.label);
	}

	@Test
	public void aBodyFieldIsWrittenAsTheElementText() throws Exception {
		LibraryStart.start();
		Book book = new Book();
		book.title = "text";
		String xml = XMLSerializerDelegator.getDigestXML(book, "book", "UTF-8");
		assertEquals("text", XMLSerializerDelegator.loadFromString(xml, Book.class).title);
	}

	@Test
	public void copyMemberFieldCopiesTheSharedFields() throws Throwable {
		LibraryStart.start();
		Book book = new Book();
		book.title = "b";
		Novel novel = new Novel();
		novel.title = "n";
		novel.genre = "g";
		// Only fields both classes declare are copied: title moves into the Novel and genre stays,
		// then copying back sets the Book's title.
		DigestUtil.copyMemberField(book, novel);
		assertEquals("b", novel.title);
		assertEquals("g", novel.genre);
		novel.title = "n";
		DigestUtil.copyMemberField(novel, book);
		assertEquals("n", book.title);
	}
}
