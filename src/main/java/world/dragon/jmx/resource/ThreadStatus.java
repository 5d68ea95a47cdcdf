/*
 * Takes a snapshot of the JVM's threads through a ThreadMXBean and stores it as attributes. Every
 * live thread becomes a ThreadTraceInfo in a list sorted by the TIME comparator under
 * KEY_CURRENT_LIST. Only when monitor deadlocks exist is a second list, with full stack traces,
 * stored under KEY_DEADLOCK_LIST.
 */
package world.dragon.jmx.resource;

import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.Collections;

import world.dragon.util.AttrBaseModel;

public final class ThreadStatus extends AttrBaseModel
{
    private static final long serialVersionUID = 4166021044478217727L;
    public static final String KEY_DEADLOCK_LIST = "KEY_DEADLOCK_LIST";
    public static final String KEY_CURRENT_LIST = "KEY_CURRENT_LIST";

    public ThreadStatus(ThreadMXBean tmbean, boolean timeSupport)
    {
        long[] tids = tmbean.getAllThreadIds();
        // The overload without a depth returns infos with empty stack traces, and null for a
        // thread that ended after getAllThreadIds.
        ThreadInfo[] tinfos = tmbean.getThreadInfo(tids);
        ArrayList<ThreadTraceInfo> list = new ArrayList<>();
        for(ThreadInfo info : tinfos)
        {
            if(info == null) continue;
            ThreadTraceInfo trInfo = new ThreadTraceInfo(tmbean, info, timeSupport);
            list.add(trInfo);
        }
        Collections.sort(list, ThreadTraceInfo.TIME);
        setAttribute(KEY_CURRENT_LIST, list);
        long[] tids1 = tmbean.findMonitorDeadlockedThreads();
        // Null means no monitor-deadlocked threads, so KEY_DEADLOCK_LIST stays unset.
        if(tids1 == null) return;
        // Integer.MAX_VALUE asks for each deadlocked thread's whole stack; this list is left
        // unsorted.
        ThreadInfo[] tinfos1 = tmbean.getThreadInfo(tids1,Integer.MAX_VALUE);
        ArrayList<ThreadTraceInfo> list1 = new ArrayList<>();
        for(ThreadInfo info : tinfos1)
        {
            ThreadTraceInfo trInfo = new ThreadTraceInfo(tmbean, info, timeSupport);
            list1.add(trInfo);
        }
        setAttribute(KEY_DEADLOCK_LIST, list1);
    }
}
