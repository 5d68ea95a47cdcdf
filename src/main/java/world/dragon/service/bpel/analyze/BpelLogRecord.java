/*
 * Holds one analysed log entry as named attributes in an AttrBaseModel. The four-argument
 * constructor stores a thread name, start and end times and a message, and isValidAttrName accepts
 * only the names in attrNames.
 */
package world.dragon.service.bpel.analyze;

import world.dragon.util.ArrayUtilities;
import world.dragon.util.AttrBaseModel;
import world.dragon.util.ISelector;

public final class  BpelLogRecord extends AttrBaseModel {

	private static final long serialVersionUID = -2857668110357520812L;
	
	public static final String THREAD_NAME = "THREAD_NAME";
	public static final String START_TIME = "START_TIME";
	public static final String END_TIME = "END_TIME";
	public static final String ELAPSE_TIME = "ELAPSE_TIME";
	public static final String MESSAGE = "EXCEPTION_MESSAGE";
	public static final String ATTRIBUTE = "ATTRIBUTE";
	
	/**
	 * Only these names pass isValidAttrName. ELAPSE_TIME is accepted but no constructor here sets
	 * it, and ATTRIBUTE is not listed.
	 */
	private final static String[] attrNames
		= new String[] {THREAD_NAME, START_TIME, END_TIME, ELAPSE_TIME, MESSAGE};
	
	/**
	 * 创建一个  LogRecord  实例。
	 * @param name 线程名称。
	 * @param start 记录开始时间。
	 * @param end 记录结束时间。
	 * @param message 日志信息。
	 */
	public BpelLogRecord(final String name, final String start, final String end, final String message) {
		setAttribute(THREAD_NAME, name);
		setAttribute(START_TIME, start);
		setAttribute(END_TIME, end);
		// MESSAGE holds the string "EXCEPTION_MESSAGE", so the message is stored under that key.
		setAttribute(MESSAGE, message);
	}
	
	public BpelLogRecord(final ISelector selector) {
	  super(selector);
	}
	/* (非 Javadoc)
	 * @see world.dragon.util.AttrBaseModel#isValidAttrName(java.lang.String)
	 */
	@Override
	protected boolean isValidAttrName(String name) {
		// The flag true is passed on to findArrayIndex as given; a negative index means the name
		// is not in attrNames.
		return ArrayUtilities.findArrayIndex(attrNames, name, true) >= 0;
	}

}// end BpelLogRecord
