/*
 * Builds the parameter nodes of a ParameterRoot while loadParameterInfoFromQuery parses a query:
 * each reported parameter becomes a child of parent, copied from the same-named child of reflect
 * when one exists. finishWithResult adds a RESULT or AFFECT_CNT node, and getResult and
 * getErrorStack give the outcome. Call openForReflect before parsing to keep the existing children
 * and copy them over instead of clearing them.
 */
package world.dragon.util.jdbc;

import world.dragon.service.bpel.param.CommonParameterNode;
import world.dragon.service.bpel.param.ParamConstants;
import world.dragon.service.bpel.param.ParameterRoot;

/** PreparedStatement 선언된 Query 로 부터 {@link ParameterRoot} 을 구성하는 Listener</br>
 */
public final class ParameterRootBuildListener implements PreparedQueryParseListener
{
	final ParameterRoot rebuildRoot;

	public ParameterRootBuildListener(ParameterRoot root)
	{
		rebuildRoot =root;
		this.parent = rebuildRoot.getDelegator();
		this.reflect = rebuildRoot.getDelegator();
	}
	
	/**
	 * reflect keeps the delegator taken before the DELEGATOR attribute is set to null; parent is
	 * read again afterwards.
	 */
	public final void openForReflect()
	{
		this.reflect = rebuildRoot.getDelegator();
		rebuildRoot.setAttribute("DELEGATOR", null);
		this.parent = rebuildRoot.getDelegator();
		
		reflectMode = true;
	}
	
	private CommonParameterNode parent = null;
	private CommonParameterNode reflect = null;
	private boolean reflectMode = false;
	
	@Override
	public void start()
	{
		result = null;
		errorStack = null;
		
		// Outside reflect mode both nodes lose their children, so each parse starts from an empty
		// parameter list.
		if(!reflectMode)
		{
			parent.clearChild();			
			reflect.clearChild();			
		}
	}
	
	private String result = null;
	private Throwable errorStack = null;
	
	/**
	 * @return
	 */
	public final Throwable getErrorStack()
	{
		return errorStack;
	}
	
	/**
	 * @return
	 */
	public String getResult()
	{
		return result;
	}
	
	@Override
	public void addParameter(int type, String mappingIndex, String defaultIndex, String typeIndex)
	{
		CommonParameterNode reflect = this.reflect;
		CommonParameterNode parent = this.parent;
		
		// Type -1 from the parser means an explicit "@type" name was given, so the type is
		// resolved from that name.
		int typeValue = type < 0 ? ParamConstants.getGeneralColumnType(typeIndex) : type;

		// When a child with the same id exists under reflect, its settings are copied; the parsed
		// type is still applied next.
		CommonParameterNode reflectChild = reflect.getChildrenById(mappingIndex);
		
		CommonParameterNode child = reflectChild==null 
			? new CommonParameterNode(parent, mappingIndex, mappingIndex, typeValue, 
				1, defaultIndex, null, null)
			: new CommonParameterNode(parent, reflectChild);
		
		child.setParamType(typeValue);
		child.bindParent(false);
	}
	
	@Override
	public final void finishWithError(Throwable thw)
	{
		errorStack = thw;
	}
	
	@Override
	public final void finishWithResult(String query)
	{
		result = query;
		
		// The query is not trimmed: text shorter than 7 characters counts as a SELECT, and leading
		// spaces make a query count as an update.
		boolean select = (query.length() < 7) ? true : query.substring(0, 6).equalsIgnoreCase("SELECT");
		String index = select ? "RESULT" : "AFFECT_CNT";
		CommonParameterNode oldChild = reflect.getChildrenById(index);
		
		// The result node is added when missing, and always in reflect mode, because parent there
		// is separate from reflect.
		if(oldChild == null || reflectMode)
		{
			oldChild = new CommonParameterNode(parent, index, index, 
				select ? 7 : 2,
				select ? 4 : 3
			);
			
			oldChild.bindParent();
		}

		if(!reflectMode)
		{
			return;
		}
		
		CommonParameterNode child = null;
		CommonParameterNode[] children = reflect.getChildren();
		int length = children.length;
		
		for(int i=0; i<length; i++)
		{
			child = children[i];
			// In reflect mode, children of kind 5 are copied from reflect to parent, since the
			// parser never reports them.
			switch(child.getParamKind())
			{
			case 5:
				{
					CommonParameterNode	dummy = new CommonParameterNode(parent, child);
					dummy.bindParent();
					
				}
				break;
			}
		}
	}
}
