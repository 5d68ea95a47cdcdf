/*
 * Holds a table as an ordered list of column names plus a list of Object[] rows, where element i
 * of each row belongs to header i. Rows arrive by setHeaders followed by addRecords, or in bulk
 * through filterObject (draining an ISelector), load (from a MemorySheetObject), copy, move or
 * mergeRecords. They leave as maps through exportAsMap and appendToMapList, or as text through
 * getDescription. The getters hand out the live headers and records lists, so callers share and
 * can change this state; innerClose passes the rows to ObjectFinalizer.
 */
package world.dragon.util.param;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import world.dragon.io.serialize.MemorySheetObject;
import world.dragon.lang.CloseAdapter;
import world.dragon.lang.Constant;
import world.dragon.lang.ExceptionGW;
import world.dragon.lang.ObjectFinalizer;
import world.dragon.lang.ResourceContext;
import world.dragon.lang.ThreadAttribute;
import world.dragon.util.ArrayMap;
import world.dragon.util.Descriptable;
import world.dragon.util.Descripter;
import world.dragon.util.ISelector;
import world.dragon.util.SelectorWrapper;

public final class CommonDataSheet extends CloseAdapter implements Serializable, Descriptable {

	private static final long serialVersionUID = -5862900210148546892L;

	/**
	 * 將MemoryDataSheet轉換成CommonDataSheet
	 * @param sheet
	 * @return
	 */
	public static final CommonDataSheet getInstance(MemorySheetObject sheet) {
		// load empties the given sheet and closes it, so the argument is spent once this returns.
		CommonDataSheet cds = new CommonDataSheet();
		cds.load(sheet);
		return cds;
	}
	/**
	 * ISelector filter
	 * 
	 * @param obj
	 * @return
	 */
	public static final Object filterObject(Object obj) {
		// Anything that is not an ISelector is returned as is; a selector is drained into a new
		// sheet, and removeObject takes each value out of the selector's current row.
		if (!(obj instanceof ISelector))
			return obj;
		CommonDataSheet sheet = null;
		ISelector selector = (ISelector) obj;
		try {
			sheet = new CommonDataSheet();
			selector.open();
			String[] header = selector.getParameterList();
			int length = selector.getParameterLength();
			sheet.setHeaders(header, length);
			while (selector.next()) {
				Object[] values = new Object[length];
				for (int i = 0; i < length; i++) {
					values[i] = selector.removeObject(header[i]);
				}
				sheet.addRecords(values);
			}
		} catch (Throwable thw) {
			// Any failure closes the partly built sheet and hands back the original object;
			// endRead runs in the finally on both paths.
			ObjectFinalizer.close(sheet);
			return obj;
		} finally {
			selector.endRead();
		}
		return sheet;
	}

	public CommonDataSheet() {
		super(true);
	}

	/**
	 * header為空時設為true,之後加入的record都會是空白record
	 */
	boolean blankRecord = false;
	
	/**
	 * Column names in order; header i names element i of every stored record.
	 */
	final ArrayList<String> headers = new ArrayList<>();

	public final List<String> getHeaders() {
		return headers;
	}

	public final void setHeaders(String[] headers) {
		setHeaders(headers, headers.length);
	}
	public final void setHeaders(Object[] headers) {
		setHeaders(headers, headers.length);
	}
	
	/**
	 * Only the first length entries are used, each through String.valueOf, so a null entry becomes
	 * the text "null". A length of 0 turns on blank mode, in which addRecords ignores its
	 * argument.
	 */
	public final void setHeaders(Object[] headers, int length) {
		this.headers.clear();
		blankRecord = false;
		if (length == 0) {// blank header,blank record
			blankRecord = true;
			return;
		}
		for (int i = 0; i < length; i++) {
			this.headers.add(String.valueOf(headers[i]));
		}
	}
	/**
	 * Same rules as the array form, but elements are stored as they are, so null stays null.
	 */
	public final void setHeaders(List<String> headers) {
		this.headers.clear();
		blankRecord = false;
		int length = headers.size();
		if (length == 0) {// blank header,blank record
			blankRecord = true;
			return;
		}
		for (int i = 0; i < length; i++) {
			this.headers.add(headers.get(i));
		}
	}
	

	/**
	 * Arrays are kept by reference, not copied; each was at least headers.size() long when added.
	 */
	final List<Object[]> records = new ArrayList<>();

	public final List<Object[]> getRecords() {
		return records;
	}
	
	/**
	 * One shared zero-length array stands for every row added in blank mode.
	 */
	private static final Object[] BLANK_RECORD = new Object[0];

