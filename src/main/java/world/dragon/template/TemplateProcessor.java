/*
 * Contract for a template engine that compiles template sources into TemplateInformation and
 * caches them by template id. The make methods only compile, while create also stores the result,
 * lookup reads the cache, and the two clear methods drop entries. The abstract base implements the
 * caching methods and leaves getName and the three id-taking make methods to subclasses.
 */
package world.dragon.template;

import java.io.InputStream;
import java.io.Reader;

/**
 * 模版处理器，负责提供标志模版处理标识的一番服务，可保存转换处理流程中的信息以优化处理，
 * 反复处理同一个模版时，早先生成转换流程的信息会被保存，不需要重复生成，保存的转换流程信息称为模版信息
 *
 *
 */
public interface TemplateProcessor {
	/**
	 * Name under which the factory registers this processor; a later processor with the same name
	 * is ignored.
	 */
	public String getName();

	/**
	 * 查询保存的模版处理信息
	 * 
	 * @param templateId
	 * @return
	 */
	public TemplateInformation lookup(String templateId);

	/**
	 * 清除缓存的所有模版信息
	 */
	public void clearTemplateCache();

	/**
	 * 清除指定模版信息
	 * 
	 * @param templateId
	 */
	public void removeTemplateCache(String templateId);

	/**
	 *   根据模版源生成模版信息，不保存源的相关信息
	 */
	public TemplateInformation make() throws Exception;
	public TemplateInformation make(InputStream in,String charset);
	public TemplateInformation make(String raw,String charset);
	public TemplateInformation make(Reader reader, String charset);
	/**
	 * The id-taking forms receive the template id, which the base class passes in from create and
	 * sets to null on the plain make calls.
	 */
	public TemplateInformation make(String templateId,InputStream in,String charset);
	public TemplateInformation make(String templateId,String raw,String charset);
	public TemplateInformation make(String templateId,Reader reader,String charset);
	/**
	 *   根据模版源生成模版信息，保存在处理器的缓存中，下次可根据模版ID调用
	 * 
	 * @param templateId
	 * @return
	 */
	public TemplateInformation create(String templateId);
	public TemplateInformation create(String templateId,InputStream in,String charset);
	public TemplateInformation create(String templateId,String raw,String charset);
	public TemplateInformation create(String templateId,Reader reader,String charset);
	/**
	 * 根据缓存的名称生成模版信息，名称在使用后不可变
	 * @param templateId
	 * @param force
	 * @return
	 */
	public TemplateInformation create(String templateId, boolean force);
	public TemplateInformation create(String templateId,InputStream in,String charset,boolean force);
	public TemplateInformation create(String templateId,String raw,String charset,boolean force);
	public TemplateInformation create(String templateId,Reader reader,String charset,boolean force);
}
