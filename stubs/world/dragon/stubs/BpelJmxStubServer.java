/*
 * Stand-in for the JMX side of the BPEL server that MBeanConnector (world.dragon.service.bpel.connector)
 * talks to. Not part of the library: a JMX RMI connector server on 127.0.0.1
 * (service:jmx:rmi://127.0.0.1:port/jndi/rmi://127.0.0.1:port/<context>) serving the library's own MBean
 * interfaces, for tests and for trying the connector by hand:
 *
 *   service.bpel:agent=admin        AdminMBean: login (user admin, password admin) answers a Credential
 *                                   naming the repositories "logic" (single) and "process" (composite);
 *                                   groups, logics, parameter roots and schedules are kept in memory and
 *                                   every answer is computed from what was sent before. Groups live in
 *                                   both repositories. Reloading a logic's parameter metadata gives one
 *                                   STRING input per #{name} of its command. invoke answers the request's
 *                                   records with LOGIC_ID and SIMULATE in front and writes the invoke log
 *                                   (status SUCCESS, SIMULATE or ERROR); an unknown logic is an error
 *                                   answer and an error log entry. Times are yyyyMMddHHmmss.
 *   kernel:agent=event-notify       BroadcastEventNotifyMBean: START / ALREADY_START / STOP notifications,
 *                                   and relay(event) sends a BroadcastEvent of a started name and an added
 *                                   type as the source of a notification (left out when events is false)
 *   kernel:agent=service-manage     KernelServiceManageMBean over the services urn:kernel (root) with the
 *                                   children urn:mail (external, attribute host, method send) and
 *                                   urn:scheduler
 * The connector's argument meaning rules where the interface's parameter names differ.
 *
 * Start by hand: mvn -B -q test-compile exec:exec -Dexec.args="-classpath %classpath world.dragon.stubs.BpelJmxStubServer 9099 bpel"
 */
package world.dragon.stubs;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.StandardEmitterMBean;
import javax.management.StandardMBean;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;

import world.dragon.event.BroadcastEvent;
import world.dragon.inf.InformationNode;
import world.dragon.io.serialize.MemorySheetObject;
import world.dragon.kernel.Credential;
import world.dragon.kernel.KernelServiceAttributeReference;
import world.dragon.kernel.KernelServiceMethodReference;
import world.dragon.kernel.KernelServiceReference;
import world.dragon.kernel.jmx.BroadcastEventNotifyMBean;
import world.dragon.kernel.jmx.KernelServiceManageMBean;
import world.dragon.service.bpel.jmx.AdminMBean;
import world.dragon.service.bpel.param.CommonParameterNode;
import world.dragon.service.bpel.param.ParamConstants;
import world.dragon.service.bpel.param.ParameterRoot;
import world.dragon.service.bpel.process.CommonGroupNode;
import world.dragon.service.bpel.process.CommonLogicNode;
import world.dragon.service.bpel.process.CommonProcessNode;
import world.dragon.service.bpel.process.CommonRepositoryRoot;
import world.dragon.service.bpel.process.GroupNodeDeleteInfo;
import world.dragon.service.bpel.process.ScheduleInfoNode;
import world.dragon.util.ArrayMap;
import world.dragon.util.ISheet;
import world.dragon.util.SequenceMap;
import world.dragon.util.param.CommonDataSheet;
import world.dragon.util.param.CommonRequest;
import world.dragon.util.param.CommonResponse;
import world.dragon.util.param.RequestInvokeException;

public final class BpelJmxStubServer {
	public static final String SINGLE = "logic";

	public static final String COMPOSITE = "process";

	/** RMI sockets of the stand-in, bound to and pointing at 127.0.0.1 only. */
	public static final class LoopbackSockets implements RMIServerSocketFactory, RMIClientSocketFactory, Serializable {
		private static final long serialVersionUID = 1L;

		public ServerSocket createServerSocket(int port) throws IOException {
			return new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		}

