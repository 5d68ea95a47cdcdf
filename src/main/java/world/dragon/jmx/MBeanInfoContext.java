/*
 * Describes a class to JMX by reflecting over the interfaces whose names end in MBean on the class
 * and its superclasses. make sorts each interface method into a getter, an is-getter, a setter or
 * an operation. It pairs getters and setters by attribute name, then turns both maps into the
 * arrays of one MBeanInfo that has no constructors or notifications. The single instance is
 * reached through getContext.
 */
package world.dragon.jmx;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.management.DynamicMBean;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;

import world.dragon.util.ArrayMap;
import world.dragon.util.HashedObjectContainer;

/**
 * The MBeanInfo of a class, built from its <code>*MBean</code> interfaces: getters and setters are
 * attributes, other methods are operations ({@link DynamicMBean} itself is not one of them). Cached per
 * class.
 */
public final class MBeanInfoContext extends HashedObjectContainer<Class<?>, MBeanInfo> {

	private static final MBeanInfoContext context = new MBeanInfoContext();

	public static final MBeanInfoContext getContext() {
		return context;
	}

	private MBeanInfoContext() {
	}

	@Override
	protected final MBeanInfo make(Class<?> clazz) throws Throwable {
		final ArrayMap<String, Method[]> attributes = new ArrayMap<String, Method[]>();
		final ArrayMap<String, MBeanOperationInfo> operations = new ArrayMap<String, MBeanOperationInfo>();
		for (final Class<?> type : collectMBeanInterfaces(clazz, new ArrayList<Class<?>>())) {
			for (final Method method : type.getMethods()) {
				final String name = method.getName();
				final Class<?>[] params = method.getParameterTypes();
				final Class<?> result = method.getReturnType();
				// A getter needs no parameters, a non-void result and something after the prefix,
				// so getName fills slot 0 of attribute Name, while a bare get() becomes an
				// operation.
				if (params.length == 0 && result != void.class && name.startsWith("get") && name.length() > 3) {
					accessor(attributes, name.substring(3))[0] = method;
				} else if (params.length == 0 && result == boolean.class && name.startsWith("is") && name.length() > 2) {
					accessor(attributes, name.substring(2))[0] = method;
				} else if (params.length == 1 && result == void.class && name.startsWith("set") && name.length() > 3) {
					accessor(attributes, name.substring(3))[1] = method;
				} else {
					// The operation key is the name plus the parameter class names, e.g.
					// put(String, int) is keyed as put,java.lang.String,int, which keeps overloads
					// apart; parameters are named p1, p2 and so on.
					final MBeanParameterInfo[] signature = new MBeanParameterInfo[params.length];
					final StringBuilder key = new StringBuilder(name);
					for (int i = 0; i < params.length; i++) {
						signature[i] = new MBeanParameterInfo("p" + (i + 1), params[i].getName(), params[i].getName());
						key.append(',').append(params[i].getName());
					}
					operations.put(key.toString(), new MBeanOperationInfo(name, name, signature, result.getName(), MBeanOperationInfo.UNKNOWN));
				}
			}
		}
		final MBeanAttributeInfo[] attributeInfos = new MBeanAttributeInfo[attributes.size()];
		for (int i = 0; i < attributeInfos.length; i++) {
			final String name = attributes.getKeyByIndex(i);
			final Method[] accessor = attributes.getValueByIndex(i);
			// At least one slot is always filled, because accessor creates an entry only just
			// before filling it. The type comes from the getter, or from the setter's single
			// parameter when there is no getter.
			final Class<?> type = accessor[0] == null ? accessor[1].getParameterTypes()[0] : accessor[0].getReturnType();
			// The is flag is true only when the getter kept in slot 0 is an is-method; a later
			// getter for the same name replaces an earlier one.
			attributeInfos[i] = new MBeanAttributeInfo(name, type.getName(), name, accessor[0] != null, accessor[1] != null,
					accessor[0] != null && accessor[0].getName().startsWith("is"));
		}
		return new MBeanInfo(clazz.getName(), clazz.getName(), attributeInfos, new MBeanConstructorInfo[0],
				operations.values().toArray(new MBeanOperationInfo[operations.size()]), new MBeanNotificationInfo[0]);
	}

	/**
	 * Returns the two-slot array for an attribute, with the reader in slot 0 and the writer in
	 * slot 1, and adds an empty one on first use.
	 */
	private static final Method[] accessor(final ArrayMap<String, Method[]> attributes, final String name) {
		Method[] accessor = attributes.get(name);
		if (accessor == null) {
			accessor = new Method[2];
			attributes.put(name, accessor);
		}
		return accessor;
	}

	/**
	 * Takes only the interfaces each class declares directly, skipping repeats and DynamicMBean,
	 * whose name also ends in MBean. Methods of super-interfaces still appear, because getMethods
	 * on an interface includes them.
	 */
	private static final List<Class<?>> collectMBeanInterfaces(final Class<?> clazz, final List<Class<?>> list) {
		for (Class<?> type = clazz; type != null; type = type.getSuperclass()) {
			for (final Class<?> inf : type.getInterfaces()) {
				if (inf.getName().endsWith("MBean") && inf != DynamicMBean.class && !list.contains(inf)) {
					list.add(inf);
				}
			}
		}
		return list;
	}
}
