/*
 * Defines the base for per-type codecs. Each subclass binds one wire type code and one processing
 * order, given once to the constructor and read back through getType and getOrder, and implements
 * binary encode and decode, JSON output and an accept test on a Class. Static helpers keep a
 * per-thread charset in ThreadAttribute under a key registered at class load, falling back to
 * DEFAULT_SERIALIZE_CHARSET. They also map a type code back to its constant name. instance returns
 * the receiver itself and close does nothing, so subclasses may override either.
 */
package world.dragon.io.serialize;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;

import world.dragon.lang.Constant;
import world.dragon.lang.ThreadAttribute;
import world.dragon.util.ClassConstantsMap;

/**
 * extends this type to process special type of object<br>
 * each digester handles one type id and one processing order.<br>
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public abstract class IDigester<T> implements Closeable {

	// The key is the class name with "charset" appended directly, with no separator; textual order
	// makes sure it is set before the static block below registers it.
	private static final String THREAD_ATTR_KEY_CHARSET = IDigester.class
			.getName().concat("charset");

	// Not final; a later static block assigns it from Constant.FILE_ENCODING, and it is what
	// getDigestCharset returns when the current thread has no charset of its own.
	public static String DEFAULT_SERIALIZE_CHARSET ;

	// / for thread-attribute
	static {
		ThreadAttribute.regist(THREAD_ATTR_KEY_CHARSET,
				"thread.attribute.index.xml.digest.codec.env");
	}

	static {
		DEFAULT_SERIALIZE_CHARSET = Constant.FILE_ENCODING;
	}

	public static final String getDigestCharset() {
		// Reads the current thread's attribute as a String, using the default charset when the
		// thread has none.
		String typedAttribute = (String) ThreadAttribute.getTypedAttribute(
				THREAD_ATTR_KEY_CHARSET, DEFAULT_SERIALIZE_CHARSET,
				String.class);
		return typedAttribute;
	}

	public static final Object assignDigestCharset(String charset) {
		// Changes the charset for the current thread only and returns whatever
		// ThreadAttribute.setAttribute returns.
		return ThreadAttribute.setAttribute(THREAD_ATTR_KEY_CHARSET, charset);
	}

	public static final String getTypeName(int t) {
		// Looks the code up in TYPE_NAMES, which is built only from constants whose names start
		// with TYPE_, so ORDER_ values are not resolved here.
		return TYPE_NAMES.getConstantName(t);
	}

	//// types
	// for processor-trunk index
	public static final int
			ORDER_JAVA_SERIALIZABLE = 0, // 0
			ORDER_INDEX_BYTE_ARRAY = ORDER_JAVA_SERIALIZABLE + 1,// 1
			ORDER_INDEX_NULL = ORDER_INDEX_BYTE_ARRAY + 1,// 2
			ORDER_INDEX_BOOLEAN = ORDER_INDEX_NULL + 1,// 3
			ORDER_INDEX_BYTE = ORDER_INDEX_BOOLEAN + 1,// 4
			ORDER_INDEX_SHORT = ORDER_INDEX_BYTE + 1,// 5
			ORDER_INDEX_INTEGER = ORDER_INDEX_SHORT + 1,// 6
			ORDER_INDEX_LONG = ORDER_INDEX_INTEGER + 1,// 7
			ORDER_INDEX_FLOAT = ORDER_INDEX_LONG + 1,// 8
			ORDER_INDEX_DOUBLE = ORDER_INDEX_FLOAT + 1,// 9
			ORDER_INDEX_STRINIG = ORDER_INDEX_DOUBLE + 1,// 10
			ORDER_INDEX_DATE = ORDER_INDEX_STRINIG + 1,// 11
			ORDER_INDEX_LIST = ORDER_INDEX_DATE + 1,// 12
			ORDER_INDEX_MAP = ORDER_INDEX_LIST + 1,// 13
			ORDER_INDEX_INNER_SERIALIZABLE = ORDER_INDEX_MAP + 1, // 14
			ORDER_INDEX_SHEET = ORDER_INDEX_INNER_SERIALIZABLE + 1, // 15
			ORDER_INDEX_FILE = ORDER_INDEX_SHEET + 1, // 16
			ORDER_INDEX_THROWABLE = ORDER_INDEX_FILE + 1, // 17
			ORDER_INDEX_INDICATOR = ORDER_INDEX_THROWABLE + 1 // 18
			;
	// Wire type codes, separate from the order indexes above: the same kind gets a different
	// number in each set, e.g. integer is type 7 but order 6, and codes 13 to 26 are left free.
	public static final int
	////// start translate using constant number
			TYPE_INDEX_NULL = 0,// 0
			TYPE_INDEX_STRINIG = TYPE_INDEX_NULL + 1,// 1
			TYPE_INDEX_LIST = TYPE_INDEX_STRINIG + 1, // 2
			TYPE_INDEX_MAP = TYPE_INDEX_LIST + 1, // 3
			TYPE_INDEX_BOOLEAN = TYPE_INDEX_MAP + 1, // 4
			TYPE_INDEX_BYTE = TYPE_INDEX_BOOLEAN + 1, // 5
			TYPE_INDEX_SHORT = TYPE_INDEX_BYTE + 1, // 6
			TYPE_INDEX_INTEGER = TYPE_INDEX_SHORT + 1, // 7
			TYPE_INDEX_LONG = TYPE_INDEX_INTEGER + 1, // 8
			TYPE_INDEX_BYTE_ARRAY = TYPE_INDEX_LONG + 1, // 9
			TYPE_INDEX_SHEET = TYPE_INDEX_BYTE_ARRAY + 1, // 10
			TYPE_INDEX_FILE = TYPE_INDEX_SHEET + 1, // 11
			TYPE_INDEX_DATE = TYPE_INDEX_FILE + 1, // 12
			// 13 to 26 are unused
			TYPE_INDEX_FLOAT = 27, // 27
			TYPE_INDEX_DOUBLE = TYPE_INDEX_FLOAT + 1, // 28
			TYPE_INDEX_INDICATOR = TYPE_INDEX_DOUBLE + 1, // 29
			TYPE_INDEX_THROWABLE = TYPE_INDEX_INDICATOR + 1, // 30

			TYPE_INDEX_INNER_SERIALIZABLE = 127, // INNER
			TYPE_JAVA_SERIALIZABLE = 255;

	// //// attribute
	public static final ClassConstantsMap TYPE_NAMES = new ClassConstantsMap(
			IDigester.class, "TYPE_");

	// Both values are fixed per instance; every constructor in this package pairs a TYPE_ code
	// with the ORDER_ index of the same kind.
	private final int type, order;

	protected IDigester(int type, int order) {
		this.type = type;
		this.order = order;
	}

	public final int getType() {
		return type;
	}

	public final int getOrder() {
		return order;
	}

	// Writes target to out; decode of the same digester must read back exactly the bytes written
	// here.
	public abstract void encode(OutputStream out, T target) throws IOException;

	// Reads one value of this digester's kind from in, consuming only the bytes its encode wrote.
	public abstract T decode(InputStream in) throws IOException;

	// Returns whether values of cls belong to this digester; e.g. IntegerDigester accepts both
	// Integer and int.
	public abstract boolean accept(Class cls);

	// / for json

	public abstract void json(Writer out, T obj) throws IOException;

	// / instance
	public IDigester<T> instance() {
		// Returns this same object; subclasses may override to hand out a different instance.
		return this;
	}

	// / close
	public void close() throws IOException {
		// do-nothing
	}

}
