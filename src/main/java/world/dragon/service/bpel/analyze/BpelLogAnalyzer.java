/*
 * Runs a log analysis in two passes through a BpelLogAdviser. parse reads one file or the matching
 * files of a directory, joins continuation lines to the start line before them, and hands each
 * finished entry, with its time and a thread key, to the adviser. analyze then walks the adviser's
 * aggregate records and joins each record's stored rows. From them it derives start and end time,
 * an exception message and normal/error counts, runs the attribute extractors, and hands the
 * record to createThreadLog.
 */
package world.dragon.service.bpel.analyze;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Pattern;

import world.dragon.lang.Constant;
import world.dragon.lang.ObjectFinalizer;
import world.dragon.lang.ResourceContext;
import world.dragon.util.ISelector;
import world.dragon.util.ISheet;
import world.dragon.util.MapDelegateSelector;

public final class BpelLogAnalyzer {
	
	/******************************/
	//PARAMETER NAME
	/******************************/
	public final static String LOG_DATE="LOG_DATE";
	public final static String LOG="LOG";
	
	public final static String START_TIME="START_TIME";
	public final static String END_TIME="END_TIME";
	public final static String EXCEPTION_MESSAGE="EXCEPTION_MESSAGE";
	public final static String CNT_NORMAL="CNT_NORMAL";
	public final static String CNT_ERROR="CNT_ERROR";
	
	public final static String ATTR1="ATTR1";
	public final static String ATTR2="ATTR2";
	public final static String ATTR3="ATTR3";
	public final static String ATTR4="ATTR4";
	public final static String ATTR5="ATTR5";
	public final static String ATTR6="ATTR6";
	public final static String ATTR7="ATTR7";
	public final static String ATTR8="ATTR8";
	public final static String ATTR9="ATTR9";
	public final static String ATTR10="ATTR10";

	public final static String EXT1="EXT1";
	public final static String EXT2="EXT2";
	public final static String EXT3="EXT3";
	
	/***************************/
	//INSTANCE
	/***************************/
	final BpelLogAdviser adviser;
	final BpelLogAttrExtractor extractor[];
	public BpelLogAnalyzer(BpelLogAdviser adviser,BpelLogAttrExtractor[] extractor){
		this.adviser=adviser;
		this.extractor=extractor;
	}

