/*
 * Models one executable logic step whose settings live in the inherited attribute store under the
 * key constants below. The selector constructor copies each column into its attribute. It converts
 * the numeric fields to integers and parses the serialized command attribute into a map. Command
 * text is kept twice, once in full and once as a description cut to 3999 characters. The command
 * attribute map is kept alongside its serialized string so both forms can be read back, and a
 * transient per-node map holds a sample of the current invocation.
 */
package world.dragon.service.bpel.process;

import java.util.HashMap;
import java.util.Map;

import world.dragon.inf.InformationNode;
import world.dragon.lang.Constant;
import world.dragon.service.bpel.param.ParameterRoot;
import world.dragon.util.ArrayMap;
import world.dragon.util.ISelector;
import world.dragon.util.NumberUtil;
import world.dragon.util.StringUtils;

public final class CommonLogicNode extends InformationNode {

	private static final long serialVersionUID = 6351204307999387756L;

	/**
	 * Not set by any setter here; getDefaultAttribute derives it from the parent group's id.
	 */
	public final static String GROUP_ID = "GROUP_ID";
	
	public final static String SYSTEM_ID = "SYSTEM_ID";				  //시스템 ID
	public final static String COMMAND_TYPE = "COMMAND_TYPE";	      //커맨드 유형
	public final static String COMMAND = "COMMAND";					  //커맨드 본문
	public final static String COMMAND_DESC = "COMMAND_DESC";		  //커맨드 본문 요약
	public final static String TRANSACTION = "LOCAL_TRANSACTION";	  //LOCAL트랜잭션을 따로 쓸지 상위 트랜잭션을 따를지 결정
	public final static String SKIP_ON_ERROR = "CONTINUE_ON_ERROR";	  //여기서 에러 발생시 넘어갈지 결정
	public final static String TRANSACTION_TIMEOUT = "TRANSACTION_TIMEOUT";
	public final static String INVOKE_THRESHOLD = "INVOKE_THRESHOLD";
	public final static String INVOKE_THRESHOLD_MESSAGE = "INVOKE_THRESHOLD_MESSAGE";
	public final static String INVOKE_THRESHOLD_DELAY = "INVOKE_THRESHOLD_DELAY";
	
	public final static String COMMAND_ATTRIBUTE = "COMMAND_ATTRIBUTE";
	public final static String COMMAND_SERIAL_ATTRIBUTE = "COMMAND_SERIAL_ATTRIBUTE";

	public final static String PARAMETER_ROOT = "PARAMETER_ROOT";
	
	@Override
	protected Class getChildrenType() {
		return InformationNode.class;
	}

	public CommonLogicNode(){
		super();
	}
	
	public CommonLogicNode(CommonGroupNode parent, String id, String name) {
		super(parent, id, name);
	}
	
	/**
	 * The setters below run after the base constructor, and COMMAND must be non-null because
	 * setCommand reads its length.
	 */
	public CommonLogicNode(CommonGroupNode parent, ISelector selector){
		super(parent, selector);
		
		setSystemId(selector.getParameter(SYSTEM_ID));
		setCommand(selector.getParameter(COMMAND));
		setCommandType(selector.getParameter(COMMAND_TYPE));
		setCommandAttribute(selector.getParameter(COMMAND_ATTRIBUTE));
		setTransaction(selector.getParameter(TRANSACTION));
		setSkipOnError(selector.getParameter(SKIP_ON_ERROR));
		setTransactionTimeOut(selector.getParameter(TRANSACTION_TIMEOUT));
		setInvokeThresHold(selector.getParameter(INVOKE_THRESHOLD));
		setInvokeThresHoldDelay(selector.getParameter(INVOKE_THRESHOLD_DELAY));
		setInvokeThresholdMessage(selector.getParameter(INVOKE_THRESHOLD_MESSAGE));
	}
	
	@Override
	public final Object getDefaultAttribute(String key){
		// The serialized form defaults to the empty string until a setCommandAttribute call stores
		// one.
		if(COMMAND_SERIAL_ATTRIBUTE.equalsIgnoreCase(key))
			return Constant.BLANK_STRING;

		// Example: a logic node under group G1 answers G1, and a node without a parent answers the
		// empty string.
		if(GROUP_ID.equalsIgnoreCase(key)) {
			InformationNode p = getParent();
			return p == null ? Constant.BLANK_STRING : p.getId();
		}
		
		return super.getDefaultAttribute(key);
	}
	
	/**
	 * Transient, so it is not serialized; after deserialization it is null and the getter makes a
	 * new empty map.
	 */
	transient Map<String, Object> currentInvokeSample = null;
	
	public final Map<String, Object> getCurrentInvokeSample(){
		// Created on first use and then returned to every later caller, so callers share and
		// modify the same map.
		if(currentInvokeSample  == null) currentInvokeSample = new HashMap<String, Object>();
		return currentInvokeSample;
	}
	
	public final ParameterRoot getParamRoot(){
		return getTypedAttribute(PARAMETER_ROOT, ParameterRoot.class);
	}
	
