/*
 * Broadcast event that reports stages of a remote logic invocation. Each event is identified by an
 * integer code and carries request, response, source, destination and error details as named
 * attributes. Every fire path first asks the shared BroadcastEventBroker whether LogicInvokeEvent
 * is acceptable and returns at once if not. Otherwise it builds an event with the code, sets the
 * attributes and broadcasts it. The session helpers use the IoSession's remote address as the
 * source description and its local address as the destination. CONSTANT_MAP translates between the
 * EVENT_ constant names and their codes.
 */
package world.dragon.logic;

import org.apache.mina.core.session.IoSession;

import world.dragon.event.BroadcastEvent;
import world.dragon.event.BroadcastEventBroker;
import world.dragon.util.ClassConstantsMap;

/**
 * LogicInvoke活动的BroadcastEvent
 * <p>
 * 事件主要用于提供对LogicInvoker运行时信息的大范围传播
 */
public final class LogicInvokeEvent extends BroadcastEvent {


    /**
     * SID
     */
    private static final long serialVersionUID = 2787499238200946583L;

    /**
     * 接收到激活要求
     */
    public static final int EVENT_RUNTIME_REQUEST_START = 1;

    /**
     * 准备开启事务
     */
    public static final int EVENT_RUNTIME_TRANSACTION_START = 2;
    /**
     * 开启事务信息错误
     */
    public static final int EVENT_RUNTIME_TRANSACTION_START_ERROR = 3;
    /**
     * 提交远程的事务
     */
    public static final int EVENT_RUNTIME_TRANSACTION_COMMIT = 4;
    /**
     * 回滚远程的事务
     */
    public static final int EVENT_RUNTIME_TRANSACTION_ROLLBACK = 5;
    /**
     * 完成远程事务出错
     */
    public static final int EVENT_RUNTIME_TRANSACTION_COMPLETE_ERROR = 6;

    /**
     * 远程事务信息丢失
     */
    public static final int EVENT_RUNTIME_TRANSACTION_INFO_LOST = 7;

    /**
     * 强制回滚远程事务
     */
    public static final int EVENT_RUNTIME_TRANSACTION_FORCE_ROLLBACK = 8;


    /**
     * 一阶段激活实体执行前
     */
    public static final int EVENT_RUNTIME_INVOKE_START = 9;

    /**
     * 维护逻辑元数据丢失
     */
    public static final int EVENT_RUNTIME_PROCESS_LOOKUP_FAIL = 10;

    /**
     * 一阶段激活实体执行完成
     */
    public static final int EVENT_RUNTIME_INVOKE_TERMINATE = 11;

    /**
     * 一阶段激活实体失败
     */
    public static final int EVENT_RUNTIME_INVOKE_ERROR = 12;

    /**
     * 一阶段激活实体执行未知错误
     */
    public static final int EVENT_RUNTIME_INVOKE_UNKNOWN_FAIL = 13;

    /**
     * 执行成功
     */
    public static final int EVENT_RUNTIME_INVOKE_SUCCESS = 14;


    /**
     * 某Logic开始运行
     */
    public static final int EVENT_LOGIC_INVOKE_START = 15;

    /**
     * 开始返回数据
     */
    public static final int EVENT_RUNTIME_PROCESS_RESULT_COMMUNICATION_START = 16;

    /**
     * 返回远程返回数据
     */
    public static final int EVENT_RUNTIME_PROCESS_RESULT_COMMUNICATION_END = 17;

    /**
     * 通信中断
     */
    public static final int EVENT_RUNTIME_COMMUNICATION_CHANNEL_ERROR = 18;


    /**
     * 发送返回信息失败
     */
    public static final int EVENT_RUNTIME_PROCESS_RESULT_COMMUNICATION_FAIL = 19;


    /**
     * 常量监测器
     */
    public static final ClassConstantsMap CONSTANT_MAP = new ClassConstantsMap(
        LogicInvokeEvent.class
        ,    "EVENT_"
    );

    /**
     * Invoke调用的Logic对象的LogicId
     */
    public static final String KEY_INVOKE_LOGIC_ID = "KEY_INVOKE_LOGIC_ID";
    /**
     * Invoke调用的Logic对象的执行参数
     */
    public static final String KEY_INVOKE_LOGIC_PARAM = "KEY_INVOKE_LOGIC_PARAM";

