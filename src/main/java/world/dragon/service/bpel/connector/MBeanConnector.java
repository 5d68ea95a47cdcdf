/*
 * Wraps a JMX connection to a BPEL admin server and exposes its remote operations as plain method
 * calls. connect builds a JMXConnectionDelegator and registers a broker that hooks a notification
 * listener and BPEL event types onto the notify MBean. It then optionally logs in through the
 * AdminMBean to obtain a Credential. Most repository, schedule, log-search and invoke methods look
 * up the AdminMBean proxy from the shared connector field and pass the stored credential, so
 * connect and login must come first. Connection status leaves as MBeanConnectorEvent
 * notifications, fed by server notifications and by JMXEvent broadcasts filtered to the current
 * connector.
 */
package world.dragon.service.bpel.connector;

import java.lang.reflect.UndeclaredThrowableException;
import java.util.List;
import java.util.Map;

import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;

import world.dragon.event.BroadcastEvent;
import world.dragon.event.BroadcastEventBroker;
import world.dragon.event.BroadcastEventListener;
import world.dragon.inf.InformationNode;
import world.dragon.inf.InformationNodeComparator;
import world.dragon.jmx.JMXConnectionDelegateBroker;
import world.dragon.jmx.JMXConnectionDelegator;
import world.dragon.jmx.JMXEvent;
import world.dragon.kernel.Credential;
import world.dragon.kernel.KernelServiceAttributeReference;
import world.dragon.kernel.KernelServiceMethodReference;
import world.dragon.kernel.KernelServiceReference;
import world.dragon.kernel.jmx.BroadcastEventNotifyMBean;
import world.dragon.kernel.jmx.KernelServiceManageMBean;
import world.dragon.lang.CloseAdapter;
import world.dragon.lang.ObjectFinalizer;
import world.dragon.lang.ResourceContext;
import world.dragon.lang.ThreadAttribute;
import world.dragon.service.bpel.BpelRuntimeEvent;
import world.dragon.service.bpel.jmx.AdminMBean;
import world.dragon.service.bpel.param.ParameterRoot;
import world.dragon.service.bpel.process.CommonGroupNode;
import world.dragon.service.bpel.process.CommonRepositoryRoot;
import world.dragon.service.bpel.process.GroupNodeDeleteInfo;
import world.dragon.service.bpel.process.ScheduleInfoNode;
import world.dragon.util.ISheet;
import world.dragon.util.SequenceMap;
import world.dragon.util.TypeConvertUtil;
import world.dragon.util.param.CommonDataSheet;
import world.dragon.util.param.CommonRequest;
import world.dragon.util.param.CommonResponse;
import world.dragon.util.param.RequestInvokeException;

public final class MBeanConnector extends CloseAdapter {

	/**
	 * Event name used as the key for addType, startEventBroadcast and stopEventBroadcast, so
	 * subscription and start/stop refer to the same event stream.
	 */
	static final String BPEL_EVENT_NAME = BpelRuntimeEvent.class.getName();

	/**
	 * Evaluates to 30000 and is passed as the auto-close argument of startEventBroadcast in
	 * notifyBpelEventStart.
	 */
	static final long BPEL_EVENT_AUTOCLOSE = 30 * 1000;

	/**
	 * Thread attribute key that marks a reconnect running on the current thread; reconnect checks
	 * it to refuse a nested reconnect on the same thread.
	 */
	private static final String CYCLE_KEY = MBeanConnector.class.getName().concat("-cycle");

	static {

		// Registered when the class loads, so the key exists before any reconnect sets or reads
		// it.
		ThreadAttribute.regist(CYCLE_KEY, "thread.attribute.index.mbean.connector.cycle");
	}

	/**
	 * Marker stored under CYCLE_KEY; only its non-null presence is tested, never its value.
	 */
	private static final Object OBJECT = new Object();

