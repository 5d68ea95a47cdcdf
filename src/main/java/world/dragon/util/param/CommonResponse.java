/*
 * Holds the outcome of a request as one of several kinds: a data sheet, an affected-row count, an
 * error, or a single serializable object. The type field records which kind is live. Setters move
 * the type forward from the initial state and reject calls that conflict with the current kind.
 * The static extract helpers read a response back as a count, a selector or a one-row map, and
 * throw the stored error for error responses. The sheet and object are released in innerClose, and
 * serializing an instance closes it once its fields are written.
 */
package world.dragon.util.param;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import world.dragon.io.serialize.MemorySheetObject;
import world.dragon.lang.CloseAdapter;
import world.dragon.lang.ExceptionGW;
import world.dragon.lang.ObjectFinalizer;
import world.dragon.lang.ResourceContext;
import world.dragon.util.Descripter;
import world.dragon.util.ISelector;
import world.dragon.util.SelectorWrapper;

@SuppressWarnings("unchecked")
public final class CommonResponse extends CloseAdapter implements Serializable{
	private static final long serialVersionUID = -4878838014051948295L;

	public static final int TYPE_INITIAL = 0;
	public static final int TYPE_SHEET = 1;
	public static final int TYPE_COUNT = 2;
	public static final int TYPE_ERROR = 3;
 
	public static final int TYPE_OBJECT = 9;

	public CommonResponse() {
		super(true);
	}
	
	/**
	 * Current kind of result, one of the TYPE_ constants. getSheet and setSheet switch it to
	 * TYPE_SHEET, and setErrorMessage switches it to TYPE_ERROR, whatever its earlier value.
	 */
	int type = TYPE_INITIAL;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
	
	/**
	 * Running total of affected rows; -1 means no count has been set yet.
	 */
	int affectCount = -1;
	
	/**
	 * Created only when a second count arrives. From then on it keeps every individual count in
	 * order, starting with the total held before it.
	 */
	ArrayList<Integer> affectCountList = null;
	
	public int getAffectCount() {
		return affectCount;
	}

	/**
	 * Accumulates another count in TYPE_COUNT: after setAffectCount(5) then addAffectCount(3), the
	 * list becomes [5, 3] and affectCount becomes 8. In any other state the offending type is
	 * reported through ExceptionGW.
	 */
	public void addAffectCount(int count) {
		switch(type) {
		case TYPE_COUNT:
			if(affectCountList == null) {
				affectCountList = new ArrayList<>();
				affectCountList.add(affectCount);
			}
			affectCountList.add(count);
			break;
			default:
				ExceptionGW.filterMessage("invalid.add.affect.count.state",new String[] {String.valueOf(type)});
		}
		affectCount+=count;
	}

	/**
	 * From the initial state this stores the count and moves to TYPE_COUNT. Once in TYPE_COUNT, a
	 * further call adds instead of replacing, so setAffectCount(5) followed by setAffectCount(3)
	 * yields 8.
	 */
	public void setAffectCount(int count) {
		switch(type) {
		case TYPE_INITIAL:
			this.affectCount = count;
			break;
		case TYPE_COUNT:
			addAffectCount(count);
			return;
		default:
			ExceptionGW.filterMessage("invalid.set.affect.count.state",new String[] {String.valueOf(type)});
		}
		type = TYPE_COUNT;
		
	}

	RequestInvokeException errorMessage = null;

	public final RequestInvokeException getErrorMessage() {
		return errorMessage;
	}

	/**
	 * Setting an error overrides whatever kind the response had. A sheet or object already held is
	 * kept and is still released on close.
	 */
	public final void setErrorMessage(String errorMessage) {
		this.type = TYPE_ERROR;
		this.errorMessage = new RequestInvokeException(errorMessage);
	}

	public final void setErrorMessage(String errorMessage, Throwable thw) {
		this.type = TYPE_ERROR;
		this.errorMessage = new RequestInvokeException(errorMessage, thw);
	}
	
	
	CommonDataSheet sheet = null;

	/**
	 * Lazily creates the sheet and marks the response as a sheet result. If the sheet holds
	 * exactly one row with one column, and that cell is itself a CommonDataSheet or
	 * MemorySheetObject, the wrapper row is dropped and the nested result is unwrapped into this
	 * sheet, so callers see the inner data directly. The method is synchronized so that concurrent
	 * first calls share one sheet.
	 */
	public final synchronized CommonDataSheet getSheet() {

		if (this.sheet == null) {
			this.type = TYPE_SHEET;
			this.sheet = new CommonDataSheet();
		}
		if(this.sheet.getRecordCount() == 1 && sheet.headers.size() == 1) {
			
			Object obj= sheet.getRecords().get(0)[0];
			if(obj instanceof CommonDataSheet) {
				sheet.truncateRecords();
				sheet.move((CommonDataSheet)obj);
			}
			else if(obj instanceof MemorySheetObject) {
				sheet.truncateRecords();
				sheet.load((MemorySheetObject)obj);				
			}

		}
		return this.sheet;
	}

