/*
 * Drives MBeanConnector against a BpelJmxStubServer. One server with event support is shared by
 * the whole class, and the last test also starts a second server without it. Each test logs in
 * through its own connector and closes it in finally. The tests share one server instance, so each
 * works under its own group and logic ids. They cover group and logic management, invocation,
 * parameter metadata, schedules, invoke and error logs, kernel service control, BPEL event
 * relaying, and the events MBeanConnector broadcasts about its own connections.
 */
package world.dragon.service.bpel.connector;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import world.dragon.LibraryStart;
import world.dragon.event.BroadcastEventBroker;
import world.dragon.io.serialize.MemorySheetObject;
import world.dragon.kernel.KernelServiceAttributeReference;
import world.dragon.kernel.KernelServiceMethodReference;
import world.dragon.kernel.KernelServiceReference;
import world.dragon.service.bpel.BpelEventConstant;
import world.dragon.service.bpel.BpelRuntimeEvent;
import world.dragon.service.bpel.param.ParameterRoot;
import world.dragon.service.bpel.process.CommonGroupNode;
import world.dragon.service.bpel.process.CommonLogicNode;
import world.dragon.service.bpel.process.CommonProcessNode;
import world.dragon.service.bpel.process.CommonRepositoryRoot;
import world.dragon.service.bpel.process.GroupNodeDeleteInfo;
import world.dragon.service.bpel.process.ScheduleInfoNode;
import world.dragon.stubs.BpelJmxStubServer;
import world.dragon.util.param.CommonDataSheet;
import world.dragon.util.param.CommonResponse;
import world.dragon.util.param.RequestInvokeException;

public class MBeanConnectorTest {
	/**
	 * Started once before the class and stopped once after it, so every test talks to the same
	 * instance.
	 */
	static BpelJmxStubServer server;
	static int port;

	@BeforeClass
	public static void startServer() throws Exception {
		LibraryStart.start();
		port = BpelJmxStubServer.freePort();
		server = new BpelJmxStubServer(port, "bpel", true);
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.stop();
	}

	/**
	 * Returns a connected, logged-in connector. The caller owns it and must close it.
	 */
	static MBeanConnector login() throws Throwable {
		MBeanConnector connector = MBeanConnector.createInstance();
		connector.connect("127.0.0.1", port, "bpel", "admin", "admin");
		return connector;
	}

	/**
	 * The SQL command type files the logic under the "SQL" key of repositoryGetCreatorStruct. The
	 * name id + " name" is what GroupNodeDeleteInfo reports later.
	 */
	static CommonLogicNode logic(CommonGroupNode group, String id, String command) {
		CommonLogicNode logic = new CommonLogicNode(group, id, id + " name");
		logic.setCommand(command);
		logic.setCommandType("SQL");
		return logic;
	}

	/**
	 * Polls at most 100 times, 50 ms apart (about 5 s), for asynchronously delivered events. It
	 * returns quietly on timeout and leaves the failure to the assertions that follow.
	 */
	static void await(List<?> list, int size) throws InterruptedException {
		for (int i = 0; i < 100 && list.size() < size; i++) {
			Thread.sleep(50);
		}
	}

	/** log in, make a group and a logic, invoke it and read the repository back. */
	@Test
	public void manageAndInvokeLogic() throws Throwable {
		MBeanConnector connector = login();
		try {
			assertTrue(connector.isLogin());
			CommonGroupNode group = new CommonGroupNode(null, "ORD", "orders");
			// updateLogicGroup returns the repository, which now holds the new group under its id.
			assertEquals("orders", connector.updateLogicGroup(group, false).getGroupNode("ORD").getName());
			assertEquals(CommonResponse.TYPE_COUNT, connector.createLogic(logic(group, "findOrder", "select * from orders"), true).getType());

			Map<String, Object> param = new HashMap<String, Object>();
			param.put("id", 7);
			// The response echoes LOGIC_ID, a false SIMULATE flag and each parameter as a column.
			CommonResponse response = connector.invokeSingleLogic("findOrder", param, null);
			assertEquals(Arrays.asList("LOGIC_ID", "SIMULATE", "id"), response.getSheet().getHeaders());
			assertArrayEquals(new Object[] { "findOrder", Boolean.FALSE, 7 }, response.getSheet().getRecords().get(0));

			// Passing true reads the repository again, so the stored command is checked rather
			// than the local node.
			CommonRepositoryRoot root = connector.getCommonRepositoryRoot(true);
			assertEquals("select * from orders", ((CommonLogicNode) root.getGroupNode("ORD").getChildrenById("findOrder")).getCommand());
		} finally {
			connector.close();
		}
		assertFalse(connector.isLogin());
	}

