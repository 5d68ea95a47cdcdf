package world.dragon.common.digest.xml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * <p>
 * Xml构造加工
 */
public abstract class XMLConstructorDecoder {
	
	/**
	 * 将type类型的对象转换为doc中的Element
	 *
	 * @param doc 目标文档
	 * @param obj 目标对象
	 * @return 生成的Element
	 * @throws Throwable 类型不符或转换错误
	 */
	public Element convert(Document doc, Object obj) throws Throwable {
		// Only an exact runtime-class match is accepted; a subclass of getType() is rejected, not
		// converted.
		if (this.getType().equals(obj.getClass())) {
			return getTargetElement(doc, obj);
		} else {
			throw new RuntimeException("uncomfortable type:" + this.getType().getName() + "/" + obj.getClass().getName());
		}
	}
	
	/**
	 * The class this decoder handles. It is also the key the factory registers it under, so it
	 * must return the same class on every call.
	 */
	protected abstract Class<?> getType();
	
	/**
	 * Called only after convert has checked the class, so implementations may cast obj to
	 * getType() without a further check.
	 */
	protected abstract Element getTargetElement(Document doc, Object obj) throws Throwable;
}
