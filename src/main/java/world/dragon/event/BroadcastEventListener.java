package world.dragon.event;

import java.util.Comparator;

/**
 * ブロードキャストイベントのアクセプタインタフェース
 * @param <T> acceptable type.
 */
@SuppressWarnings("unchecked")
public interface BroadcastEventListener<T extends BroadcastEvent> {
    //受付処理の優先順位を規定するコンパレータ。数が小さいほど早く実行される
    Comparator<BroadcastEventListener> comparator
            = new Comparator<BroadcastEventListener>() {
        public int compare(BroadcastEventListener o1, BroadcastEventListener o2) {
            // Ascending priority: a listener returning -1 runs before one returning 0.
            return o1.priority() - o2.priority();
        }
    };
    
    /**
     * 受付可能イベントタイプを返す
     * @return 受付可能イベントタイプ
     */
    public Class<? extends BroadcastEvent> getType();

    /**
     * ブロードキャストイベントを受付処理
     * @param event ブロードキャストイベント
     */
    public void arrive(T event);
    
    /**
     * このリスナの優先度<br>
     * @return 数値の小さいほうが優先度高い
     */
    public int priority();
}