	@Test
	public void groupsParametersSchedulesAndLogs() throws Throwable {
		MBeanConnector connector = login();
		try {
			CommonGroupNode group = new CommonGroupNode(null, "CUS", "customers");
			connector.updateLogicGroup(group, false);
			// OLD exists only to receive logics moved out of CUS later on.
			connector.updateLogicGroup(new CommonGroupNode(null, "OLD", "old"), false);
			group.setName("clients");
			// With true the existing group is updated, so the rename to "clients" is stored.
			assertEquals("clients", connector.updateLogicGroup(group, true).getGroupNode("CUS").getName());
			connector.createLogic(logic(group, "findCustomer", "select * from customers where id = #{id} and kind = #{kind}"), true);
			connector.createLogic(logic(group, "countCustomer", "select count(*) from customers"), true);
			CommonProcessNode process = new CommonProcessNode(group, "signUp", "sign up");
			process.setProcessType("CHAINED");
			connector.createLogic(process, false);
			CommonLogicNode changed = logic(group, "countCustomer", "select count(1) from customers");
			// countCustomer already exists, so updateLogic replaces its command.
			connector.updateLogic(changed, true);
			// The process has type CHAINED, so only the two SQL logics are listed.
			assertArrayEquals(new String[] { "countCustomer", "findCustomer" }, connector.repositoryGetCreatorStruct(true).get("SQL"));

			// parameters come from the command; a command without any gives none
			ParameterRoot params = connector.reloadParameterMetaData("findCustomer", true);
			// Two #{} placeholders give two parameters, in the order they appear: id, then kind.
			assertEquals(2, params.getDelegator().getChildrenCount());
			assertEquals("kind", connector.getLogicParameterRoot("findCustomer").getDelegator().getChildren()[1].getId());
			assertNull(connector.reloadParameterMetaData("countCustomer", true));
			params.getDelegator().getChildrenById("id").setParamTypeName("INTEGER");
			// The type change is stored, and a fresh getLogicParameterRoot reads it back.
			assertTrue(connector.updateLogicParameterRoot("findCustomer", params));
			assertEquals("INTEGER", connector.getLogicParameterRoot("findCustomer").getDelegator().getChildrenById("id").getParamTypeName());

			ScheduleInfoNode schedule = connector.scheduleCreateInfo("countCustomer");
			schedule.setUse(true);
			schedule.setCronHour("3");
			connector.scheduleUpdateInfo(schedule);
			// The timer reload affects the one schedule just enabled, and its description then
			// starts with the logic id.
			assertEquals(1, connector.scheduleReloadTimer("countCustomer", true).getAffectCount());
			assertTrue(connector.scheduleGetCurrentInfo("countCustomer").startsWith("countCustomer on:"));

			// the log searches take logicId, from, to
			connector.invokeSingleLogic("countCustomer", null, null);
			// countCustomer is invoked once and simulated once; only one record comes back when
			// searching with the SIMULATE column.
			connector.simulateSingleLogic("countCustomer", null, null);
			// An unknown logic returns TYPE_ERROR instead of throwing. That failure is what the
			// error log search finds.
			assertEquals(CommonResponse.TYPE_ERROR, connector.invokeSingleLogic("dropCustomer", null, null).getType());
			MemorySheetObject log = (MemorySheetObject) connector.searchProcessInvokeLog("countCustomer", "20000101000000", "29991231235959",
					Collections.singletonList("SIMULATE"));
			assertEquals(1, log.getRecordCnt());
			// A start time later than every call finds no records.
			assertEquals(0, ((MemorySheetObject) connector.searchProcessInvokeLog("countCustomer", "29991231235959", null, null)).getRecordCnt());
			assertEquals(1, ((MemorySheetObject) connector.searchProcessErrorLog("dropCustomer", null, null)).getRecordCnt());

			// a group goes with its logics moved to another
			connector.repositoryChangeLogicGroupIndex("countCustomer", "OLD");
			GroupNodeDeleteInfo info = connector.repositoryGetGroupNodeDeleteInfo("CUS");
			assertEquals("findCustomer name", info.getLogicMap().get("findCustomer"));
			assertEquals("sign up", info.getProcessMap().get("signUp"));
			info.setReassignGroupIndex("OLD");
			// Processing the info moves the remaining members to OLD before CUS is removed.
			connector.repositoryProcessGroupNodeDeleteInfo(info);
			CommonRepositoryRoot root = connector.getCommonRepositoryRoot(true);
			assertNull(root.getGroupNode("CUS"));
			assertEquals(2, root.getGroupNode("OLD").getChildrenCount());
			assertEquals(CommonResponse.TYPE_COUNT, connector.deleteLogic("signUp", false).getType());
			// The second delete finds signUp already gone and returns TYPE_ERROR.
			assertEquals(CommonResponse.TYPE_ERROR, connector.deleteLogic("signUp", false).getType());
		} finally {
			connector.close();
		}
	}

