/*
 * Runtime exception that carries one starting cause plus an ordered list of further throwables, so
 * several stack traces can travel together as one. Its message is built from the cause, and
 * addStack appends more throwables. Both printStackTrace overloads print the normal trace first
 * and then every appended trace in the order it was added.
 */
package world.dragon.lang;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Thread链
 *
 */
public final class ThreadStackChain extends RuntimeException {

    /**
     * SID
     */
    private static final long serialVersionUID = -2121324993326486582L;

    /**
     * 内部构造函数
     *
     * @param cause 异常
     */
    ThreadStackChain(final Throwable cause) {
        // Reads cause.getMessage(), so cause must not be null; a cause with no message gives text
        // ending in null.
        super("Chain Start Message:" + cause.getMessage(), cause);
    }

    /**
     * 异常列表
     */
    List<Throwable> list = null;

    /**
     * 返回连接一共几个堆栈
     *
     * @return 堆栈数量
     */
    public final int getChainedStackSize() {
        // The list is created lazily, so zero means addStack has not been called yet.
        return list == null ? 0 : list.size();
    }

    /**
     * 添加堆栈
     *
     * @param thw 堆栈
     * @return 堆栈数目
     */
    public final int addStack(final Throwable thw) {
        // Creates the list on the first add. Duplicates are kept, and the return value is the new
        // count, e.g. 1 after the first call.
        if (list == null) list = new ArrayList<Throwable>();
        list.add(thw);
        return list.size();
    }

    /**
     * 返回Stack列表
     *
     * @return 内嵌异常堆栈链表
     */
    public final List<Throwable> getStackList() {
        // Returns the live list itself, or null if nothing was ever added.
        return list;
    }

    /**
     * 打印异常堆栈及其每个内嵌的堆栈
     *
     * @param s 标准异常堆栈打印对象
     */
    public void printStackTrace(final java.io.PrintStream s) {
        super.printStackTrace(s);
        _print(s, null);
    }

    /**
     * 打印异常堆栈及其每个内嵌的堆栈
     *
     * @param s 标准异常堆栈打印对象
     */
    public void printStackTrace(final java.io.PrintWriter s) {
        super.printStackTrace(s);
        _print(null, s);
    }

    /**
     * 私有内部堆栈打印实现
     *
     * @param stream 标准异常堆栈打印对象
     * @param write  标准异常堆栈打印对象
     */
    private final void _print(final PrintStream stream, final PrintWriter write) {
        // With nothing appended, only the superclass trace printed by the caller appears.
        if (this.list == null) return;

        List<Throwable> list = this.list;
        int length = list.size();
        for (int i = 0; i < length; i++) {
            Throwable thw = list.get(i);
            // Each caller passes exactly one non-null target, so the stream is used when given and
            // the writer otherwise.
            if (stream != null) thw.printStackTrace(stream);
            else thw.printStackTrace(write);
        }
    }
}// end class ThreadStackChain
