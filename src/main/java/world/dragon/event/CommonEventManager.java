/*
 * Keeps its own list of listeners, apart from the broker, and hands each event straight to every
 * listener in registration order on the calling thread.
 */
package world.dragon.event;

import java.util.ArrayList;

/**
 * ブロードキャストイベントの配送先リスナを管理するためのコントロールクラス。
 */
@SuppressWarnings("unchecked")
public final class CommonEventManager {

    /** listenerList */
    final ArrayList<BroadcastEventListener> listenerList = new ArrayList<BroadcastEventListener>();
    
    /**
     * @param listener
     */
    public final void addListener(BroadcastEventListener listener) {
        // Duplicates, judged by equals, are ignored, so a listener gets each event once.
        if(listenerList.contains(listener)) {
            return;
        }
        listenerList.add(listener);
    }

    /**
     * @param listener
     */
    public final boolean removeListener(BroadcastEventListener listener) {
        return listenerList.remove(listener);
    }

    /**
     * リスナが登録されているかどうかを返す。
     * @return リスナが1つ以上登録されていればtrue
     */
    public final boolean isListenerPresent() {
        return listenerList.size() > 0;
    }

    /**
     * {@link BroadcastEvent} を配送する。
     * @param event
     */
    public final void fire(BroadcastEvent event) {
        ArrayList<BroadcastEventListener> list = this.listenerList;
        // Unlike broker delivery, there is no priority sort and no exception catching, so a
        // failing listener stops delivery to the listeners after it.
        int length = list.size();
        for(int i = 0; i < length; i++) {
            BroadcastEventListener listener = list.get(i);
            listener.arrive(event);
        }
    }

}
