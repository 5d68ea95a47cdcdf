/*
 * Holds one schedule entry as string attributes: an id, a type, month, week, day, hour, minute and
 * second fields, a use flag and an extra property string. isValidAttrName reports only these ten
 * names as valid. Unlike the other nodes, its constructors take no parent. One constructor sets
 * just the id, and another delegates to the inherited load with a selector.
 */
package world.dragon.service.bpel.process;

import world.dragon.inf.InformationNode;
import world.dragon.util.ArrayUtilities;
import world.dragon.util.ISelector;

public final class ScheduleInfoNode extends InformationNode<InformationNode, InformationNode> {

	private static final long serialVersionUID = 4099299857803290761L;
	
	private final static String CRON_ID = "CRON_ID";
	private final static String CRON_TYPE = "CRON_TYPE";
	private final static String CRON_MONTH = "CRON_MONTH";
	private final static String CRON_WEEK = "CRON_WEEK";
	private final static String CRON_DAY = "CRON_DAY";
	private final static String CRON_HOUR = "CRON_HOUR";
	private final static String CRON_MIN = "CRON_MIN";
	private final static String CRON_SEC = "CRON_SEC";
	private final static String USE_YN = "USE_YN";
	private final static String CRON_PROP = "CRON_PROP";
	
	/**
	 * Adding an attribute means adding its key here too, or isValidAttrName returns false for it.
	 */
	private final static String []VALID_ATTRIBUTES = new String[]{CRON_ID, CRON_TYPE, CRON_MONTH, CRON_WEEK, CRON_DAY, CRON_HOUR, CRON_MIN, CRON_SEC, USE_YN, CRON_PROP};
	
	@Override
	protected Class<InformationNode> getChildrenType() {
		return InformationNode.class;
	}
	

	@Override
	protected final boolean isValidAttrName(String name){
		// The lookup passes false as the third argument to ArrayUtilities.findArrayIndex, and any
		// index of zero or more counts as valid.
		return ArrayUtilities.findArrayIndex(VALID_ATTRIBUTES, name, false) >= 0;
	}

	public ScheduleInfoNode() {
	}

	/**
	 * Sets only CRON_ID itself; the other fields are filled through their setters.
	 */
	public ScheduleInfoNode(String id) {
		setCronId(id);
	}

	public ScheduleInfoNode(ISelector selector) {
		load(selector);
	}

	public final boolean isUse() {
		// True only for Y in either case, so N or any other text, whether written by setUse or
		// loaded, reads as false.
		return getStringAttr(USE_YN).equalsIgnoreCase("Y");
	}

	public final void setUse(boolean use) {
		setStringAttr(USE_YN, use ? "Y" : "N");
	}
	
	public final String getCronId(){
		return getStringAttr(CRON_ID);
	}
	
	public final void setCronId(String cronId){
		setStringAttr(CRON_ID, cronId);
	}
	
	public final String getCronType() {
		return getStringAttr(CRON_TYPE);
	}

	public final void setCronType(String cronType) {
		setStringAttr(CRON_TYPE, cronType);
	}

	public final String getCronMonth() {
		return getStringAttr(CRON_MONTH);
	}

	public final void setCronMonth(String cron_month) {
		setStringAttr(CRON_MONTH, cron_month);
	}

	public final String getCronWeek() {
		return getStringAttr(CRON_WEEK);
	}

	public final void setCronWeek(String cron_week) {
		setStringAttr(CRON_WEEK, cron_week);
	}

	public final String getCronDay() {
		return getStringAttr(CRON_DAY);
	}

	public final void setCronDay(String cron_day) {
		setStringAttr(CRON_DAY, cron_day);
	}

	public final String getCronHour() {
		return getStringAttr(CRON_HOUR);
	}

	public final void setCronHour(String cron_hour) {
		setStringAttr(CRON_HOUR, cron_hour);
	}

	public final String getCronMin() {
		return getStringAttr(CRON_MIN);
	}

	public final void setCronMin(String cron_min) {
		setStringAttr(CRON_MIN, cron_min);
	}

	public final String getCronSec() {
		return getStringAttr(CRON_SEC);
	}

	public final void setCronSec(String cronSec) {
		setStringAttr(CRON_SEC, cronSec);
	}

	public final String getCronProp() {
		return getStringAttr(CRON_PROP);
	}

	public final void setCronProp(String cronProp) {
		setStringAttr(CRON_PROP, cronProp);
	}
}
