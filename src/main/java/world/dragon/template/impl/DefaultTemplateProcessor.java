/*
 * Builds DefaultTemplateInformation objects from template text, and load installs one new instance
 * as the factory's default processor. The stream and reader forms read their source fully into a
 * string and then go through the string form. The name argument is not used by any of the three
 * make forms.
 */
package world.dragon.template.impl;

import java.io.InputStream;
import java.io.Reader;
import java.util.jar.Attributes;

import world.dragon.io.IOUtil;
import world.dragon.template.AbstractTemplateProcessor;
import world.dragon.template.TemplateInformation;
import world.dragon.template.TemplateProcessorFactory;

/**
 * (默认模板处理器实现)
 */
public final class DefaultTemplateProcessor extends AbstractTemplateProcessor {
	
	
	/**
	 * 加载执行
	 * 
	 * @param attr 配置属性
	 */
	static public final void load(Attributes attr){
		DefaultTemplateProcessor processor = new DefaultTemplateProcessor();
		
		TemplateProcessorFactory.getFactory().setDefaultTemplateProcessor(processor);
	
	}
	
	/**
	 * Private, so instances come only through load.
	 */
	private DefaultTemplateProcessor(){
		super();
	}


	public final String getName() {
		// A system property can override the name; otherwise it is "inner.processor".
		return System.getProperty("system.default.template.processor.name" , "inner.processor");
	}

	public final TemplateInformation make(String name, InputStream in, String charset) {
		// The charset both decodes the stream here and is kept in the result to encode output
		// later.
		return this.make(IOUtil.readFullyString(in, charset) , charset);
	}

	public final TemplateInformation make(String name, Reader reader, String charset) {
		// The reader is already decoded, so charset only travels to the result for its byte
		// output.
		return this.make(IOUtil.readFullyString(reader) , charset);
	}


	public final TemplateInformation make(String name, String raw, String charset) {

		return new DefaultTemplateInformation(raw , charset);
	}
	



}
