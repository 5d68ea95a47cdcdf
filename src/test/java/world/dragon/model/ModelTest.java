/*
 * Builds packages of Node and Bridge models through the handler classes, then checks their links,
 * XML store and load, cloning, and editing through ModelWrapper. The helpers node and bridge
 * register a child in a package; a bridge names its source and target nodes by id, and the
 * handlers answer connections by those ids. A ModelWrapper hands out a separate working model
 * whose changes reach the wrapped model only at commit. In each test, close comes after commit.
 */
package world.dragon.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

import world.dragon.LibraryStart;

public class ModelTest {
	public static class Pkg extends Model implements PackageModel {
	}

	public static class Node extends Model implements NodeModel {
	}

	public static class Bridge extends Model implements BridgeModel {
	}

	static final Node node(Pkg pkg, String id) {
		Node node = new Node();
		node.setId(id);
		ContainerModelHandler.registChildren(pkg, node);
		return node;
	}

	/**
	 * The bridge stores its ends as node ids. registTransition links it to those nodes, so the
	 * source lists it as an output and the target as an input.
	 */
	static final Bridge bridge(Pkg pkg, String id, String from, String to) {
		Bridge bridge = new Bridge();
		bridge.setId(id);
		bridge.setAttribute(BridgeModel.SOURCE_NODE_NAME, from);
		bridge.setAttribute(BridgeModel.TARGET_NODE_NAME, to);
		PackageModelHandler.registTransition(pkg, bridge);
		return bridge;
	}

	@Test
	public void packageOfNodesIsStoredLoadedClonedAndEdited() throws Exception {
		LibraryStart.start();
		Pkg pkg = new Pkg();
		pkg.setId("pkg");
		Node n1 = node(pkg, "n1");
		Node n2 = node(pkg, "n2");
		Bridge b = bridge(pkg, "b", "n1", "n2");
		assertEquals("[b]", NodeModelHandler.getConnectionList(n1, false).toString());
		assertEquals("[b]", NodeModelHandler.getInputConnections(n2).toString());
		assertEquals(1, PackageModelHandler.getBridgeInstanceSize(pkg));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The XML read back is a new Pkg equal to the original; its children name the loaded
		// package as their parent and keep their bridge links.
		ModelConstraintUtil.storeModelToXML(pkg, out, true);
		Pkg back = (Pkg) ModelConstraintUtil.loadModelFromXMLStream(new ByteArrayInputStream(out.toByteArray()));
		assertTrue(ModelConstraintUtil.isEqual(pkg, back));
		Node backN1 = (Node) ContainerModelHandler.lookupChild(back, "n1");
		assertSame(back, NodeModelHandler.getParent(backN1));
		assertEquals("[b]", NodeModelHandler.getConnectionList(backN1, false).toString());
		Pkg clone = ModelConstraintUtil.getClone(pkg, true);
		assertTrue(ModelConstraintUtil.isEqual(pkg, clone));
		// Renaming the loaded copy makes it unequal, so isEqual compares attribute values as well
		// as structure.
		back.setAttribute(ComponentModel.MODEL_NAME, "other");
		assertFalse(ModelConstraintUtil.isEqual(pkg, back));
		// a node inside the package is edited through a wrapper and committed
		ModelWrapper wrapper = new ModelWrapper(n1);
		// A name set on the wrapper's model leaves n1 unchanged until commit.
		ComponentModelHandler.setName((ComponentModel) wrapper.getModel(), "renamed");
		assertEquals("n1", ComponentModelHandler.getName(n1));
		wrapper.commit();
		wrapper.close();
		assertEquals("renamed", ComponentModelHandler.getName(n1));
		assertTrue(pkg.isActivate());
		// Children are listed in registration order, with the bridge among them. Removing the
		// transition drops it from the package and from n1's outputs.
		assertEquals("[n1, n2, b]", ContainerModelHandler.getChildrenList(pkg).toString());
		assertSame(pkg, NodeModelHandler.getParent(n1));
		PackageModelHandler.removeTransition(pkg, b);
		assertEquals("[]", NodeModelHandler.getOutputConnections(n1).toString());
		assertEquals("[n1, n2]", ContainerModelHandler.getChildrenList(pkg).toString());
	}

