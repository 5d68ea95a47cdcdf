/*
 * Base event that keeps its type number, delivery mode and event name as attributes in the
 * AttrBaseModel map, so copying attributes carries them along. Subclasses supply getEventName and
 * pick a type and mode through the constructors, with synchronous as the default;
 * BroadcastEventBroker reads the mode to choose direct or pooled delivery. The relay trace and hop
 * attributes get defaults when unset, and toString renders either all attributes or a subset
 * chosen by the subclass. The nested Listener accepts every BroadcastEvent.
 */
package world.dragon.event;

import java.io.Closeable;
import java.io.IOException;

import world.dragon.lang.Constant;
import world.dragon.lang.ExceptionGW;
import world.dragon.lang.ResourceContext;
import world.dragon.util.ArrayMap;
import world.dragon.util.ArrayUtilities;
import world.dragon.util.AttrBaseModel;
import world.dragon.util.ClassConstantsMap;
import world.dragon.util.CommonConfigure;

/**
 * 内部情報共有の際、
 * 一方向的なプロセス同士の情報受け渡しを行って、処理を連鎖させるためのイベントモデル。
 * 
 * <pre>
 * 同期・非同期モードを注意。
 * 基本的には同期。
 * </pre>
 */
public abstract class BroadcastEvent extends AttrBaseModel implements Closeable {

    private static final long serialVersionUID = 6246893724115929443L;

    /**
     * イベントの経由履歴をトレースするためのキー。
     */
    public static final String EVENT_RELAY_TRACE = "event-relay-trace";

    /**
     * イベントの転送可能ホップを指定するためのキー。
     */
    public static final String EVENT_RELAY_HOPE = "event-relay-hope";

    /**
     * 実行モード ... 同期実行
     */
    public static final short MODE_SYNCHONOUS = 1;

    /**
     * 実行モード ... 非同期実行
     */
    public static final short MODE_ASYNCHONOUS = 2;

    /**
     * Maps the MODE_ constant values back to their names for getModeName.
     */
    private static final ClassConstantsMap MODE_MAP = new ClassConstantsMap(
            BroadcastEvent.class, "MODE_");

    /** event name mapping key */
    private static final String EVENT_NAME = "_EVENT_NAME";

    /** kind of mapping key */
    private static final String KEY_TYPE = "_KEY_TYPE";

    /** mode of mapping key */
    private static final String KEY_MODE = "_KEY_MODE";
    
    /**
     * Constructor<br> 属性を何も設定しない。
     */
    protected BroadcastEvent() {
    }

    protected BroadcastEvent(int type) {
        this(type, MODE_SYNCHONOUS, null);
    }

    protected BroadcastEvent(int type, short mode) {
        this(type, mode, null);
    }

    /**
     * コンストラクタ
     * 
     * @param type
     *            タイプ
     * @param other
     *            属性のコピー元イベント
     */
    protected BroadcastEvent(int type, BroadcastEvent other) {
        this(type, MODE_SYNCHONOUS, other);
    }

    protected BroadcastEvent(int type, short mode, BroadcastEvent other) {
        // Attributes from other, if any, are set up first, so the type, mode and name set next
        // replace any copied from it.
        super(other);
        this.setAttribute(KEY_TYPE, type);
        this.setAttribute(KEY_MODE, mode);
        // getEventName is called from this constructor, so a subclass implementation runs before
        // the subclass's own fields are initialised.
        this.setAttribute(EVENT_NAME, this.getEventName());
    }

    @SuppressWarnings("unchecked")
    public static final <T extends BroadcastEvent> T clone(T source)
            throws Exception {
        // The runtime class needs an accessible no-argument constructor; the source's whole
        // attribute map is then copied over whatever that constructor set, so type, mode and name
        // come from the source.
        T target = (T) source.getClass().newInstance();
        target.getAttr().putAll(source.getAttr());
        return target;
    }

    /**
     * タイプ値を返す
     * 
     * @return タイプ値
     */
    public final int getType() {
        return this.getNumericAttribute(KEY_TYPE).intValue();
    }