	/**
	 * Shared instance returned by getDefault; createInstance builds independent ones, and each
	 * constructor registers its own broadcast listener.
	 */
	private static final MBeanConnector instance = new MBeanConnector();

	public static MBeanConnector getDefault() {

		return instance;
	}

	/**
	 * コネクタ生成メソッド。
	 * @return コネクタ。
	 */
	public static MBeanConnector createInstance() {

		return new MBeanConnector();
	}

	/**
	 * Current delegator, null before connect and after disconnect; every method that dereferences
	 * it throws NullPointerException in that state.
	 */
	JMXConnectionDelegator		connector;

	/**
	 * Set by login and cleared by disconnect; isLogin and getCredential depend on it, and the
	 * remote calls pass it as is.
	 */
	Credential					credential			= null;

	/**
	 * Consulted only by reconnect; while null, reconnect always returns false.
	 */
	ReconnectAdviser			reconnectAdviser	= null;

	private MBeanConnector() {

		super(false);

		// The listener field initializer has already run at this point, so a non-null listener is
		// registered, and JMXEvents then reach fireJMXEvent.
		BroadcastEventBroker.getInstance().registMessageListener(listener);
	}

	/**
	 * JMXイベントをコネクタイベントへ変換するリスナー。
	 */
	private final BroadcastEventListener listener = new JMXEvent.Listener() {

		// Hands every JMXEvent to fireJMXEvent, which drops events belonging to other delegators.
		@Override
		protected void fire(JMXEvent event) {

			MBeanConnector.this.fireJMXEvent(event);
		}
	};

	/**
	 * Held in an array because the broker must return NotificationListener[]. STOP, START and
	 * ALREADY_START map to connector event codes 8, 6 and 7. Any other notification whose source
	 * is a BroadcastEvent is rebroadcast locally.
	 */
	private final NotificationListener notificationListener[] = new NotificationListener[] { new NotificationListener() {

			public final void handleNotification(Notification notification, Object handback) {

				if ("STOP".equals(notification.getType())) {

					if (MBeanConnectorEvent.isAvailable()) {

						MBeanConnectorEvent.fireJMXConnector(8, MBeanConnector.this, null, null);
					}
					// Returning here keeps control notifications from being treated as forwarded
					// events below.
					return;

				} else if ("START".equals(notification.getType())) {

					if (MBeanConnectorEvent.isAvailable()) {

						MBeanConnectorEvent.fireJMXConnector(6, MBeanConnector.this, null, null);
					}
					return;

				} else if ("ALREADY_START".equals(notification.getType())) {

					if (MBeanConnectorEvent.isAvailable()) {

						MBeanConnectorEvent.fireJMXConnector(7, MBeanConnector.this, null, null);
					}

					return;
				}

				// サーバーからの転送イベントを直接broadcastへ流す
				Object source = notification.getSource();

				// Sources of any other type are dropped without notice.
				if (source instanceof BroadcastEvent) {

					BroadcastEventBroker.getInstance().broadcast((BroadcastEvent) source);
				}
			}
		} };

	/**
	 * 接続フレームワーク用のブローカ。
	 */
	private final JMXConnectionDelegateBroker broker = new JMXConnectionDelegateBroker() {

		// Only the notify MBean receives the listener; every other ObjectName gets null.
		public NotificationListener[] getNotificationListener(ObjectName oname) {

			if (BroadcastEventNotifyMBean.BEAN_NAME.equals(oname))
				return notificationListener;

			return null;
		}

		// Receives the proxy once it is created; for the notify MBean it registers type codes 14
		// and 12 under BPEL_EVENT_NAME before callers can start the broadcast.
		public void initializeMBeanProxy(ObjectName oname, Object instance) {

			if (BroadcastEventNotifyMBean.BEAN_NAME.equals(oname)) {

				BroadcastEventNotifyMBean notifyProxy = (BroadcastEventNotifyMBean) instance;

				notifyProxy.addType(BPEL_EVENT_NAME, 14);

				notifyProxy.addType(BPEL_EVENT_NAME, 12);
			}
		}
	};

