/*
 * Serializable command for logic execution. It is either a request naming a context, a logic id,
 * an argument and a timeout, or a control command such as begin, commit, rollback, ping or
 * disconnect. Control commands are shared static instances built with only a type. Requests come
 * from the public constructors, or from deserialize on an instance made with the empty
 * constructor. serialize and deserialize use the same field order, and close passes the argument
 * to ObjectFinalizer.
 */
package world.dragon.logic;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import world.dragon.io.SerializeCodecs;
import world.dragon.io.StreamSerializable;
import world.dragon.io.serialize.StreamSerializer;
import world.dragon.lang.ObjectFinalizer;

/**
 * Logic事务命令
 */
public final class LogicCommand implements StreamSerializable, Closeable {

    /**
     * 请求令命
     */
    public static final byte COMMAND_REQEST = 0;
    /**
     * 响应请求
     */
    public static final byte COMMAND_REPONSE = 1;

    /**
     * 开始事务
     */
    public static final byte COMMAND_BEGIN_TRAN = 2;

    /**
     * 提交事务
     */
    public static final byte COMMAND_COMMIT = 3;

    /**
     * 回滚事务
     */
    public static final byte COMMAND_ROLLBACK = 4;

    /**
     * 请求Ping
     */
    public static final byte COMMAND_PING = 5;

    /**
     * 请求断开连接
     */
    public static final byte COMMAND_DISCONNECT = 6;

    /**
     * 请求BeginTran
     */
    public static final LogicCommand BEGIN_TRAN = new LogicCommand(COMMAND_BEGIN_TRAN);

    /**
     * 请求Commit
     */
    public static final LogicCommand COMMIT = new LogicCommand(COMMAND_COMMIT);

    /**
     * 请求Rollback
     */
    public static final LogicCommand ROLLBACK = new LogicCommand(COMMAND_ROLLBACK);

    /**
     * 请求Ping
     */
    public static final LogicCommand PING = new LogicCommand(COMMAND_PING);
    /**
     * 请求Disconnect
     */
    public static final LogicCommand DISCONNECT = new LogicCommand(COMMAND_DISCONNECT);

    /**
     * 令命类型
     */
    private byte type;

    /**
     * 逻辑执行的上下文环境ID
     */
    private String contextId;

    /**
     * 逻辑处理类ID
     */
    private String logicId;

    /**
     * 执行参数
     */
    private Object argument;

    /**
     * 超时时间
     */
    private long timeout = 60000L;

    /**
     * 序列化到输出流
     */
    public final void serialize(OutputStream out) throws IOException {
        // This field order is the wire format and must match deserialize: type, contextId,
        // logicId, timeout, then the argument.
        SerializeCodecs.encodeByte(type, out);
        SerializeCodecs.encodeString(contextId, out);
        SerializeCodecs.encodeString(logicId, out);
        SerializeCodecs.encodeLong(timeout, out);
        StreamSerializer.record(out, argument);
    }

    /**
     * 从输入流反序列化
     */
    public void deserialize(InputStream in) throws IOException {
        // Reads in exactly the order serialize writes and overwrites every field in place,
        // including the type.
        type = SerializeCodecs.decodeByte(in);
        contextId = SerializeCodecs.decodeString(in);
        logicId = SerializeCodecs.decodeString(in);
        timeout = SerializeCodecs.decodeLong(in);
        argument = StreamSerializer.load(in);
    }

    /**
     * 空白构造函数
     */
    public LogicCommand() {}

    /**
     * 内置私有方法
     *
     * @param command 请求指令
     */
    private LogicCommand(byte command) {
        // Control commands carry no context, logic id or argument, and use the same 60000 default
        // as the field.
        this(command, null, null, null, 60000L);
    }


    /**
     * 构造需要执行的逻辑
     *
     * @param contextId 逻辑执行的上下文环境ID
     * @param logicId   逻辑处理类ID
     * @param argument  处理参数
     * @param timeout   本请求超时时间
     */
    public LogicCommand(String contextId, String logicId, Object argument, long timeout) {
        // Public request constructor, so the type is always COMMAND_REQEST.
        this(COMMAND_REQEST, contextId, logicId, argument, timeout);
    }


