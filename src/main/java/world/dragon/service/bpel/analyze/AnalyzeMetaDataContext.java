/*
 * Keeps one process-wide registry of BpelLogAnalyzeInfo entries keyed by info name, reached
 * through getContext(). Entries are added, replaced and removed one at a time, or loaded from and
 * stored to XML as a whole. Apart from removeAllAnalyzeInfo, these changes broadcast a
 * LogAnalyzeEvent when that event type is available. Every change and every publishInfos copy
 * holds the lock on infos.
 */
package world.dragon.service.bpel.analyze;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import world.dragon.common.digest.xml.XMLSerializer;
import world.dragon.common.digest.xml.XMLSerializerDelegator;
import world.dragon.event.BroadcastEventBroker;
import world.dragon.lang.Constant;
import world.dragon.lang.ExceptionGW;
import world.dragon.util.ArrayMap;

public final class AnalyzeMetaDataContext {
	private final static AnalyzeMetaDataContext context=new AnalyzeMetaDataContext();
	public final static AnalyzeMetaDataContext getContext(){
		return context;
	}
	
	private final ArrayMap<String,BpelLogAnalyzeInfo> infos;
	private AnalyzeMetaDataContext(){
		this.infos=new ArrayMap<>();
	}
	public final int size(){
		synchronized(infos){
			return infos.size();
		}
	}
	public final void publishInfos(ArrayMap<String,String> map){
		synchronized(infos){
			int length=infos.size();
			for(int i=0;i<length;i++){
				String name=infos.getKeyByIndex(i);
				BpelLogAnalyzeInfo info=infos.getValueByIndex(i);
				map.put(name,info.getStringAttribute(BpelLogAnalyzeInfo.KEY_INFO_DESC));
			}
		}
	}
	/**
	 * Appends the stored instances themselves, not clones, so edits made through the list change
	 * the registry's entries.
	 */
	public final void publishInfos(List<BpelLogAnalyzeInfo> list){
		synchronized(infos){
			int length=infos.size();
			for(int i=0;i<length;i++){
				BpelLogAnalyzeInfo info=infos.getValueByIndex(i);
				list.add(info);
			}
		}
	}
	
	public final void store(OutputStream out){
		XMLSerializer.getSerializer().serialize(infos,out,"map",Constant.FILE_ENCODING);
	}
	/**
	 * Without append the registry is emptied first; with it, loaded entries replace existing ones
	 * of the same name. One event of type 1 follows.
	 */
	public final void load(InputStream in,boolean append){
		@SuppressWarnings("unchecked")
		Map<String,BpelLogAnalyzeInfo> map=XMLSerializerDelegator.loadFromStream(in,Map.class);
		synchronized(this.infos){
			if(!append)this.infos.clear();
			infos.putAll(map);
			if(LogAnalyzeEvent.isAvailable()){
				LogAnalyzeEvent event=new LogAnalyzeEvent(1);
				BroadcastEventBroker.getInstance().broadcast(event);
			}
		}
	}
	
	/**
	 * A missing name is reported through ExceptionGW and nothing is stored; otherwise a clone is
	 * stored, so the caller keeps a separate instance.
	 */
	public final void addAnalyzeInfo(BpelLogAnalyzeInfo source){
		final String name=source.getStringAttribute(BpelLogAnalyzeInfo.KEY_INFO_NAME);
		if(name==null){
			ExceptionGW.filterMessage(-1,"info.name.cannot.be.null",new String[]{String.valueOf(source)});return;
		}
		synchronized(infos){
			final BpelLogAnalyzeInfo info=(BpelLogAnalyzeInfo)source.clone();
			BpelLogAnalyzeInfo before=infos.put(name,info);
			if(LogAnalyzeEvent.isAvailable()){
				// Type 2 for a new name and 3 for a replacement, whose previous value goes out as
				// old-meta-data.
				final int eventType=before==null?2:3;
				LogAnalyzeEvent event=new LogAnalyzeEvent(eventType);
				event.setAttribute("target-meta-data",info);
				event.setAttribute("old-meta-data",before);
				BroadcastEventBroker.getInstance().broadcast(event);
			}
		}
	}
	public final void removeAllAnalyzeInfo(){
		synchronized(infos){
			infos.clear();
		}
	}
	public final void removeAnalyzeInfo(String infoName){
		synchronized(infos){
			BpelLogAnalyzeInfo info=infos.remove(infoName);
			if(LogAnalyzeEvent.isAvailable()){
				// Type 4 when an entry was removed and 5 when the name was absent; the Throwable
				// captures the caller's stack for listeners.
				final int eventType=info==null?5:4;
				LogAnalyzeEvent event=new LogAnalyzeEvent(eventType);
				event.setAttribute("target-name",infoName);
				event.setAttribute("target-meta-data",info);
				event.setAttribute("old-caller-stack",new Throwable(infoName));
				BroadcastEventBroker.getInstance().broadcast(event);
			}
		}
	}
	/**
	 * An unknown name returns null and broadcasts the same type 5 event that removeAnalyzeInfo
	 * sends for an absent name.
	 */
	public final BpelLogAnalyzeInfo lookup(String infoName){
		BpelLogAnalyzeInfo info=infos.get(infoName);
		if(info==null&&LogAnalyzeEvent.isAvailable()){
			LogAnalyzeEvent event=new LogAnalyzeEvent(5);
			event.setAttribute("target-name",infoName);
			event.setAttribute("old-caller-stack",new Throwable(infoName));
			BroadcastEventBroker.getInstance().broadcast(event);
		}
		return info;
	}
}