		public Socket createSocket(String host, int port) throws IOException {
			return new Socket("127.0.0.1", port);
		}

		@Override
		public boolean equals(Object obj) {
			return obj instanceof LoopbackSockets;
		}

		@Override
		public int hashCode() {
			return 1;
		}
	}

	private final Registry registry;

	private final JMXConnectorServer server;

	public final Admin admin = new Admin();

	public final EventNotify events = new EventNotify();

	public final ServiceManage services = new ServiceManage();

	public BpelJmxStubServer(int port, String context, boolean withEvents) throws Exception {
		System.setProperty("java.rmi.server.hostname", "127.0.0.1");
		LoopbackSockets sockets = new LoopbackSockets();
		registry = LocateRegistry.createRegistry(port, null, sockets);
		MBeanServer mbeanServer = MBeanServerFactory.newMBeanServer();
		mbeanServer.registerMBean(new StandardMBean(admin, AdminMBean.class), AdminMBean.BEAN_NAME);
		if (withEvents) {
			mbeanServer.registerMBean(new StandardEmitterMBean(events, BroadcastEventNotifyMBean.class, events),
					BroadcastEventNotifyMBean.BEAN_NAME);
		}
		mbeanServer.registerMBean(new StandardMBean(services, KernelServiceManageMBean.class), KernelServiceManageMBean.BEAN_NAME);
		Map<String, Object> env = new HashMap<String, Object>();
		env.put(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, sockets);
		server = JMXConnectorServerFactory.newJMXConnectorServer(new JMXServiceURL("service:jmx:rmi://127.0.0.1:" + port
				+ "/jndi/rmi://127.0.0.1:" + port + "/" + context), env, mbeanServer);
		server.start();
	}

	public static int freePort() throws IOException {
		ServerSocket socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		try {
			return socket.getLocalPort();
		} finally {
			socket.close();
		}
	}

	/** the stand-ins' answer: the request's sheet with the given columns in front of every record */
	static CommonDataSheet withColumns(CommonDataSheet in, String[] names, Object... values) {
		List<String> headers = new ArrayList<String>(Arrays.asList(names));
		headers.addAll(in.getHeaders());
		CommonDataSheet sheet = new CommonDataSheet();
		sheet.setHeaders(headers);
		for (Object[] record : in.getRecords()) {
			Object[] row = new Object[record.length + values.length];
			System.arraycopy(values, 0, row, 0, values.length);
			System.arraycopy(record, 0, row, values.length, record.length);
			sheet.addRecords(row);
		}
		return sheet;
	}

	public void stop() throws IOException {
		server.stop();
		UnicastRemoteObject.unexportObject(registry, true);
	}

	static String now() {
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
	}

	static CommonResponse count(int count) {
		CommonResponse response = new CommonResponse();
		response.setAffectCount(count);
		return response;
	}

	static CommonResponse error(String message) {
		CommonResponse response = new CommonResponse();
		response.setErrorMessage(message);
		return response;
	}

	public static final class Admin implements AdminMBean {
		final Map<String, String> users = new HashMap<String, String>();

		final Set<String> issued = new HashSet<String>();

		final Map<String, CommonRepositoryRoot> repositories = new HashMap<String, CommonRepositoryRoot>();

		final Map<String, ScheduleInfoNode> schedules = new TreeMap<String, ScheduleInfoNode>();

		final List<String[]> invokeLog = new ArrayList<String[]>();

		final List<String[]> errorLog = new ArrayList<String[]>();

		Admin() {
			users.put("admin", "admin");
			repositories.put(SINGLE, new CommonRepositoryRoot());
			repositories.put(COMPOSITE, new CommonRepositoryRoot());
		}

		public synchronized Credential login(String userName, String password) {
			if (password == null || !password.equals(users.get(userName))) {
				throw new RequestInvokeException("login.fail:" + userName);
			}
			Credential credential = new Credential(userName);
			credential.setLoginTime(System.currentTimeMillis());
			credential.setChecksum(UUID.randomUUID().toString());
			credential.setSingleRepositoryName(SINGLE);
			credential.setCompositeRepositoryName(COMPOSITE);
			issued.add(credential.getChecksum());
			return credential;
		}

