/*
 * Renders objects as indented multi-line text for logs and diagnostics. generateDescription picks
 * a renderer by the object's runtime type, and every renderer appends to one shared StringBuffer.
 * Nested values recurse back through generateDescription or generateMapEntryDescription at a
 * deeper level. Objects with no built-in case go to OBJECT, which uses a class-keyed cache that
 * registDescripter and removeDescripter maintain. Maps and arrays are registered with
 * SerialCycleIndicator while they are walked. Top-level entry points borrow a buffer from
 * ResourceContext and recycle it in finally.
 */
package world.dragon.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.RandomAccess;

import world.dragon.io.SerialCycleIndicator;
import world.dragon.lang.Constant;
import world.dragon.lang.ResourceContext;
import world.dragon.lang.ThreadAttribute;
import world.dragon.logging.CommonLogGW;

/**
 * <b>description</b>:<br>
 * this is util class of description.<br>
 * support descript simple objects, Map, List, Array and Object of common class.
 * 
 */
@SuppressWarnings("rawtypes")
public abstract class Descripter<T> {
	/**
	 * Read from the system property default.description.limit, falling back to 3. It caps the rows
	 * SELECTOR prints when the policy flag is false, and the records generateListDescription
	 * prints when it is given a limit of 0 or less.
	 */
	public static final int DEFAULT_DESCRIPTION_LIMIT = Integer.getInteger("default.description.limit", 3);
	public static final String DESCRIPTION_POLICY = Descripter.class.getName().concat(".policy");

	static {
		// Registers the policy key with ThreadAttribute. SELECTOR reads it back as a boolean to
		// decide between printing every row and the default limit.
		ThreadAttribute.regist(DESCRIPTION_POLICY, "thread.attribute.index.select.wrapper.policy");
	}

	/**
	 * The class this descripter handles, used by registDescripter as its cache key; the
	 * no-argument constructor uses Void.class.
	 */
	final Class<?> type;

	protected Descripter() {
		this(Void.class);
	}

	protected Descripter(Class<?> type) {
		this.type = type;
	}

	protected final Class<?> getType() {
		return type;
	}

	/**
	 * Renders from level 0 into a pooled buffer, and the finally block recycles the buffer even
	 * when rendering throws.
	 */
	public final String getDescription(T instance) {
		StringBuffer buffer = null;
		try {
			buffer = ResourceContext.getAppendable();
			descriptInstance(buffer, 0, instance);
			return buffer.toString();
		} finally {
			ResourceContext.recycleAppendable(buffer);
		}
	}

	public abstract void descriptInstance(StringBuffer buffer, int level, T instance);