	/** ログインユーザID */
	private String			currentId			= null;

	/** ログインパスワード */
	private String			currentPasswd		= null;

	/**
	 * サーバへ接続する。ID・パスワードが指定された場合、接続後にログインも行う。<br>
	 * 
	 * @param ip
	 * @param port
	 * @param contextName
	 * @param id
	 * @param passwd
	 */
	public final void connect(String ip, int port, String contextName, String id, String passwd) throws Throwable {

		// Runs this object's close path, whose innerClose calls disconnect, then reopens it, so
		// calling connect again releases the earlier delegator and credential first.
		ObjectFinalizer.close(this);

		this.innerOpen();

		// A fresh delegator is built for each connect, so any earlier one is no longer referenced
		// by connector and its JMXEvents are filtered out.
		connector = new JMXConnectionDelegator(ip, port, contextName, MBeanConnector.class.getClassLoader());

		// ブローカを登録
		connector.registConnectionDelegateBroker(broker);

		// The broker is registered before this first connect so its listener and proxy hooks can
		// apply to this connection.
		connector.connect(false);

		// Login happens only when both values are non-null; otherwise the caller must call login
		// separately before credential-based methods.
		if (id != null && passwd != null)
			this.login(id, passwd);
	}

	/**
	 * ログインを実施する。
	 * 
	 * @param id
	 * @param passwd
	 */
	public final void login(String id, String passwd) {

		// Stored before the remote call, so they hold the new values even if login throws.
		currentId = id;
		currentPasswd = passwd;

		AdminMBean adminProxy = connector.lookupMBean(AdminMBean.BEAN_NAME, AdminMBean.class);

		// The credential is whatever the server returns; a null result leaves isLogin false.
		credential = adminProxy.login(currentId, currentPasswd);
	}

	/**
	 * 現在ログイン状態かどうか。
	 */
	public final boolean isLogin() {
		
		if(connector==null)return false;
		
		return credential != null && connector!=null;
	}

	/**
	 * 現在ログイン状態かどうか。
	 */
	public final boolean checkLogin(boolean robust) {

		// With robust true a missing login throws UndeclaredThrowableException wrapping RE; with
		// false it just returns false.
		if (this.isLogin())
			return true;

		if (robust) {

			throw new UndeclaredThrowableException(RE,"login requred");
		}
		
		return false;
	}

	/**
	 * One shared instance serves as the cause of every not-logged-in exception thrown by
	 * checkLogin.
	 */
	private static final RuntimeException RE = new RuntimeException(":");

	/**
	 * 再接続アダバイザを設定する。
	 * 
	 * @param reconnectAdviser
	 */
	public void setReconnectAdviser(ReconnectAdviser reconnectAdviser) {

		this.reconnectAdviser = reconnectAdviser;

		return;
	}

	/**
	 * 接続を確認してコネクタを返す。
	 * 
	 * @return コネクタ。
	 */
	public JMXConnectionDelegator getConnector() {
		
		// Calls connect(false) on every access, so callers such as isSupportNofityBpelEvent always
		// go through a connection check first.
		connector.connect(false);
		
		return connector;
	}

	/**
	 * 接続を終了する。
	 */
	public final synchronized void disconnect() {

		// The connector is closed and both fields nulled before the event fires, so listeners
		// observing it already see isLogin false.
		ObjectFinalizer.close(connector);

		connector = null;

		credential = null;

		if (MBeanConnectorEvent.isAvailable()) {

			MBeanConnectorEvent.fireJMXConnector(4, this, ResourceContext.getBundledMessage("connector.disconnect.successfully"), null);
		}
	}

	/**
	 * Returns the connector's description only while logged in, otherwise a fixed text.
	 */
	public final String getConnectInfo() {

		if (this.isLogin()) {

			return connector.toString();
		}

		return "login require";
	}