	@Test
	public void kernelServicesAndEvents() throws Throwable {
		// The lists are synchronized because events can be delivered on other threads, which is
		// why await is used before reading them.
		final List<Integer> connectorEvents = Collections.synchronizedList(new ArrayList<Integer>());
		final List<BpelRuntimeEvent> relayed = Collections.synchronizedList(new ArrayList<BpelRuntimeEvent>());
		MBeanConnectorEvent.Listener connectorListener = new MBeanConnectorEvent.Listener(true) {
			protected void fire(MBeanConnectorEvent event) {
				connectorEvents.add(event.getType());
			}
		};
		BpelRuntimeEvent.Listener bpelListener = new BpelRuntimeEvent.Listener(true) {
			protected void fire(BpelRuntimeEvent event) {
				relayed.add(event);
			}
		};
		MBeanConnector connector = login();
		try {
			// Passing true includes child services, and the kernel reports two.
			KernelServiceReference kernel = connector.lookupKernelServiceReference("urn:kernel", true);
			assertEquals(2, kernel.getTypedAttribute(KernelServiceReference.KEY_CHILD_SERVICE, List.class).size());
			assertArrayEquals(new String[] { "urn:mail" }, connector.lookupAvailableExternalSystem());
			KernelServiceReference mail = connector.lookupKernelServiceReference("urn:mail", false);
			// Starting the service updates the status on the same mail reference, which is read
			// right after.
			connector.startKernelService(mail);
			assertEquals("RUNNING", mail.getStringAttribute(KernelServiceReference.KEY_SERVICE_STATUS_NAME));
			KernelServiceAttributeReference host = (KernelServiceAttributeReference) mail.getTypedAttribute(
					KernelServiceReference.KEY_ATTRIBUTE_REFS, List.class).get(0);
			connector.updateKernelServiceAttribute(host, "mail.local");
			// A fresh lookup shows the new attribute value was stored on the server.
			assertEquals("mail.local", ((KernelServiceAttributeReference) connector.lookupKernelServiceReference("urn:mail", false)
					.getTypedAttribute(KernelServiceReference.KEY_ATTRIBUTE_REFS, List.class).get(0))
					.getStringAttribute(KernelServiceAttributeReference.KEY_FIELD_CURRENT_VALUE));
			KernelServiceMethodReference send = (KernelServiceMethodReference) mail.getTypedAttribute(KernelServiceReference.KEY_METHOD_REFS,
					List.class).get(0);
			// The server's reply names the method and the arguments passed.
			assertEquals("send:to:body", connector.invokeKernelServiceMethod(send, new Object[] { "to", "body" }));
			connector.stopKernelService(mail);
			assertEquals("STOPPED", mail.getStringAttribute(KernelServiceReference.KEY_SERVICE_STATUS_NAME));

			assertTrue(connector.isSupportNofityBpelEvent());
			connector.notifyBpelEventStart();
			// The second start while already started yields an ALREADY_START event, not a second
			// START.
			connector.notifyBpelEventStart();
			BpelRuntimeEvent success = new BpelRuntimeEvent(BpelEventConstant.EVENT_RUNTIME_INVOKE_SUCCESS);
			success.setAttribute(BpelRuntimeEvent.KEY_BPEL_MODEL_ID, "findOrder");
			// Only the SUCCESS event carrying a model id is relayed; relaying START returns false,
			// so one event reaches the listener.
			assertTrue(server.events.relay(success));
			assertFalse(server.events.relay(new BpelRuntimeEvent(BpelEventConstant.EVENT_RUNTIME_INVOKE_START)));
			await(relayed, 1);
			connector.notifyBpelEventStop();
			// Four connector events in this test: connect success, start, already started, stop.
			await(connectorEvents, 4);
			assertEquals(Arrays.asList(MBeanConnectorEvent.TYPE_JMX_CONNECTOR_CONNECT_SUCCESS, MBeanConnectorEvent.TYPE_JMX_CONNECTOR_EVENT_NOTIFICATION_START,
					MBeanConnectorEvent.TYPE_JMX_CONNECTOR_EVENT_NOTIFICATION_ALREADY_START,
					MBeanConnectorEvent.TYPE_JMX_CONNECTOR_EVENT_NOTIFICATION_STOP), connectorEvents);
			assertEquals(1, relayed.size());
			assertEquals("findOrder", relayed.get(0).getAttribute(BpelRuntimeEvent.KEY_BPEL_MODEL_ID));
		} finally {
			connector.close();
			// Both listeners are removed so later tests do not receive their events.
			BroadcastEventBroker.getInstance().removeMessageListener(connectorListener);
			BroadcastEventBroker.getInstance().removeMessageListener(bpelListener);
		}
	}

