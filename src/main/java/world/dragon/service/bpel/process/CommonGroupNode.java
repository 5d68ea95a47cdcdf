/*
 * Defines a grouping node in the information tree that accepts any InformationNode as a child. It
 * can be built empty, from an explicit parent, id and name, or from a selector row.
 */
package world.dragon.service.bpel.process;

import world.dragon.inf.InformationNode;
import world.dragon.util.ISelector;

public final class CommonGroupNode extends InformationNode<InformationNode, InformationNode> {

	private static final long serialVersionUID = 6317519338374240940L;

	@Override
	protected final Class<InformationNode> getChildrenType() {
		return InformationNode.class;
	}

	public CommonGroupNode(){
		super();
	}
	
	public CommonGroupNode(CommonGroupNode parent, String id, String name){
		super(parent, id, name);
	}

	/**
	 * Reads the id and name from the selector's NODE_ID and NODE_NAME parameters.
	 */
	public CommonGroupNode(CommonGroupNode parent, ISelector selector) {
		super(parent, selector.getParameter("NODE_ID"), selector.getParameter("NODE_NAME"));
	}

}