	/**
	 * サーバとの接続情報を再接続する。
	 * 
	 * @return 再接続できればtrue
	 */
	public final boolean reconnect(Throwable rootException) {

		// Reentrancy guard: a reconnect called on the same thread while one is running returns
		// false at once instead of recursing.
		if (ThreadAttribute.getAttribute(CYCLE_KEY) != null) {

			return false;
		}

		if (reconnectAdviser == null) {

			return false;
		}

		// The adviser decides per exception whether a reconnect is attempted at all.
		if (reconnectAdviser.reconnectFor(rootException) == false) {

			return false;
		}

		try {

			// Set inside try so the finally block removes the marker even when connect throws.
			ThreadAttribute.setAttribute(CYCLE_KEY, OBJECT);

			if (connector.connect(true) == false) {

				return false;
			}

			return true;

		} catch (Throwable thw) {

			// A failed reconnect fires code 5 with the throwable and reports false instead of
			// rethrowing.
			if (MBeanConnectorEvent.isAvailable()) {

				MBeanConnectorEvent.fireJMXConnector(5, this, null, thw);
			}

			return false;

		} finally {

			ThreadAttribute.removeAttribute(CYCLE_KEY);
		}
	}

	public final Credential getCredential() {

		// Throws with a bundled message when no login has succeeded since the last disconnect.
		if (credential == null)
			throw new RuntimeException(ResourceContext.getBundledMessage("not.authorize.user"));

		return credential;
	}

	public final void reloadRepository(String pid, boolean logic) throws RequestInvokeException {

		AdminMBean adminProxy = connector.lookupMBean(AdminMBean.BEAN_NAME, AdminMBean.class);

		// logic true targets the single repository name, false the composite one; the same choice
		// recurs across the repository methods.
		adminProxy.repositoryReload(credential, logic ? credential.getSingleRepositoryName() : credential.getCompositeRepositoryName(), pid);
	}

	public final void refreshRepository(boolean logic) throws RequestInvokeException {

		AdminMBean adminProxy = connector.lookupMBean(AdminMBean.BEAN_NAME, AdminMBean.class);

		adminProxy.repositoryRefresh(credential, logic ? credential.getSingleRepositoryName() : credential.getCompositeRepositoryName());
	}

	public final ParameterRoot reloadParameterMetaData(String pid, boolean save) throws RequestInvokeException {

		AdminMBean adminProxy = connector.lookupMBean(AdminMBean.BEAN_NAME, AdminMBean.class);

		CommonResponse response = null;

		ParameterRoot root = null;

		try {

			response = adminProxy.repositoryReloadLogicParameterMetaData(credential, credential.getSingleRepositoryName(), pid);

			// Types 1, 2 and any unlisted type return null; 3 throws a RuntimeException wrapping
			// the server's error; only 9 converts the payload into a ParameterRoot.
			switch (response.getType()) {

				case 1:
				case 2:
					return null;

				case 3:
					RequestInvokeException thw = response.getErrorMessage();
					throw new RuntimeException(ResourceContext.getBundledMessage("UniaPlusConnector.reload.parameter.error", pid), thw);

				case 9:
					root = TypeConvertUtil.convert(response.getObject(), ParameterRoot.class);
					break;

				default:
					return null;
			}

		} finally {

			// Closes the response on every path, including the early returns of null and the
			// thrown error.
			ObjectFinalizer.close(response);
		}

		// Only type 9 reaches here, so root is the converted value when it is saved back.
		if (save) {

			try {

				response = adminProxy.repositoryUpdateLogicParameterRoot(credential, credential.getSingleRepositoryName(), pid, root);

				// Only type 3 is treated as a failure; any other response type counts as success.
				switch (response.getType()) {

					case 3:
						RequestInvokeException thw = response.getErrorMessage();
						throw new RuntimeException(ResourceContext.getBundledMessage("UniaPlusConnector.save.parameter.error", pid), thw);
				}

			} finally {

				ObjectFinalizer.close(response);
			}
		}

		return root;
	}

