/*
 * Turns INI-style text into a list of INIEntry sections plus a shared map of constants. The static
 * parse method joins backslash-continued lines, trims each line and dispatches on its first
 * character: a backquote, quote or '#' marks a comment, '@' starts a module, ';' defines a
 * constant and anything else is an attribute of the current module. Each handler updates this
 * object's state, then forwards the event to the caller's listener; the buffer field exists only
 * between eventStart and eventEnd.
 */
package world.dragon.util;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import world.dragon.lang.Constant;
import world.dragon.lang.ResourceContext;
import world.dragon.logging.CommonLogGW;
import world.dragon.template.CommonTemplateUtil;
import world.dragon.template.TemplateProcessListener;

/** ini 形式の情報へのアクセスを提供します。
 */
public final class INIParseInfo{
	/** INI形式を解析してINIParseInfoを返します。listenerはnullでも構いません。
	 * @param content INI形式の文字列
	 * @param globalMap
	 * @param listener
	 * @return INIParseInfo
	 * @throws Exception
	 */
	public static final INIParseInfo parse(final String content, final Map globalMap, final INIParseEventListener listener) throws Exception{
		final INIParseInfo result = new INIParseInfo(globalMap,listener);
		final BufferedReader reader = new BufferedReader(new StringReader(content));
		String line = null;
		StringBuffer buffer = null;
		try{
			buffer = ResourceContext.getAppendable();
			result.eventStart();
			while(reader.ready()){
				line = reader.readLine();
				if(line == null)return result;
				if(line.length() == 0)continue;
				// A line ending in a backslash is held, backslash kept, with a line separator; the
				// next line not ending in one is appended and the joined text is handled as one
				// line. Empty lines are skipped before this check, so they do not end a
				// continuation.
				if(line.endsWith("\\")){
					buffer.append(line);
					buffer.append(Constant.NEW_LINE_CHARS);
					continue;
				}
				if(buffer.length() > 0){
					buffer.append(line);
					line = buffer.toString();
					buffer.setLength(0);
				}
				line = line.trim();
				if(line.length() == 0)continue;
				switch(line.charAt(0)){
				case '`':
				case '\'':
				case '#':
					result.eventComment(line.substring(1));break;
				case '@':
					result.eventStartModule(line.substring(1));break;
				case ';':
					result.eventConstant(line.substring(1));break;
				default:{
					result.eventAttr(line);break;
				}
				}//switch
			}
		}catch(final Throwable thw){
			// Any throwable, from reading, a handler or the listener, is stored as the parse error
			// and the partial result is returned; the finally block still fires eventEnd.
			result.eventParseError(thw);
			return result;
		}finally{
			ResourceContext.recycleAppendable(buffer);
			result.eventEnd();
		}
		return result;
	}

	final INIParseEventListener other;
	final List<INIEntry> entry;
	final Map<String,String> defaultMap;
	/**
	 * Set by the first '@' line; from then on constants are refused.
	 */
	boolean startModule = false;
	StringBuffer buffer = null;
	INIEntry currentEntry = null;
	Throwable error;
	protected INIParseInfo(final Map<String,String> map,final INIParseEventListener listener){
		this.error = null;
		this.entry = new ArrayList<INIEntry>();
		this.other = (listener == null ? new INIParseEventListenerAdapter(){} : listener);
		this.defaultMap = new HashMap<String,String>();
		if(map != null)this.defaultMap.putAll(map);
	}
	/**
	 * Splits element at the first unescaped '=', where a backslash makes the next character
	 * literal: "a\=b=c\d" gives key "a=b" and value "cd". Without '=' the whole text is the value
	 * and key stays null. Key and value then go through CommonTemplateUtil.transferString with
	 * defaultMap and the "${" "}" delimiters, and the output read back from buffer is put into
	 * map, replacing an earlier value for the same key.
	 */
	private final void appendMap(final Map<String,String> map,final String element)
	throws Exception{
		String key = null;
		String value = null;
		buffer.setLength(0);
		final int length = element.length();
		int i = 0;
		for(;i < length;i++){
			char elm = element.charAt(i);
			if(elm == '='){
				key = buffer.toString();
				buffer.setLength(0);
				i++;
				break;
			}
			if(elm == '\\')elm = element.charAt(++i);
			buffer.append(elm);
		}
		for(;i < length;i++){
			char elm = element.charAt(i);
			if(elm == '\\')elm = element.charAt(++i);
			buffer.append(elm);
		}
		value = buffer.toString();
		buffer.setLength(0);
		final TemplateProcessListener listener = CommonTemplateUtil.createStringBufferTemplateProcessListener(buffer);
		CommonTemplateUtil.transferString(listener, key, defaultMap, "${", "}", true);
		key = buffer.toString();
		buffer.setLength(0);
		CommonTemplateUtil.transferString(listener, value, defaultMap, "${", "}", true);
		value = buffer.toString();
		buffer.setLength(0);
		map.put(key, value);
	}
	public final List<INIEntry> getEntry(){
		return Collections.unmodifiableList(entry);
	}
	/**
	 * Returns the live map, not a copy.
	 */
	public final Map<String,String> getDefaultMap(){
		return this.defaultMap;
	}

	public final void eventStart(){
		startModule = false;
		buffer = new StringBuffer();
		other.eventStart();
	}
	public final void eventConstant(final String prop)
	throws Exception{
		if(startModule){
			CommonLogGW.debug(ResourceContext.getBundledMessage("ini.syntax.violation.constant.location", prop));
			other.warn(INIParseEventListener.WARN_CONSTANT_LOCATION_VIOLATION, prop);
			return;
		}
		appendMap(defaultMap,prop);
		other.eventConstant(prop);
	}
	public final void eventStartModule(final String module)
	throws Exception{
		startModule = true;
		if(currentEntry != null)entry.add(currentEntry);
		buffer.setLength(0);
		CommonTemplateUtil.transferString(buffer, module, defaultMap, "${", "}", true);
		// The entry copies defaultMap as it is now; constants after the first module are refused,
		// so this copy already holds all of them.
		currentEntry = new INIEntry(buffer.toString(),defaultMap);
		other.eventStartModule(module);
	}
	public final void eventAttr(final String prop)
	throws Exception{
		// An attribute before any '@' line has no section; it is logged, reported as
		// WARN_MODULE_ATTRIBUTE_LOCATION_VIOLATION and dropped.
		if(currentEntry == null){
			CommonLogGW.debug(ResourceContext.getBundledMessage("ini.syntax.violation.module.attribute.location", prop));
			other.warn(INIParseEventListener.WARN_MODULE_ATTRIBUTE_LOCATION_VIOLATION,prop);
			return;
		}
		appendMap(currentEntry.getMap(),prop);
		other.eventAttr(prop);
	}
	public final void eventComment(final String comment){
		other.eventComment(comment);
	}
	public final void eventEnd(){
		if(currentEntry != null)entry.add(currentEntry);
		buffer = null;
		other.eventEnd();
	}
	public final void eventParseError(final Throwable thw){
		this.error = thw;
		other.eventParseError(thw);
	}
	public final boolean isValidInfo(){return this.error == null;}
	public final Throwable getErrorStack(){return this.error;}
}