    /**
     * 构造需要执行的逻辑
     *
     * @param type      命令类型
     * @param contextId 逻辑执行的上下文环境ID
     * @param logicId   逻辑处理类ID
     * @param argument  处理参数
     * @param timeout   本请求超时时间
     */
    public LogicCommand(final byte type, String contextId, String logicId, Object argument, long timeout) {
        this.type = type;
        this.contextId = contextId;
        this.logicId = logicId;
        this.argument = argument;
        this.timeout = timeout;
    }

    /**
     * 返回逻辑执行类型
     *
     * @return type 类型
     */
    public final int getType() {
        // The stored byte is widened to int, e.g. COMMIT returns 3.
        return type;
    }

    /**
     * 返回逻辑执行的上下文环境ID
     *
     * @return contextId 环境ID
     */
    public final String getContextId() {
        return contextId;
    }

    /**
     * 返回逻辑处理类ID
     *
     * @return logicId 逻辑ID
     */
    public final String getLogicId() {
        return logicId;
    }

    /**
     * 返回执行参数
     *
     * @return argument 执行参数
     */
    public final Object getArgument() {
        return argument;
    }

    /**
     * 返回本请求超时时间
     *
     * @return timeout 本请求超时时间
     */
    public final long getTimeout() {
        return timeout;
    }

    /**
     * 抽取模式读取argument值
     *
     * @return archive argument值
     */
    public final Object extractArgument() {
        // Hands the argument over and clears the field. A second call returns null, and close no
        // longer sees the argument.
        Object archive = argument;
        argument = null;
        return archive;
    }


    /**
     * 重写的比较方法
     *
     * @param obj 需要比对的对象
     * @return 是否相等
     */
    public final boolean equals(Object obj) {
        if (obj instanceof LogicCommand) {
            LogicCommand event = (LogicCommand) obj;
            // Switches on the other object's type. A request matches on contextId, logicId and
            // argument, with Objects.equals allowing null arguments; any other type matches on
            // type alone.
            switch (event.type) {
                case COMMAND_REQEST:
                    if (event.contextId.equals(contextId)
                        && event.logicId.equals(logicId)
                        && java.util.Objects.equals(event.argument, argument))
                        return true;
                    // A request whose fields differ falls through to the final false.
                    break;

                default:
                    // Control commands compare only by type, e.g. any two commits are equal.
                    return event.type == type;
            }
        }

        return false;
    }

    /**
     * toString的局部快照
     */
    private String desc = null;

    /**
     * 重写的toString
     *
     * @return 对象封装的String
     */
    public synchronized String toString() {
        // The description is computed once and cached, so later calls return it even if
        // deserialize changes the fields.
        if (desc != null) return desc;

        switch (type) {
            case COMMAND_BEGIN_TRAN:
                desc = "begin-tran";
                break;
            case COMMAND_COMMIT:
                desc = "commit";
                break;
            case COMMAND_ROLLBACK:
                desc = "rollback";
                break;
            case COMMAND_PING:
                desc = "ping";
                break;
            case COMMAND_DISCONNECT:
                desc = "disconnect";
                break;
            default:
                // Requests and any unlisted type read as logicId@contextId, e.g. logicId
                // order.save and contextId c1 give order.save@c1.
                desc = logicId.concat("@").concat(contextId);
        }
        return desc;
    }

    /**
     * 返回类名
     *
     * @return 所需装配的类名
     */
    public final String getTargetClassName() {
        // Always names LogicCommand itself, whatever the command type.
        return LogicCommand.class.getName();
    }


    /**
     * 释放缓存方法
     */
    public final void close() throws IOException {
        // Releases only the argument; after extractArgument the field is null.
        ObjectFinalizer._finalize(argument);
    }
}// end class LogicCommand