	public final CommonRepositoryRoot getCommonRepositoryRoot(boolean logic) {

		AdminMBean adminProxy = connector.lookupMBean(AdminMBean.BEAN_NAME, AdminMBean.class);

		// Sorting by ID is applied client-side on the returned root, so a null root would throw
		// here.
		CommonRepositoryRoot root = adminProxy.repositoryGetLogicRepositoryRoot(credential, logic ? credential.getSingleRepositoryName() : credential.getCompositeRepositoryName());

		// グループをIDでソートする
		root.assignGroupSorter(InformationNodeComparator.ID);

		return root;
	}

	public final ParameterRoot getLogicParameterRoot(String pid) {

		AdminMBean adminProxy = connector.lookupMBean(AdminMBean.BEAN_NAME, AdminMBean.class);

		return adminProxy.repositoryGetLogicParameterRoot(credential, credential.getSingleRepositoryName(), pid);
	}

	public final boolean updateLogicParameterRoot(String pid, ParameterRoot root) {

		// A null root is rejected without any remote call.
		if (root == null) {

			return false;
		}

		AdminMBean adminProxy = connector.lookupMBean(AdminMBean.BEAN_NAME, AdminMBean.class);

		CommonResponse response = null;

		try {

			response = adminProxy.repositoryUpdateLogicParameterRoot(credential, credential.getSingleRepositoryName(), pid, root);

			switch (response.getType()) {

				case 3:
					// The server error is thrown into the catch below, which wraps it, like any
					// other failure in this block, with a message keyed by pid.
					throw response.getErrorMessage();
			}

			return true;

		} catch (Throwable thw) {

			throw new RuntimeException(ResourceContext.getBundledMessage("UniaplusConnector.param.root.error", pid), thw);

		} finally {

			ObjectFinalizer.close(response);
		}
	}

	public final CommonResponse deleteLogic(String pid, boolean logic) {

		AdminMBean adminProxy = connector.lookupMBean(AdminMBean.BEAN_NAME, AdminMBean.class);

		return adminProxy.repositoryDeleteLogic(credential, logic ? credential.getSingleRepositoryName() : credential.getCompositeRepositoryName(), pid);
	}

	public final CommonResponse createLogic(InformationNode logicNode, boolean logic) {

		AdminMBean adminProxy = connector.lookupMBean(AdminMBean.BEAN_NAME, AdminMBean.class);

		return adminProxy.repositoryCreateLogic(credential, logic ? credential.getSingleRepositoryName() : credential.getCompositeRepositoryName(), logicNode);
	}

	public final CommonResponse updateLogic(InformationNode logicNode, boolean logic) {

		AdminMBean adminProxy = connector.lookupMBean(AdminMBean.BEAN_NAME, AdminMBean.class);

		return adminProxy.repositoryUpdateLogic(credential, logic ? credential.getSingleRepositoryName() : credential.getCompositeRepositoryName(), logicNode);
	}

	public final CommonRepositoryRoot updateLogicGroup(CommonGroupNode groupNode, boolean update) {

		AdminMBean adminProxy = connector.lookupMBean(AdminMBean.BEAN_NAME, AdminMBean.class);

		// update true calls the update operation, false the create operation; both always use the
		// single repository.
		return update ? adminProxy.repositoryUpdateLogicGroup(credential, credential.getSingleRepositoryName(), groupNode) : adminProxy.repositoryCreateLogicGroup(credential, credential.getSingleRepositoryName(), groupNode);
	}

	public final CommonRepositoryRoot deleteLogicGroup(CommonGroupNode groupNode) {

		AdminMBean adminProxy = connector.lookupMBean(AdminMBean.BEAN_NAME, AdminMBean.class);

		return adminProxy.repositoryDeleteLogicGroup(credential, credential.getSingleRepositoryName(), groupNode);
	}

