/*
 * Attribute bag describing one analysis setup: its name and description, connection settings,
 * parse patterns, and up to ten regular expressions that fill ATTR1 to ATTR10. clone() copies
 * through the AttrBaseModel copy constructor, which AnalyzeMetaDataContext uses when storing
 * entries. setupBpelLogAttrExtractor turns each non-empty analyze expression into a
 * BpelLogAttrExtractor that BpelLogAnalyzer.analyze applies to every aggregated record.
 */
package world.dragon.service.bpel.analyze;

import java.util.ArrayList;
import java.util.regex.Pattern;

import world.dragon.lang.Constant;
import world.dragon.util.AttrBaseModel;
import world.dragon.util.ISelector;
import world.dragon.util.RegexpUtil;
import world.dragon.util.StringUtils;

public final class BpelLogAnalyzeInfo extends AttrBaseModel implements Cloneable {
	private static final long serialVersionUID = -7534848886940821371L;
	public final static String KEY_INFO_NAME="info-name";
	public final static String KEY_INFO_DESC="info-desc";

	public final static String KEY_CONNECT_DRIVER="connect-driver";
	public final static String KEY_CONNECT_URL="connect-url";
	public final static String KEY_CONNECT_USER="connect-user";
	public final static String KEY_CONNECT_PASSWD="connect-pwd";
	
	public final static String KEY_PARSE_FIND_PATTERN_INDEX="parse-find-pattern-regexp";
	public final static String KEY_PARSE_KEYWORD_PATTERN_INDEX="parse-keyword-pattern-regexp";
	public final static String KEY_PARSE_EXCEPT_PATTERN_INDEX="parse-exception-pattern-regexp";

	public final static String KEY_ANALYZE_ATTRIBUTE_1_INDEX="analyze-attr-1-regexp";
	public final static String KEY_ANALYZE_ATTRIBUTE_2_INDEX="analyze-attr-2-regexp";
	public final static String KEY_ANALYZE_ATTRIBUTE_3_INDEX="analyze-attr-3-regexp";
	public final static String KEY_ANALYZE_ATTRIBUTE_4_INDEX="analyze-attr-4-regexp";
	public final static String KEY_ANALYZE_ATTRIBUTE_5_INDEX="analyze-attr-5-regexp";
	public final static String KEY_ANALYZE_ATTRIBUTE_6_INDEX="analyze-attr-6-regexp";
	public final static String KEY_ANALYZE_ATTRIBUTE_7_INDEX="analyze-attr-7-regexp";
	public final static String KEY_ANALYZE_ATTRIBUTE_8_INDEX="analyze-attr-8-regexp";
	public final static String KEY_ANALYZE_ATTRIBUTE_9_INDEX="analyze-attr-9-regexp";
	public final static String KEY_ANALYZE_ATTRIBUTE_10_INDEX="analyze-attr-10-regexp";

	public BpelLogAnalyzeInfo(){}
	private BpelLogAnalyzeInfo(BpelLogAnalyzeInfo bm){
		super(bm);
	}
	public final void load(BpelLogAnalyzeInfo bm){
		loadFromOther(bm);
	}
	public final BpelLogAnalyzeInfo clone(){
		return new BpelLogAnalyzeInfo(this);
	}
	/**
	 * Default values: the name falls back to no-name and every other key to the blank string.
	 */
	public Object getDefaultAttribute(String key){
		if(KEY_INFO_NAME.equals(key)){
			return "no-name";
		}else{
			return Constant.BLANK_STRING;
		}
	}
	/*************************/
	//BPEL ATTRIBUTE EXTRACTOR
	/*************************/
	public final void setupBpelLogAttrExtractor(ArrayList<BpelLogAttrExtractor> extractors){
		// Extractors are appended in attribute order 1 to 10, after whatever the list already
		// holds, so among extractors writing the same parameter the later one wins.
		_makeExtractor(extractors,KEY_ANALYZE_ATTRIBUTE_1_INDEX,BpelLogAnalyzer.ATTR1);
		_makeExtractor(extractors,KEY_ANALYZE_ATTRIBUTE_2_INDEX,BpelLogAnalyzer.ATTR2);
		_makeExtractor(extractors,KEY_ANALYZE_ATTRIBUTE_3_INDEX,BpelLogAnalyzer.ATTR3);
		_makeExtractor(extractors,KEY_ANALYZE_ATTRIBUTE_4_INDEX,BpelLogAnalyzer.ATTR4);
		_makeExtractor(extractors,KEY_ANALYZE_ATTRIBUTE_5_INDEX,BpelLogAnalyzer.ATTR5);
		_makeExtractor(extractors,KEY_ANALYZE_ATTRIBUTE_6_INDEX,BpelLogAnalyzer.ATTR6);
		_makeExtractor(extractors,KEY_ANALYZE_ATTRIBUTE_7_INDEX,BpelLogAnalyzer.ATTR7);
		_makeExtractor(extractors,KEY_ANALYZE_ATTRIBUTE_8_INDEX,BpelLogAnalyzer.ATTR8);
		_makeExtractor(extractors,KEY_ANALYZE_ATTRIBUTE_9_INDEX,BpelLogAnalyzer.ATTR9);
		_makeExtractor(extractors,KEY_ANALYZE_ATTRIBUTE_10_INDEX,BpelLogAnalyzer.ATTR10);
	}
	private final void _makeExtractor(ArrayList<BpelLogAttrExtractor> extractors,String sourceIndex,final String targetIndex){
		// A missing or blank expression adds no extractor, so that ATTR parameter stays as it was.
		final String exp=(String)getStringAttribute(sourceIndex);
		if(StringUtils.isNull(exp,true))return;
		// Compiled once here and shared by the anonymous extractor. An invalid expression throws
		// PatternSyntaxException, which analyze() does not catch because it calls this setup
		// before its try block.
		final Pattern pattern=Pattern.compile(exp);
		
		extractors.add(new BpelLogAttrExtractor(){
			@Override
			public final void extract(ISelector selector,String log){
				String tempElm=RegexpUtil.find(pattern,log);
				// No match leaves the target parameter untouched rather than clearing it.
				if(tempElm==null)return;
				selector.setParameter(targetIndex,tempElm);
			}
		});
	}
}