	/**
	 * Each miss in this cache calls make, which scans the registered keys for the first supertype
	 * of the requested class. For example, with a descripter registered for A, a lookup for
	 * subclass B returns A's descripter, caches it under B and records B in impls under A.
	 */
	private static final HashedObjectContainer<Class, Descripter> cache = new HashedObjectContainer<Class, Descripter>() {
		final HashMap<Class, List<Class>> impls = new HashMap<Class, List<Class>>();

		@Override
		protected final Descripter make(Class key) throws Throwable {
			for (Class type : getKeyList())
				if (type.isAssignableFrom(key)) {
					Descripter clone = get(type);
					if (clone != null) {
						synchronized (impls) {
							List<Class> list = impls.get(type);
							if (list == null) {
								list = new ArrayList<Class>();
								impls.put(type, list);
							}
							list.add(key);
						}
						return clone;
					}
				}
			// No supertype matched, so HashedObjectContainer marks the class invalid and later
			// lookups return null without scanning again.
			return null;
		}

		@Override
		protected final void remove1(Class key) {
			synchronized (impls) {
				List<Class> list = impls.remove(key);
				if (list == null)
					return;
				for (Class type : list) {
					remove0(type);
				}
			}
		}
	};
	/**
	 * Prints a header of class name, shown rows and total rows, then each record with one entry
	 * per column. For example, with size 10, policy false and limit 3, it prints "[...:3/10]" and
	 * records 0 to 2. Any failure is appended as a nested description, and endRead runs in every
	 * case.
	 */
	public static final Descripter<ISelector> SELECTOR = new Descripter<ISelector>() {

		@Override
		public void descriptInstance(StringBuffer buffer, int level, ISelector selector) {
			if (level > 0) {
				buffer.append(Constant.NEW_LINE_CHARS);
			}
			Descripter.makeIndent(buffer, level);

			String[] headers = selector.getParameterList();
			int columnCount = selector.getParameterLength();

			boolean pathFlag = ThreadAttribute.<Boolean> getBooleanAttribute(DESCRIPTION_POLICY);
			int patchCount = Math.min(selector.size(), pathFlag ? Integer.MAX_VALUE : DEFAULT_DESCRIPTION_LIMIT);

			buffer.append('[');
			buffer.append(selector.getClass().getName());
			buffer.append(':');
			buffer.append(String.valueOf(patchCount));
			buffer.append('/');
			buffer.append(String.valueOf(selector.size()));
			buffer.append(']');
			try {
				selector.open();
				for (int i = 0; i < patchCount; i++) {
					// Stops early when the selector yields fewer rows than size reported.
					if (!selector.next()) {
						break;
					}
					buffer.append(Constant.NEW_LINE_CHARS);
					Descripter.makeIndent(buffer, level);
					buffer.append("record:");
					buffer.append(String.valueOf(i));
					for (int j = 0; j < columnCount; j++) {
						buffer.append(Constant.NEW_LINE_CHARS);
						generateMapEntryDescription(buffer, level + 1, headers[j], selector.getObject(headers[j]));
					}
				}
			} catch (Throwable thw) {
				buffer.append("\r\n");
				Descripter.generateDescription(buffer, level + 1, thw);
			} finally {
				selector.endRead();
			}
		}

	};
	/**
	 * Renders each element separately through makeDescription, so each gets its own trimmed
	 * buffer. It indexes RandomAccess lists and iterates the others. At level 0 no newline
	 * separates the elements.
	 */
	public static final Descripter<List<?>> LIST = new Descripter<List<?>>() {

		@Override
		public void descriptInstance(StringBuffer buffer, int level, List<?> instance) {
			if (instance instanceof RandomAccess) {
				int length = instance.size();
				for (int i = 0; i < length; i++) {
					if (level > 0) {
						buffer.append(Constant.NEW_LINE_CHARS);
					}
					Descripter.makeIndent(buffer, level);
					buffer.append(Descripter.makeDescription(instance.get(i)));
				}
			} else {
				for (Object obj : instance) {
					if (level > 0) {
						buffer.append(Constant.NEW_LINE_CHARS);
					}
					Descripter.makeIndent(buffer, level);
					buffer.append(Descripter.makeDescription(obj));
				}
			}
		}

	};
	/**
	 * Puts a line break after each frame rather than before it.
	 */
	public static final Descripter<StackTraceElement[]> STACK_ELM_ARRAY = new Descripter<StackTraceElement[]>() {

		@Override
		public void descriptInstance(StringBuffer buffer, int level, StackTraceElement[] instance) {
			for (StackTraceElement elm : instance) {
				Descripter.makeIndent(buffer, level);
				buffer.append(elm.toString());
				buffer.append(Constant.NEW_LINE_CHARS);
			}
		}

	};
	public static final Descripter<char[]> CHAR_ARRAY = new Descripter<char[]>() {

		@Override
		public final void descriptInstance(StringBuffer buffer, int level, char[] instance) {
			if (level > 0) {
				buffer.append(Constant.NEW_LINE_CHARS);
			}
			Descripter.makeIndent(buffer, level);
			buffer.append((new String(instance)));
		}

	};