		void check(Credential credential) {
			if (credential == null || !issued.contains(credential.getChecksum())) {
				throw new RequestInvokeException("not.authorize.user");
			}
		}

		CommonRepositoryRoot repository(Credential credential, String name) {
			check(credential);
			CommonRepositoryRoot root = repositories.get(name);
			if (root == null) {
				throw new RequestInvokeException("unknown.repository:" + name);
			}
			return root;
		}

		static InformationNode find(CommonRepositoryRoot root, String id) {
			for (CommonGroupNode group : root.getGroups()) {
				InformationNode node = group.getChildrenById(id);
				if (node != null) {
					return node;
				}
			}
			return null;
		}

		CommonLogicNode logic(Credential credential, String repository, String id) {
			InformationNode node = find(repository(credential, repository), id);
			if (!(node instanceof CommonLogicNode)) {
				throw new RequestInvokeException("unknown.logic:" + id);
			}
			return (CommonLogicNode) node;
		}

		static String typeOf(InformationNode node) {
			return node instanceof CommonProcessNode ? ((CommonProcessNode) node).getProcessType() : node.getStringAttr(CommonLogicNode.COMMAND_TYPE);
		}

		public String getSingleRepositoryName() {
			return SINGLE;
		}

		public String getCompositeRepositoryName() {
			return COMPOSITE;
		}

		public synchronized void repositoryRefresh(Credential credential, String repositoryName) {
			repository(credential, repositoryName);
		}

		public synchronized void repositoryReload(Credential credential, String repositoryName, String id) {
			if (find(repository(credential, repositoryName), id) == null) {
				throw new RequestInvokeException("unknown.logic:" + id);
			}
		}

		public synchronized CommonResponse repositoryGetSupportTypes(Credential credential, String repository) {
			check(credential);
			CommonResponse response = new CommonResponse();
			response.setObject(ParamConstants.DataType.clone());
			return response;
		}

		public synchronized CommonResponse repositoryGetLogicList(Credential credential, String repository) {
			CommonDataSheet sheet = new CommonDataSheet();
			sheet.setHeaders(new String[] { "GROUP_ID", "ID", "NAME" });
			for (CommonGroupNode group : repository(credential, repository).getGroups()) {
				for (InformationNode node : group.getChildren()) {
					sheet.addRecords(new Object[] { group.getId(), node.getId(), node.getName() });
				}
			}
			CommonResponse response = new CommonResponse();
			response.setSheet(sheet);
			return response;
		}

		public synchronized String[] repositoryGetCreatorList(Credential credential, String repositoryName) {
			return repositoryGetCreatorStruct(credential, repositoryName).keySet().toArray(new String[0]);
		}

		public synchronized SequenceMap<String, String[]> repositoryGetCreatorStruct(Credential credential, String repository) {
			Map<String, Set<String>> types = new TreeMap<String, Set<String>>();
			for (CommonGroupNode group : repository(credential, repository).getGroups()) {
				for (InformationNode node : group.getChildren()) {
					String type = typeOf(node);
					if (!types.containsKey(type)) {
						types.put(type, new TreeSet<String>());
					}
					types.get(type).add(node.getId());
				}
			}
			ArrayMap<String, String[]> struct = new ArrayMap<String, String[]>();
			for (Map.Entry<String, Set<String>> entry : types.entrySet()) {
				struct.put(entry.getKey(), entry.getValue().toArray(new String[0]));
			}
			return struct;
		}