	/**
	 * array的長度要大於或等於header的長度代表格式是完全正確的,否則會報錯
	 * @param objs
	 */
	public final void addRecords(Object[] objs) {
		// In blank mode the argument is never inspected, even if null.
		if (blankRecord) {
			records.add(BLANK_RECORD);
			return;
		}
		if (headers.size() == 0)
			throw new RuntimeException("set header first");
		if (objs == null) {
			throw new RuntimeException("record is null");
		}
		// Longer arrays are accepted and the extra trailing values are never exported; with 3
		// headers, a 2-element array fails with "invalid record length:3/2".
		if (objs.length < headers.size())
			throw new RuntimeException("invalid record length:" + String.valueOf(headers.size()) + "/" + String.valueOf(objs.length));
		records.add(objs);
	}
	
	public final int getRecordCount() {
		return records.size();
	}
	
	/**
	 * 逐筆加入,每筆array的長度要大於或等於header的長度代表格式是完全正確的,否則會報錯
	 * @param list
	 */
	public final void addRecords(List<Object[]> list) {
		int length = list.size();
		for (int i = 0; i < length; i++)
			addRecords(list.get(i));
	}

	/**
	 * 合併other的records到本物件,header數目不同時不合併
	 * @param other
	 * @return
	 */
	public final CommonDataSheet mergeRecords(CommonDataSheet other) {
		List<String> oHeader = other.getHeaders();
		int oLength = oHeader.size();
		// A different column count is reported and nothing is merged. A differing name is only
		// passed to ExceptionGW.filterMessage, so whether the merge goes on depends on that call
		// returning.
		if (oLength != this.headers.size()) {
			ExceptionGW.filterMessage(-1, "header.size.different");
			return this;
		} else {
			for (int i = 0; i < oLength; i++) {
				if (!oHeader.get(i).equals(this.headers.get(i))) {
					ExceptionGW.filterMessage(-1, "header.name.different");
				}
			}
		}
		// The other sheet's arrays are appended by reference, so both sheets then share them.
		this.records.addAll(other.getRecords());
		return this;
	}
	
	/**
	 * 把內部的資料出out成ListMap物件並且回傳
	 * 
	 * @return
	 */
	public final List<Map<String, Object>> exportAsMapList() {
		List<Map<String, Object>> returnValue = new ArrayList<Map<String, Object>>();
		appendToMapList(returnValue);
		return returnValue;
	}

	/**
	 * 把內部的資料out成Map物件並加入returnValue
	 * 
	 * @param returnValue
	 */
	public final void appendToMapList(List<Map<String, Object>> returnValue) {
		appendToMapList(returnValue,null);
	}

	
	/**
	 * 把內部的資料out成Map物件並加入returnValue,
	 * 有指定resultName時則展開第一筆記錄中該欄位的selector內容
	 * 
	 * @param returnValue
	 * @param resultName
	 */
	public final void appendToMapList(List<Map<String, Object>> returnValue, String resultName) {
		// With no resultName, each record becomes one map through exportAsMap.
		if (resultName == null) {
			int recordLength = records.size();
			for (int i = 0; i < recordLength; i++) {
				returnValue.add(exportAsMap(i));
			}
		} else {
			// Otherwise only the resultName column of record 0 is read: it is wrapped as a
			// selector and each of its rows becomes a map. No records or an unknown column adds
			// nothing.
			if (records.size() < 1)return;
			int index = this.headers.indexOf(resultName);
			if (index < 0) return;
			Object obj = records.get(0)[index];
			ISelector selector = null;
			try {
				selector = SelectorWrapper.wrap(obj);
				selector.open();
				String[] headers = selector.getParameterList();
				int length = selector.getParameterLength();
				while (selector.next()) {
					Map<String, Object> map = new ArrayMap<String, Object>();
					for (int i = 0; i < length; i++) {
						String key = headers[i];
						Object value = selector.removeObject(key);
						map.put(key, value);
					}
					returnValue.add(map);
				}
			} catch (Throwable thw) {
				// Maps added before the failure stay in returnValue.
				ExceptionGW.filterThrowable(-1, "extract.map.list.error", thw);
				return;
			} finally {
				// The wrapped selector is closed on every path, including the early error return.
				ObjectFinalizer.close(selector);
			}
		}
	}
	/**
	 * 把內部第幾筆資料out成Map物件並且回傳
	 * 
	 * @return
	 */
	public final Map<String, Object> exportAsMap(int record) {
		// Only the upper bound is checked, so a negative index fails inside records.get. Keys
		// follow header order; a blank row with no headers gives an empty map.
		if (record >= records.size())
			return null;
		Map<String, Object> map = new ArrayMap<String, Object>();
		ArrayList<String> list = this.headers;
		int i = 0;
		int length = list.size();
		Object[] valueArray = records.get(record);
		for (i = 0; i < length; i++) {
			map.put(list.get(i), valueArray[i]);
		}
		return map;
	}