	/**
	 * Decodes the bytes with the platform default charset.
	 */
	public static final Descripter<byte[]> BYTE_ARRAY = new Descripter<byte[]>() {

		@Override
		public void descriptInstance(StringBuffer buffer, int level, byte[] instance) {
			if (level > 0) {
				buffer.append(Constant.NEW_LINE_CHARS);
			}
			Descripter.makeIndent(buffer, level);
			buffer.append((new String(instance)));
		}

	};

	/**
	 * Used for classes with no built-in case; without a registered descripter it falls back to
	 * String.valueOf.
	 */
	public static final Descripter<Object> OBJECT = new Descripter<Object>() {

		@Override
		public void descriptInstance(StringBuffer buffer, int level, Object instance) {
			Class type = instance.getClass();
			Descripter descripter = cache.getInstance(type);
			if (descripter == null) {
				buffer.append(String.valueOf(instance));
			} else {
				descripter.descriptInstance(buffer, level, instance);
			}
		}

	};
	public static final String LINE_SEPERATOR = System.getProperty("line.separator");

	/**
	 * Ignores level, and truncates the trace once the buffer passes 4096 characters.
	 */
	public static final Descripter<Throwable> THROWABLE = new Descripter<Throwable>() {

		@Override
		public void descriptInstance(StringBuffer buffer, int level, Throwable instance) {
			generateStringOfThrowable(buffer, instance, 4096);
		}

	};

	public static final Descripter<Object[]> ARRAY = new Descripter<Object[]>() {
		@Override
		public final void descriptInstance(StringBuffer buffer, int level, Object[] list) {
			// Passes the array length as the limit, so every element is printed.
			Descripter.generateListDescription(buffer, level, list, list.length, list.length);
		}
	};

	/**
	 * Writes "[Map:n]" and then one entry per pair at level + 1. A SequenceMap is read by index,
	 * which keeps its order. The finally block removes the whole tracking structure when
	 * registIndicator reported creating it here, otherwise only this map's indicator.
	 */
	public static final Descripter<Map<?, ?>> MAP = new Descripter<Map<?, ?>>() {

		@SuppressWarnings("unchecked")
		@Override
		public final void descriptInstance(StringBuffer buffer, int level, Map<?, ?> map) {
			int length = map.size();
			if (level > 0) {
				buffer.append(Constant.NEW_LINE_CHARS);
			}
			Descripter.makeIndent(buffer, level);
			buffer.append("[Map");
			buffer.append(':');
			buffer.append(String.valueOf(length));
			buffer.append(']');

			boolean create = false;
			try {
				create = SerialCycleIndicator.registIndicator(map);
				if (map instanceof SequenceMap) {
					SequenceMap array = (SequenceMap) map;
					for (int i = 0; i < length; i++) {
						buffer.append(Constant.NEW_LINE_CHARS);
						generateMapEntryDescription(buffer, level + 1, array.getKeyByIndex(i), array.getValueByIndex(i));
					}
				} else {
					for (Object obj : map.entrySet()) {
						buffer.append(Constant.NEW_LINE_CHARS);
						Map.Entry<?, ?> entry = ((Map.Entry<?, ?>) obj);
						generateMapEntryDescription(buffer, level + 1, entry.getKey(), entry.getValue());
					}
				}
			} finally {
				if (create) {
					SerialCycleIndicator.removeStruct(map);
				} else {
					SerialCycleIndicator.removeIndicator(map);
				}
			}
		}

	};

	/**
	 * Never replaces an existing registration for the same class; it only logs a warning, so the
	 * old one must be removed first.
	 */
	public static final void registDescripter(Descripter descripter) {

		Class type = descripter.getType();
		if (cache.regist(type, descripter, false)) {
			return;
		}
		CommonLogGW.warn(ResourceContext.getBundledMessage("duplicate.descripter.class.remove.first", type.getName()));
	}

	public final static boolean removeDescripter(Descripter descripter) {
		return removeDescripter(descripter.getType());
	}

	public final static boolean removeDescripter(Class type) {
		return cache.remove(type);
	}

	public final static Descripter lookupDescripter(Object obj) {
		if (obj == null)
			return null;
		return cache.getInstance(obj.getClass());
	}

