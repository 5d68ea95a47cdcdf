/*
 * Routes BroadcastEvent objects to listeners registered per event class, so an event reaches
 * listeners of its own class and of each superclass up to BroadcastEvent. Listeners are grouped
 * into one MessageBusEntry per class, kept in a map guarded by that map's lock. Per-class arrays
 * of matching entries are cached, and the whole cache is dropped whenever an entry is added or
 * removed. Synchronous events are delivered on the caller's thread. Asynchronous ones go to a
 * lazily opened ExecutorPool, whose invoker (registered in the constructor) calls back into
 * delivery, and each entry passes events to a sorted snapshot of its listeners.
 */
package world.dragon.event;

import java.util.ArrayList;
import java.util.List;

import world.dragon.async.ExecutorPool;
import world.dragon.async.ExecutorPoolInvoker;
import world.dragon.lang.ResourceContext;
import world.dragon.util.ArrayMap;
import world.dragon.util.ArrayUtilities;
import world.dragon.util.HashedObjectContainer;

/**
 * イベントブローカ<br>
 */
public final class BroadcastEventBroker {

    /** singleton instance. */
    private static final BroadcastEventBroker instance = new BroadcastEventBroker();

    /**
     * singleton instanceを返却する
     * 
     * @return singleton instance
     */
    public static final BroadcastEventBroker getInstance() {
        return instance;
    }

    /**
     * Constructor
     */
    private BroadcastEventBroker() {
        // The invoker is registered when the singleton is built, so events that broadcast
        // dispatches in asynchronous mode reach delever on a pool thread.
        ExecutorPoolInvoker.registInvoker(new ExecutorPoolInvoker<BroadcastEvent>(
                BroadcastEvent.class) {
            @Override
            public void invoke(BroadcastEvent job) {
                BroadcastEventBroker.getInstance().delever(job);
            }
            @Override
            protected String getDescription(BroadcastEvent job) {
                // The event name serves as the job's description inside the pool.
                return job.getEventName();
            }
        });
    }

    /**
     * 指定のリスナを、メッセージリスナとして追加登録
     * 
     * @param listener
     */
    public final void registMessageListener(BroadcastEventListener listener) {
        // The listener's declared type selects the entry, and the entry is created when absent.
        // Creating it also invalidates the cached entry arrays.
        Class clazz = listener.getType();
        MessageBusEntry entry = this.lookupEntry(clazz, true);
        entry.addListener(listener);
    }

    /**
     * 指定のリスナを、メッセージリスナから除去
     * 
     * @param listener
     */
    public final void removeMessageListener(BroadcastEventListener listener) {
        if (listener == null) {
            return;
        }
        Class clazz = listener.getType();
        // Lookup never creates here, so removing a listener whose type has no entry does nothing.
        MessageBusEntry entry = this.lookupEntry(clazz, false);
        if (entry == null) {
            return;
        }
        // Holding the entry's lock makes removal and the emptiness check one step with respect to
        // addListener on the same entry. Once the entry is empty, it is dropped from the map.
        synchronized (entry) {
            if (entry.removeListener(listener)) {
                this.removeEntry(clazz);
            }
        }
    }
    
    /**
     * class体系のルートクラス<br>
     * 当Broker上で、MessageBusEntryを生成すべき型のルートを指定する<br>
     * 一連のeventが、このクラスの継承ノードに存在する必要あり。
     */
    private static final Class MESSAGE_BASE_CLASS = BroadcastEvent.class;

    /** class-hierachy container. */
    @SuppressWarnings("unchecked")
    private final HashedObjectContainer<Class<? extends BroadcastEvent>, List<Class>> hierachy
            = new HashedObjectContainer<Class<? extends BroadcastEvent>, List<Class>>() {
        @Override
        protected List<Class> make(Class<? extends BroadcastEvent> key) {
            ArrayList<Class> list = new ArrayList<Class>();
            // The list starts with the key itself, so exact-type entries come first.
            list.add(key);
            
            // Walks superclasses while they are still BroadcastEvent types. For C extends B
            // extends BroadcastEvent the list is [C, B, BroadcastEvent], and Object is never
            // added.
            for(Class clazz = key.getSuperclass(); 
                clazz != null && MESSAGE_BASE_CLASS.isAssignableFrom(clazz);
                clazz = clazz.getSuperclass()) {
                list.add(clazz);
            }

            return list;
        }
        
    };
    
