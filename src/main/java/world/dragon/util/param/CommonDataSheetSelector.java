/*
 * Walks a CommonDataSheet row by row through the selector interface. assign binds a sheet and
 * resets the cursor, open and rewind move it back to 0, and next copies the row at the cursor into
 * currentRecord (and optionally into a caller's map) before advancing. Lookups, removals and sets
 * act on that copy, never on the sheet. loadFromSelector runs the other way, filling a sheet from
 * any ISelector.
 */
package world.dragon.util.param;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import world.dragon.lang.Constant;
import world.dragon.util.AbstractSelector;
import world.dragon.util.ArrayMap;
import world.dragon.util.ISelector;
import world.dragon.util.SequenceMap;

public final class CommonDataSheetSelector extends AbstractSelector {

	/**
	 * Borrowed, not owned: innerClose only drops the reference.
	 */
	CommonDataSheet parameter;

	private CommonDataSheetSelector() {
		super(true);
	}

	/**
	 * Index of the row the next call to next will read; set to -1 on close.
	 */
	int currentIndex;

	public static final CommonDataSheetSelector getInstance(CommonDataSheet selector) {
		CommonDataSheetSelector delegator = new CommonDataSheetSelector();
		delegator.assign(selector);
		return delegator;

	}
	
	/**
	 * 將一個默認的selector物件,轉換為Sheet
	 * @param sheet
	 * @param selector
	 */
	public static final void loadFromSelector(CommonDataSheet sheet,ISelector selector) throws Exception{
		// Unlike filterObject, this reads with getObject, so the selector's row keeps its values.
		// endRead is reached only when nothing throws.
		selector.open();
		String[] headers = selector.getParameterList();
		int length = selector.getParameterLength();
		sheet.setHeaders(headers,length);
		while (selector.next()) {
			Object[] values = new Object[length];
			for (int i = 0; i < length; i++) {
				values[i] = selector.getObject(headers[i]);
			}
			sheet.addRecords(values);
		}
		selector.endRead();
	}

	final void assign(CommonDataSheet selector) {
		currentRecord.clear();
		this.parameter = selector;
		currentIndex = 0;
	}

	public final int size() {
		return parameter.getRecords().size();
	}

	public final boolean containKey(String key) {
		return parameter.getHeaders().indexOf(key) >= 0;
	}

	/**
	 * Values of the last row read, keyed by header; emptied at each next call, so it is empty once
	 * the rows run out.
	 */
	ArrayMap<String, Object> currentRecord = new ArrayMap<>();

	public final void endRead() {
	};

	public final Object getObject(String key, Object defaultValue) {
		// A missing key and a stored null both give defaultValue.
		Object value = currentRecord.get(key);
		return (value == null) ? defaultValue : value;
	}

	public final int getParameterLength() {
		return parameter.getHeaders().size();
	}

	public final String[] getParameterList() {
		return parameter.getHeaders().toArray(Constant.BLANK_STRING_ARRAY);
	}

	public boolean hasNext() throws IOException {
		List<Object[]> values = parameter.getRecords();
		int recordCount = values.size();
		if (currentIndex >= recordCount) {// end record
			return false;
		}
		return true;
	}

	public final boolean next(Map map) throws IOException {
		// Cleared before the end check, so a next call that returns false leaves no current row.
		currentRecord.clear();
		List<Object[]> values = parameter.getRecords();
		int recordCount = values.size();
		if (currentIndex >= recordCount) {// end record
			return false;
		}
		Object[] record = values.get(currentIndex++);
		List<String> headers = parameter.getHeaders();
		int columnCount = headers.size();
		for (int i = 0; i < columnCount; i++) {
			String key = headers.get(i);
			Object value = record[i];
			currentRecord.put(key, value);
			if (map != null) {
				map.put(key, value);
			}
		}
		return true;
	}

	public SequenceMap<String,Object> getCurrentAsMap() {
		return this.currentRecord.getGhostMap();
	}
	public final void open() throws IOException {
		currentIndex = 0;
	}

	public final void rewind() throws IOException {
		open();
	}

	@Override
	protected final Object removeObjectDel(String key) {
		return currentRecord.remove(key);
	}

	@Override
	protected void setObjectDel(String key, Object value, boolean force) {
		// Without force, a key already present keeps its value.
		if (!force && currentRecord.containsKey(key))
			return;
		currentRecord.put(key, value);
	}

	@Override
	protected final void innerClose() {
		parameter = null;
		currentIndex = -1;
	}
}
