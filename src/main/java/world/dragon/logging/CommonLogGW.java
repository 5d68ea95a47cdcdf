package world.dragon.logging;

import world.dragon.lang.ThreadAttribute;

/**
 * 常用日志程序
 * <p>
 * 这个类主要是提供一些常用的静态程序
 * <p>
 * 避免变长参数的性能损失
 * <p>
 * 例如最常用的:info功能,有变长参数的其实效能是兄差的
 */
public final class CommonLogGW {

    /**
     * 日志引擎
     */
    private static final LogChannel channel = LoggerFactory.getChannel();

    /**
     * 指定当前需要添加的过滤器
     */
    public static final String ENV_CURRENT_ADD_FILTER = CommonLogGW.class.getName().concat("~env~add~filter");

    /**
     * 日志包名前缀列表
     */
    static final String[] FQNSS;

    static {
        // Registers the thread-attribute key under its index name once, at class load, before log
        // can read it.
        ThreadAttribute.regist(
            ENV_CURRENT_ADD_FILTER
            ,    "thread.attribute.index.log.gw.add.filter"
        );
        // Holds a single entry, the package prefix taken from LogChannel.
        FQNSS = new String[]{LogChannel.prefix};
    }


    /**
     * 返回日志记录引擎
     *
     * @return 日志引擎
     */
    public static final LogChannel getChannel() {
        // This is the same object LoggerFactory.getChannel() returned when this class loaded.
        return channel;
    }

    /**
     * 是否是受效的级别并且不需要执行堆栈
     *
     * @param caller 执行者
     * @param level  日志级别
     * @return 返回是否可以在指定的调用堆栈中输出指定的等级
     */
    public static final boolean isValidLevel(final String caller, final byte level) {
        // With the LoggerFactory channel this is always true, because its isEnabled ignores both
        // caller and level.
        return _isValidLevel(caller, level);
    }

    /**
     * 是否是受效的级别
     *
     * @param level 日志级别
     * @return 返回是否可以输出指定的等级
     */
    public static final boolean isValidLevel(final byte level) {
        // A null caller asks about the level alone.
        return _isValidLevel(null, level);
    }

    /**
     * 输出debug信息
     *
     * @param message 日志信息
     */
    public static final void debug(String message) {
        // Every overload below funnels into log. A missing caller or throwable is passed as null.
        debug(null, message, null);
    }

    /**
     * 输出debug信息
     *
     * @param caller  执行者
     * @param message 日志信息
     */
    public static final void debug(String caller, String message) {
        debug(caller, message, null);
    }

    /**
     * 输出debug信息
     *
     * @param message 日志信息
     */
    public static final void debug(String message, Throwable thw) {
        debug(null, message, thw);
    }

    /**
     * 输出debug信息
     *
     * @param caller  执行者
     * @param message 日志信息
     */
    public static final void debug(String caller, String message, Throwable thw) {
        log(caller, LogChannel.DEBUG, message, thw);
    }

    /**
     * 输出info信息
     *
     * @param message 日志信息
     */
    public static final void info(String message) {
        info(null, message, null);
    }

    /**
     * 输出info信息
     *
     * @param caller  执行者
     * @param message 日志信息
     */
    public static final void info(String caller, String message) {
        info(caller, message, null);
    }

    /**
     * 输出info信息
     *
     * @param message 日志信息
     */
    public static final void info(String message, Throwable thw) {
        info(null, message, thw);
    }

    /**
     * 输出info信息
     *
     * @param caller  执行者
     * @param message 日志信息
     */
    public static final void info(String caller, String message, Throwable thw) {
        log(caller, LogChannel.INFO, message, thw);
    }

    /**
     * 输出warn信息
     *
     * @param message 日志信息
     */
    public static final void warn(String message) {
        warn(null, message, null);
    }

    /**
     * 输出warn信息
     *
     * @param caller  执行者
     * @param message 日志信息
     */
    public static final void warn(String caller, String message) {
        warn(caller, message, null);
    }

