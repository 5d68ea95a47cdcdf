package world.dragon.common.digest.xml;

import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import world.dragon.lang.ResourceContext;
import world.dragon.logging.CommonLogGW;

/**
 * <p>
 * xml构造解码器对象
 */
@SuppressWarnings("unchecked")
public final class XMLConstructorDecoderFactory {
	
	public static final String CONSTRUCTOR_NODE_NAME = "constructor";
	
	public static final String CONSTRUCTOR_ARG_NODE_NAME = "args";
	
	/**
	 * <p>
	 * 注册一个XML构造器的加工对象
	 *
	 * @param decoder 加工对象
	 */
	public static final void regist(final XMLConstructorDecoder decoder) {
		// Logged before the put, so the message also appears when an earlier decoder for the same
		// type is being replaced.
		CommonLogGW.debug(ResourceContext.getBundledMessage(
				"xml.constructor.decoder.regist", decoder.getType().getName(), decoder.toString()));
		// One decoder per exact class: registering a second decoder for the same type silently
		// replaces the first.
		map.put(decoder.getType(), decoder);
	}
	
	/**
	 * <p>
	 * 获取obj指定的Element对象
	 *
	 * @param doc 目标文档
	 * @param obj 目标对象
	 * @return 生成的Element
	 * @throws Throwable 未注册的类型或转换错误
	 */
	public static final Element getTargetConstructElement(final Document doc, final Object obj) throws Throwable {
		// Lookup is by exact runtime class, with no search of superclasses or interfaces, so a
		// subclass needs its own registration.
		final Object tmp = map.get(obj.getClass());
		if (tmp == null) {
			// Unlike getDecoder, this path throws for an unregistered type instead of returning
			// null.
			throw new RuntimeException("unregist object type:" + obj.getClass().getName());
		}
		final XMLConstructorDecoder decoder = (XMLConstructorDecoder) tmp;
		return decoder.convert(doc, obj);
	}
	
	/**
	 * <p>
	 * 获取obj对应的解析对象，如果没有找到，返回null
	 *
	 * @param obj 目标对象
	 * @return 解码对象，null标识未找到
	 */
	public static final XMLConstructorDecoder getDecoder(final Object obj) {
		return getDecoder(obj.getClass());
	}
	
	/**
	 * <p>
	 * 获取main对应的特定解码对象 如果没找到，返回null
	 *
	 * @param mainType 目标类型
	 * @return 解码对象
	 */
	public static final XMLConstructorDecoder getDecoder(final Class<?> mainType) {
		final Object tmp = map.get(mainType);
		if (tmp == null) {
			return null;
		}
		return (XMLConstructorDecoder) tmp;
	}
	
	
	/**
	 * Shared by all threads. Keys are Class objects from getType(), and values are
	 * XMLConstructorDecoder instances.
	 */
	final static HashMap map = new HashMap();
	
	
}
