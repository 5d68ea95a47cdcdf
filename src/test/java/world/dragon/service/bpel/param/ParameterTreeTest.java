/*
 * Builds parameter trees under a ParameterRoot and checks how they are flattened, rebuilt,
 * serialized, merged, renamed and published. node creates a child and calls bindParent on it, as
 * every node here is bound before it is looked up. One test flattens a tree to a data sheet,
 * rebuilds it into a new root and copies that through Java serialization with overTheWire. The
 * others cover kind matching, id clashes, merging, pruning for publish, output header order, and
 * the maps between column type names, the library's types and JDBC types.
 */
package world.dragon.service.bpel.param;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Types;

import org.junit.Before;
import org.junit.Test;

import world.dragon.LibraryStart;
import world.dragon.util.param.CommonDataSheet;
import world.dragon.util.param.CommonDataSheetSelector;

public class ParameterTreeTest {
	/**
	 * The description is the id with " desc" appended.
	 */
	static CommonParameterNode node(CommonParameterNode parent, String id, int type, int kind) {
		CommonParameterNode node = new CommonParameterNode(parent, id, id + " desc", type, kind);
		node.bindParent();
		return node;
	}

	/**
	 * Round-trips an object through Java serialization in memory, so the assertions run on an
	 * independent copy.
	 */
	static Object overTheWire(Object obj) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(obj);
		out.close();
		return new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
	}

	@Before
	public void setUp() throws Exception {
		LibraryStart.start();
	}

	@Test
	public void parameterTreeAsSheetAndOverTheWire() throws Exception {
		// Tree: id (input string with default and format), and lines (output sheet) holding qty
		// and item, with item holding sku.
		ParameterRoot root = new ParameterRoot("ORDER");
		new CommonParameterNode(root.getDelegator(), "id", "order id", ParamConstants.TYPE_STRING,
				ParamConstants.KIND_INPUT, "A-1", "fmt", null).bindParent();
		CommonParameterNode lines = node(root.getDelegator(), "lines", ParamConstants.TYPE_SHEET, ParamConstants.KIND_OUTPUT);
		node(lines, "qty", ParamConstants.TYPE_INTEGER, ParamConstants.KIND_OUTPUT);
		node(node(lines, "item", ParamConstants.TYPE_STRUCT, ParamConstants.KIND_OUTPUT), "sku", ParamConstants.TYPE_STRING,
				ParamConstants.KIND_OUTPUT);

		CommonDataSheet sheet = ParamConstants.generateSheet(root);
		// One record per node below the root: id, lines, qty, item and sku.
		assertEquals(5, sheet.getRecordCount());
		ParameterRoot loaded = new ParameterRoot("ORDER");
		// Rebuilds the tree from the sheet alone into a fresh root with the same id.
		ParamConstants.generateParameterRoot(loaded, CommonDataSheetSelector.getInstance(sheet));

		ParameterRoot copy = (ParameterRoot) overTheWire(loaded);
		CommonParameterNode id = copy.getDelegator().getChildrenById("id");
		assertEquals("A-1", id.getDefaultValue());
		assertEquals("fmt", id.getParamFormat());
		CommonParameterNode qty = copy.getDelegator().getChildrenById("lines").getChildrenById("qty");
		assertEquals(ParamConstants.TYPE_INTEGER, qty.getParamType());
		assertEquals(ParamConstants.KIND_OUTPUT, qty.getParamKind());
		// Even a node two levels down reports the root's id ORDER as its business id.
		assertEquals("ORDER", ParamConstants.getBusinessId(qty));
		// a parent path of several levels is read back
		assertEquals(ParamConstants.TYPE_STRING, copy.getDelegator().getChildrenById("lines").getChildrenById("item")
				.getChildrenById("sku").getParamType());
		// Only lines is listed, because id is an input and the other output nodes sit below lines.
		assertArrayEquals(new String[] { "lines" }, copy.getDelegator().extractOutputHeader());
	}

	@Test
	public void namesKindsConflictsMergeAndPublish() {
		CommonParameterNode root = new ParameterRoot("P").getDelegator();
		CommonParameterNode struct = node(root, "s", ParamConstants.TYPE_STRUCT, ParamConstants.KIND_OUTPUT);
		CommonParameterNode child = node(struct, "c", ParamConstants.TYPE_STRING, ParamConstants.KIND_OUTPUT);
		// Having a child makes the struct a composite node.
		assertEquals(ParamConstants.NODE_TYPE_COMPOSITE, struct.getNodeType());
		struct.setParamTypeName(ParamConstants.DATA_TYPE_SHEET);
		assertEquals(ParamConstants.TYPE_SHEET, struct.getParamType());
		struct.setParamKind(ParamConstants.KIND_INOUT);
		// Setting INOUT on the struct also changes the kind of its child.
		assertEquals(ParamConstants.INOUT, child.getParamKindName());
		// an INOUT parameter answers for input and output
		assertSame(struct, root.getChildrenByName("s", ParamConstants.KIND_INPUT));
		// A RESULT lookup finds nothing, because no child has that kind yet.
		assertNull(root.getChildrenByName("s", ParamConstants.KIND_RESULT));

		// the same id and kind is renamed, another kind is not a conflict
		CommonParameterNode same = node(root, "s", ParamConstants.TYPE_STRING, ParamConstants.KIND_INOUT);
		// A second s with the same INOUT kind is renamed s-1, and its path follows the new id.
		assertEquals("s-1", same.getId());
		assertEquals("s-1", same.getParamPath());
		// The same id with the RESULT kind keeps the plain id s.
		assertEquals("s", node(root, "s", ParamConstants.TYPE_STRING, ParamConstants.KIND_RESULT).getId());

		// merge fills only what is blank
		ParameterRoot mine = new ParameterRoot("M");
		CommonParameterNode a = node(mine.getDelegator(), "a", ParamConstants.TYPE_STRING, ParamConstants.KIND_INPUT);
		a.setDefaultValue("mine");
		ParameterRoot other = new ParameterRoot("M");
		new CommonParameterNode(other.getDelegator(), "a", "a", ParamConstants.TYPE_STRING, ParamConstants.KIND_INPUT,
				"theirs", "yyyyMMdd", "x.a").bindParent();
		// mine has default mine and no format; other has default theirs, format yyyyMMdd and path
		// x.a. The result keeps mine, takes the format and leaves the path as a.
		mine.merge(other);
		assertEquals("mine", a.getDefaultValue());
		assertEquals("yyyyMMdd", a.getParamFormat());
		assertEquals("a", a.getParamPath());

		// publishing turns like-strings into strings and keeps one parameter per id
		CommonParameterNode pub = new ParameterRoot("P").getDelegator();
		CommonParameterNode like = node(pub, "q", ParamConstants.TYPE_BOTH_LIKE_STRING, ParamConstants.KIND_INPUT);
		node(pub, "q", ParamConstants.TYPE_STRING, ParamConstants.KIND_OUTPUT);
		// After publishing, only the input q is left, and its like-string type has become a plain
		// string.
		CommonParameterNode.manageForPublish(pub);
		assertArrayEquals(new CommonParameterNode[] { like }, pub.getChildren());
		assertEquals(ParamConstants.TYPE_STRING, like.getParamType());

		try {
			// Builds a string of 255 x characters, one over the 254 the failure message names.
			a.setDefaultValue(new String(new char[255]).replace('\0', 'x'));
			fail("default value over 254 characters");
		} catch (RuntimeException expected) {
		}
		try {
			// A node with a null parent has no root to take a business id from, so the call
			// throws.
			ParamConstants.getBusinessId(new CommonParameterNode(null, "lost", "lost"));
			fail("no parameter root");
		} catch (RuntimeException expected) {
		}
	}

	@Test
	public void outputHeaderFollowsAChildsKind() {
		CommonParameterNode root = new ParameterRoot("P").getDelegator();
		CommonParameterNode order = node(root, "order", ParamConstants.TYPE_STRING, ParamConstants.KIND_INPUT);
		node(root, "lines", ParamConstants.TYPE_SHEET, ParamConstants.KIND_OUTPUT);
		node(root, "shop", ParamConstants.TYPE_STRING, ParamConstants.KIND_OUTPUT);
		// The input order is left out, and the output children are listed in the order they were
		// added.
		assertArrayEquals(new String[] { "lines", "shop" }, root.extractOutputHeader());
		order.setParamKind(ParamConstants.KIND_OUTPUT);
		// Once order becomes an output it is listed first, in child order, so the header follows
		// each child's current kind.
		assertArrayEquals(new String[] { "order", "lines", "shop" }, root.extractOutputHeader());
	}

	@Test
	public void columnTypes() {
		// A size suffix and a leading space are ignored, and names match in lower and upper case.
		assertEquals(ParamConstants.TYPE_STRING, ParamConstants.getGeneralColumnType("varchar2(20)"));
		assertEquals(ParamConstants.TYPE_FLOAT, ParamConstants.getGeneralColumnType(" number(10,2)"));
		assertEquals(ParamConstants.TYPE_CHARACTER_STREAM, ParamConstants.getGeneralColumnType("LONG"));
		assertEquals(ParamConstants.TYPE_SHEET, ParamConstants.getGeneralColumnType("cursor"));
		// A name with no mapping gives TYPE_UNMATCHED.
		assertEquals(ParamConstants.TYPE_UNMATCHED, ParamConstants.getGeneralColumnType("XMLTYPE"));
		assertEquals(ParamConstants.CURSOR, ParamConstants.getNormalTypeToJDBCType(ParamConstants.TYPE_SHEET));
		// A type with no JDBC counterpart maps to -1.
		assertEquals(-1, ParamConstants.getNormalTypeToJDBCType(ParamConstants.TYPE_UNKNOWN));
		// The library's CURSOR code maps both ways with the sheet type.
		assertEquals(ParamConstants.TYPE_SHEET, ParamConstants.getJDBCTypeToNormalType(ParamConstants.CURSOR));
		assertEquals(ParamConstants.TYPE_FLOAT, ParamConstants.getJDBCTypeToNormalType(Types.DECIMAL));
		assertEquals("VARCHAR", ParamConstants.getJdbcTypeName(Types.VARCHAR));
		assertEquals("CURSOR", ParamConstants.getJdbcTypeName(ParamConstants.CURSOR));
	}
}