    /**
     * 输出warn信息
     *
     * @param message 日志信息
     */
    public static final void warn(String message, Throwable thw) {
        warn(null, message, thw);
    }

    /**
     * 输出warn信息
     *
     * @param caller  执行者
     * @param message 日志信息
     */
    public static final void warn(String caller, String message, Throwable thw) {
        log(caller, LogChannel.WARN, message, thw);
    }

    /**
     * 输出error信息
     *
     * @param message 日志信息
     */
    public static final void error(String message) {
        error(null, message, null);
    }

    /**
     * 输出error信息
     *
     * @param caller  执行者
     * @param message 日志信息
     */
    public static final void error(String caller, String message) {
        error(caller, message, null);
    }

    /**
     * 输出error信息
     *
     * @param message 日志信息
     */
    public static final void error(String message, Throwable thw) {
        error(null, message, thw);
    }

    /**
     * 输出error信息
     *
     * @param caller  执行者
     * @param message 日志信息
     */
    public static final void error(String caller, String message, Throwable thw) {
        log(caller, LogChannel.ERROR, message, thw);
    }

    /**
     * 输出fatal信息
     *
     * @param message 日志信息
     */
    public static final void fatal(String message) {
        fatal(null, message, null);
    }

    /**
     * 输出fatal信息
     *
     * @param caller  执行者
     * @param message 日志信息
     */
    public static final void fatal(String caller, String message) {
        fatal(caller, message, null);
    }

    /**
     * 输出fatal信息
     *
     * @param message 日志信息
     */
    public static final void fatal(String message, Throwable thw) {
        fatal(null, message, thw);
    }

    /**
     * 输出fatal信息
     *
     * @param caller  执行者
     * @param message 日志信息
     */
    public static final void fatal(String caller, String message, Throwable thw) {
        log(caller, LogChannel.FATAL, message, thw);
    }

    /**
     * 用于忽略捕捉异常
     *
     * @param message 日志信息
     */
    public static final void ignore(String message) {
        ignore(null, message, null);
    }

    /**
     * 用于忽略捕捉异常
     *
     * @param caller  执行者
     * @param message 日志信息
     */
    public static final void ignore(String caller, String message) {
        ignore(caller, message, null);
    }

    /**
     * 用于忽略捕捉异常
     *
     * @param message 日志信息
     */
    public static final void ignore(String message, Throwable thw) {
        ignore(null, message, thw);
    }

    /**
     * 用于忽略捕捉异常
     *
     * @param caller  执行者
     * @param message 日志信息
     */
    public static final void ignore(String caller, String message, Throwable thw) {
        // IGNORE goes to channel.ignore. The LoggerFactory channel does not override the empty
        // base method, so these messages are dropped.
        log(caller, LogChannel.IGNORE, message, thw);
    }

    /**
     * 是否有效日志级别
     *
     * @param caller 执行者
     * @param level  日志级别
     * @return 是否有效
     */
    private static final boolean _isValidLevel(final String caller, final byte level) {
        return channel.isEnabled(caller, level);
    }

    /**
     * 输出日志
     *
     * @param caller  执行者
     * @param level   日志等级
     * @param message 日志信息
     * @param thw     异常信息
     */
    public static final void log(final String caller, final byte level, String message, Throwable thw) {
        // The IGNORE branch neither reads nor clears the per-thread filter, so the filter survives
        // until the next non-ignore call on this thread.
        if (level == LogChannel.IGNORE) {
            channel.ignore(caller, message, thw);
        } else {
            // Extra filter set on the current thread, in the form {ClassName, conditions...}. Null
            // means none.
            channel.log(caller, level, message, thw, ThreadAttribute.getTypedAttribute(ENV_CURRENT_ADD_FILTER, String[].class));
            // Cleared after every non-ignore call, so a filter applies to exactly one log call on
            // that thread.
            ThreadAttribute.removeAttribute(ENV_CURRENT_ADD_FILTER);
        }
    }
}// end class CommonLogGW
