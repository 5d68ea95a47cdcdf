/*
 * Single global registry of template processors keyed by name, with one default processor. A
 * caller picks a processor by id, where null means the default, or by the name stored in the
 * current thread's attribute. That processor then compiles or fetches a cached template, which
 * converts a map. A missing processor is reported through ExceptionGW.
 */
package world.dragon.template;

import java.io.InputStream;
import java.io.Reader;

import world.dragon.lang.ExceptionGW;
import world.dragon.lang.ThreadAttribute;
import world.dragon.util.ArrayMap;

/**
 * 系统统一处理模板处理工作的工厂，只应由一个TemplateProcessorFactory实例控制全局
 *
 *
 */
public final class TemplateProcessorFactory {
	/**
	 * Setting the system property echo.template.processing to true prints each processor choice.
	 */
	private static final boolean ECHO = System.getProperty("echo.template.processing", "false").equalsIgnoreCase("true");
	public static final String TEMPLATE_PROCESSOR_NAME = TemplateProcessorFactory.class.getName().concat(".template.processor");
	public static final String INNER_PROCESSOR_NAME = "~inner.processor~";
	static {
		ThreadAttribute.regist(TEMPLATE_PROCESSOR_NAME, "thread.attribute.index.template.processor.factory.processor.name");
	}
	public static TemplateProcessorFactory getFactory(){
		return factory;
	}
	private final static TemplateProcessorFactory factory = new TemplateProcessorFactory();
	private final ArrayMap<String,TemplateProcessor> processorMap = new ArrayMap<String,TemplateProcessor>();
	private TemplateProcessorFactory(){}
	private TemplateProcessor defaultTemplateProcessor = null;
	public final TemplateProcessor getDefaultTemplateProcessor() {
		return defaultTemplateProcessor;
	}
	/**
	 * The new processor always becomes the default, but if its name is already registered, the map
	 * keeps the older entry.
	 */
	public final void setDefaultTemplateProcessor(TemplateProcessor processor) {
		this.defaultTemplateProcessor = processor;
		registProcessor(processor);
	}
	/**
	 * The first registration of a name wins; later ones are ignored, not replaced.
	 */
	public final void registProcessor(TemplateProcessor processor){
		if(this.processorMap.containsKey(processor.getName()))
			return;
		this.processorMap.put(processor.getName(),processor);
	}
	
	//convert
	public final String convert(String templateId, InputStream in,
			String charset, Object map)throws Exception {
		return convert(null, templateId, in, charset, map);
	}
	public final String convert(String processorId, String templateId,
			InputStream in, String charset, Object map)throws Exception {
		TemplateInformation information = this.create(processorId,templateId, in, charset);
		return information.convert(map);
	}
	//create
	public final TemplateInformation create(String processorId,String templateId, InputStream in,
			String charset)throws Exception {
		return lookup(processorId).create(templateId, in, charset);
	}
	public final TemplateInformation create(String processorId,String templateId, String raw,
			String charset)throws Exception {
		return lookup(processorId).create(templateId, raw, charset);
	}
	public final TemplateInformation create(String processorId,String templateId, Reader reader,
			String charset)throws Exception {
		return lookup(processorId).create(templateId, reader, charset);
	}
	public final String convert(String raw,
			String charset, Object map) {
		return convert(null,raw, charset, map);
	}
	/**
	 * Uses the thread's processor rather than the default, and caches under templateId. With the
	 * base processor, a null templateId recompiles on every call.
	 */
	public String convert(String templateId, String raw,
			String charset, Object map) {
		TemplateInformation information = this.create(templateId, raw, charset);
		return information.convert(map);
	}
	public final TemplateInformation create(String templateId, String raw,
			String charset) {
		return lookup().create(templateId, raw, charset);
	}
	/**
	 * Takes the processor name from this thread's attribute; if it is absent, the null id selects
	 * the default processor.
	 */
	public final TemplateProcessor lookup(){
		Object id = ThreadAttribute.getAttribute(TEMPLATE_PROCESSOR_NAME);
		return lookup((id == null)?null:id.toString());
	}
	/**
	 * When nothing matches, the error goes to ExceptionGW, and null is returned if that call
	 * returns.
	 */
	public final TemplateProcessor lookup(String id){
		TemplateProcessor processor = search(id);
		if(ECHO && processor != null)
			System.out.println("choose template processor:".concat(processor.getName()).concat("/").concat(processor.getClass().getName()));
		if(processor == null)
			ExceptionGW.filterMessage("cannot.find.processor", new String[]{String.valueOf(id)});
		return processor;
	}
	/**
	 * Unlike lookup, this neither echoes nor reports a missing processor.
	 */
	public final TemplateProcessor search(String id){
		return (id == null)?this.defaultTemplateProcessor:this.processorMap.get(id);
	}
	/**
	 * Returns only an already cached template; nothing is compiled here.
	 */
	public final TemplateInformation lookupTemplate(String processorId,String templateId){
		TemplateProcessor processor = this.lookup(processorId);
		return processor.lookup(templateId);
	}
}