		public synchronized GroupNodeDeleteInfo repositoryGetGroupNodeDeleteInfo(Credential credential, String groupId) {
			CommonGroupNode group = repository(credential, SINGLE).getGroupNode(groupId);
			if (group == null) {
				throw new RequestInvokeException("unknown.group:" + groupId);
			}
			GroupNodeDeleteInfo info = new GroupNodeDeleteInfo(groupId);
			for (InformationNode node : group.getChildren()) {
				info.getLogicMap().put(node.getId(), node.getName());
			}
			for (InformationNode node : repositories.get(COMPOSITE).getGroupNode(groupId).getChildren()) {
				info.getProcessMap().put(node.getId(), node.getName());
			}
			for (CommonGroupNode other : repositories.get(SINGLE).getGroups()) {
				if (!other.getId().equals(groupId)) {
					info.getGroupMap().put(other.getId(), other.getName());
				}
			}
			return info;
		}

		public synchronized void repositoryProcessGroupNodeDeleteInfo(Credential credential, GroupNodeDeleteInfo info) {
			check(credential);
			for (CommonRepositoryRoot root : repositories.values()) {
				CommonGroupNode group = root.getGroupNode(info.getGid());
				if (group == null) {
					throw new RequestInvokeException("unknown.group:" + info.getGid());
				}
				if (group.hasChildren() && info.getReassignGroupIndex() == null) {
					throw new RequestInvokeException("group.not.empty:" + info.getGid());
				}
			}
			for (CommonRepositoryRoot root : repositories.values()) {
				CommonGroupNode group = root.getGroupNode(info.getGid());
				for (InformationNode node : group.getChildren()) {
					group.removeChild(node);
					root.getGroupNode(info.getReassignGroupIndex()).addChild(node);
				}
				root.getDelegator().removeChild(group);
			}
		}

		public synchronized void repositoryChangeGroupNode(Credential credential, String logicId, String groupId) {
			CommonRepositoryRoot root = repository(credential, SINGLE);
			InformationNode node = find(root, logicId);
			CommonGroupNode target = root.getGroupNode(groupId);
			if (node == null || target == null) {
				throw new RequestInvokeException("cannot.move:" + logicId + "->" + groupId);
			}
			((CommonGroupNode) node.getParent()).removeChild(node);
			target.addChild(node);
		}

		public synchronized CommonResponse repositoryGetLogicAttribute(Credential credential, String repositoryName, String id) {
			InformationNode node = find(repository(credential, repositoryName), id);
			if (node == null) {
				return error("unknown.logic:" + id);
			}
			CommonResponse response = new CommonResponse();
			response.setObject(node);
			return response;
		}

		public synchronized CommonResponse repositoryUpdateLogicType(Credential credential, String repositoryName, String id,
				String newType) {
			InformationNode node = find(repository(credential, repositoryName), id);
			if (node == null) {
				return error("unknown.logic:" + id);
			}
			node.setAttribute(CommonLogicNode.COMMAND_TYPE, newType);
			return count(1);
		}

		public synchronized CommonResponse repositoryReloadLogicParameterMetaData(Credential credential, String repositoryName,
				String id) {
			InformationNode node = find(repository(credential, repositoryName), id);
			if (!(node instanceof CommonLogicNode)) {
				return error("unknown.logic:" + id);
			}
			ParameterRoot root = new ParameterRoot(id);
			Matcher matcher = Pattern.compile("#\\{(\\w+)\\}").matcher(String.valueOf(((CommonLogicNode) node).getCommand()));
			while (matcher.find()) {
				new CommonParameterNode(root.getDelegator(), matcher.group(1), matcher.group(1), ParamConstants.TYPE_STRING,
						ParamConstants.KIND_INPUT).bindParent();
			}
			if (!root.getDelegator().hasChildren()) {
				return count(0);
			}
			CommonResponse response = new CommonResponse();
			response.setObject(root);
			return response;
		}

		public synchronized CommonResponse repositoryUpdateLogicParameterRoot(Credential credential, String repositoryName,
				String id, ParameterRoot root) {
			InformationNode node = find(repository(credential, repositoryName), id);
			if (!(node instanceof CommonLogicNode)) {
				return error("unknown.logic:" + id);
			}
			((CommonLogicNode) node).setParamRoot(root);
			return count(1);
		}