	/**
	 * 實際刪除物件參考
	 */
	public final void truncateRecords() {// truncate
		// Only drops the list's references and leaves the arrays alone for anyone else holding
		// them; clearRecords instead hands the list to ObjectFinalizer.finalizeList.
		records.clear();
	}
	public final void clearRecords() {// clear
		ObjectFinalizer.finalizeList(records);
	}

	@Override
	protected final void innerClose() {
		clearRecords();
	}

	/**
	 * copy內容物件到本物件
	 * @param other
	 */
	public final void copy(CommonDataSheet other) {
		import0(other,false);
	}
	/**
	 * 移動內容物件到本物件,並且回收other
	 * @param other
	 */
	public final void move(CommonDataSheet other) {
		import0(other,true);
	}

	private final void import0(CommonDataSheet other,boolean erase) {
		// This sheet's own rows go through clearRecords before the other's headers and row
		// references are taken over.
		this.clearRecords();
		this.headers.clear();
		this.headers.addAll(other.headers);
		if(erase)other.headers.clear();
		this.records.addAll(other.records);
		// On move, the other's list is emptied before it is closed, so the arrays now held here
		// are no longer in its records. On copy, both sheets keep the same arrays.
		if(erase){
			other.truncateRecords();
			ObjectFinalizer.close(other);
		}
	}

	public final void load(MemorySheetObject other) {
		this.clearRecords();
		headers.clear();
		String[] listHeader = other.getParameterList();
		// Only the first getColumnCnt names become headers.
		int length = other.getColumnCnt();
		for (int i = 0; i < length; i++) {
			this.headers.add(listHeader[i]);
		}
		int size = other.size();
		for (int i = 0; i < size; i++) {
			Object[] record = other.getRecord(i);
			// Null records are skipped. Arrays are reused in place, and any nested
			// MemorySheetObject is replaced by a CommonDataSheet through getInstance, which
			// converts deeper nesting the same way.
			if (record != null) {
				// change recursively
				int cnt = record.length;
				for (int idx = 0; idx < cnt; idx++) {
					Object elm = record[idx];
					record[idx] = (elm instanceof MemorySheetObject)?getInstance((MemorySheetObject) elm):elm;
				}
				this.records.add(record);
			}
		}
		other.truncateRecords();
		ObjectFinalizer.close(other);
	}

	/**
	 * Built once by getDescription; later changes to the sheet do not show in it.
	 */
	String desc = null;

	public String getDescription() {
		if (desc == null) {
			StringBuffer buffer = null;
			try {
				buffer = ResourceContext.getAppendable();
				descript(buffer, 0);
				desc = buffer.toString();
			} catch (Throwable e) {
				// Falls back to super.toString() and leaves desc null, so the next call tries
				// again.
				return super.toString();
			} finally {
				ResourceContext.recycleAppendable(buffer);
			}
		}
		return desc;
	}

	public void descript(StringBuffer buffer, int depth) {
		List<String> headers = getHeaders();
		int columnCount = headers.size();
		List<Object[]> values = getRecords();
		boolean pathFlag = ThreadAttribute.getBooleanAttribute(Descripter.DESCRIPTION_POLICY);
		// When the thread's policy attribute is true every record is written; otherwise at most
		// DEFAULT_DESCRIPTION_LIMIT. The tag shows written/total, e.g. "[DataSheet:10/250]" when
		// 10 of 250 rows are written.
		int patchCount = Math.min(values.size(), pathFlag ? Integer.MAX_VALUE : Descripter.DEFAULT_DESCRIPTION_LIMIT);
		// A nested description starts on its own line under its parent entry.
		if (depth > 0) {
			buffer.append(Constant.NEW_LINE_CHARS);
		}
		Descripter.makeIndent(buffer, depth);
		buffer.append("[DataSheet");
		buffer.append(':');
		buffer.append(String.valueOf(patchCount));
		buffer.append('/');
		buffer.append(String.valueOf(values.size()));
		buffer.append(']');
		int i = 0;
		try {
			for (; i < patchCount; i++) {
				buffer.append(Constant.NEW_LINE_CHARS);
				Descripter.makeIndent(buffer, depth);
				buffer.append("record:");
				buffer.append(String.valueOf(i));
				Object[] record = values.get(i);
				for (int j = 0; j < columnCount; j++) {
					buffer.append(Constant.NEW_LINE_CHARS);
					Descripter.generateMapEntryDescription(buffer, depth + 1, headers.get(j), record[j]);
				}
			}
		} catch (Throwable thw) {
			// Rows already written stay in the buffer, and the throwable's description follows
			// them.
			buffer.append(Constant.NEW_LINE_CHARS);
			Descripter.generateDescription(buffer, depth + 1, thw);
		}
	}
}