	public final static String makeDescription(Object obj) {
		return makeDescription(obj, 0);
	}

	/**
	 * Returns "[NULL]" for null. Trimming drops the leading newline that renderers add at level >
	 * 0 and the trailing line breaks of stack traces. Any failure is logged and the plain
	 * String.valueOf text is returned instead.
	 */
	public final static String makeDescription(Object obj, int level) {
		if (obj == null) {
			return "[NULL]";
		}
		StringBuffer buffer = null;
		try {
			buffer = ResourceContext.getAppendable();
			Descripter.generateDescription(buffer, level, obj);
			return buffer.toString().trim();
		} catch (Throwable e) {
			CommonLogGW.error(ResourceContext.getBundledMessage("generate description error", String.valueOf(obj)), e);
			return String.valueOf(obj);
		} finally {
			ResourceContext.recycleAppendable(buffer);
		}
	}

	@SuppressWarnings("unchecked")
	public static final void generateDescription(StringBuffer buffer, int level, Object obj) {
		if (obj == null) {
			buffer.append("[NULL]");
		} else
			if (obj instanceof CharSequence || obj instanceof Number) {
				buffer.append(String.valueOf(obj));
			} else
				if (obj instanceof Descriptable) {
					((Descriptable) obj).descript(buffer, level);
				} else
					if (obj instanceof Map) {
						MAP.descriptInstance(buffer, level, ((Map) obj));
					} else
						if (obj instanceof StackTraceElement[]) {
							Descripter.STACK_ELM_ARRAY.descriptInstance(buffer, level, (StackTraceElement[]) obj);
						} else
							if (obj instanceof List) {
								Descripter.ARRAY.descriptInstance(buffer, level, ((List) obj).toArray());
							} else
								if (obj instanceof byte[]) {
									Descripter.BYTE_ARRAY.descriptInstance(buffer, level, (byte[]) obj);
								} else
									if (obj instanceof char[]) {
										Descripter.CHAR_ARRAY.descriptInstance(buffer, level, (char[]) obj);
									} else
										if (obj.getClass().isArray()) {
											Descripter.ARRAY.descriptInstance(buffer, level, TypeConvertUtil.extractArray(obj));
										} else
											if (obj instanceof java.lang.Throwable) {
												Descripter.THROWABLE.descriptInstance(buffer, level, (java.lang.Throwable) obj);
											} else {
												Descripter.OBJECT.descriptInstance(buffer, level, obj);
											}
	}

	/**
	 * Appends level tab characters in chunks of at most TAB_ARRAY_LENGTH; with a chunk of 8, level
	 * 10 appends 8 and then 2. A level of 0 or less appends nothing.
	 */
	public final static void makeIndent(StringBuffer buffer, int level) {
		for (int remain = level; remain > 0; remain -= Constant.TAB_ARRAY_LENGTH) {
			buffer.append(Constant.TAB_CHAR_SEQUENCE, 0, Math.min(remain, Constant.TAB_ARRAY_LENGTH));
		}
	}

	/**
	 * Writes "-key:" and then the value one level deeper. Both key and value first pass through
	 * SerialCycleIndicator.filterUnknownObject.
	 */
	public static final void generateMapEntryDescription(StringBuffer buffer, int level, Object key, Object value) {
		Descripter.makeIndent(buffer, level);
		buffer.append('-');
		buffer.append(String.valueOf(SerialCycleIndicator.filterUnknownObject(key)));
		buffer.append(':');
		Descripter.generateDescription(buffer, level + 1, SerialCycleIndicator.filterUnknownObject(value));
	}

	/**
	 * Writes a class:message line, at most 10 frames, and then the cause chain. A null message
	 * appears as "null".
	 */
	public static final void generateStringOfThrowable(StringBuffer buffer, Throwable thw, int limit) {
		if (thw == null)
			return;

		StackTraceElement[] elms = thw.getStackTrace();
		buffer.append(thw.getClass().getName());
		buffer.append(':');
		buffer.append(thw.getMessage());
		buffer.append(LINE_SEPERATOR);
		generateStringOfStackTraceElement(buffer, elms, limit);

		Throwable other = thw.getCause();
		if (other != null) {
			setThrowable(buffer, other, elms, limit);
		}
	}