	@Test
	public void wrappedContainerCommitUnbindAbsentAndPolicies() throws Exception {
		LibraryStart.start();
		Pkg pkg = new Pkg();
		Node n1 = node(pkg, "n1");
		// committing a wrapped container copies its fixed children map
		ModelWrapper wrapper = new ModelWrapper(pkg);
		Node n2 = new Node();
		n2.setId("n2");
		// n2 is registered only in the wrapper's model; after commit, pkg holds both n1 and n2.
		ContainerModelHandler.registChildren((ContainerModel) wrapper.getModel(), n2);
		wrapper.commit();
		wrapper.close();
		assertEquals("[n1, n2]", ContainerModelHandler.getChildrenList(pkg).toString());
		// unbinding a bridge the node does not hold answers null
		Bridge b = new Bridge();
		b.setId("b");
		NodeModelHandler.unbindOutputTransition(n1, b);
		assertNull(n1.removeListAttribute(NodeModel.OUTPUT_BRIDGES, "b"));
		// connection policies are checked against the declared constants
		NodeModelHandler.setConnectionPolicy(n1, NodeModel.CONNECTION_POLICY_ONE_TO_ONE);
		assertEquals(NodeModel.CONNECTION_POLICY_ONE_TO_ONE, NodeModelHandler.getConnectionPolicy(n1));
		try {
			// 9 is not one of the declared policies, so the call throws and the earlier policy
			// stays in place.
			NodeModelHandler.setConnectionPolicy(n1, 9);
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage().contains("attribute.value.invalid"));
		}
		assertEquals(NodeModel.CONNECTION_POLICY_ONE_TO_ONE, NodeModelHandler.getConnectionPolicy(n1));
		try {
			// INPUT_BRIDGES is a fixed attribute and cannot be set directly.
			n1.setAttribute(NodeModel.INPUT_BRIDGES, null);
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage().contains("fixed.attribute.cannot.be.update"));
		}
	}

	@Test
	public void aCloneLeavesItsOriginalAsItWas() throws Exception {
		LibraryStart.start();
		Pkg pkg = new Pkg();
		Node n1 = node(pkg, "n1");
		bridge(pkg, "b", "n1", node(pkg, "n2").getId());
		// After cloning, n1 still names pkg as its parent, and a node added to the clone does not
		// appear in pkg.
		Pkg clone = ModelConstraintUtil.getClone(pkg, false);
		assertSame(pkg, NodeModelHandler.getParent(n1));
		node(clone, "n3");
		assertEquals("[n1, n2, b]", ContainerModelHandler.getChildrenList(pkg).toString());
		assertEquals("[n1, n2, b, n3]", ContainerModelHandler.getChildrenList(clone).toString());
		// an edit through a wrapper stays in its clone until commit
		ModelWrapper wrapper = new ModelWrapper(pkg);
		node((Pkg) wrapper.getModel(), "n4");
		assertEquals("[n1, n2, b]", ContainerModelHandler.getChildrenList(pkg).toString());
		wrapper.commit();
		wrapper.close();
		assertEquals("[n1, n2, b, n4]", ContainerModelHandler.getChildrenList(pkg).toString());
		// Commit keeps the original child objects: pkg still holds the same n1 instance.
		assertSame(n1, ContainerModelHandler.lookupChild(pkg, "n1"));
	}

	@Test
	public void aWrapperThatRefusesMasterChangesStillCommits() throws Exception {
		LibraryStart.start();
		Node n1 = node(new Pkg(), "n1");
		// The mode flags are combined with bitwise OR. With MODE_MASTER_CHANGE_DISABLE, a direct
		// edit on n1 is refused while the wrapper is open, yet commit still writes the wrapper's
		// change into n1.
		ModelWrapper wrapper = new ModelWrapper(n1, ModelWrapper.MODE_MASTER_CHANGE_DISABLE | ModelWrapper.MODE_CLONE_COMMIT_DEFAULT);
		ComponentModelHandler.setName((ComponentModel) wrapper.getModel(), "renamed");
		wrapper.commit();
		assertEquals("renamed", ComponentModelHandler.getName(n1));
		try {
			ComponentModelHandler.setName(n1, "other");
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage().contains("this.wrapper.is.cannot.change.master.mode"));
		}
		wrapper.close();
	}
}