	/***************************/
	//PARSE : QUICK PARSE ANALYZE
	//	  Analuzing quickly a lot of log
	/***************************/
	boolean parseGoingon=true;
	/**
	 * Shared by parse and parseFile across all files of one run: reading stops when the flag is
	 * false, and the counters hold non-empty lines and start lines.
	 */
	long iParseLineTotal=0;
	long iParseLineTarget=0;
	public final void parse(File file,final String pattern){
		parseGoingon=true;
		iParseLineTotal=0;
		iParseLineTarget=0;

		adviser.fireParseStart();
		// Pattern.matches tests the whole file name, and files are read in listFiles order, which
		// Java does not guarantee.
		if(file.isDirectory()){
			FileFilter filter=new FileFilter(){
				public boolean accept(File pathname){
					if(Pattern.matches(pattern,pathname.getName()))return true;
					return false;
				}
			};
			File[] files=file.listFiles(filter);
			for(int i=0, length=files.length;i<length&&parseGoingon;i++){
				File elm=files[i];
				parseFile(elm);
			}
		}else{
			parseFile(file);
		}
		if(parseGoingon)adviser.fireParseComplete();
	}
	private final void parseFile(File file){
		BufferedReader reader=null;
		String line=null;
		String time=null;
		String thread=null;
		StringBuffer log=new StringBuffer();
		ISelector selector=null;
		try{
			adviser.info("start file:"+file.getName());
			selector=MapDelegateSelector.getInstance(null);
			reader=new BufferedReader(new InputStreamReader(new FileInputStream(file),"KSC5601"));
			while(reader.ready()&&parseGoingon){
				line=reader.readLine();
				if(line==null||line.length()==0)continue;
				iParseLineTotal++;
				// A start line first flushes the entry collected so far and then resets state; on
				// the first start line thread is still null, so nothing is emitted.
				if(adviser.isLogStart(line)){
					//해당 라인이 신규로시작됐음을 의미하므로 스레드 로그데이터 추출.
					fireMessageFound(thread,time,log);
					time=thread=null;
					log.setLength(0);
					
					// Characters 1 to 19 lie between the brackets that isLogStart found at 0 and
					// 20.
					time=line.substring(1,20);
					int start=line.indexOf("{",30);
					// With no brace the thread stays null, so the continuation lines that follow
					// are collected but dropped at the next flush.
					if(start<0){
						adviser.warn("no thread start index:"+line);continue;
					}
					int end=line.indexOf("}",start);
					if(end<0){
						adviser.warn("no thread end index:"+line);continue;
					}
					thread=line.substring(start+1,end);
					log.append(line.substring(end+1));
					iParseLineTarget++;
					// Checked only on start lines, so a multiple of 10000 reached on a
					// continuation line gives no report.
					if(iParseLineTotal%10000==0) adviser.fireReachRap(iParseLineTotal,iParseLineTarget);
				}else{
					log.append("\r\n");
					log.append(line);
				}
			}
			//마지막 로그도 추출.
			if(parseGoingon)fireMessageFound(thread,time,log);
		}catch(Throwable thw){
			adviser.fireParseError(thw);
		}finally{
			ObjectFinalizer.close(reader);
			ObjectFinalizer.close(selector);
		}
	}
	/**
	 * Drops entries without a thread or rejected by isValidLog; the adviser gets both the raw
	 * thread and the filterThreadName key.
	 */
	private final void fireMessageFound(String thread,String time,StringBuffer log){
		if(thread!=null){
			String sLogCompose=log.toString();
			if(adviser.isValidLog(sLogCompose)){
				String threadKey=adviser.filterThreadName(thread,sLogCompose);
				adviser.fireMessageFound(thread,threadKey,time,sLogCompose);
			}
		}
	}
	/***************************/
	//ANALYZE : ROW DATA ANALYZE
	//	  Analuze row data(log),
	//	  Thread can have a many row log data, refer thread pool. 
	/***************************/
	final ArrayList<BpelLogAttrExtractor> extractors=new ArrayList<BpelLogAttrExtractor>();
	public final void analyze(){
		adviser.fireAnalyzeStart();
		adviser.info("start analyze");
		
		BpelLogAnalyzeInfo info=adviser.getInfo();
		// Rebuilt each run: the constructor's extractors first, then those built from the
		// adviser's info.
		extractors.clear();
		if(extractor!=null){
			for(BpelLogAttrExtractor ex:extractor){
				extractors.add(ex);
			}
		}
		info.setupBpelLogAttrExtractor(extractors);

		ISheet sheet=null;
		try{
			sheet=adviser.createAggregateTarget();
			sheet.open();
			int length=sheet.getRecordCnt();
			int count=0;
			while(sheet.next()){
				processTargetThread(sheet);
				if((++count)%100==0)adviser.info("complete:".concat(String.valueOf(count)).concat("/").concat(String.valueOf(length)));
			}
			sheet.endRead();
		}catch(Throwable thw){
			// On failure fireAnalyzeComplete is skipped, though finally still closes the sheet.
			adviser.fireAnalyzeError(thw);
			return;
		}finally{
			ObjectFinalizer.close(sheet);
			sheet=null;
		}

		adviser.fireAnalyzeComplete();
	}
	/*****************/
	//CLASS METHOD
	/*****************/
	private final void processTargetThread(ISelector selector){
		ISheet elmList=null;
		StringBuffer buff=null;

		try{
			buff=(StringBuffer)ResourceContext.getAppendable();
			buff.setLength(0);
			elmList=adviser.getAggregateList(selector);

			String start=null,end=null;
			elmList.open();
			while(elmList.next()){
				String time=elmList.getParameter(LOG_DATE);
				String log=elmList.getParameter(LOG);
				buff.append(time);
				buff.append('\t');
				buff.append(log);
				buff.append('\r');
				buff.append('\n');
				
				// start keeps the first row's time and end the last, in the order the list returns
				// rows.
				if(start==null)start=time;
				end=time;
			}
			elmList.endRead();
			// A record without rows sets nothing and never reaches createThreadLog.
			if(buff.length()>0){
				String logAggregate=buff.toString();
				selector.setParameter(START_TIME,start);
				selector.setParameter(END_TIME,end);
				selector.setParameter(LOG,logAggregate);
				// logAggregate must be taken before this call, since extractException clears and
				// refills buff.
				String exceptionMessage=extractException(buff,logAggregate);
				selector.setParameter(EXCEPTION_MESSAGE,exceptionMessage==null?Constant.BLANK_STRING:exceptionMessage);
				// A blank exception message still counts as an error; only null counts as normal.
				selector.setObject(CNT_NORMAL,exceptionMessage==null?1:0);
				selector.setObject(CNT_ERROR,exceptionMessage==null?0:1);
				for(BpelLogAttrExtractor ex:extractors){
					ex.extract(selector,logAggregate);
				}
				adviser.createThreadLog(selector);
			}
		}catch(Throwable thw){thw.printStackTrace();adviser.error(thw.toString());
		}finally{
			ResourceContext.recycleAppendable(buff);
			ObjectFinalizer.close(elmList);
			elmList=null;
		}
	}
	/**
	 * Returns null when the text has no Exception and blank when no "at " follows it. Otherwise it
	 * returns the text from ten characters past the match up to that "at ", with CR and LF dropped
	 * and tabs turned into spaces. For "IOException: bad", a newline, a tab and "at x", the match
	 * is at 2 and "at " at 18. Copying starts at 12, and the result is " bad ".
	 */
	final String extractException(StringBuffer buff,String in){
		int idx1=in.indexOf("Exception");
		if(idx1<0)return null;
		int idx2=in.indexOf("at ",idx1);
		if(idx2<0)return Constant.BLANK_STRING;
		
		buff.setLength(0);
		final int length0=idx2;
		char elm;
		for(int i=idx1+10;i<length0;i++){
			elm=in.charAt(i);
			switch(elm){
			case 13:
			case 10:break;
			case 9:buff.append(' ');break;
			default:buff.append(elm);
			}
		}
		return buff.toString();
	}
}
