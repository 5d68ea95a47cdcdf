/*
 * Carries the data for deleting a group: the group id, three string maps of logic, process and
 * group entries, and an optional reassignment target. The target is accepted only if it is already
 * a key of groupMap, so that map must be filled before setReassignGroupIndex is called.
 */
package world.dragon.service.bpel.process;

import java.io.Serializable;

import world.dragon.lang.ExceptionGW;
import world.dragon.util.ArrayMap;

public final class GroupNodeDeleteInfo implements Serializable {

	private static final long serialVersionUID = 388213237156453419L;
	
	String gid;
	String reassignGroupIndex;
	ArrayMap<String, String> logicMap = new ArrayMap<String, String>();
	ArrayMap<String, String> processMap = new ArrayMap<String, String>();
	ArrayMap<String, String> groupMap = new ArrayMap<String, String>();
	
	public GroupNodeDeleteInfo(String  gid){
		this.gid = gid;
	}
	
	public final String getGid(){
		return gid;
	}
	
	public final ArrayMap<String, String> getLogicMap(){
		return logicMap;
	}
	
	public final ArrayMap<String, String> getProcessMap(){
		return processMap;
	}

	public final ArrayMap<String, String> getGroupMap() {
		return groupMap;
	}
	
	public final String getReassignGroupIndex() {
		return reassignGroupIndex;
	}
	
	public final void setReassignGroupIndex(String reassignGroupIndex) {
		// Example: with groupMap keys A and B, setting C passes the message key and C to
		// ExceptionGW.filterMessage and leaves the previous value in place.
		if(!groupMap.containsKey(reassignGroupIndex)){
			ExceptionGW.filterMessage("assign.code.not.in.group.code.list", new String[]{reassignGroupIndex});
		}else{
			this.reassignGroupIndex = reassignGroupIndex;
		}
	}
}
