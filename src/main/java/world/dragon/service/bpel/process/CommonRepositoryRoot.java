/*
 * Wraps a fixed ROOT group node as the entry point of the repository tree and offers lookups over
 * its direct children. Only children that are CommonGroupNode instances count as groups. getGroups
 * copies them into an array, assignGroupSorter gives each of them the same comparator, and
 * getGroupNode finds one by id.
 */
package world.dragon.service.bpel.process;

import java.io.Serializable;
import java.util.Comparator;
import java.util.List;

import world.dragon.inf.InformationNode;
import world.dragon.lang.ResourceContext;

public final class CommonRepositoryRoot implements Serializable {

	private static final long serialVersionUID = 3925090632990270783L;
	
	final CommonGroupNode delegator = new CommonGroupNode(null, "ROOT", "ROOT");

	public final CommonGroupNode getDelegator(){
		return delegator;
	}

	public final CommonGroupNode[] getGroups(){
		InformationNode[] children = delegator.getChildren();
		int length = children.length;
		List<CommonGroupNode> groups = null;
		// The list is borrowed from ResourceContext and handed back in finally, even if copying
		// fails, so the method must return an array copy rather than the list itself.
		try{
			groups = ResourceContext.getList();
			for(int i = 0 ; i < length; i++){
				InformationNode child = children[i];
				if(child instanceof CommonGroupNode) groups.add((CommonGroupNode) child);
			}
			return groups.toArray(new CommonGroupNode[groups.size()]);
		}finally{
			ResourceContext.recycleList(groups);
		}
	}
	
	public final void assignGroupSorter(Comparator<InformationNode> sorter){
		InformationNode[] children = delegator.getChildren();
		int length = children.length;
		for(int i = 0 ; i < length; i++){
			InformationNode child = children[i];
			if(child instanceof CommonGroupNode) child.setAttribute("CHILDREN_SORTER", sorter);
		}
	}
	
	public final CommonGroupNode getGroupNode(String gid) {
		InformationNode[] children = delegator.getChildren();
		int length = children.length;
		for(int i = 0 ; i < length; i++){
			InformationNode child = children[i];
			// Linear search over direct children only; children with null ids are skipped, and
			// null is returned when nothing matches.
			if(child instanceof CommonGroupNode && child.getId() != null && child.getId().equals(gid))
				return (CommonGroupNode) child;
		}
		
		return null;
	}
	
	public final int compare(InformationNode o1, InformationNode o2){
		return o1.getId().compareTo(o2.getId());
	}
}
