package world.dragon.template;

import java.io.IOException;
import java.util.Map;
import java.util.Properties;

import world.dragon.lang.Constant;
import world.dragon.lang.ExceptionGW;
import world.dragon.lang.ResourceContext;
import world.dragon.lang.ThreadAttribute;
import world.dragon.util.ISelector;

public final class CommonTemplateUtil {
	/**
	 * Borrows a buffer, publishes it as this thread's attribute so the shared listener can find
	 * it, and runs the substitution. The finally block removes the attribute and returns the
	 * buffer; src itself comes back only if an IOException escapes.
	 */
	public static final String getConvertString(String src,Object map,String start,String end,boolean retain){
		StringBuffer buffer = null;
		try {
			buffer = ResourceContext.getAppendable();
			ThreadAttribute.setAttribute(BUFFER_LISTENER_KEY,buffer);
			transferString(BUFFER_LISTENER,src,map,start,end,retain);
			return buffer.toString();
		}catch (IOException e) {
			//shall not be here
		}finally{
			ThreadAttribute.removeAttribute(BUFFER_LISTENER_KEY);
			ResourceContext.recycleAppendable(buffer);
		}
		return src;
	}
	static final class StringBufferTemplateProcessListener implements TemplateProcessListener{
		final StringBuffer buffer;

		public StringBufferTemplateProcessListener(StringBuffer buffer){
			this.buffer = buffer;
		}
		public void startProcess() {
			this.buffer.setLength(0);
		}
		public void occurAppendElm(String elm) {
			this.buffer.append(elm);
		}
		public void finishProcess() {}
	}
	public static final TemplateProcessListener createStringBufferTemplateProcessListener(StringBuffer buffer){
		return new StringBufferTemplateProcessListener(buffer);
	}
	public static final void transferString(StringBuffer buffer,String src,Object map,String start,String end,boolean retain)throws IOException{
		transferString(new StringBufferTemplateProcessListener(buffer),src,map,start,end,retain);
	}
	/**
	 * Scans src left to right: it finds the next start marker, then the next end marker after it,
	 * copies the text in between, then writes the value. When the value is missing and retain is
	 * true, it writes the placeholder back instead. An unterminated marker stops the scan, and the
	 * rest is copied as is. Example: "a${x}b" with start "${", end "}" and {x=1} gives "a1b"; with
	 * x missing and retain false it gives "ab".
	 */
	public static final void transferString(TemplateProcessListener buffer,String src,Object map,String start,String end,boolean retain)throws IOException{
		buffer.startProcess();
		if(src==null){
			buffer.finishProcess();
			return;
		}
		int idx1=0,idx2=0,idx3=0;
		String key = null;
		Object value = null;
		while(true){
			idx1=src.indexOf(start,idx3);
			if(idx1<0){
				break;
			}
			idx2=src.indexOf(end,idx1+start.length());
			if(idx2<0){
				break;
			}

			key=src.substring(idx1+start.length(),idx2);
			value=extract(map,key);
			buffer.occurAppendElm(src.substring(idx3,idx1));

			if(value==null){
				if(retain){
					buffer.occurAppendElm(start);
					buffer.occurAppendElm(key);
					buffer.occurAppendElm(end);
				}
			}else{
				buffer.occurAppendElm(value.toString());
			}
			// Values are never rescanned, because the search runs over src and not over the
			// output.
			idx3=idx2+end.length();
		}
		buffer.occurAppendElm(src.substring(idx3));
		buffer.finishProcess();
	}

	/**
	 * Any other target type, including null, yields null, so every placeholder counts as missing.
	 */
	private static final Object extract(Object target, String index) {
		if(target instanceof Properties)
			return ((Properties) target).getProperty(index);
		if(target instanceof Map)
			return ((Map) target).get(index);
		if(target instanceof ISelector)
			return ((ISelector) target).getObject(index);
		return null;
	}
	private static final String BUFFER_LISTENER_KEY = CommonTemplateUtil.class.getName().concat("-stringbuffer");
	//thread safe static object for all STRINGBUFFER
	private static final TemplateProcessListener BUFFER_LISTENER;
	static{
		ThreadAttribute.regist(BUFFER_LISTENER_KEY, "thread.attribute.index.template.util.buffer.listener.key");
		// Stateless listener shared by all threads: each piece goes to the current thread's buffer
		// attribute. If no buffer is set, an error message goes to ExceptionGW and the piece is
		// not appended.
		BUFFER_LISTENER = new TemplateProcessListener() {
			public void startProcess() {}

			public void occurAppendElm(String elm) {
				StringBuffer buffer = ThreadAttribute.getTypedAttribute(BUFFER_LISTENER_KEY, StringBuffer.class);
				if(buffer==null){
					ExceptionGW.filterMessage(-1, "current.thread.did.not.have.buffer.attribute");
					return;
				}
				buffer.append(elm);
			}
			public void finishProcess() {}
		};
	}
	public static final String striptComment(String body,boolean compress){
		if(body == null)
			return Constant.BLANK_STRING;
		final int length = body.length();
		StringBuffer buffer = null;
		try{
			buffer = ResourceContext.getAppendable();
	
			boolean inLineComment=false;
			boolean inBlockComment=false;
			char elm;
			boolean append;
			for(int i=0;i<length;i++){
				elm = body.charAt(i);
				append = true;
				switch(elm){
					case '\t':
					case ' ':
						if(compress){
							if((!inBlockComment&&!inLineComment)&&buffer.length()>0&&buffer.charAt(buffer.length()-1)!=' '){
								buffer.append(' ');
							}
							append=false;
						}
						break;
					case '\n':
					case '\r':
						if(compress){
							if((!inBlockComment&&!inLineComment)&&buffer.length()>0&&buffer.charAt(buffer.length()-1)!=' '){
								buffer.append(' ');
							}
							append=false;
						}
						inLineComment=false;
						break;
					case '-':
						if(i+1<length&&body.charAt(i+1)=='-'){
							inLineComment=true;
						}
						break;
					case '/':
						if(i+1<length&&body.charAt(i+1)=='*'){
							inBlockComment=true;
						}else if(i>0&&body.charAt(i-1)=='*'){
							inBlockComment=false;
							append=false;
						}
						break;
					default:
						break;
				}
				if(!inLineComment&&!inBlockComment&&append){
					buffer.append(elm);
				}
			}
			return buffer.toString();
		}finally{
			ResourceContext.recycleAppendable(buffer);
		}
	}
}
