/*
 * Adapts a subclass's own attribute accessors to the JMX DynamicMBean contract, and inherits
 * notification broadcasting from NotificationBroadcasterSupport. Single reads and writes go to the
 * abstract _getAttribute and _setAttribute. AttributeNotFoundException passes through unchanged,
 * and any other Throwable is first filtered by ExceptionGW and then wrapped in a
 * ReflectionException. The bulk methods loop over the single-attribute calls. Operations are
 * dispatched by reflection through ReflectUtil. The descriptor is fetched from MBeanInfoContext
 * for the runtime class on first use and then kept.
 */
package world.dragon.jmx;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.NotificationBroadcasterSupport;
import javax.management.ReflectionException;

import world.dragon.lang.ExceptionGW;
import world.dragon.lang.ReflectUtil;
import world.dragon.lang.ResourceContext;

public abstract class StandardMBeanAdapter extends NotificationBroadcasterSupport implements DynamicMBean {

	protected StandardMBeanAdapter() {
	}

	/**
	 * Final, so a subclass changes reads only through _getAttribute and always gets the same
	 * exception mapping.
	 */
	public final Object getAttribute(String attribute) throws AttributeNotFoundException, MBeanException, ReflectionException {
		try {
			return _getAttribute(attribute);
		} catch (AttributeNotFoundException anfe) {
			throw anfe;
		} catch (Throwable e) {
			throw new ReflectionException(ExceptionGW.filterException(e));
		}
	}

	protected abstract Object _getAttribute(String attribute) throws Throwable;

	public void setAttribute(Attribute attribute) throws AttributeNotFoundException, InvalidAttributeValueException,
			MBeanException, ReflectionException {
		try {
			_setAttribute(attribute.getName(), attribute.getValue());
		} catch (AttributeNotFoundException anfe) {
			throw anfe;
		} catch (Throwable e) {
			throw new ReflectionException(ExceptionGW.filterException(e));
		}
	}

	protected abstract void _setAttribute(String attribute, Object value) throws Throwable;

	/**
	 * A name whose read throws is left out without any report, so the result can be shorter than
	 * the input; for example, ["RuntimeInfo", "Bogus"] yields one Attribute.
	 */
	public AttributeList getAttributes(String[] attributes) {
		final AttributeList list = new AttributeList();
		for (final String name : attributes) {
			try {
				list.add(new Attribute(name, getAttribute(name)));
			} catch (Exception e) {
			}
		}
		return list;
	}

	/**
	 * Returns only the attributes whose setAttribute call completed, in input order; failed ones
	 * are dropped without notice.
	 */
	public AttributeList setAttributes(AttributeList attributes) {
		final AttributeList list = new AttributeList();
		for (final Attribute attribute : attributes.asList()) {
			try {
				setAttribute(attribute);
				list.add(attribute);
			} catch (Exception e) {
			}
		}
		return list;
	}

	/**
	 * Invokes the named operation on this bean by reflection.
	 */
	@Override
	public final Object invoke(String actionName, Object[] params, String[] signature) throws MBeanException, ReflectionException {
		try {
			return ReflectUtil.invokeMethod(this, actionName, params, signature);
		} catch (Exception e) {
			// Any Exception, checked or runtime, becomes a ReflectionException; the next catch
			// sees only Errors and other non-Exception throwables, wrapped in a new Exception
			// because MBeanException takes an Exception.
			throw new ReflectionException(e, ResourceContext.getBundledMessage("mbean.invoke.exception", actionName));
		} catch (Throwable thw) {
			throw new MBeanException(new Exception(thw), ResourceContext.getBundledMessage("mbean.invoke.error", actionName));
		}
	}

	/**
	 * Filled by the first getMBeanInfo call and returned as is afterwards, so MBeanInfoContext is
	 * asked once per instance.
	 */
	private MBeanInfo cacheInfo = null;

	public MBeanInfo getMBeanInfo() {
		if (cacheInfo == null) {
			cacheInfo = MBeanInfoContext.getContext().getInstance(getClass());
		}
		return cacheInfo;
	}
}