	public final CommonResponse scheduleReloadTimer(String pid, boolean logic) {

		AdminMBean adminProxy = connector.lookupMBean(AdminMBean.BEAN_NAME, AdminMBean.class);

		String repositoryName = logic ? credential.getSingleRepositoryName() : credential.getCompositeRepositoryName();

		return adminProxy.scheduleReloadTimer(credential, repositoryName, pid);
	}

	public final String scheduleGetCurrentInfo(String info) {

		AdminMBean adminProxy = connector.lookupMBean(AdminMBean.BEAN_NAME, AdminMBean.class);

		return adminProxy.scheduleGetCurrentInfo(credential, info);
	}

	public final CommonResponse scheduleUpdateInfo(ScheduleInfoNode info) {

		AdminMBean adminProxy = connector.lookupMBean(AdminMBean.BEAN_NAME, AdminMBean.class);

		return adminProxy.scheduleUpdateInfo(credential, info);
	}

	public final ScheduleInfoNode scheduleCreateInfo(String id) {

		AdminMBean adminProxy = connector.lookupMBean(AdminMBean.BEAN_NAME, AdminMBean.class);

		return adminProxy.scheduleCreateInfo(credential, id);
	}

	public final ISheet searchProcessInvokeLog(String logicId, String from, String to, List<String> keyword) {

		AdminMBean adminProxy = connector.lookupMBean(AdminMBean.BEAN_NAME, AdminMBean.class);

		return adminProxy.searchProcessInvokeLog(credential, logicId, from, to, keyword);
	}

	public final ISheet searchProcessErrorLog(String logicId, String from, String to) {

		AdminMBean adminProxy = connector.lookupMBean(AdminMBean.BEAN_NAME, AdminMBean.class);

		return adminProxy.searchProcessErrorLog(credential, logicId, from, to);
	}

	public final String[] repositoryGetCreatorList(boolean logic) {

		AdminMBean adminProxy = connector.lookupMBean(AdminMBean.BEAN_NAME, AdminMBean.class);

		String repositoryName = logic ? credential.getSingleRepositoryName() : credential.getCompositeRepositoryName();

		return adminProxy.repositoryGetCreatorList(credential, repositoryName);
	}

	public final SequenceMap<String, String[]> repositoryGetCreatorStruct(boolean logic) {

		AdminMBean adminProxy = connector.lookupMBean(AdminMBean.BEAN_NAME, AdminMBean.class);

		String repositoryName = logic ? credential.getSingleRepositoryName() : credential.getCompositeRepositoryName();

		return adminProxy.repositoryGetCreatorStruct(credential, repositoryName);
	}

	public final GroupNodeDeleteInfo repositoryGetGroupNodeDeleteInfo(String groupId) {

		AdminMBean adminProxy = connector.lookupMBean(AdminMBean.BEAN_NAME, AdminMBean.class);

		return adminProxy.repositoryGetGroupNodeDeleteInfo(credential, groupId);
	}

	public final void repositoryProcessGroupNodeDeleteInfo(GroupNodeDeleteInfo info) throws RequestInvokeException {

		AdminMBean adminProxy = connector.lookupMBean(AdminMBean.BEAN_NAME, AdminMBean.class);

		adminProxy.repositoryProcessGroupNodeDeleteInfo(credential, info);
	}

	public final void repositoryChangeLogicGroupIndex(String targetId, String changedGroupIndex) throws RequestInvokeException {

		AdminMBean adminProxy = connector.lookupMBean(AdminMBean.BEAN_NAME, AdminMBean.class);

		adminProxy.repositoryChangeGroupNode(credential, targetId, changedGroupIndex);
	}

	public final CommonResponse invoke(String context, String id, Map<String, Object> param, CommonDataSheet sheet) {

		// Uses the given context name directly, while the four methods below derive it from the
		// credential and choose simulate true or false.
		return this.invokeTarget(context, id, false, param, sheet);
	}

	public final CommonResponse invokeSingleLogic(String id, Map<String, Object> param, CommonDataSheet sheet) {

		return this.invokeTarget(credential.getSingleRepositoryName(), id, false, param, sheet);
	}

