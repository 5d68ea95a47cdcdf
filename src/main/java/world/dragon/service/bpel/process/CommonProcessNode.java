/*
 * Represents a process in the tree whose children are typed as CommonSubLogicNode. Its process
 * type is kept as a string attribute, and the selector constructor copies PROCESS_TYPE from the
 * row after the base constructor runs.
 */
package world.dragon.service.bpel.process;

import world.dragon.inf.InformationNode;
import world.dragon.util.ISelector;

public final class CommonProcessNode extends InformationNode<InformationNode, CommonSubLogicNode> {

	private static final long serialVersionUID = 1279736264871487427L;

	/**
	 * Serves as both the attribute key and the selector parameter name for the process type
	 * string.
	 */
	public final static String PROCESS_TYPE = "PROCESS_TYPE";
	
	public CommonProcessNode(){
		super();
	}

	public CommonProcessNode(CommonGroupNode parent, String id, String name){
		super(parent, id, name);
	}
	
	public CommonProcessNode(CommonGroupNode parent, ISelector selector){
		super(parent, selector);
		setProcessType(selector.getParameter(PROCESS_TYPE));
	}

	@Override
	protected final Class<CommonSubLogicNode> getChildrenType() {
		return CommonSubLogicNode.class;
	}
	
	public final String getProcessType(){
		return getStringAttr(PROCESS_TYPE);
	}
	
	public final void setProcessType(String processType){
		setStringAttr(PROCESS_TYPE, processType);
	}

}
