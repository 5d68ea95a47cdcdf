/*
 * Builds small CommonGroupNode trees under a ROOT node and checks, through InformationNodeUtil,
 * how children are ordered, moved, sorted, renamed on duplicate ids, addressed by URI and measured
 * by depth. The ids helper flattens a node's child order into one string, so each assertion pins
 * the whole order at once.
 */
package world.dragon.inf;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import world.dragon.LibraryStart;
import world.dragon.service.bpel.process.CommonGroupNode;

public class InformationNodeTest {
	/**
	 * Joins the ids of the node's direct children in their current order with one space between
	 * them; trim drops the trailing space, so a childless node gives "".
	 */
	private static String ids(InformationNode node) {
		StringBuilder out = new StringBuilder();
		for (InformationNode child : node.getChildren()) {
			out.append(child.getId()).append(' ');
		}
		return out.toString().trim();
	}

	@Test
	public void buildsSortsAndWalksTree() throws Exception {
		LibraryStart.start();
		CommonGroupNode root = new CommonGroupNode(null, "ROOT", "root");
		CommonGroupNode b = new CommonGroupNode(root, "b", "B");
		CommonGroupNode a = new CommonGroupNode(root, "a", "A");
		// b is bound before a, so the unsorted order is b then a.
		b.bindParent();
		a.bindParent();
		CommonGroupNode c = new CommonGroupNode(b, "c", "C");
		c.bindParent();
		// A second child with id "a" is kept under a changed id, "a-2" here, rather than replacing
		// the first.
		root.addChild(new CommonGroupNode(root, "a", "again"));
		assertEquals("b a a-2", ids(root));
		InformationNodeUtil.down(b);
		assertEquals("a b a-2", ids(root));
		// The sequence is zero-based: after moving down, b sits at index 1.
		assertEquals(1, InformationNodeUtil.getSequence(b));
		root.setObjectAttr(InformationNode.CHILDREN_SORTER, InformationNodeComparator.ID);
		// With the ID sorter set, the sort decides the order, so b ends last ("a a-2 b") even
		// though it was raised.
		InformationNodeUtil.raise(b);
		assertEquals("a a-2 b", ids(root));
		// The URI leaves out ROOT; with false it stops at c's parent.
		assertEquals("b.c", InformationNodeUtil.generateUri(c, true));
		assertEquals("b", InformationNodeUtil.generateUri(c, false));
		assertEquals(2, InformationNodeUtil.getDepth(c));
	}

	@Test
	public void rootHasDepthZero() throws Exception {
		LibraryStart.start();
		CommonGroupNode root = new CommonGroupNode(null, "ROOT", "root");
		CommonGroupNode a = new CommonGroupNode(root, "a", "A");
		a.bindParent();
		assertEquals(Arrays.asList(0, 1), Arrays.asList(InformationNodeUtil.getDepth(root), InformationNodeUtil.getDepth(a)));
	}

	@Test
	public void sorterSetAfterReadingSortsTheChildren() throws Exception {
		LibraryStart.start();
		CommonGroupNode root = new CommonGroupNode(null, "ROOT", "root");
		new CommonGroupNode(root, "x", "X").bindParent();
		root.addChild(new CommonGroupNode(root, "x", "again"));
		new CommonGroupNode(root, "b", "B").bindParent();
		assertEquals("x x-1 b", ids(root));
		root.setObjectAttr(InformationNode.CHILDREN_SORTER, InformationNodeComparator.ID);
		assertEquals("b x x-1", ids(root));
	}
}