		public synchronized ParameterRoot repositoryGetLogicParameterRoot(Credential credential, String repositoryName, String id) {
			return logic(credential, repositoryName, id).getParamRoot();
		}

		public synchronized CommonRepositoryRoot repositoryGetLogicRepositoryRoot(Credential credential, String repositoryName) {
			return repository(credential, repositoryName);
		}

		public synchronized CommonResponse repositoryDeleteLogic(Credential credential, String repositoryName, String id) {
			InformationNode node = find(repository(credential, repositoryName), id);
			if (node == null) {
				return error("unknown.logic:" + id);
			}
			((CommonGroupNode) node.getParent()).removeChild(node);
			return count(1);
		}

		@SuppressWarnings("unchecked")
		public synchronized CommonResponse repositoryCreateLogic(Credential credential, String repositoryName, InformationNode info) {
			CommonRepositoryRoot root = repository(credential, repositoryName);
			String groupId = info.getParent() != null ? info.getParent().getId() : info.getStringAttr(CommonLogicNode.GROUP_ID);
			CommonGroupNode group = root.getGroupNode(groupId);
			if (group == null) {
				return error("unknown.group:" + groupId);
			}
			if (find(root, info.getId()) != null) {
				return error("logic.exists:" + info.getId());
			}
			group.addChild(info);
			return count(1);
		}

		@SuppressWarnings("unchecked")
		public synchronized CommonResponse repositoryUpdateLogic(Credential credential, String repositoryName, InformationNode info) {
			InformationNode old = find(repository(credential, repositoryName), info.getId());
			if (old == null) {
				return error("unknown.logic:" + info.getId());
			}
			CommonGroupNode group = (CommonGroupNode) old.getParent();
			group.removeChild(old);
			group.addChild(info);
			return count(1);
		}

		public synchronized CommonRepositoryRoot repositoryCreateLogicGroup(Credential credential, String repositoryName,
				CommonGroupNode template) {
			CommonRepositoryRoot answer = repository(credential, repositoryName);
			if (answer.getGroupNode(template.getId()) != null) {
				throw new RequestInvokeException("group.exists:" + template.getId());
			}
			for (CommonRepositoryRoot root : repositories.values()) {
				new CommonGroupNode(root.getDelegator(), template.getId(), template.getName()).bindParent();
			}
			return answer;
		}

		public synchronized CommonRepositoryRoot repositoryUpdateLogicGroup(Credential credential, String repositoryName,
				CommonGroupNode template) {
			CommonRepositoryRoot answer = repository(credential, repositoryName);
			if (answer.getGroupNode(template.getId()) == null) {
				throw new RequestInvokeException("unknown.group:" + template.getId());
			}
			for (CommonRepositoryRoot root : repositories.values()) {
				root.getGroupNode(template.getId()).setName(template.getName());
			}
			return answer;
		}

		public synchronized CommonRepositoryRoot repositoryDeleteLogicGroup(Credential credential, String repositoryName,
				CommonGroupNode template) {
			CommonRepositoryRoot answer = repository(credential, repositoryName);
			for (CommonRepositoryRoot root : repositories.values()) {
				CommonGroupNode group = root.getGroupNode(template.getId());
				if (group == null || group.hasChildren()) {
					throw new RequestInvokeException("cannot.delete.group:" + template.getId());
				}
			}
			for (CommonRepositoryRoot root : repositories.values()) {
				root.getDelegator().removeChild(root.getGroupNode(template.getId()));
			}
			return answer;
		}

		public synchronized String scheduleGetCurrentInfo(Credential credential, String id) {
			check(credential);
			ScheduleInfoNode info = schedules.get(id);
			if (info == null) {
				return null;
			}
			return info.getCronId() + (info.isUse() ? " on: " : " off: ") + info.getCronSec() + " " + info.getCronMin() + " "
					+ info.getCronHour() + " " + info.getCronDay() + " " + info.getCronMonth() + " " + info.getCronWeek();
		}