    /**
     * 指定のイベントを受け付けるかどうかの問い合わせ
     * @param clazz 主体バスエントリ判定クラス
     * @return true if acceptable, otherwise false
     */
    public final boolean isAcceptable(Class<? extends BroadcastEvent> clazz) {
        // Returns true when at least one class on the hierarchy has a registered entry. As a side
        // effect, the cache for that class is filled.
        return this.getEntryStruct(clazz).length > 0;
    }
    
    /** ExecutorPool */
    private ExecutorPool pool = null;

    /**
     * 指定のデータを全てのサブスクライバーに送信する。
     * 
     * @param obj
     *            ブロードキャストデータ
     */
    public final void broadcast(BroadcastEvent obj) {
        // The mode chooses the thread: synchronous delivery finishes before broadcast returns,
        // while asynchronous delivery hands the event to the pool.
        switch(obj.getMode()) {
        case BroadcastEvent.MODE_SYNCHONOUS:
            this.delever(obj);
            break;
        case BroadcastEvent.MODE_ASYNCHONOUS:
            // Locking on the broker means only one pool is created and opened, even when several
            // threads send their first asynchronous event at once.
            synchronized(this) {
                if(pool == null) {
                    pool = new ExecutorPool();
                    pool.setName("async-event-broadcaster-pool");
                    pool.open();
                }
            }
            pool.dispatch(obj);
            break;
        default:
            // Any other mode throws, and the event reaches no listener.
            throw new RuntimeException("invalid event mode:" + obj.getModeName());
        }
    }

    /**
     * 指定のデータを送信
     * @param obj 被送信データ
     */
    private final void delever(BroadcastEvent obj) {
        // Entries arrive most specific class first, so exact-class listeners run before superclass
        // listeners. Within an entry, the order follows the listener comparator.
        MessageBusEntry[] struct = this.getEntryStruct(obj.getEventClassType());
        int length = struct.length;
        for (int i = 0; i < length; i++) {
            MessageBusEntry entry = struct[i];
            entry.arrive(obj);
        }
    }

    /** localContext */
    private final ArrayMap<Class, MessageBusEntry> context = new ArrayMap<Class, MessageBusEntry>();

    /** entries cache */
    private final ArrayMap<Class, MessageBusEntry[]> entries = new ArrayMap<Class, MessageBusEntry[]>();

    /**
     * entryを返す
     * 
     * @param clazz entry class type
     * @param flag 存在しない場合に生成するかどうか
     * @return entry、存在せず生成もしない場合はnull
     */
    private final MessageBusEntry lookupEntry(Class clazz, boolean flag) {
        synchronized (context) {
            MessageBusEntry entry = context.getValue(clazz);
            if (entry != null) {
                return entry;
            }
            if(flag == false) {
                return null;
            }
            MessageBusEntry create = new MessageBusEntry(clazz);
            context.put(clazz, create);
            // A new entry may belong on the hierarchy of classes that are already cached. The flag
            // makes the next getEntryStruct clear every cached array.
            this.entryModify = true;
            return create;
        }
    }

    /**
     * entryを除去する
     * @param clazz entry class type
     */
    private final void removeEntry(Class clazz) {
        synchronized(context) {
            // Clearing the flag here forces the cache to be rebuilt, so later deliveries skip the
            // removed entry.
            context.removeByKey(clazz);
            this.entryModify = true;
        }
    }
    
    /**
     * entry構造を返す
     * @param clazz entry class type
     * @return entry arrays
     */
    private final MessageBusEntry[] getEntryStruct(Class clazz) {
        MessageBusEntry[] struct = null;
        synchronized(context) {
            // Invalidation is all-or-nothing: any entry change clears the cache for every class.
            // Arrays are then rebuilt lazily, one class at a time, as lookups occur.
            if(this.entryModify) {
                this.entries.clear();
                entryModify = false;
            }
            struct = entries.get(clazz);
            if(struct != null) {
                return struct;
            }
            // generateStruct calls lookupEntry, which takes the context lock again. Java monitors
            // are reentrant, so this thread does not block itself.
            struct = generateStruct(clazz);
            entries.put(clazz, struct);
            return struct;
        }
    }