	/** a failed connect is reported by its own connector only, not by one already closed. */
	@Test
	public void connectErrorReportedByItsOwnConnector() throws Throwable {
		final List<Object> failed = Collections.synchronizedList(new ArrayList<Object>());
		MBeanConnectorEvent.Listener listener = new MBeanConnectorEvent.Listener(true) {
			protected void fire(MBeanConnectorEvent event) {
				if (event.getType() == MBeanConnectorEvent.TYPE_JMX_CONNECTOR_CONNECT_ERROR) {
					failed.add(event.getAttribute(MBeanConnectorEvent.KEY_CONNECTOR_INSTANCE));
				}
			}
		};
		// A connector that has already closed exists first. If it also reported the failure, the
		// list would hold two entries.
		login().close();
		MBeanConnector refused = MBeanConnector.createInstance();
		try {
			// freePort supplies a port with no server listening, so the connect fails.
			refused.connect("127.0.0.1", BpelJmxStubServer.freePort(), "bpel", null, null);
			assertEquals(Arrays.asList(refused), failed);
		} finally {
			refused.close();
			BroadcastEventBroker.getInstance().removeMessageListener(listener);
		}
	}

	@Test
	public void noEventMBeanMapWithSheetAndRefusals() throws Throwable {
		int other = BpelJmxStubServer.freePort();
		BpelJmxStubServer plain = new BpelJmxStubServer(other, "plain", false);
		MBeanConnector connector = MBeanConnector.createInstance();
		try {
			connector.connect("127.0.0.1", other, "plain", "admin", "admin");
			// This server has no event support, so start and stop must run without failing.
			assertFalse(connector.isSupportNofityBpelEvent());
			connector.notifyBpelEventStart();
			connector.notifyBpelEventStop();

			// given a map and a sheet the sheet is sent
			CommonGroupNode group = new CommonGroupNode(null, "G", "g");
			connector.updateLogicGroup(group, false);
			connector.createLogic(logic(group, "echo", "select 1"), true);
			Map<String, Object> param = new HashMap<String, Object>();
			param.put("id", 7);
			CommonDataSheet sheet = new CommonDataSheet();
			sheet.setHeaders(new String[] { "line" });
			sheet.addRecords(new Object[] { "a" });
			sheet.addRecords(new Object[] { "b" });
			// When both a map and a sheet are passed, the sheet is sent. The response has the
			// sheet's "line" column and two records, and no "id" column.
			CommonResponse response = connector.invokeSingleLogic("echo", param, sheet);
			assertEquals(Arrays.asList("LOGIC_ID", "SIMULATE", "line"), response.getSheet().getHeaders());
			assertEquals(2, response.getSheet().getRecordCount());

			try {
				connector.getLogicParameterRoot("nothing");
				fail("unknown logic");
			} catch (RequestInvokeException expected) {
			}
			try {
				// A wrong password on an open connection throws RequestInvokeException.
				connector.login("admin", "wrong");
				fail("wrong password");
			} catch (RequestInvokeException expected) {
			}
		} finally {
			connector.close();
			plain.stop();
		}
		try {
			// After close no credential is left, so getCredential throws.
			connector.getCredential();
			fail("no credential after close");
		} catch (RuntimeException expected) {
		}
	}
}