		public synchronized CommonResponse scheduleReloadTimer(Credential credential, String repositoryName, String id) {
			if (find(repository(credential, repositoryName), id) == null || !schedules.containsKey(id)) {
				return error("no.schedule:" + id);
			}
			return count(schedules.get(id).isUse() ? 1 : 0);
		}

		public synchronized ScheduleInfoNode scheduleCreateInfo(Credential credential, String id) {
			check(credential);
			if (!schedules.containsKey(id)) {
				ScheduleInfoNode info = new ScheduleInfoNode(id);
				info.setUse(false);
				schedules.put(id, info);
			}
			return schedules.get(id);
		}

		public synchronized CommonResponse scheduleUpdateInfo(Credential credential, ScheduleInfoNode info) {
			check(credential);
			if (!schedules.containsKey(info.getCronId())) {
				return error("no.schedule:" + info.getCronId());
			}
			schedules.put(info.getCronId(), info);
			return count(1);
		}

		public CommonResponse authGetUserList(Credential credential) {
			return error("auth.not.served");
		}

		public CommonResponse authCreateUserAccount(Credential credential, String account, String password, String name,
				String groupId, int role) {
			return error("auth.not.served");
		}

		public CommonResponse authDropUserAccount(Credential credential, String account) {
			return error("auth.not.served");
		}

		public CommonResponse authCreateUserGroup(Credential credential, String groupId, String groupName, int role) {
			return error("auth.not.served");
		}

		public CommonResponse authGetUserGroupList(Credential credential) {
			return error("auth.not.served");
		}

		public CommonResponse authDropUserGroup(Credential credential, String id) {
			return error("auth.not.served");
		}

		public synchronized CommonResponse invoke(Credential credential, String repositoryName, String logicId, CommonRequest request,
				boolean simulate) {
			InformationNode node = find(repository(credential, repositoryName), logicId);
			if (node == null) {
				invokeLog.add(new String[] { logicId, now(), "ERROR" });
				errorLog.add(new String[] { logicId, now(), "unknown.logic:" + logicId });
				return error("unknown.logic:" + logicId);
			}
			invokeLog.add(new String[] { logicId, now(), simulate ? "SIMULATE" : "SUCCESS" });
			CommonResponse response = new CommonResponse();
			response.setSheet(withColumns(request.getSheet(), new String[] { "LOGIC_ID", "SIMULATE" }, logicId, Boolean.valueOf(simulate)));
			return response;
		}

		public CommonResponse execute(Credential credential, String id, CommonRequest request) {
			return invoke(credential, SINGLE, id, request, false);
		}

		static ISheet search(List<String[]> log, String last, String logicId, String from, String to, List<String> status) {
			try {
				MemorySheetObject sheet = new MemorySheetObject();
				String[] header = { "LOGIC_ID", "INVOKE_TIME", last };
				sheet.initTable(header);
				sheet.openAppend(header);
				for (String[] entry : log) {
					if ((logicId == null || logicId.equals(entry[0])) && (from == null || from.compareTo(entry[1]) <= 0)
							&& (to == null || to.compareTo(entry[1]) >= 0) && (status == null || status.isEmpty() || status.contains(entry[2]))) {
						sheet.appendRecord((Object[]) entry);
					}
				}
				sheet.endAppend();
				return sheet;
			} catch (Exception e) {
				throw new RequestInvokeException("search.fail", e);
			}
		}

		public synchronized ISheet searchProcessInvokeLog(Credential credential, String logicId, String from, String to,
				List<String> status) {
			check(credential);
			return search(invokeLog, "STATUS", logicId, from, to, status);
		}

		public synchronized ISheet searchProcessErrorLog(Credential credential, String logicId, String from, String to) {
			check(credential);
			return search(errorLog, "MESSAGE", logicId, from, to, null);
		}