	public final void setParamRoot(ParameterRoot paramRoot){
		setAttribute(PARAMETER_ROOT, paramRoot);
	}
	
	public final String getSystemId(){
		return getStringAttr(SYSTEM_ID);
	}
	
	public final void setSystemId(String systemId){
		setStringAttr(SYSTEM_ID, systemId);
	}
	
	public final String getCommandType(){
		return getStringAttr(COMMAND_TYPE);
	}
	
	public final void setCommandType(String commandType){
		setStringAttr(COMMAND_TYPE, commandType);
	}
	
	public final String getCommand(){
		return getStringAttr(COMMAND);
	}
	
	public final String getCommandDesc(){
		return getStringAttr(COMMAND_DESC);
	}
	
	public final void setCommand(String command){
		setStringAttr(COMMAND, command);
		// Example: a 5000-character command stores its first 3999 characters as the description,
		// while commands of 3999 characters or fewer are stored unchanged.
		setStringAttr(COMMAND_DESC, command.length() > 3999 ? command.substring(0, 3999) : command);
	}
	
	public final String getTransaction(){
		return getStringAttr(TRANSACTION);
	}
	
	public final void setTransaction(String transaction){
		setStringAttr(TRANSACTION, transaction);
	}
	
	public final String getSkipOnError(){
		return getStringAttr(SKIP_ON_ERROR);
	}
	
	public final void setSkipOnError(String skipOnError){
		setStringAttr(SKIP_ON_ERROR, skipOnError);
	}
	
	public final int getInvokeThresHold(){
		return getIntegerAttr(INVOKE_THRESHOLD, 0);
	}
	
	public final void setInvokeThresHold(String invokeThresHold){
		// The text is parsed with 0 passed as the fallback to NumberUtil.parseInteger, and the
		// getter above also asks for 0 as its default.
		setObjectAttr(INVOKE_THRESHOLD, NumberUtil.parseInteger(invokeThresHold, 0L));
	}
	
	public final void setInvokeThresHold(int invokeThresHold){
		setObjectAttr(INVOKE_THRESHOLD, invokeThresHold);
	}
	
	public final String getInvokeThresholdMessage(){
		return getStringAttr(INVOKE_THRESHOLD_MESSAGE);
	}
	
	public final void setInvokeThresholdMessage(String invokeThresholdMessage){
		setStringAttr(INVOKE_THRESHOLD_MESSAGE, invokeThresholdMessage);
	}
	
	public final int getInvokeThresHoldDelay(){
		return getIntegerAttr(INVOKE_THRESHOLD_DELAY, 0);
	}
	
	public final void setInvokeThresHoldDelay(String invokeThresHoldDelay){
		setObjectAttr(INVOKE_THRESHOLD_DELAY, NumberUtil.parseInteger(invokeThresHoldDelay, 0L));
	}
	
	public final void setInvokeThresHoldDelay(int invokeThresHoldDelay){
		setObjectAttr(INVOKE_THRESHOLD_DELAY, invokeThresHoldDelay);
	}
	
	public int getTransactionTimeOut() {
		// 60 is the default handed to getIntegerAttr, while the String setter below passes 0 as
		// its parse fallback.
		return getIntegerAttr(TRANSACTION_TIMEOUT, 60);
	}

	public void setTransactionTimeOut(String transactionTimeOut) {
		setObjectAttr(TRANSACTION_TIMEOUT, NumberUtil.parseInteger(transactionTimeOut, 0L));
	}

	public void setTransactionTimeOut(int transactionTimeOut) {
		setObjectAttr(TRANSACTION_TIMEOUT, transactionTimeOut);
	}

	@SuppressWarnings("unchecked")
	public final synchronized Map<String, Object> getCommandAttribute(){
		Map<String, Object> ret = getTypedAttribute(COMMAND_ATTRIBUTE, Map.class);
		if(ret == null) {
			ret = new ArrayMap<String, Object>();
			setAttribute(COMMAND_ATTRIBUTE, ret);
		}
		
		return ret;
	}
	
	public final String getCommandSerialAttribute(){
		return getStringAttribute(COMMAND_SERIAL_ATTRIBUTE);
	}

	@SuppressWarnings("rawtypes")
	public void setCommandAttribute(Map<String, Object> logicAttribute) {
		setAttribute(COMMAND_ATTRIBUTE, logicAttribute);
		// Writes the map and its serialized string together so getCommandSerialAttribute matches
		// getCommandAttribute.
		setAttribute(COMMAND_SERIAL_ATTRIBUTE, StringUtils.serializeAttribute(logicAttribute));
	}
	
	public void setCommandAttribute(String serial) {
		// Parses the serial text into the node's current map, creating one first if needed. It
		// then stores the text as given rather than re-serializing the map.
		Map map = getCommandAttribute();
		StringUtils.readAttribute(map, serial);
		setAttribute(COMMAND_SERIAL_ATTRIBUTE, serial);
	}

}
