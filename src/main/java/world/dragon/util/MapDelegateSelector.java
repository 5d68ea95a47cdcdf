/*
 * Presents one map as a selector with exactly one record. The constructor copies the entries into
 * its own ArrayMap. next hands that record out once, rewind or open allow it again, and set and
 * remove edit the map directly. Column names come from the map keys and are cached in headers,
 * which every edit and rewind clears so the next read rebuilds them.
 */
package world.dragon.util;

import java.io.IOException;
import java.util.Map;

import world.dragon.lang.Constant;
import world.dragon.lang.ObjectFinalizer;

/**
 * 处理Map&lt;String, Object&gt;类型的ISelector接口的代理类.
 * 
 */
public final class MapDelegateSelector extends AbstractSelector {
	/**
	 * 接收Map&lt;String, Object&gt;类型的参数转换成为ISelector接口.
	 * @param map Map&lt;String, Object&gt;对象
	 * @return ISelector接口.
	 */
	public static final MapDelegateSelector getInstance(Map<String, Object> map) {
		MapDelegateSelector delegator = new MapDelegateSelector(map);
		return delegator;
	}

	/**
	 * 根据map的内容得到的列头数据.
	 * @param map 输入的map对象.
	 * @return 列头数据.
	 */
	public static final String[] handlerMapHeader(Map<String, Object> map) {
		if (map == null || map.size() == 0) return Constant.BLANK_STRING_ARRAY;
		int length = map.size();
		String[] header = new String[map.size()];
		// A SequenceMap gives its keys by position; any other map gives them in its entry
		// iteration order.
		if (map instanceof SequenceMap) {
			SequenceMap seqmap = (SequenceMap) map;
			for (int i = 0; i < length; i++) {
				header[i] = StringUtils.string(seqmap.getKeyByIndex(i));
			}
		} else {
			int index = 0;
			for (Map.Entry<String, Object> entry : map.entrySet()) {
				header[index++] = StringUtils.string(entry.getKey());
			}
		}
		return header;
	}

	final ArrayMap<String, Object> map = new ArrayMap<String, Object>();
	/** 列头字段名以及包含的列数. */
	private String[] headers = null;
	/** 列总数. */
	private int headerLength = -1;
	/** 是否还有数据可读取. */
	private boolean nextFlag = true;

	/**
	 * 私有化的构造方法.
	 */
	private MapDelegateSelector(Map<String, Object> _map) {
		super(true);
		// 复制map参数并修复headers属性.
		headers = null;
		headerLength = -1;
		map.clear();
		// A null argument yields an empty record.
		if (_map != null) map.putAll(_map);
	}

	public boolean containKey(String key) {
		return map.containsKey(key);
	}

	public Object getObject(String key, Object defaultValue) {
		Object value = map.get(key);
		return value == null ? defaultValue : value;
	}

	public int getParameterLength() {
		if (headers != null) return headerLength;
		initHeaderColumn();
		return headerLength;
	}

	public String[] getParameterList() {
		if (headers != null) return headers;
		initHeaderColumn();
		return headers;
	}

	/**
	 * 初始化得到列头字段.
	 */
	final private void initHeaderColumn() {
		headerLength = map.size();
		headers = handlerMapHeader(map);
	}

	public boolean hasNext() throws IOException {
		return nextFlag;
	}

	public boolean next(Map _map) throws IOException {
		try {
			// The finally clears nextFlag even when putAll fails, so a record is returned at most
			// once per rewind. A null target still uses up the record.
			if (nextFlag && _map != null) _map.putAll(map);
			return nextFlag;
		} finally {
			nextFlag = false;
		}
	}

	public void open() throws IOException {
		rewind();
	}

	public void rewind() throws IOException {
		nextFlag = true;
		headers = null;
	}

	public void endRead() {
		nextFlag = false;
	}

	public int size() {
		return 1;
	}

	public void descript(StringBuffer buffer, int depth) {
		Descripter.MAP.descriptInstance(buffer, depth, map);
	}

	protected final Object removeObjectDel(String key) {
		headers = null;
		return map.remove(key);
	}

	protected void setObjectDel(String key, Object value, boolean force) {
		// Without force, an existing key keeps its value. A replaced value that is not equal to
		// the new one is passed to ObjectFinalizer._finalize; equal or absent old values are left
		// alone.
		if (!force && map.containsKey(key)) return;
		headers = null;
		Object obj = map.put(key, value);
		if (obj == null) return;
		if (obj.equals(value)) return;
		ObjectFinalizer._finalize(obj);
	}

	public final Map<String, Object> getDelegate() {
		// This is the live internal map; edits made through it do not clear the cached headers.
		return map;
	}

	public SequenceMap<String, Object> getCurrentAsMap() {
		return map.getGhostMap();
	}

	protected void innerClose() {
		// 重置属性
		map.clear();
		headers = null;
	}
}
