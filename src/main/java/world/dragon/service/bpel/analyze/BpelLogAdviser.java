/*
 * Base class that a log analysis run reports to: the parser and analyzer call its fire methods and
 * logging hooks, and subclasses supply the storage behind createAggregateTarget, getAggregateList
 * and createThreadLog. It also holds the run's BpelLogAnalyzeInfo. It decides which lines start an
 * entry, which entries the exception patterns drop, and how thread names become grouping keys.
 */
package world.dragon.service.bpel.analyze;

import java.util.regex.Pattern;

import world.dragon.util.ArrayMap;
import world.dragon.util.ISelector;
import world.dragon.util.ISheet;
import world.dragon.util.RegexpUtil;
import world.dragon.util.UniqueKey;

public abstract class BpelLogAdviser {
	private final BpelLogAnalyzeInfo info=new BpelLogAnalyzeInfo();
	private Pattern findPattern=null;					//thread로 추출되지 않는 로그를 조합하여 KEY를 생성하기위해 KEY로 할 패턴변수.
	private Pattern keywordPattern=null;				//thread로 추출되지 않는 로그를 조합하여 KEY를 생성하기위해 KEY로 할 패턴을 재조합할 패턴변수.
	private Pattern exceptPatterns[]=null;				//분석대상에서 제외해야할 패턴.
	
	final public void setFindPattern(Pattern findPattern){this.findPattern=findPattern;}
	final public void setKeywordPattern(Pattern keywordPattern){this.keywordPattern=keywordPattern;}
	final public void setExceptPatterns(Pattern[] exceptPatterns){this.exceptPatterns=exceptPatterns;}
	
	public BpelLogAnalyzeInfo getInfo(){
		return info;
	}

	protected BpelLogAdviser(){
		
	}
	/**********************************************/
	//LOG ANALYZE
	/**********************************************/
	public abstract void fireAnalyzeStart();
	public abstract void fireAnalyzeComplete();
	public abstract void fireAnalyzeError(Throwable thw);
	
	
	/**********************************************/
	//LOG PARSE
	/**********************************************/
	public final void fireParseStart(){
		// Clearing first stops keys built in an earlier parse from being reused in this one.
		map.clear();
		doParseStart();
		info("parse start");
	}
	protected abstract void doParseStart();
	public abstract void fireParseComplete();
	public abstract void fireInterruptByUser();
	public abstract void fireParseError(Throwable thw);
	
	//find 패턴으로 찾은 문자열에서 keyword 패턴을 다시 찾고, 없으면 find 패턴 결과를 KEY로 사용함.
	private final ArrayMap<String,String> map=new ArrayMap<String,String>();
	/**
	 * Without a find pattern the raw thread is the key. A match builds
	 * thread:keyword-hit-or-match:uniqueKey and remembers it for that thread. For example, thread
	 * T1 whose entry matches abc with no keyword hit gets T1:abc: plus a unique suffix. Later T1
	 * entries without a match reuse that key, and a thread that never matched yields null.
	 */
	public String filterThreadName(String thread,String log){
		if(findPattern==null)return thread;
		String pattern=RegexpUtil.find(findPattern,log);
		if(pattern!=null){
			String elm=RegexpUtil.find(keywordPattern,pattern);
			elm=thread.concat(":").concat(elm!=null?elm:pattern).concat(":").concat(UniqueKey.getUniqueKey());
			map.put(thread,elm);
		}
		return map.get(thread);
	}
	public abstract void fireMessageFound(String thread,String threadName,String time,String log);
	public void fireReachRap(long total, long rap){
		info("reach:"+String.valueOf(rap)+" / "+String.valueOf(total));
	}

	
	/**********************************************/
	//COMMON MESSAGE
	/**********************************************/
	public abstract void info(String msg);
	public abstract void warn(String msg);
	public abstract void error(String msg);
	
	
	/**********************************************/
	//COMMON UTIL
	/**********************************************/
	public boolean isLogStart(String in){
		// Start lines are at least 30 characters long, with '[' at 0, ']' at 20, a space at 26 and
		// '(' at 27.
		if(in.length()<30) return false;
		return in.charAt(0)=='['&&in.charAt(20)==']'&&in.charAt(27)=='('&&in.charAt(26)==' ';
	}
	public boolean isValidLog(String in){
		// Any exception pattern found anywhere in the entry rejects it; with none set, every entry
		// passes.
		if(exceptPatterns==null)return true;
		for(Pattern pattern:exceptPatterns){
			if(RegexpUtil.find(pattern,in)!=null)return false;
		}
		return true;
	}
	
	/**********************************************/
	//ANALYZE STEP ABSTRACT FACTORY
	/**********************************************/
	public abstract ISheet createAggregateTarget();
	public abstract ISheet getAggregateList(ISelector selector);
	public abstract void createThreadLog(ISelector selector);
}
