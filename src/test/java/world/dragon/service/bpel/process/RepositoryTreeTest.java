/*
 * Builds a small repository tree and checks its serialized copy. Group G1 holds a logic node with
 * a command, command attributes and parameters, and a chained process whose sub-logic step refers
 * to that logic by id. The copy is checked for its parent links and values. A second test covers
 * the logic node's limits, the encoding of command attributes, reading a schedule from a record,
 * and the reassignment rule of group delete info. Each node is attached with bindParent after it
 * is built.
 */
package world.dragon.service.bpel.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import world.dragon.LibraryStart;
import world.dragon.lang.FilteredException;
import world.dragon.service.bpel.param.CommonParameterNode;
import world.dragon.service.bpel.param.ParamConstants;
import world.dragon.service.bpel.param.ParameterRoot;
import world.dragon.util.MapDelegateSelector;

public class RepositoryTreeTest {
	@Test
	public void repositoryTreeOverTheWire() throws Exception {
		LibraryStart.start();
		CommonRepositoryRoot repo = new CommonRepositoryRoot();
		CommonGroupNode group = new CommonGroupNode(repo.getDelegator(), "G1", "orders");
		group.bindParent();
		CommonLogicNode logic = new CommonLogicNode(group, "L1", "find order");
		logic.bindParent();
		logic.setCommand("select * from orders");
		// Query-string form, where %26 decodes to & and gives the name a&b.
		logic.setCommandAttribute("timeout=3&name=a%26b");
		ParameterRoot params = new ParameterRoot("L1");
		new CommonParameterNode(params.getDelegator(), "id", "id", ParamConstants.TYPE_STRING, ParamConstants.KIND_INPUT).bindParent();
		logic.setParamRoot(params);
		CommonProcessNode process = new CommonProcessNode(group, "P1", "chain");
		process.bindParent();
		process.setProcessType(BpelProcessConstants.PROCESS_TYPE_CHAINED);
		// The step refers to the logic node by its id L1.
		new CommonSubLogicNode(process, "L1", "step 1").bindParent();

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(repo);
		out.close();
		// Reads the repository back from the serialized bytes.
		CommonRepositoryRoot copy = (CommonRepositoryRoot) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();

		assertEquals(1, copy.getGroups().length);
		assertNull(copy.getGroupNode("G9"));
		CommonGroupNode g1 = copy.getGroupNode("G1");
		CommonLogicNode l1 = (CommonLogicNode) g1.getChildrenById("L1");
		// The parent link survives serialization and points to the copied group.
		assertSame(g1, l1.getParent());
		// The GROUP_ID attribute comes from the parent group's id.
		assertEquals("G1", l1.getAttribute(CommonLogicNode.GROUP_ID));
		assertEquals("select * from orders", l1.getCommand());
		assertEquals("a&b", l1.getCommandAttribute().get("name"));
		assertEquals("id", l1.getParamRoot().getDelegator().getChildren()[0].getId());
		CommonProcessNode p1 = (CommonProcessNode) g1.getChildrenById("P1");
		assertEquals(BpelProcessConstants.PROCESS_TYPE_CHAINED, p1.getProcessType());
		assertEquals("L1", p1.getChildren()[0].getId());
	}

	@Test
	public void commandScheduleAndGroupDeleteRules() throws Exception {
		LibraryStart.start();
		CommonLogicNode logic = new CommonLogicNode(null, "L1", "long");
		// With no parent group, GROUP_ID reads as an empty string.
		assertEquals("", logic.getAttribute(CommonLogicNode.GROUP_ID));
		logic.setCommand(new String(new char[5000]).replace('\0', 'x'));
		// A 5000-character command gives a description cut to 3999 characters.
		assertEquals(3999, logic.getCommandDesc().length());
		Map<String, Object> attrs = new HashMap<String, Object>();
		attrs.put("k", "v w&");
		logic.setCommandAttribute(attrs);
		// Encoded with the space as + and the & as %26.
		assertEquals("k=v+w%26", logic.getCommandSerialAttribute());

		// a schedule read from a record keeps only the cron columns
		Map<String, Object> record = new HashMap<String, Object>();
		record.put("CRON_ID", "C1");
		record.put("USE_YN", "y");
		record.put("OTHER", "dropped");
		ScheduleInfoNode schedule = new ScheduleInfoNode(MapDelegateSelector.getInstance(record));
		assertEquals("C1", schedule.getCronId());
		// A lowercase y counts as in use.
		assertTrue(schedule.isUse());
		// The OTHER column is not kept on the schedule.
		assertNull(schedule.getAttribute("OTHER"));

		GroupNodeDeleteInfo info = new GroupNodeDeleteInfo("G1");
		info.getGroupMap().put("G2", "other group");
		// G2 is in the group map, so it is accepted.
		info.setReassignGroupIndex("G2");
		try {
			// G9 is not in the group map, so this call must throw a FilteredException.
			info.setReassignGroupIndex("G9");
			fail("reassigned to a group not in the list");
		} catch (FilteredException expected) {
		}
		// The rejected call leaves the earlier choice, G2, in place.
		assertEquals("G2", info.getReassignGroupIndex());
	}
}