	public final CommonResponse invokeCompositeLogic(String id, Map<String, Object> param, CommonDataSheet sheet) {

		return this.invokeTarget(credential.getCompositeRepositoryName(), id, false, param, sheet);
	}

	public final CommonResponse simulateSingleLogic(String id, Map<String, Object> param, CommonDataSheet sheet) {

		return this.invokeTarget(credential.getSingleRepositoryName(), id, true, param, sheet);
	}

	public final CommonResponse simulateCompositeLogic(String id, Map<String, Object> param, CommonDataSheet sheet) {

		return this.invokeTarget(credential.getCompositeRepositoryName(), id, true, param, sheet);
	}

	/**
	 * The sheet takes precedence: the map is set only when there is no sheet, and a request with
	 * neither is sent empty.
	 */
	private final CommonResponse invokeTarget(String context, String id, boolean simulate, Map<String, Object> param, CommonDataSheet sheet) {

		AdminMBean adminProxy = connector.lookupMBean(AdminMBean.BEAN_NAME, AdminMBean.class);

		CommonRequest source = null;

		try {

			source = new CommonRequest();

			if (param != null && sheet == null)
				source.setMap(param);

			if (sheet != null)
				source.setSheet(sheet);

			return adminProxy.invoke(credential, context, id, source, simulate);

		} finally {

			// Only the request is closed here; the response is returned open to the caller.
			ObjectFinalizer.close(source);
		}
	}

	/// BPELイベント通知プロキシ管理。
	//////////////////////////////////////////////////////////////////////

	public final boolean isSupportNofityBpelEvent() {

		// Goes through getConnector, so a connection check runs before the registration test.
		return getConnector().isRegisteredMBean(BroadcastEventNotifyMBean.BEAN_NAME);
	}

	/**
	 * BPELイベント通知を開始する。
	 */
	public final void notifyBpelEventStart() throws RequestInvokeException {

		// The proxy is looked up only when the notify MBean is registered; otherwise the method
		// returns silently.
		BroadcastEventNotifyMBean notifyProxy = isSupportNofityBpelEvent() ? connector.lookupMBean(BroadcastEventNotifyMBean.BEAN_NAME, BroadcastEventNotifyMBean.class) : null;

		if (notifyProxy == null)
			return;

		notifyProxy.startEventBroadcast(BPEL_EVENT_NAME, BPEL_EVENT_AUTOCLOSE);
	}

	public final void notifyBpelEventStop() throws RequestInvokeException {
		
		BroadcastEventNotifyMBean notifyProxy = isSupportNofityBpelEvent() ? connector.lookupMBean(BroadcastEventNotifyMBean.BEAN_NAME, BroadcastEventNotifyMBean.class) : null;

		if (notifyProxy == null)
			return;

		notifyProxy.stopEventBroadcast(BPEL_EVENT_NAME);
	}

	/// カーネルサービス関連
	//////////////////////////////////////////////////////////////////////

	public final KernelServiceReference lookupKernelServiceReference(String urn, boolean child) {

		KernelServiceManageMBean serviceProxy = connector.lookupMBean(KernelServiceManageMBean.BEAN_NAME, KernelServiceManageMBean.class);

		return serviceProxy.makeKernelServiceReference(urn, child);
	}

	public final void updateKernelServiceReperence(KernelServiceReference ref) {

		// Re-fetches the reference by URN without children and merges it into the caller's object,
		// so the caller sees refreshed state in place.
		KernelServiceReference copy = this.lookupKernelServiceReference(ref.getStringAttribute("KEY_SERVICE_URN"), false);

		ref.merge(copy);
	}

	public final String[] lookupAvailableExternalSystem() {

		KernelServiceManageMBean serviceProxy = connector.lookupMBean(KernelServiceManageMBean.BEAN_NAME, KernelServiceManageMBean.class);

		return serviceProxy.lookupAvailableExternalSystem();
	}

