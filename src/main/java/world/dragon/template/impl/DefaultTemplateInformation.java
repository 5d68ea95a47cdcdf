/*
 * Holds raw template text and its charset and renders it by filling "${...}" placeholders from a
 * given object through CommonTemplateUtil. convert returns the whole result as one string. The two
 * process overloads instead stream each piece to a listener, which writes it either to an
 * OutputStream, encoded with the stored charset, or to a Writer. Inside the listeners, write
 * errors go to ExceptionGW.filterThrowable instead of being thrown to the caller.
 */
package world.dragon.template.impl;

import java.io.OutputStream;
import java.io.Writer;

import world.dragon.lang.ExceptionGW;
import world.dragon.template.CommonTemplateUtil;
import world.dragon.template.TemplateInformation;
import world.dragon.template.TemplateProcessListener;

/**
 * (默认模板处理实现)
 */
public final class DefaultTemplateInformation extends TemplateInformation{

	/**
	 * The raw template text, passed unchanged to CommonTemplateUtil on every call.
	 */
	final String source;
	/**
	 * Read only by the OutputStream form of process to turn pieces into bytes; convert and the
	 * Writer form ignore it.
	 */
	final String charset;
	
	/**
	 * Package-private; in this package, DefaultTemplateProcessor.make creates instances.
	 */
	DefaultTemplateInformation(String source , String charset){
		
		this.source = source;
		this.charset = charset;
	}
	
	
	@Override
	public final String convert(Object map) {
		return CommonTemplateUtil.getConvertString(source , map , "${" , "}" , false);
	}
	
	
	public final void process(Object map, OutputStream out)	throws Exception {
		TemplateProcessListenerStream listener = new TemplateProcessListenerStream(out , charset);

		CommonTemplateUtil.transferString(listener ,source ,  map , "${" , "}" , false);
	}
	
	
	static private class TemplateProcessListenerStream implements TemplateProcessListener{

		final OutputStream out;
		final String charset;
		
		TemplateProcessListenerStream(OutputStream out , String charset){
			this.out = out;
			this.charset = charset;
		}
		
		public final void finishProcess() {
		}

		/**
		 * Each piece is encoded on its own with the stored charset, and any failure, including an
		 * unknown charset name, goes to filterThrowable.
		 */
		public final void occurAppendElm(String elm) {
			
			try{
				out.write(elm.getBytes(this.charset));
			}catch(Throwable thw){
				ExceptionGW.filterThrowable(131071, "append error", thw);
			}
			
		}

		public final void startProcess() {
			
		}
		
	}


	@Override
	public void process(Object map, Writer out) throws Exception {
		TemplateProcessListenerWriter listener = new TemplateProcessListenerWriter(out);

		CommonTemplateUtil.transferString(listener ,source ,  map , "${" , "}" , false);		
	}
	
	static private class TemplateProcessListenerWriter implements TemplateProcessListener{

		final Writer out;

		
		TemplateProcessListenerWriter(Writer out){
			this.out = out;
			
		}
		
		public final void finishProcess() {
		}

		public final void occurAppendElm(String elm) {
			
			try{
				// Pieces go to the Writer as text with no encoding step; the Writer decides the
				// bytes.
				out.write(elm);
			}catch(Throwable thw){
				ExceptionGW.filterThrowable(131071, "append error", thw);
			}
			
		}

		public final void startProcess() {
			
		}
		
	}


	public void destroy() {
		
	}
}