    /** entryの変更フラグ */
    private boolean entryModify = false;
    
    /**
     * 指定のクラスに対する処理対象のバスエントリ群を生成する<br>
     * 指定typeからルートクラスまでの各クラスのうち、Brokerに登録済みのエントリ群を返す
     * 
     * @param type
     *            処理主体エントリ判定クラス
     * @return 処理対象バス条件エントリ群
     */
    private final MessageBusEntry[] generateStruct(Class type) {
        List<MessageBusEntry> list = null;
        try {
            // The working list is borrowed from ResourceContext and returned in finally. Only the
            // copied array escapes and gets cached.
            list = ResourceContext.getList();
            List<Class> elms = hierachy.getInstance(type);
            int length = elms.size();
            for(int i = 0; i < length; i++) {
                Class clazz = elms.get(i);
                // Passing false means classes with no listeners are skipped rather than given
                // empty entries.
                MessageBusEntry entry = this.lookupEntry(clazz, false);
                if(entry != null) {
                    list.add(entry);
                }
            }
            return list.toArray(new MessageBusEntry[list.size()]);
        } finally {
            ResourceContext.recycleList(list);
        }
    }

    /**
     * メッセージリスナを管理するためのエントリ。
     */
    final static class MessageBusEntry {
        /** イベントタイプ */
        final Class clazz;

        /** listenerList */
        final ArrayList<BroadcastEventListener> listenerList = new ArrayList<BroadcastEventListener>();

        /** listener arrays */
        BroadcastEventListener[] listenerArray = new BroadcastEventListener[0];

        /**
         * Constructor
         * 
         * @param arg
         *            メッセージタイプ
         */
        MessageBusEntry(Class arg) {
            this.clazz = arg;
        }

        /**
         * listenerに配信する
         * 
         * @param obj
         *            配信オブジェクト
         */
        @SuppressWarnings("unchecked")
        void arrive(BroadcastEvent obj) {
            // Delivery iterates a snapshot array, so listeners added or removed during delivery do
            // not affect this pass.
            BroadcastEventListener[] array = this.getListenerArray();
            int length = array.length;
            for (int i = 0; i < length; i++) {
                BroadcastEventListener bus = (BroadcastEventListener) array[i];
                try {
                    bus.arrive(obj);
                } catch (Throwable thw) {
                    thw.printStackTrace();
                }
            }
        }

        /**
         * @param listener
         *            送信listener
         * @return サイズ
         */
        int addListener(BroadcastEventListener listener) {
            synchronized (this) {
                // A duplicate returns the unchanged count without marking the snapshot stale.
                if (listenerList.contains(listener)) {
                    return listenerList.size();
                }
                listenerList.add(listener);
                this.listenerModify = true;
                return listenerList.size();
            }
        }

        /**
         * @param listener
         *            除去listener
         * @return このエントリを除去可能かどうか判定
         */
        boolean removeListener(BroadcastEventListener listener) {
            synchronized (this) {
                // The snapshot is marked stale only when something was actually removed. The
                // result is true whenever the list is empty afterwards, even if the listener was
                // never in it.
                if (this.listenerList.remove(listener)) {
                    this.listenerModify = true;
                }
                return this.listenerList.size() == 0;
            }
        }

        /** listener modify */
        private boolean listenerModify = false;

        /**
         * @return the listener arrays
         */
        @SuppressWarnings("unchecked")
        BroadcastEventListener[] getListenerArray() {
            synchronized (this) {
                // After a change, the array is rebuilt from the list and sorted; otherwise the
                // previous array is reused. It is replaced rather than edited, so arrays handed
                // out earlier stay unchanged.
                if (this.listenerModify) {
                    this.listenerArray = (BroadcastEventListener[]) this.listenerList
                            .toArray(new BroadcastEventListener[this.listenerList
                                    .size()]);
                    ArrayUtilities.sort(this.listenerArray, BroadcastEventListener.comparator);
                    this.listenerModify = false;
                }
            }
            return this.listenerArray;
        }
    }

}
