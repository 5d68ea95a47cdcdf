/*
 * Static front for creating threads and thread groups, delegating each call to one replaceable
 * ThreadFactory instance. Until setFactory installs another, the default creates plain named
 * Threads. It also ignores group creation and destruction, returns null thread info and lists the
 * two default group names.
 */
package world.dragon.lang;

import world.dragon.util.param.CommonDataSheet;

public abstract class ThreadFactory {
  public static final String DEFAULT_TRANSACTION_GROUP = "tr-group";
  public static final String DEFAULT_NORMAL_GROUP = "nr-group";

  private static ThreadFactory factory = new ThreadFactory() {
    final String[] groupName = new String[] { "tr-group", "nr-group" };

    @Override
    public void createGroup(String name, boolean transaction) {
    }

    @Override
    public void destroyGroup(String name) {
    }

    @Override
    public Thread createThread(String groupName, Runnable target, String name) {
      return (new Thread(target, name));
    }

    @Override
    public CommonDataSheet generateThreadInfo(String groupName) {
      return null;
    }

    @Override
    public String[] getGroupNames() {
      return groupName;
    }

    @Override
    public void updateThreadName(Thread thread, String name) {
      thread.setName(name);
    }
  };

  /**
   * Replaces the delegate for every later static call; threads created earlier are not touched.
   */
  public static void setFactory(ThreadFactory factory) {
    ThreadFactory.factory = factory;
  }

  /**
   * transaction true selects "tr-group" and false selects "nr-group"; the default factory ignores
   * the group name.
   */
  public static final Thread getThread(boolean transaction, Runnable target, String name) {
    return factory.createThread(transaction ? DEFAULT_TRANSACTION_GROUP
        : DEFAULT_NORMAL_GROUP, target, name);
  }

  public static final Thread getThread(String groupName, Runnable target, String name) {
    return factory.createThread(groupName, target, name);
  }

  public static final void createThreadGroup(String groupName, boolean transaction) {
    factory.createGroup(groupName, transaction);
  }

  public static final void destroyThreadGroup(String groupName) {
    factory.destroyGroup(groupName);
  }

  public static final CommonDataSheet getThreadInfo(String groupName) {
    return factory.generateThreadInfo(groupName);
  }

  public static final String[] getCurrentGroupNames() {
    return factory.getGroupNames();
  }

  public static final void setThreadName(Thread thread, String name) {
    factory.updateThreadName(thread, name);
  }

  protected abstract void createGroup(String groupName, boolean transaction);

  protected abstract void destroyGroup(String groupName);

  /**
   * Implementations receive either the group name chosen by the caller or the one chosen by
   * getThread(boolean).
   */
  protected abstract Thread createThread(String groupName, Runnable target, String name);

  protected abstract CommonDataSheet generateThreadInfo(String groupName);

  protected abstract String[] getGroupNames();

  protected abstract void updateThreadName(Thread thread, String name);
}
