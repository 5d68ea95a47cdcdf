/*
 * Singleton log channel that fans each record out to registered channels, ordered by ascending
 * priority. addChannel and removeChannel lock the channel list and mark a cached sorted array
 * stale; the next log call rebuilds that array once and reuses it until the list changes again.
 * With no channels registered, the record is formatted and written to standard output only when
 * the echo.empty.log system property is true, while any throwable's trace is printed regardless.
 * Every level is reported as enabled, and filtering is left to the channels it forwards to.
 */
package world.dragon.logging;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import world.dragon.util.ArrayUtilities;
import world.dragon.util.BitsUtil;
import world.dragon.util.DateUtil;

/**
 * 输出器管理和输出进入口class
 */

public final class LoggerFactory extends LogChannel {

    public static final String CORE_CATALOG = "runtime";

    /**
     * 固有输出器
     */
    private static final LoggerFactory channel = new LoggerFactory();

    /**
     * 获取输出器对象
     *
     * @return LoggerFactory
     */
    public static final LogChannel getChannel() {
        // Returns the one shared instance; the constructor is private and this class creates only
        // this instance.
        return channel;
    }

    /**
     * 取的输出器对象,对应的局部快照方法
     *
     * @return LoggerFactory
     */
    public static final LoggerFactory getLoggerFactory() {
        return channel;
    }

    /**
     * 没有输出器时是否把日志打印到标准输出
     */
    private static final boolean ECHO_EMPTY_LOG = System.getProperty("echo.empty.log", "false").equalsIgnoreCase("true");

    /**
     * Channel的排序规则
     */
    private static final Comparator<LogChannel> comparator = new Comparator<LogChannel>() {
        /**
         * 比较两个LogChannel得到排序结果
         *
         * @param o1 对象1
         * @param o2 对象2
         * @return 比较结果
         */
        @Override
        public final int compare(final LogChannel o1, final LogChannel o2) {
            // Lower priority sorts first, e.g. a channel with priority 0 runs before one with 5.
            return o1.getPriority() - o2.getPriority();
        }
    };

    /**
     * 输出器列表
     */
    private final List<LogChannel> channels = new ArrayList<LogChannel>();

    /**
     * Channel的数组索引
     */
    private LogChannel channelArray[] = new LogChannel[0];

    /**
     * 标记Arrays是否需要更新
     */
    private boolean modify = true;

    /**
     * 私有构造函数
     */
    private LoggerFactory() {}

    /**
     * LogChannel对象添加到管理器中
     *
     * @param ch 输出器对象
     */
    public final void addChannel(LogChannel ch) {
        synchronized (this.channels) {
            // contains uses equals, so a channel already registered is not added twice and is
            // called at most once per record.
            if (this.channels.contains(ch)) return;

            this.channels.add(ch);
            modify = true;
        }
    }

    /**
     * LogChannel对象从管理器中移除
     *
     * @param ch 输出器对象
     */
    public final void removeChannel(LogChannel ch) {
        synchronized (this.channels) {
            // Only a removal that actually happened marks the cached array stale.
            if (this.channels.remove(ch)) modify = true;
        }
    }

    /**
     * 返回Channel的数组索引与Arrays.sort动态更新的Save方法
     *
     * @return 返回数组索引
     */
    private LogChannel[] getChannelArray() {
        synchronized (this.channels) {
            // Each rebuild creates and sorts a fresh array, so an array already handed out is not
            // changed by later add or remove calls.
            if (modify) {
                this.channelArray = this.channels.toArray(new LogChannel[this.channels.size()]);
                Arrays.sort(this.channelArray, comparator);
                this.modify = false;
            }
        }

        return this.channelArray;
    }

    @Override
    public void reloadConfig() {}

    /**
     * 判断是否合法的日志级别
     *
     * @param level 日志级别
     * @return 是否合法
     */
    @Override
    public final boolean isEnabled(String caller, byte level) {
        // Always true; per-level filtering is left to the registered channels.
        return true;
    }

    /**
     * 常用输出
     *
     * @param caller    日志来源
     * @param level     日志级别
     * @param msg       记录信息
     * @param error     异常信息
     * @param addFilter 是否需要在此请求添加一个过滤者，String组成{ClassName，过滤条件...}
     */
    @Override
    public final void log(final String caller, final byte level, final Object msg, final Throwable error, final String[] addFilter) {
        LogChannel output[] = getChannelArray();
        int length = output.length;

        // 没有输出器的时候
        if (length == 0) {
            StringBuffer buf = null;

            try {
                buf = new StringBuffer();
                buf.append(DateUtil.getCommonTime());
                buf.append('\t');
                buf.append(Thread.currentThread().getName());
                buf.append('\t');
                buf.append(this.getLevelStr(level));
                buf.append(':');
                buf.append(caller);
                buf.append(':');
                buf.append(msg);
                // The line is built in any case but printed only when the echo property is true.
                if (ECHO_EMPTY_LOG) {
                    System.out.println(buf.toString());
                }
            } finally {
                buf = null;
            }
            if (error != null) error.printStackTrace();
            return;
        }

        for (int i = 0; i < length; i++) {
            try {
                // Each channel is isolated: a throwable from one is printed and the loop goes on
                // to the remaining channels.
                output[i].log(caller, level, msg, error, addFilter);
            } catch (Throwable error0) {
                error0.printStackTrace();
            }
        }
    }

    /**
     * 把日志级别名称转换成级别常量
     *
     * @param priority 级别名称文字
     * @return 转换后的日志级别,未知时为INFO
     */
    public static final byte getLevel(final String priority) {
        int priority0 = ArrayUtilities.findArrayIndex(
            LogChannel.LEVEL_INDEXED
            ,    priority
            ,    false
        );

        // LEVEL_INDEXED lists names in the same order as the level constants, so the index is the
        // level: "warn" sits at 3 and gives WARN. A negative index, meaning the name was not
        // found, falls back to INFO.
        return priority0 < 0 ? INFO : BitsUtil.getByte(priority0);
    }
}// end class LoggerFactory