		public CommonResponse invokeExternalSystem(Credential credential, String system, String operation, Map<String, Object> head,
				Object datasource) {
			return error("external.not.served:" + system);
		}
	}

	public static final class EventNotify extends NotificationBroadcasterSupport implements BroadcastEventNotifyMBean {
		final Map<String, Set<Integer>> types = new HashMap<String, Set<Integer>>();

		final Set<String> started = new HashSet<String>();

		long sequence = 0;

		synchronized void send(String type, Object source) {
			sendNotification(new Notification(type, source, ++sequence));
		}

		public synchronized int[] types(String eventName) {
			Set<Integer> set = types.get(eventName);
			int[] answer = new int[set == null ? 0 : set.size()];
			int i = 0;
			for (Integer type : set == null ? new HashSet<Integer>() : set) {
				answer[i++] = type.intValue();
			}
			return answer;
		}

		public synchronized void addType(String eventName, int eventType) {
			if (!types.containsKey(eventName)) {
				types.put(eventName, new TreeSet<Integer>());
			}
			types.get(eventName).add(Integer.valueOf(eventType));
		}

		public synchronized void removeType(String eventName, int eventType) {
			if (types.containsKey(eventName)) {
				types.get(eventName).remove(Integer.valueOf(eventType));
			}
		}

		public synchronized void startEventBroadcast(String eventName, long interval) {
			send(started.add(eventName) ? START_NOTIFY_NAME : ALREADY_START_NOTIFY_NAME, BEAN_NAME);
		}

		public synchronized void stopEventBroadcast(String eventName) {
			started.remove(eventName);
			send(STOP_NOTIFY_NAME, BEAN_NAME);
		}

		public synchronized boolean flag(String eventName) {
			return started.contains(eventName);
		}

		/** Sends the event to the listening clients if its name is started and its type added; true if sent. */
		public synchronized boolean relay(BroadcastEvent event) {
			String name = event.getClass().getName();
			if (!started.contains(name) || !types.containsKey(name) || !types.get(name).contains(Integer.valueOf(event.getType()))) {
				return false;
			}
			send(event.getEventName(), event);
			return true;
		}
	}

	public static final class ServiceManage implements KernelServiceManageMBean {
		final Map<String, KernelServiceReference> services = new TreeMap<String, KernelServiceReference>();

		final Map<String, List<String>> children = new HashMap<String, List<String>>();

		final Set<String> external = new TreeSet<String>();

		ServiceManage() {
			service("urn:kernel", "kernel", null).setAttribute(KernelServiceReference.KEY_SERVICE_ROOT, Boolean.TRUE);
			KernelServiceReference mail = service("urn:mail", "mail", "urn:kernel");
			KernelServiceAttributeReference host = new KernelServiceAttributeReference();
			host.setAttribute(KernelServiceAttributeReference.KEY_SERVICE_URN, "urn:mail");
			host.setAttribute(KernelServiceAttributeReference.KEY_FIELD_NAME, "host");
			host.setAttribute(KernelServiceAttributeReference.KEY_FIELD_CURRENT_VALUE, "127.0.0.1");
			list(mail, KernelServiceReference.KEY_ATTRIBUTE_REFS).add(host);
			KernelServiceMethodReference send = new KernelServiceMethodReference();
			send.setAttribute(KernelServiceMethodReference.KEY_SERVICE_URN, "urn:mail");
			send.setAttribute(KernelServiceMethodReference.KEY_METHOD_NAME, "send");
			list(mail, KernelServiceReference.KEY_METHOD_REFS).add(send);
			external.add("urn:mail");
			service("urn:scheduler", "scheduler", "urn:kernel");
		}

		@SuppressWarnings("unchecked")
		static List<Object> list(KernelServiceReference ref, String key) {
			return ref.getTypedAttribute(key, List.class);
		}