	/**
	 * Closes the previous sheet, then lets getSheet create a fresh empty one and moves the other
	 * sheet's contents into it. The fresh sheet has no rows, so getSheet skips its unwrap check.
	 */
	public final void setSheet(CommonDataSheet other) {
		
		ObjectFinalizer.close(this.sheet);
		this.sheet = null;
		this.type = TYPE_SHEET;
		this.getSheet().move(other);
	}
	

	@Override
	protected void innerClose() {
		ObjectFinalizer.close(this.sheet);
		ObjectFinalizer._finalize(object);
	}

	/**
	 * Readable through getObject only while the type is TYPE_OBJECT; extractSheet and
	 * extractSingleResult read the field directly.
	 */
	Object object = null;
	public final Object getObject() {
		switch(type) {
		case TYPE_OBJECT:
			return object;
			default:
				ExceptionGW.filterMessage("this.is.not.object.type.response",new String[] {String.valueOf(type)});
				return null;
		}
	}

	/**
	 * A null argument is ignored and leaves the type unchanged. Only Serializable objects are
	 * accepted, and only in the initial or object state, so a later call replaces an earlier
	 * object.
	 */
	public final void setObject(Object object) {
		if(object ==null)return;
		
		if(!(object instanceof Serializable)) {
			ExceptionGW.filterMessage(ResourceContext.getBundledMessage("only.serializable.instance.can.assign.as.object.value", object.getClass().getName()));
		}
		
		switch(type) {
		case TYPE_INITIAL:
		case TYPE_OBJECT:
			this.object = object;
			type = TYPE_OBJECT;
			break;
			default:
				ExceptionGW.filterMessage("this.is.not.object.type.response",new String[] {String.valueOf(type)});
		}
	}

	/**
	 * Builds a one-line summary in a pooled buffer that the finally block hands back. For sheets,
	 * any failure while describing is appended as text rather than thrown, and the selector made
	 * for it is closed.
	 */
	public final String getDescription() {
		StringBuffer buffer = null;
		try {
			buffer = ResourceContext.getAppendable();
			buffer.append("{Response:");
			switch (getType()) {
				case TYPE_INITIAL:
					buffer.append("Initial");
					break;
				case TYPE_SHEET: {
					buffer.append("Sheet[");
					ISelector selector = null;
					try {
						selector = extractSheet(this);
						Descripter.SELECTOR.descriptInstance(buffer, 1, selector);
					}catch(Throwable thw) {
						buffer.append(thw.toString());
					}
					finally {
						ObjectFinalizer.close(selector);
					}
					buffer.append(']');
				}
					break;
				case TYPE_COUNT: {
					buffer.append("Count[");
					buffer.append(String.valueOf(extractCount(this)));
					buffer.append(']');
				}
					break;
				case TYPE_ERROR: {
					buffer.append("Error[");
					buffer.append(this.getErrorMessage().toString());
					buffer.append(']');
				}
					break;
				case TYPE_OBJECT: {
					buffer.append("Object[");
					buffer.append(this.getObject().toString());
					buffer.append(']');
				}
					break;
				default:
					buffer.append("Unknown State");
					break;
			}
			return buffer.toString();

		}finally {
			ResourceContext.recycleAppendable(buffer);
		}
	}
	
	/**
	 * Returns the affected count only for count responses. An error response throws its stored
	 * RequestInvokeException; sheet, object and initial responses are reported through
	 * ExceptionGW.
	 */
	public static final int extractCount(CommonResponse response) {

		switch (response.getType()) {
		case TYPE_SHEET:
		case TYPE_OBJECT:
			ExceptionGW.filterMessage("response.is.not.update.operation.result",new String[] {String.valueOf(response.getType())});
			return -1;
			
		case TYPE_COUNT:
			return response.getAffectCount();

		case TYPE_ERROR: {
			throw response.getErrorMessage();
		}

		default:
			ExceptionGW.filterMessage("unknown.response.type",new String[] {String.valueOf(response.getType())});
			return -1;
		}
	}

	/**
	 * Gives a selector over the result: a sheet selector for sheet responses, or a wrapper around
	 * the held object. The caller closes the returned selector, as getDescription does.
	 */
	public static final ISelector extractSheet(CommonResponse response) {
		switch(response.getType()) {
		case TYPE_SHEET:
			CommonDataSheet sheet =response.getSheet();
			return CommonDataSheetSelector.getInstance(sheet);
				
		case TYPE_ERROR:
			throw response.getErrorMessage();

		case TYPE_OBJECT:
			return SelectorWrapper.wrap(response.object);

		default:
			ExceptionGW.filterMessage("unknown.response.type");
			return null;
		}
	}

	public static final Map<String,Object> extractSingleResult(CommonResponse response){
		return extractSingleResult(response,null);
	}

