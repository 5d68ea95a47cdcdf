/*
 * Wraps one ThreadInfo as attributes: id, name and state always, the stack trace only when
 * non-empty, and the thread's user time under CPU_TIME when asked. Static comparators order
 * instances by name or by that time, both reading the attribute through _compare.
 */
package world.dragon.jmx.resource;

import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.Comparator;

import world.dragon.util.AttrBaseModel;

public final class ThreadTraceInfo extends AttrBaseModel
{
    private static final long serialVersionUID = 8973665333256883502L;
    public static final String THREAD_ID = "THREAD_ID";
    public static final String THREAD_NAME = "THREAD_NAME";
    public static final String CPU_TIME = "CPU_TIME";
    public static final String USER_TIME = "USER_TIME";
    public static final String STATUS = "STATUS";
    public static final String STACK_TRACE = "STACK_TRACE";
    public ThreadTraceInfo()
    {
        // The bean field is transient, so it is also null after deserialization.
        this.tmbean = null;
    }
    public ThreadTraceInfo(ThreadMXBean tmbean, ThreadInfo info, boolean updateTime)
    {
        this.tmbean = tmbean;
        setAttribute(THREAD_ID, info.getThreadId());
        setAttribute(THREAD_NAME, info.getThreadName());
        setAttribute(STATUS, info.getThreadState());
        StackTraceElement[] stack = info.getStackTrace();
        // Infos fetched without a depth carry an empty trace, so STACK_TRACE is only set for
        // deeply fetched ones.
        if(stack != null && stack.length > 0)
            setAttribute(STACK_TRACE, stack);
        if(updateTime)
        {
            // getThreadUserTime returns -1 when thread CPU time measurement is off or the thread
            // has ended, and that value is stored as is.
            long currentTime = tmbean.getThreadUserTime(info.getThreadId());
            setAttribute(CPU_TIME, currentTime);
        }
    }
    final transient ThreadMXBean tmbean;

    /**
     * Compares by attrName1 and falls back to attrName2 only on a tie.
     */
    final static int _compare(String attrName1, String attrName2, ThreadTraceInfo o1, ThreadTraceInfo o2)
    {
        int value = _compare(attrName1, o1, o2);
        return value == 0 ? _compare(attrName2, o1, o2) : value;
    }

    @SuppressWarnings({"rawtypes","unchecked"})
    final static int _compare(String attrName1, ThreadTraceInfo o1, ThreadTraceInfo o2)
    {
        Object obj1 = o1.getAttribute(attrName1);
        Object obj2 = o2.getAttribute(attrName1);
        // When o1's value is null or not Comparable the pair counts as equal.
        if(obj1 instanceof Comparable<?>)
            return ((Comparable<Object>) obj1).compareTo(obj2);
        return 0;
    }

    public final static Comparator<ThreadTraceInfo> NAME = new Comparator<ThreadTraceInfo>(){
        public int compare(ThreadTraceInfo o1, ThreadTraceInfo o2)
        {
            return _compare(THREAD_NAME, o1, o2);
        }
    };
    public final static Comparator<ThreadTraceInfo> TIME = new Comparator<ThreadTraceInfo>(){
        // Arguments are swapped so larger times come first: with 500 and 200, 200.compareTo(500)
        // is negative and the 500 thread sorts ahead.
        public int compare(ThreadTraceInfo o1, ThreadTraceInfo o2)
        {
            // descending
            return _compare(CPU_TIME, o2, o1);
        }
    };
}
