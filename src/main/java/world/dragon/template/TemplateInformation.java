/*
 * Compiled template that renders a value map to a string or streams it to an output stream or
 * writer; it counts as valid unless a subclass overrides isValidTemplate.
 */
package world.dragon.template;

import java.io.OutputStream;
import java.io.Writer;

import world.dragon.lang.Destroyable;

/**
 * 封装模版源和模版在特定模版处理器中的模版信息
 *
 *
 */
public abstract class TemplateInformation implements Destroyable{
	public boolean isValidTemplate(){return true;}
	public abstract String convert(Object map);
	public abstract void process(Object map,OutputStream out)throws Exception;
	public abstract void process(Object map,Writer out)throws Exception;
}