		KernelServiceReference service(String urn, String name, String parent) {
			KernelServiceReference ref = new KernelServiceReference();
			ref.setAttribute(KernelServiceReference.KEY_SERVICE_URN, urn);
			ref.setAttribute(KernelServiceReference.KEY_SERVICE_NAME, name);
			ref.setAttribute(KernelServiceReference.KEY_SERVICE_STATUS_NAME, "STOPPED");
			services.put(urn, ref);
			children.put(urn, new ArrayList<String>());
			if (parent != null) {
				children.get(parent).add(urn);
			}
			return ref;
		}

		KernelServiceReference lookup(String urn) {
			KernelServiceReference ref = services.get(urn);
			if (ref == null) {
				throw new IllegalArgumentException("unknown.service:" + urn);
			}
			return ref;
		}

		public synchronized KernelServiceReference makeKernelServiceReference(String urn, boolean child) {
			KernelServiceReference copy = new KernelServiceReference();
			copy.merge(lookup(urn));
			copy.setAttribute(KernelServiceReference.KEY_CHILD_SERVICE, new ArrayList<KernelServiceReference>());
			if (child) {
				for (String name : children.get(urn)) {
					copy.addChildService(makeKernelServiceReference(name, true));
				}
			}
			return copy;
		}

		public synchronized String[] lookupAvailableExternalSystem() {
			return external.toArray(new String[0]);
		}

		String status(String urn, String status) {
			KernelServiceReference ref = services.get(urn);
			if (ref == null) {
				return "unknown.service:" + urn;
			}
			if (status.equals(ref.getStringAttribute(KernelServiceReference.KEY_SERVICE_STATUS_NAME))) {
				return "already." + status + ":" + urn;
			}
			ref.setAttribute(KernelServiceReference.KEY_SERVICE_STATUS_NAME, status);
			return null;
		}

		public synchronized String startKernelService(String urn) {
			return status(urn, "RUNNING");
		}

		public synchronized String stopKernelService(String urn) {
			return status(urn, "STOPPED");
		}

		public synchronized void updateKernelServiceAttribute(String urn, String attrName, Object attrValue) {
			for (Object obj : list(lookup(urn), KernelServiceReference.KEY_ATTRIBUTE_REFS)) {
				KernelServiceAttributeReference attr = (KernelServiceAttributeReference) obj;
				if (attrName.equals(attr.getStringAttribute(KernelServiceAttributeReference.KEY_FIELD_NAME))) {
					attr.setAttribute(KernelServiceAttributeReference.KEY_FIELD_CURRENT_VALUE, String.valueOf(attrValue));
					return;
				}
			}
			throw new IllegalArgumentException("unknown.attribute:" + attrName);
		}

		public synchronized Object invokeKernelServiceMethod(String urn, String methodName, Object[] args) {
			KernelServiceReference ref = lookup(urn);
			for (Object obj : list(ref, KernelServiceReference.KEY_METHOD_REFS)) {
				if (methodName.equals(((KernelServiceMethodReference) obj).getStringAttribute(KernelServiceMethodReference.KEY_METHOD_NAME))) {
					if (!"RUNNING".equals(ref.getStringAttribute(KernelServiceReference.KEY_SERVICE_STATUS_NAME))) {
						throw new IllegalStateException("service.not.running:" + urn);
					}
					StringBuilder answer = new StringBuilder(methodName);
					for (Object arg : args) {
						answer.append(':').append(arg);
					}
					return answer.toString();
				}
			}
			throw new IllegalArgumentException("unknown.method:" + methodName);
		}
	}

	public static void main(String[] args) throws Exception {
		world.dragon.LibraryStart.start();
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 9099;
		String context = args.length > 1 ? args[1] : "bpel";
		new BpelJmxStubServer(port, context, true);
		System.out.println("BPEL JMX stand-in on service:jmx:rmi://127.0.0.1:" + port + "/jndi/rmi://127.0.0.1:" + port + "/" + context);
		Thread.sleep(Long.MAX_VALUE);
	}
}