    /**
     * Invoke调用的Logic对象请求
     */
    public static final String KEY_LOGIC_REQUEST = "KEY_LOGIC_REQUEST";

    /**
     * Invoke调用的Logic对象响应
     */
    public static final String KEY_LOGIC_RESPONSE = "KEY_LOGIC_RESPONSE";

    /**
     * Invoke调用的客户端的描述
     */
    public static final String KEY_INVOKE_SOURCE_DESC = "KEY_INVOKE_SOURCE_DESC";

    /**
     * Invoke调用的服务器描述
     */
    public static final String KEY_INVOKE_DESTINATION_DESC = "KEY_INVOKE_DESTINATION_DESC";

    /**
     * 错误堆栈
     */
    public static final String KEY_ERROR_STACK = "KEY_ERROR_STACK";

    /**
     * 返回事件名
     *
     * @param caseValue 常量值
     * @return 事件名
     */
    public static final String getEventName(final int caseValue) {
        // Looks up, in CONSTANT_MAP, the name of the EVENT_ constant with this value, e.g. 14 maps
        // to EVENT_RUNTIME_INVOKE_SUCCESS.
        return LogicInvokeEvent.CONSTANT_MAP.getConstantName(caseValue);
    }

    /**
     * 返回指定事件名的事件常量
     *
     * @param name 事件名
     * @return 事件常量
     */
    public static final long getEventCode(final String name) {
        // Reverse lookup through CONSTANT_MAP; the result is returned as long although the codes
        // are int constants.
        return LogicInvokeEvent.CONSTANT_MAP.getConstantValue(name);
    }


    /**
     * 检测是否有可接受的ListenerChain
     *
     * @return 是否符合接受者
     */
    public static final boolean isAvailable() {
        // Lets callers skip preparing event data when nothing accepts this event class.
        return BroadcastEventBroker.getInstance()
            .isAcceptable(
                LogicInvokeEvent.class
            );
    }

    /**
     * 缺少逻辑信息时触发的事件
     *
     * @param source 激活会话
     * @param logic  逻辑请求内容
     */
    public static final void fireMissingLogicInfo(IoSession source, LogicCommand logic) {
        // Six arguments select the request overload, so the whole LogicCommand is stored as the
        // request, with no response and no error. String.valueOf turns a null address into the
        // text null.
        LogicInvokeEvent.fire(
            EVENT_RUNTIME_PROCESS_LOOKUP_FAIL, logic
            ,    null, String.valueOf(source.getRemoteAddress())
            ,    String.valueOf(source.getLocalAddress())
            ,    null
        );

    }

    /**
     * 一阶段进入时触发的事件
     *
     * @param source 激活会话
     * @param logic  逻辑请求内容
     */
    public static final void fireInvokeStart(IoSession source, LogicCommand logic) {
        // Same shape as the lookup failure, but with the invoke-start code.
        LogicInvokeEvent.fire(
            EVENT_RUNTIME_INVOKE_START, logic
            ,    null, String.valueOf(source.getRemoteAddress())
            ,    String.valueOf(source.getLocalAddress())
            ,    null
        );

    }

    /**
     * 一阶段逻辑执行完成后触发的事件
     *
     * @param source 激活会话
     * @param logic  逻辑请求内容
     * @param result 执行结果
     */
    public static final void fireInvokeSuccess(IoSession source, LogicCommand logic, Object result) {
        // The execution result is stored as the response attribute.
        LogicInvokeEvent.fire(
            EVENT_RUNTIME_INVOKE_SUCCESS, logic
            ,    result, String.valueOf(source.getRemoteAddress())
            ,    String.valueOf(source.getLocalAddress())
            ,    null
        );
    }

    /**
     * 一阶段逻辑执行出错时触发的事件
     *
     * @param source 激活会话
     * @param logic  逻辑请求内容
     * @param stack  错误堆栈
     */
    public static final void fireInvokeError(IoSession source, LogicCommand logic, Throwable stack) {
        // The throwable is stored under KEY_ERROR_STACK, and the response stays null.
        LogicInvokeEvent.fire(
            EVENT_RUNTIME_INVOKE_ERROR, logic
            ,    null, String.valueOf(source.getRemoteAddress())
            ,    String.valueOf(source.getLocalAddress())
            ,    stack
        );
    }

