/*
 * Renders one parsed FreeMarker template against a mapping object, producing a String, bytes on an
 * OutputStream, or text on a Writer. Both the String and stream paths end in process(Object,
 * Writer), which builds a processing environment, stores the mapping under
 * TemplateUtilities.ROOT_MAPPING so template-side code can read it back, and rethrows template and
 * I/O failures as RuntimeException. The stream path goes through StreamWriterWrapper, which
 * encodes text with the template's own encoding and flushes but does not close the caller's
 * stream. A static block registers a configuration switch that, when true, prints the template and
 * mapping to standard output before each render.
 */
package world.dragon.template.freemarker;

import freemarker.core.Environment;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.Writer;

import world.dragon.lang.ObjectFinalizer;
import world.dragon.lang.ResourceContext;
import world.dragon.template.TemplateInformation;
import world.dragon.util.CommonConfigure;
import world.dragon.util.Descripter;

public final class FreemarkerTemplateInformation extends TemplateInformation{
	
	static{
		// Registered with default "false"; process(Object, Writer) reads it on every call, so
		// turning it on at runtime affects the next render without a rebuild.
		CommonConfigure.regist("echo.freemarker.template.process", "false", "echo.freemarker.template.process.desc");
	}
	
	//---核心聚合对象
	final Template template;
	//FreeMarker的模板
	FreemarkerTemplateInformation(Template tpl){
		template = tpl;
	}
	
	/**
	 * 转换为{@link #template}为字符串
	 * @param mapping 转换使用的映射数据
	 * @return 转换后的字符串,<code>null</code> 不可能为空
	 */
	public final String convert(Object mapping){
		StringWriter out = null;
		try {
			out = new StringWriter();
			// The whole output is buffered in memory and returned, so a template that renders
			// nothing yields an empty string, not null.
			process(mapping, out);
			return out.toString();
		}finally{
			ObjectFinalizer.close(out);
		}
	}
	
	/**
	 * 转换为{@link #template}为字符串并输入到流 <code>out</code>中
	 * 调用{@link java.io.OutputStream#flush()}
	 * @param mapping 映射数据
	 * @param out 输出流
	 * @throws Exception 不可预知
	 */
	public final void process(Object mapping, OutputStream out)
			throws Exception {
	    Writer writer = null;
	    try{
	    	// The byte encoding is the one the template was created with (the charset passed to
	    	// FreemarkerTemplateProcessor.make), so output bytes match the template's declared
	    	// encoding.
	    	writer = new StreamWriterWrapper(out, template.getEncoding());
	    	process(mapping, writer);
	    	// Needed because process(Object, Writer) never flushes; the close in the finally block
	    	// does nothing to the stream, so the caller still owns and must close it.
	    	writer.flush();
	    }finally{
	    	ObjectFinalizer.close(writer);
	    }
	}
	
	public void destroy(){
		
	}
	
	/**
	 * 
	 * <p>
	 * 转换为{@link #template}输出并输入到 <code>writer</code>写入器中
	 * </p>
	 * 不会调用 <code>writer.flush</code>
	 * @param mapping  映射数据
	 * @param writer 输出写入器
	 */
	public final void process(Object mapping, Writer writer) {
		// Read per call rather than cached, so the debug echo follows the current configuration
		// value.
		boolean ECHO = CommonConfigure.getBoolean("echo.freemarker.template.process");
		try {
			if(ECHO){
				System.out.println("template:" + template.toString());
				System.out.println("mapping:" + Descripter.makeDescription(mapping));	
			}
			
			Environment env = template.createProcessingEnvironment(mapping, writer);
			// Must be set before env.process() so directives and methods running during processing
			// can get the raw mapping via TemplateUtilities.getRootMapping.
			env.setCustomAttribute(TemplateUtilities.ROOT_MAPPING, mapping);
			env.process();
		}catch (TemplateException e) {
			// Checked template and I/O exceptions become unchecked ones whose message names the
			// template, so callers need no throws clause.
			throw new RuntimeException(ResourceContext.getBundledMessage("template.process.template.error", template.toString()), e);
		}catch(IOException e){
			throw new RuntimeException(ResourceContext.getBundledMessage("template.process.io.error", template.toString()), e);
		}
	}
	
	/**
	 * 流包装写入器
	 * @see java.io.Writer
	 */
	static class StreamWriterWrapper extends Writer{
		final OutputStream out;
		final String charset;
		StreamWriterWrapper(OutputStream output, String charset){
			out = output;
			this.charset = charset;
		}
		public void close() throws IOException {
			/**
			* this writer don't close wrapped stream <code>out</code>.
			 */
			
		}

		public void flush() throws IOException {
			this.out.flush();
		}
		public void write(char[] cbuf, int off, int len) throws IOException {
			String src = new String(cbuf, off, len);
			out.write(src.getBytes(charset));
		}
		
		public void write(String text) throws IOException{
			// A null string writes nothing rather than failing.
			if(text == null){
				return;
			}
			out.write(text.getBytes(charset));
		}
		
	}
}
