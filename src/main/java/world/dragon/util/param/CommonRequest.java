/*
 * Carries request parameters in one of two forms, a map or a CommonDataSheet, and type fixes which
 * form was chosen first. Each setter works only while type is still initial. The getters create an
 * empty form when none is chosen yet, or derive one from the other form: getMap from the sheet's
 * record 0, getSheet as a one-row sheet of the map's entries. A derived form is cached and not
 * kept in step with its source. DEFAULT_REQUEST is shared, preloaded with one column and one row,
 * and is the only instance that writeObject leaves open.
 */
package world.dragon.util.param;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import world.dragon.lang.CloseAdapter;
import world.dragon.lang.ObjectFinalizer;

public final class CommonRequest extends CloseAdapter implements Serializable {

	private static final long serialVersionUID = -3026406009707657827L;

	public static final CommonRequest DEFAULT_REQUEST = new CommonRequest();

	public static final int PARAM_TYPE_INITIAL = 0;
	public static final int PARAM_TYPE_MAP = 1;
	public static final int PARAM_TYPE_SHEET = 2;
	/**
	 * Holds one of the three PARAM_TYPE values; the getters never move it back to initial.
	 */
	int type = PARAM_TYPE_INITIAL;
	/**
	 * 0.初始 1.map 2.sheet
	 * @return
	 */
	public int getType(){
		return type;
	}
	String processId = null;

	public String getProcessId() {
		return processId;
	}

	public void setProcessId(String processId) {
		this.processId = processId;
	}

	Map<String, Object> map = null;

	public void setMap(Map<String, Object> map) {
		// A second setMap call throws too, even though the form is the same.
		if (type == PARAM_TYPE_INITIAL) {
			type = PARAM_TYPE_MAP;
			this.map = map;
		} else {
			throw new RuntimeException("already assign none hash type");
		}
	}

	public Map<String, Object> getMap() {
		if (map == null) {
			if (type == PARAM_TYPE_INITIAL) {
				type = PARAM_TYPE_MAP;
				map = new HashMap<String, Object>();
			} else if (type == PARAM_TYPE_SHEET && sheet != null) {
				map = new HashMap<String, Object>();
				int size = sheet.getRecords().size();
				if (size > 0) {// read record 0
					List<String> headers = sheet.getHeaders();
					Object[] values = sheet.getRecords().get(0);
					int length = headers.size();
					for (int i = 0; i < length; i++) {
						map.put(headers.get(i), values[i]);
					}
				}
			} else {
				// Also reached when a null map or sheet was set, since then there is nothing to
				// derive from.
				throw new RuntimeException("already assign none hash type");
			}
		}
		return this.map;
	}

	CommonDataSheet sheet = null;

	public final void setSheet(CommonDataSheet sheet) {
		if (type == PARAM_TYPE_INITIAL) {
			type = PARAM_TYPE_SHEET;
			this.sheet = sheet;
		} else {
			throw new RuntimeException("already assign none sheet type");
		}
	}

	public final CommonDataSheet getSheet() {
		if (sheet == null) {
			if (type == PARAM_TYPE_INITIAL) {
				type = PARAM_TYPE_SHEET;
				sheet = new world.dragon.util.param.CommonDataSheet();
			} else if (type == PARAM_TYPE_MAP && map != null) {
				int length = map.size();
				String[] keys = new String[length];
				Object[] values = new Object[length];
				int index = 0;
				// Keys and values follow the map's iteration order, so column i matches the i-th
				// entry.
				for (Map.Entry<String, Object> entry : map.entrySet()) {
					keys[index] = entry.getKey();
					values[index] = entry.getValue();
					index++;
				}
				sheet = new world.dragon.util.param.CommonDataSheet();
				// An empty map gives length 0, which puts the sheet in blank mode, and its one row
				// is the shared empty array.
				sheet.setHeaders(keys,length);
				sheet.addRecords(values);
			} else {
				throw new RuntimeException("already assign none sheet type");
			}
		}
		return sheet;
	}

	int maxResultRecords = 100;

	static {
		// Runs after DEFAULT_REQUEST has been built, so the shared request becomes sheet-typed
		// with header "DUMMY" and one row "X", and its getMap gives {DUMMY=X}.
		CommonDataSheet sheet = DEFAULT_REQUEST.getSheet();
		sheet.setHeaders(new String[] { "DUMMY" });
		sheet.addRecords(new Object[] { "X" });
	}

	public int getMaxResultRecords() {
		return maxResultRecords;
	}

	public void setMaxResultRecords(int maxResultRecords) {
		this.maxResultRecords = maxResultRecords;
	}

	@Override
	protected void innerClose() {
		// Only the sheet is closed; a map, set or derived, is left as it is.
		ObjectFinalizer.close(sheet);
	}

	private void writeObject(ObjectOutputStream s) throws IOException {
		s.defaultWriteObject();
		// Any other request is closed once its fields are written; the shared default stays open.
		if (this != DEFAULT_REQUEST) {
			close();
		}
	}
}
