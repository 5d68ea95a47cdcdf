/*
 * Chains selectors wrapped around each list element into one selector that is read in order.
 * assign snapshots the list into an array. open or rewind wraps and opens the first element, and
 * hasNext and next advance index, closing each exhausted selector before wrapping and opening the
 * next. Key, parameter and current-row calls go to the current element's selector, so open must
 * run first.
 */
package world.dragon.util;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import world.dragon.lang.ObjectFinalizer;

/**
 * 处理List&lt;?&gt;类型的ISelector接口的代理类.
 * 
 */
public final class ListDelegateSelector extends AbstractSelector {
	/**
	 * 接收List类型的参数转换成为ISelector接口.
	 * @param selector List对象,不能为空
	 * @return ISelector接口.
	 */
	public static final ListDelegateSelector getInstance(List selector) {
		ListDelegateSelector delegator = new ListDelegateSelector();
		delegator.assign(selector);
		return delegator;
	}

	private Object[] values = null;
	private int size = -1, length = 0, index = 0;
	private ISelector currentSelector = null;

	public ListDelegateSelector() {
		super(true);
	}

	public void assign(List<Object> list) {
		length = list.size();
		// Later changes to the list are not seen.
		values = list.toArray(new Object[length]);
	}

	public boolean containKey(String key) {
		return currentSelector.containKey(key);
	}

	public Object getObject(String key, Object defaultValue) {
		return currentSelector.getObject(key, defaultValue);
	}

	final protected Object removeObjectDel(String key) {
		return currentSelector.removeObject(key);
	}

	public int getParameterLength() {
		return currentSelector.getParameterLength();
	}

	public String[] getParameterList() {
		return currentSelector.getParameterList();
	}

	public boolean hasNext() throws IOException {
		if (currentSelector == null) return false;
		if (currentSelector.hasNext()) return true;
		// 当前选择器已无数据,依次切换到下一个元素.
		while (length > ++index) {
			ObjectFinalizer.close(currentSelector);
			currentSelector = SelectorWrapper.wrap(values[index]);
			currentSelector.open();
			if (currentSelector.hasNext()) return true;
		}
		return false;
	}

	public boolean next(Map map) throws IOException {
		if (currentSelector == null) return false;
		if (currentSelector.next(map)) return true;
		while (length > ++index) {
			ObjectFinalizer.close(currentSelector);
			currentSelector = SelectorWrapper.wrap(values[index]);
			currentSelector.open();
			if (currentSelector.next(map)) return true;
		}
		return false;
	}

	public SequenceMap<String, Object> getCurrentAsMap() {
		return currentSelector.getCurrentAsMap();
	}

	public void open() throws IOException {
		rewind();
	}

	public void rewind() throws IOException {
		index = 0;
		ObjectFinalizer.close(currentSelector);
		// An empty list leaves no current selector, so hasNext and next return false at once.
		currentSelector = length > 0 ? SelectorWrapper.wrap(values[index]) : null;
		if (currentSelector != null) currentSelector.open();
	}

	public void endRead() {
		ObjectFinalizer.close(currentSelector);
		currentSelector = null;
	}

	protected void setObjectDel(String key, Object value, boolean force) {
		currentSelector.setObject(key, value, force);
	}

	public int size() {
		// Computed once by wrapping each element in a fresh selector and closing it again, so the
		// reading state is untouched. The total stays cached until innerClose sets it back to -1.
		if (size < 0) {
			// 累计所有元素的记录数.
			size = 0;
			for (int i = 0; i < length; i++) {
				ISelector selector = null;
				try {
					selector = SelectorWrapper.wrap(values[i]);
					size += selector.size();
				} finally {
					ObjectFinalizer.close(selector);
				}
			}
		}
		return size;
	}

	public void descript(StringBuffer buffer, int depth) {
		Descripter.ARRAY.descriptInstance(buffer, depth, values);
	}

	protected void innerClose() {
		index = 0;
		size = -1;
		// A length of -1 keeps the advance loops from running after close.
		length = -1;
		values = null;
		ObjectFinalizer.close(currentSelector);
		currentSelector = null;
	}
}