	public final void startKernelService(KernelServiceReference ref) {

		String urn = ref.getStringAttribute("KEY_SERVICE_URN");

		KernelServiceManageMBean serviceProxy = connector.lookupMBean(KernelServiceManageMBean.BEAN_NAME, KernelServiceManageMBean.class);

		String result = serviceProxy.startKernelService(urn);

		// A null result counts as success and refreshes ref; a non-null result leaves ref
		// unchanged and is not reported.
		if (result == null) {

			this.updateKernelServiceReperence(ref);
		}
	}

	public final void stopKernelService(KernelServiceReference ref) {

		String urn = ref.getStringAttribute("KEY_SERVICE_URN");

		KernelServiceManageMBean serviceProxy = connector.lookupMBean(KernelServiceManageMBean.BEAN_NAME, KernelServiceManageMBean.class);

		String result = serviceProxy.stopKernelService(urn);

		if (result == null) {

			this.updateKernelServiceReperence(ref);
		}
	}

	public final void updateKernelServiceAttribute(KernelServiceAttributeReference ref, Object obj) {

		String urn = ref.getStringAttribute("KEY_SERVICE_URN");

		String attrName = ref.getStringAttribute("KEY_FIELD_NAME");

		KernelServiceManageMBean serviceProxy = connector.lookupMBean(KernelServiceManageMBean.BEAN_NAME, KernelServiceManageMBean.class);

		serviceProxy.updateKernelServiceAttribute(urn, attrName, obj);

		// The local copy is updated with String.valueOf(obj) without re-fetching from the server;
		// a null obj becomes the text "null".
		ref.setAttribute("KEY_FIELD_CURRENT_VALUE", String.valueOf(obj));
	}

	public final Object invokeKernelServiceMethod(KernelServiceMethodReference ref, Object args[]) {

		String urn = ref.getStringAttribute("KEY_SERVICE_URN");

		String methodName = ref.getStringAttribute("KEY_METHOD_NAME");

		KernelServiceManageMBean serviceProxy = connector.lookupMBean(KernelServiceManageMBean.BEAN_NAME, KernelServiceManageMBean.class);

		Object result = serviceProxy.invokeKernelServiceMethod(urn, methodName, args);

		return result;
	}

	@Override
	protected final void innerClose() {

		// Closing through CloseAdapter ends in disconnect, which clears connector and credential
		// and fires code 4.
		this.disconnect();
	}

	private final void fireJMXEvent(JMXEvent event) {

		// Only types 8 and 9 are handled, and each is ignored unless it carries the current
		// connector.
		switch (event.getType()) {

			case 8:

				JMXConnectionDelegator dele = event.getTypedAttribute("KEY_CONNECTION_DELEGATOR", JMXConnectionDelegator.class);

				if (dele != connector) {

					return;
				}

				if (MBeanConnectorEvent.isAvailable()) {

					// Type 8 becomes connector event code 3 with the server-error message and no
					// throwable.
					MBeanConnectorEvent.fireJMXConnector(3, this, ResourceContext.getBundledMessage("connector.connect.server.error"), null);
				}

				break;

			case 9:

				if (event.getTypedAttribute("KEY_CONNECTION_DELEGATOR", JMXConnectionDelegator.class) != connector) {

					return;
				}

				Throwable thw = event.getTypedAttribute("KEY_ERROR_STACK", Throwable.class);

				if (MBeanConnectorEvent.isAvailable()) {

					// Type 9 becomes code 5 and passes along the error stack taken from the event.
					MBeanConnectorEvent.fireJMXConnector(5, this, ResourceContext.getBundledMessage("connector.connect.server.error"), thw);
				}

				return;
		}
	}

	/**
	 * Lets the caller decide, per failure, whether reconnect should try connect(true).
	 */
	public interface ReconnectAdviser {

		boolean reconnectFor(Throwable throwable);
	}
}