	public static final void generateStringOfStackTraceElement(StringBuffer buffer, StackTraceElement[] elms, int limit) {
		// At most 10 frames are written. The length check only applies from i = 4, so at least 5
		// frames appear before "....".
		int loop = (elms.length < 10) ? elms.length : 10;
		for (int i = 0; i < loop; i++) {
			StackTraceElement elm = elms[i];
			buffer.append("\tat ");
			buffer.append(elm.toString());
			buffer.append(LINE_SEPERATOR);
			if (limit > 0 && i > 3 && buffer.length() > limit) {
				buffer.append("....");
				buffer.append(LINE_SEPERATOR);
				return;
			}
		}
	}

	/**
	 * Trims the frames shared with the enclosing trace, comparing from the end of both. For
	 * example, with 8 frames here, 6 in causedTrace and the last 3 equal, m ends at 4, frames 0 to
	 * 4 print, then "... 3 more". The recursion passes this trace as the next comparison, and
	 * there is no 10-frame cap.
	 */
	public static final void setThrowable(StringBuffer buffer, Throwable thw, StackTraceElement[] causedTrace, int limit) {
		StackTraceElement[] trace = thw.getStackTrace();

		int m = trace.length - 1;
		int n = causedTrace.length - 1;
		while (m >= 0 && n >= 0 && trace[m].equals(causedTrace[n])) {
			m--;
			n--;
		}

		int framesInCommon = trace.length - 1 - m;
		buffer.append("Caused by: ");
		buffer.append(thw.toString());
		buffer.append(LINE_SEPERATOR);

		for (int i = 0; i <= m; i++) {
			buffer.append("\tat ");
			buffer.append(trace[i].toString());
			buffer.append(LINE_SEPERATOR);
			if (limit > 0 && i > 3 && buffer.length() > limit) {
				buffer.append("....");
				buffer.append(LINE_SEPERATOR);
				break;
			}
		}

		if (framesInCommon != 0) {
			buffer.append("\t... ");
			buffer.append(String.valueOf(framesInCommon));
			buffer.append(" more");
			buffer.append(LINE_SEPERATOR);
		}

		Throwable ourCause = thw.getCause();
		if (ourCause != null) {
			setThrowable(buffer, ourCause, trace, limit);
		}
	}

	/**
	 * Always starts on a new line. It writes "[Collection:length]", then min(length, limit)
	 * records, using the default limit when limit is 0 or less. Each "record:i" label sits at
	 * level and its element one level deeper.
	 */
	final static void generateListDescription(StringBuffer buffer, int level, Object[] list, int length, int limit) {
		buffer.append(Constant.NEW_LINE_CHARS);
		Descripter.makeIndent(buffer, level);

		int patchCount = Math.min(length, limit <= 0 ? DEFAULT_DESCRIPTION_LIMIT : limit);

		buffer.append("[Collection");
		buffer.append(':');
		buffer.append(String.valueOf(length));
		buffer.append(']');

		boolean create = false;
		try {
			create = SerialCycleIndicator.registIndicator(list);
			for (int i = 0; i < patchCount; i++) {
				Object obj = list[i];
				buffer.append(Constant.NEW_LINE_CHARS);
				Descripter.makeIndent(buffer, level);
				buffer.append("record:");
				buffer.append(String.valueOf(i));
				buffer.append(Constant.NEW_LINE_CHARS);
				generateDescription(buffer, level + 1, SerialCycleIndicator.filterUnknownObject(obj));
			}
		} finally {
			if (create) {
				SerialCycleIndicator.removeStruct(list);
			} else {
				SerialCycleIndicator.removeIndicator(list);
			}
		}
	}
}
