package world.dragon.logging;

import world.dragon.lang.Constant;

/**
 * 日志输出控制器,负责控制日志的输出过程
 */
public abstract class LogChannel {

    /**
     * 包名前缀
     */
    protected static final String prefix = Constant.getPackageName(LogChannel.class);

    /**
     * 日志级别,数值越小越严重
     */
    public static final byte OFF = 0;
    /**
     * 日志级别
     */
    public static final byte FATAL = 1;
    /**
     * 日志级别
     */
    public static final byte ERROR = 2;
    /**
     * 日志级别
     */
    public static final byte WARN = 3;
    /**
     * 日志级别
     */
    public static final byte INFO = 4;
    /**
     * 日志级别
     */
    public static final byte FINE = 5;
    /**
     * 日志级别
     */
    public static final byte FINER = 6;
    /**
     * 日志级别
     */
    public static final byte FINEST = 7;
    /**
     * 日志级别
     */
    public static final byte DEBUG = 8;
    /**
     * 日志级别
     */
    public static final byte IGNORE = 127;

    /**
     * 日志级别常量索引,已经排序过,可通过关联级别快取
     */
    public static final String[] LEVEL_INDEXED = {
        "off",    "fatal",
        "error", "warn",
        "info", "fine",
        "finer", "finest",
        "debug"
    };


    /**
     * 返回日志级别字符串
     *
     * @param level 日志级别
     * @return 返回日志级别名称字符串
     */
    protected final String getLevelStr(final byte level) {
        // FINE, FINER, FINEST and any unknown value all return "INFO". Names are upper case,
        // unlike LEVEL_INDEXED.
        switch (level) {
            case LogChannel.FATAL:
                return "FATAL";
            case LogChannel.ERROR:
                return "ERROR";
            case LogChannel.WARN:
                return "WARN";
            case LogChannel.INFO:
                return "INFO";
            case LogChannel.DEBUG:
                return "DEBUG";
            case LogChannel.IGNORE:
                return "IGNORE";
            case LogChannel.OFF:
                return "OFF";
            default:
                return "INFO";
        }
    }

    /**
     * 输出debug信息
     *
     * @param caller 调用堆栈者
     * @param msg    日志信息
     * @param error  异常信息
     */
    public final void debug(final String caller, final Object msg, final Throwable error) {
        // The level-named helpers are final and all route through log. Subclasses override only
        // the five-argument log.
        log(caller, DEBUG, msg, error);
    }

    /**
     * 打个debug信息
     *
     * @param caller 调用者
     * @param msg    输出的信息
     */
    public final void debug(final String caller, final Object msg) {
        log(caller, DEBUG, msg, null);
    }

    /**
     * 记录相关错误信息
     *
     * @param caller 相关对象
     * @param msg    错误信息
     * @param error  异常对象
     */
    public final void error(final String caller, final Object msg, final Throwable error) {
        log(caller, ERROR, msg, error);
    }

    /**
     * 错误输出
     *
     * @param caller 执行堆栈
     * @param msg    输出日志的信息
     */
    public final void error(final String caller, final Object msg) {
        log(caller, ERROR, msg, null);
    }

    /**
     * 相当重要的错误信息
     *
     * @param caller 日志来源
     * @param msg    日志信息
     * @param error  异常信息
     */
    public final void fatal(final String caller, final Object msg, final Throwable error) {
        log(caller, FATAL, msg, error);
    }

    /**
     * 严重错误信息
     *
     * @param caller 日志来源
     * @param msg    日志信息
     */
    public final void fatal(final String caller, final Object msg) {
        log(caller, FATAL, msg, null);
    }

    /**
     * 一般信息
     *
     * @param caller 执行栈
     * @param msg    需要输出的信息
     * @param error  产生异常的信息对象
     */
    public final void info(final String caller, final Object msg, final Throwable error) {
        log(caller, INFO, msg, error);
    }

    /**
     * 一般信息
     *
     * @param caller 调用对象
     * @param msg    消息
     */
    public final void info(final String caller, final Object msg) {
        log(caller, INFO, msg, null);
    }

    /**
     * 提示错误信息
     *
     * @param caller 调用堆栈
     * @param msg    告警信息
     * @param error  异常信息
     */
    public final void warn(final String caller, final Object msg, final Throwable error) {
        log(caller, WARN, msg, error);
    }

    /**
     * 告警信息
     *
     * @param caller 产生告警的对象
     * @param msg    告警文字信息
     */
    public final void warn(final String caller, final Object msg) {
        log(caller, WARN, msg, null);
    }

    /**
     * 判断当前是否是info指定堆栈是否可打印
     *
     * @param caller 调用堆栈者
     * @return 是否可以打印INFO信息
     */
    public final boolean isInfoEnabled(final String caller) {
        // Each shortcut delegates to isEnabled with a fixed level.
        return isEnabled(caller, INFO);
    }

    /**
     * 判断当前是否是debug指定堆栈是否可打印
     *
     * @param caller 调用堆栈者
     * @return 是否可以打印debug信息
     */
    public final boolean isDebugEnabled(final String caller) {
        return isEnabled(caller, DEBUG);
    }

    /**
     * 当前ChannelLog的被加载顺序，默认是0，数值越小越优先被LoggerFactory执行
     */
    int priority = 0;

    /**
     * 返回当前Channel的Priority
     *
     * @return 路由Priority
     */
    public int getPriority() {
        // Lower values come first, because LoggerFactory sorts its channels ascending by this
        // value.
        return priority;
    }

    /**
     * 设定当前Channel的Priority
     *
     * @param priority 需要设定的优先级
     */
    public void setPriority(final int priority) {
        // Changing the priority after the channel was added to LoggerFactory does not reorder it.
        // The sorted array is rebuilt only on add or remove.
        this.priority = priority;
    }

    /**
     * 统一路由实现接口
     *
     * @param caller 调用者
     * @param level  日志级别常量
     * @param msg    日志信息
     * @param error  异常信息
     */
    public final void log(final String caller, final byte level, final Object msg, final Throwable error) {
        // A null filter array means no per-request filter is added.
        log(caller, level, msg, error, null);
    }

    /**
     * 抽象接口处理,记录指定的Log信息
     *
     * @param caller   日志来源
     * @param level    日志级别
     * @param msg      记录信息
     * @param error    异常信息
     * @param addExact 是否需要在此请求添加一个过滤者，String组成{ClassName，过滤条件...}
     */
    public abstract void log(final String caller, final byte level, final Object msg, final Throwable error, final String[] addExact);

    /**
     * 抽象接口处理,是否记录指定的Log信息
     *
     * @param caller 日志来源
     * @param level  日志级别
     * @return 是否记录特定信息
     */
    public abstract boolean isEnabled(final String caller, final byte level);

    /**
     * 重新加载已经被配置好的设置
     */
    public abstract void reloadConfig();

    /**
     * 记录一般被捕捉但无需处理的捕捉对象
     *
     * @param caller 捕捉到异常的执行对象
     * @param msg    捕捉到异常的信息
     * @param error  捕捉到的异常对象
     */
    public void ignore(String caller, Object msg, Throwable error) {
    }


}// end interface LogChannel