    /**
     * Logic执行前事件触发
     *
     * @param source  激活会话
     * @param logicId Logic激活名
     * @param param   执行参数
     */
    public static final void fireExecuteLogicStart(IoSession source, String logicId, Object param) {
        // Seven arguments select the logic-id overload. logicId and param become separate
        // attributes, the response is null, and no LogicCommand is attached.
        LogicInvokeEvent.fire(
            EVENT_LOGIC_INVOKE_START, logicId
            ,    param, null
            ,    String.valueOf(source.getRemoteAddress())
            ,    String.valueOf(source.getLocalAddress())
            ,    null
        );
    }


    /**
     * 触发逻辑事件
     *
     * @param eventType  事件类型
     * @param logicId    逻辑ID
     * @param param      处理参数值
     * @param response   返回执行结果
     * @param callSource 调用来源描述
     * @param callDest   调用目标描述
     * @param stack      错误堆栈
     */
    public static final void fire(
        final int eventType
        ,    final String logicId, final Object param
        ,    final Object response, final String callSource
        ,    final String callDest, final Throwable stack) {
        // Checked first, so no event is allocated when no listener accepts this class.
        if (!BroadcastEventBroker
            .getInstance()
            .isAcceptable(LogicInvokeEvent.class)
            ) return;

        LogicInvokeEvent task = new LogicInvokeEvent(eventType);
        // Unlike the request overload, this one sets the logic id and parameter attributes and
        // never KEY_LOGIC_REQUEST; values are passed through even when null.
        task.setAttribute(KEY_INVOKE_LOGIC_ID, logicId);
        task.setAttribute(KEY_INVOKE_LOGIC_PARAM, param);
        task.setAttribute(KEY_LOGIC_RESPONSE, response);
        task.setAttribute(KEY_INVOKE_SOURCE_DESC, callSource);
        task.setAttribute(KEY_INVOKE_DESTINATION_DESC, callDest);
        task.setAttribute(KEY_ERROR_STACK, stack);

        // The event is handed to the broker only after all attributes are set.
        BroadcastEventBroker
            .getInstance()
            .broadcast(task);
    }

    /**
     * 触发请求事件
     *
     * @param eventType  事件类型
     * @param request    请求内容
     * @param response   返回执行结果
     * @param callSource 调用来源描述
     * @param callDest   调用目标描述
     * @param error      异常
     */
    public static final void fire(
        final int eventType
        ,    final Object request, final Object response
        ,    final String callSource, final String callDest
        ,    final Throwable error) {
        // Same gate as the other overload: the broker is asked before each event is built.
        if (!BroadcastEventBroker
            .getInstance()
            .isAcceptable(LogicInvokeEvent.class)
            ) return;

        LogicInvokeEvent task = new LogicInvokeEvent(eventType);
        // Here the request object itself is the payload, and the logic id and parameter attributes
        // are never set.
        task.setAttribute(KEY_LOGIC_REQUEST, request);
        task.setAttribute(KEY_LOGIC_RESPONSE, response);
        task.setAttribute(KEY_INVOKE_SOURCE_DESC, callSource);
        task.setAttribute(KEY_INVOKE_DESTINATION_DESC, callDest);
        task.setAttribute(KEY_ERROR_STACK, error);

        BroadcastEventBroker.getInstance()
            .broadcast(task);
    }

    /**
     * 返回事件名
     *
     * @return 事件名
     */
    public final String getEventName() {
        // Uses the code returned by the inherited getType to find the matching constant name.
        return getEventName(getType());
    }


    /**
     * 缺省Event实现类
     */
    public LogicInvokeEvent() {

    }

    /**
     * Event实现类
     *
     * @param eventCode 事件代码
     */
    private LogicInvokeEvent(final int eventCode) {
        // Private, so inside this class events with a code are created only by the fire methods.
        super(eventCode);
    }
}// end class LogicInvokeEvent
