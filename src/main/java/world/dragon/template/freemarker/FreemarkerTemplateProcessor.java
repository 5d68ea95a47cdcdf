/*
 * Single JVM-wide FreeMarker processor that owns one Configuration and turns template text into
 * FreemarkerTemplateInformation objects. The static instance is built during class initialization,
 * and its constructor builds the default configuration and registers itself with
 * TemplateProcessorFactory, so load and getProcessor only need to force that initialization. The
 * make overloads converge: byte streams are decoded with InputStreamReader, strings become
 * StringReader, and everything ends in make(String, Reader, Configuration, String), which parses
 * the Template and closes the reader. A null Configuration falls back to the shared one, and
 * shared variables set here apply to every template parsed with it.
 */
package world.dragon.template.freemarker;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.jar.Attributes;

import world.dragon.lang.ObjectFinalizer;
import world.dragon.lang.ResourceContext;
import world.dragon.template.AbstractTemplateProcessor;
import world.dragon.template.TemplateInformation;
import world.dragon.template.TemplateProcessorFactory;
import world.dragon.template.freemarker.model.AssignTemplateModel;
import world.dragon.template.freemarker.model.BeanTemplateModel;
import world.dragon.template.freemarker.model.ContainKeyModel;
import world.dragon.template.freemarker.model.ConvertTimeModel;
import world.dragon.template.freemarker.model.ParseIntegerModel;
import world.dragon.template.freemarker.model.SubStringModel;

/**
 * 
 * <p>
 * {@link FreemarkerTemplateProcessor} 是封装{@link freemarker.template.Configuration}类来
 * 加载模板文本来构造{@link world.dragon.template.TemplateInformation}对象
 * </p>
 * {@link FreemarkerTemplateProcessor}在jvm运行期单例对象
 */
public final class FreemarkerTemplateProcessor extends AbstractTemplateProcessor{

	/**
	 *     唯一表示Freemarker模板解析引擎
	 */
	public static final String ID              = "freemarker";

	/**
	 * Created eagerly when the class initializes, so the factory registration in the constructor
	 * happens exactly once.
	 */
	private final static FreemarkerTemplateProcessor processor = new FreemarkerTemplateProcessor();
	
	/**
	 * <p>
	 * 获取模板转换器单例对象
	 * </p>
	 * @return 模板转换器对象,不可能为<code>null</code>
	 */
	public final static FreemarkerTemplateProcessor getProcessor(){
		return processor;
	}
	
	public final static void load(Attributes attr){
		// Calling getProcessor forces class initialization, which creates and registers the
		// processor.
		getProcessor();
	}
	
	//---核心聚合配置对象
	private final Configuration configuration;
	
	private FreemarkerTemplateProcessor(){
		// The configuration is assigned before registering, so the factory never receives a
		// processor whose configuration is still unset.
		configuration = getDefaultConfiguration();
		TemplateProcessorFactory.getFactory().registProcessor(this);
	}
	
	/**
	 * 获取默认的Freemarker配置对象
	 * 
	 * @return 返回默认的Freemarker配置对象
	 */
	public final Configuration getDefaultConfiguration() {
		// Builds a new Configuration on each call, so callers can get a separate configuration and
		// pass it to the make overloads that take one.
		Configuration conf = new Configuration();
		// Every value handed to templates parsed with this configuration is converted by the
		// TemplateModelWrapper singleton.
		conf.setObjectWrapper(TemplateModelWrapper.getWrapper());
		// Templates call method("name", ...) and the shared dispatcher picks the sub-function by
		// its first argument.
		conf.setSharedVariable("method", TemplateMethodBrokeModel.getModel());
		//~system method variable

		conf.setSharedVariable("containKey",new ContainKeyModel());

		conf.setSharedVariable("formatDate",new ConvertTimeModel());

		conf.setSharedVariable("substring",new SubStringModel());

		conf.setSharedVariable("assign",new AssignTemplateModel());

		conf.setSharedVariable("load",new BeanTemplateModel());

		conf.setSharedVariable("int", new ParseIntegerModel());

		// FreeMarker's classic-compatible mode treats missing or null values leniently instead of
		// failing the render.
		conf.setClassicCompatible(true);

		return conf;

	}

	public final void setSharedVariable(String name, TemplateModel tm){
		configuration.setSharedVariable(name, tm);
	}
	
	public final void setSharedVariable(String name, Object tm) throws TemplateModelException{
		configuration.setSharedVariable(name, tm);
	}
	
	public final void removeSharedVariable(String name){
		// Removal is done by setting the name to a null model.
		configuration.setSharedVariable(name, (TemplateModel) null);
	}
	
	public String getName(){
		return ID;
	}
	
	/**
	 * 把字节流转读取转换为{@link world.dragon.template.TemplateInformation}对象
	 * <p>
	 * 实现方式是利用 {@link java.io.InputStreamReader#InputStreamReader(InputStream, String)}
	 * 转换为<code>charset</code>编码形式的输入流,然后调用{@link #make(String, Reader, String)}构造{@link TemplateInformation} 对象
	 * </p>
	 * 
	 * @param name	模板名称
	 * @param in	输入字节流
	 * @param charset	读取文本的字符编码
	 */
	public final TemplateInformation make(String name, InputStream in, String charset){
		Reader reader = null;
		try{
			// An unknown charset name raises UnsupportedEncodingException here, which is rethrown
			// unchecked with a message naming the charset.
			reader = new InputStreamReader(in, charset);
			return make(name, reader, charset);
		}catch(UnsupportedEncodingException e){
			throw new RuntimeException(ResourceContext.getBundledMessage("charactorset.error", charset), e);
		}finally{
			// Closing the InputStreamReader also closes the caller's InputStream.
			ObjectFinalizer.close(reader);
		}
	}
	
	public final TemplateInformation make(String name, String raw, String charset){
		return make(name, raw, configuration, charset);
	}
	
	public final TemplateInformation make(String name, String raw, Configuration conf, String charset){
		Reader reader = null;
		try{
			reader = new StringReader(raw);
			// A null conf means the processor's shared configuration.
			return make(name, reader, conf == null ? configuration : conf, charset);
		}finally{
			ObjectFinalizer.close(reader);
		}
	}
	
	
	/**
	 * 获取一个模板对象
	 * @param name 模板名称
	 * @param reader 模板内容
	 * @param charset 模板字符编码
	 * @return 返回模板对象
	 */
	public final TemplateInformation make(String name, Reader reader, String charset){
		return make(name, reader, configuration, charset);
	}
	
	public final TemplateInformation make(String name, Reader reader, Configuration conf, String charset){
		Template template = null;
		try {
		    // The charset becomes the template's encoding, which process(Object, OutputStream)
		    // later uses to encode output.
		    template = new Template(name, reader, conf == null ? configuration : conf, charset); 
		} catch (IOException e) {
			throw new RuntimeException(ResourceContext.getBundledMessage("occur.io.exception.during.create.template"), e);
		}finally{
			// The reader is closed whether parsing succeeds or fails, so callers must not reuse
			// it.
			ObjectFinalizer.close(reader);
		}
		return new FreemarkerTemplateInformation(template);
	}
	
}