    /**
     * モード値を返す
     * 
     * @return モード
     */
    public final short getMode() {
        return this.getNumericAttribute(KEY_MODE).shortValue();
    }

    /**
     * モード名を返す
     * 
     * @return モード名
     */
    public final String getModeName() {
        return MODE_MAP.getConstantName(this.getMode());
    }

    /**
     * @see BroadcastEvent#EVENT_RELAY_TRACE
     */
    @Override
    public final Object getDefaultAttribute(String key) {
        // An unset relay trace defaults to the server_name configuration property, or to localhost
        // if that is absent; an unset hop count defaults to 1.
        if (EVENT_RELAY_TRACE.equals(key)) {
            return CommonConfigure.getProperty("server_name", "localhost");
        } else if (EVENT_RELAY_HOPE.equals(key)) {
            return 1;
        }
        return super.getDefaultAttribute(key);
    }
    
    /**
     * 初期実装ではなにもしない。
     * {@inheritDoc}
     */
    public void close() throws IOException {
    }

    /**
     * イベント種別の持ち主クラスを返す<br>
     * デフォルト実装ではインスタンスのクラスタイプを返却する。
     * 
     * @return イベント種別の持ち主クラス
     */
    protected Class<? extends BroadcastEvent> getEventClassType() {
        // The broker routes by this class, so a subclass can override it to be delivered as
        // another event type.
        return this.getClass();
    }
    
    /**
     * イベント名を返す
     * 
     * @return イベント名
     */
    public abstract String getEventName();

    protected static final int assertType(int type, int[] types) {
        // The type must appear in the allowed array, otherwise ExceptionGW gets an invalid.type
        // message; returning the type lets the check sit inline in a constructor argument.
        if (ArrayUtilities.findArrayIndex(types, type) < 0) {
            ExceptionGW.filterMessage(-1, ResourceContext.getBundledMessage("invalid.type", String.valueOf(type)));
        }
        return type;
    }

    protected static final int assertType(int type, int types) {
        // Single-value variant: the type must equal the one allowed value.
        if (type != types) {
            ExceptionGW.filterMessage(-1, ResourceContext.getBundledMessage("invalid.type", String.valueOf(type)));
        }
        return type;
    }

    /**
     * ログ出力等に用いる、属性名配列を返す
     * @return 属性名配列
     */
    protected String[] getDescriptAttributes() {
        return null;
    }
    
    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        ArrayMap<String, Object> map = this.getAttributeMap();
        StringBuffer buffer = null;
        try {
            buffer = ResourceContext.getAppendable();
            buffer.append(Constant.NEW_LINE_CHARS);
            buffer.append(this.getClass());
            buffer.append(':');
            buffer.append(this.getEventName());
            buffer.append(Constant.NEW_LINE_CHARS);
            
            String[] attrs = this.getDescriptAttributes();
            
            // Without a descriptive attribute list, every attribute is shown by index; with a
            // list, only the named keys are looked up, in that order.
            int length = attrs==null? map.size(): attrs.length;
            
            for (int i = 0; i < length; i++) {
                
                String key = attrs==null? map.getKeyByIndex(i): attrs[i];
                Object value = attrs==null? map.getValueByIndex(i): map.get(key);

                // Null values are left out, so a named key with no value is skipped without
                // notice.
                if (value == null) {
                    continue;
                }
                buffer.append(Constant.NEW_LINE_CHARS);
                buffer.append(key);
                buffer.append(Constant.NEW_LINE_CHARS);
                buffer.append('\t');
                buffer.append(String.valueOf(value));
            }
            return buffer.toString();
        } finally {
            // The pooled buffer is returned to ResourceContext even if appending fails.
            ResourceContext.recycleAppendable(buffer);
        }
    }

    /**
     * 全ての {@link BroadcastEvent} を受け付けるリスナ
     */
    public static abstract class Listener 
    extends BroadcastEventListenerAdapter<BroadcastEvent> {
        protected Listener() {
            this(false);
        }
        /**
         * With auto true, the adapter constructor registers the listener with the broker at once.
         */
        protected Listener(boolean auto) {
            super(BroadcastEvent.class, auto);
        }
    }
}