	/**
	 * Reads the first row of a sheet or object result into a new map, returning null when there is
	 * no row. If resultName matches a header, the first row's cell in that column is wrapped and
	 * read instead: with headers [id, detail], "detail" reads row 0 at index 1. An unknown name
	 * falls back to the whole sheet, and an empty sheet with a name yields an empty map.
	 */
	public static final Map<String,Object> extractSingleResult(CommonResponse response, String resultName){
		
		switch(response.getType()) {
		case TYPE_SHEET: {
			Map<String, Object> map = new HashMap<String, Object>();

			ISelector selector = null;
			try {
				try {
					CommonDataSheet res = (CommonDataSheet) response.getSheet();
					if (resultName == null) {
						selector = CommonDataSheetSelector.getInstance(res);
					} else {
						// must have one row result.

						if (res.getRecordCount() == 0)
							return map;
						int index = res.getHeaders().indexOf(resultName);
						if (index < 0) {
							selector = CommonDataSheetSelector.getInstance(res);
						} else {
							selector = SelectorWrapper.wrap(res.getRecords().get(0)[index]);
						}
					}

					selector.open();

					if (!selector.next(map))
						return null;

					return map;

				} catch (Throwable thw) {
					// Failures go to ExceptionGW.filterThrowable; if that returns, the method
					// returns null after the selector is closed.
					ExceptionGW.filterThrowable("sheet.type.extract.error",thw);
				}
			} finally {
				ObjectFinalizer.close(selector);
			}
			return null;
		}
		case TYPE_ERROR:
			throw response.getErrorMessage();
			
		case TYPE_OBJECT:
			Map<String, Object> map = new HashMap<String, Object>();

			ISelector selector = null;
			try {
				try {
					selector = SelectorWrapper.wrap(response.object);
					selector.open();

					if (!selector.next(map))
						return null;

					return map;

				} catch (Throwable thw) {
					ExceptionGW.filterThrowable("sheet.type.extract.error",thw);
				}
			} finally {
				ObjectFinalizer.close(selector);
			}
			return null;
			
		default:
			ExceptionGW.filterMessage("unknown.response.type");
			return null;
		}
	}
	
	
	
	/**
	 * Converts a raw result into this response. A CommonDataSheet is moved in and then closed, and
	 * a ResponseMessage becomes an error using only its message. A MemorySheetObject is loaded
	 * into the sheet, and anything else is wrapped in a selector and copied row by row.
	 */
	public final void assignResult(Object obj) throws Exception{
		if (obj instanceof CommonDataSheet) {
			this.setSheet((CommonDataSheet) obj);
			ObjectFinalizer.close((CommonDataSheet) obj);
			return;
		}

		if (obj instanceof ResponseMessage) {
			setErrorMessage(((ResponseMessage)obj).getMessage());
			return;
		}
			
		CommonDataSheet sheet = this.getSheet();
		
		if (obj instanceof MemorySheetObject) {
			sheet.load((MemorySheetObject) obj);
			return;
		}

		ISelector selector = null;
		try {
			selector = SelectorWrapper.wrap(obj);
			selector.open();
			String[] header = selector.getParameterList();
			int length = selector.getParameterLength();
			sheet.setHeaders(header, length);
			// Each row's values are taken with removeObject in header order, so the record array
			// lines up with the headers set just before.
			while (selector.next()) {
				Object[] objs = new Object[length];
				for (int i = 0; i < length; i++) {
					objs[i] = selector.removeObject(header[i]);
				}
				sheet.addRecords(objs);
			}

		} finally {
			ObjectFinalizer.close(selector);
		}
	}
	
	/**
	 * Falls back to the default Object description if building the text throws; the pooled buffer
	 * is still recycled.
	 */
	@Override
	public String toString() {
		StringBuffer buffer =null;
		try {
			buffer = ResourceContext.getAppendable();
			buffer.append("CommonResponse:\r\n");
			switch (this.type) {
				default:
					buffer.append("Invalid State:");
					buffer.append(String.valueOf(this.type));
					break;
		
				case TYPE_SHEET:
					Descripter.generateDescription(buffer, 0, getSheet());
					break;
		
				case TYPE_COUNT: {
					buffer.append("affect:");
					buffer.append(String.valueOf(this.getAffectCount()));
				}
					break;
				case TYPE_ERROR: {
					buffer.append("Error:");
					Descripter.generateDescription(buffer, 0, this.getErrorMessage());
				}
					break;
		
				case TYPE_OBJECT:
					Descripter.generateDescription(buffer, 0, getObject());
					break;
		
			}
			return buffer.toString();
		}catch(Throwable thw) {
			return super.toString();
		}finally {
			ResourceContext.recycleAppendable(buffer);
		}
	}
	
	
	/**
	 * Serializing a response closes it, releasing its sheet and object on the writing side, so
	 * read everything needed before writing it out.
	 */
	private void writeObject(ObjectOutputStream s)
            throws IOException {
        // Write the fields, then release held resources.
        s.defaultWriteObject();
        this.close();
    }
}
