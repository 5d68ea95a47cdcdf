package world.dragon.lang;

import java.util.HashMap;
import java.util.Map;

/**
 * 시스템에서 공통적으로 사용된 상수나 설정값을 저장한다.
 */
public final class Constant {
	// -----------------------------------------------------------
	// K 상수값
	// -----------------------------------------------------------
	/**
	 * 내부 디버깅용
	 */
	public static final boolean INNER_DEBUG = false;

	/**
	 * null을 의미하는 객체값
	 */
	public static final Object NULL = new NullClass();

	/**
	 * null 포함된 array형 객체값
	 */
	public static final Object[] NULL_SINGLE_ARRAY = new Object[] { null };

	/**
	 * 빈 args배열
	 */
	public static final Object[] NULL_ARGS = new Object[0];

	/**
	 * 빈 Class 타입 배열
	 */
	public static final Class<?>[] NULL_CLASS = new Class[0];

	// -----------------------------------------------------------
	// 시간 계산에 사용된다.
	// -----------------------------------------------------------
	/**
	 * public static final long CONST_SECOND - 초단위 long constant
	 */
	public static final long CONST_SECOND = 1000;
	/**
	 * public static final long CONST_MIN - 분단위 long constant
	 */
	public static final long CONST_MIN = 60000;
	/**
	 * public static final long CONST_HOUR - 시단위 long constant
	 */
	public static final long CONST_HOUR = 3600000;
	/**
	 * public static final long CONST_DAY - 일단위 long constant
	 */
	public static final long CONST_DAY = 86400000;

	// -----------------------------------------------------------
	// 기본 값
	// -----------------------------------------------------------
	/**
	 * 디폴트 값
	 */
	public static final Number DEFAULT_NUMBER = new Integer(0);
	/**
	 * Shared by all callers. The empty arrays cannot change, but BLANK_MAP is a mutable HashMap
	 * and must only be read.
	 */
	public static final Long ZERO_LONG = new Long(0);
	public static final Double ZERO_DOUBLE = new Double(0);
	public static final String BLANK_STRING = new String();
	public static final Map<String, String> BLANK_MAP = new HashMap<String, String>();
	public static final String[] BLANK_STRING_ARRAY = new String[] {};
	public static final byte[] BLANK_BYTE_ARRAY = new byte[] {};
	public static final int[] BLANK_INTEGER_ARRAY = new int[] {};

	// -----------------------------------------------------------
	// 시스템정보 상수값
	// -----------------------------------------------------------
	/**
	 * public static final String LINE_SEPERATOR - system의 LINE_SEPERATOR값
	 */
	public final static String LINE_SEPERATOR = System.getProperty("line.separator");

	/**
	 * public static final String PATH_SEPERATOR - system의 PATH_SEPERATOR값
	 */
	public final static String PATH_SEPERATOR = System.getProperty("path.separator");

	/**
	 * public static final String FILE_ENCODING - system properties의 FILE_ENCODING값
	 */
	public final static String FILE_ENCODING = System.getProperty("file.encoding", "KSC5601");
	/**
	 * public static final String USER_LANGUAGE - system properties의 USER_LANGUAGE값
	 */
	public final static String USER_LANGUAGE = System.getProperty("user.language", "ko");
	/**
	 * public static final String XML_ENCODING - system properties의 XML_ENCODING값
	 */
	public final static String XML_ENCODING = System.getProperty("xml.encoding", FILE_ENCODING);
	/**
	 * public static final String TEMP_DIRECTORY - system properties의 TEMP_DIRECTORY값
	 */
	public final static String TEMP_DIRECTORY = System.getProperty("java.io.tmpdir");

	/**
	 * 현재 Locale 설정값 - default는 USER_LANGUAGE 설정값과 일치한다.
	 */
	public static String LOCALE = USER_LANGUAGE;

	// -----------------------------------------------------------
	// 특이 사항 사용 상수값
	// -----------------------------------------------------------
	/**
	 * public static final String INDEX_ACTION_NAME - request에서 특정동작을 확인하기 위한 이름값
	 */
	public final static String INDEX_ACTION_NAME = "_ACTION_NAME";

	// -----------------------------------------------------------------
	// CharConstants
	// -----------------------------------------------------------------

	/**
	 * 회차값. char 타입. 0x000D.
	 */
	public final static char CHAR_CR = '\r';

	/**
	 * 줄바꿈값. char 타입. 0x0000A.
	 */
	public final static char CHAR_LF = '\n';

	/**
	 * TAB값. char 타입.. 0x0009.
	 */
	public final static char CHAR_TAB = '\t';

	/**
	 * 콜론. char 타입.
	 */
	public final static char CHAR_COLON = ':';

	/**
	 * 공백. char 타입.
	 */
	public final static char CHAR_BLANK = ' ';

	/**
	 * 세미콜론. char 타입.
	 */
	public final static char CHAR_SEMI_COLON = ';';

	/**
	 * 파이프라인. char 타입.
	 */
	public final static char CHAR_PIPE = '|';

	/**
	 * 큰따옴표. char 타입..
	 */
	public final static char CHAR_DOUBLE_QUOTATION = '\"';

	/**
	 * 작은따옴표. char 타입..
	 */
	public final static char CHAR_SINGLE_QUOTATION = '\'';

	/**
	 * 등호. char 타입..
	 */
	public final static char CHAR_EQUAL = '=';

	/**
	 * 슬래쉬. char 타입..
	 */
	public final static char CHAR_SLASH = '/';

	/**
	 * 역슬래쉬. char 타입..
	 */
	public final static char CHAR_REVERSE_SLASH = '\\';

	/**
	 * less than 기호. char 타입.
	 */
	public final static char CHAR_LT = '<';

	/**
	 * greater than 기호. char 타입.
	 */
	public final static char CHAR_GT = '>';

	/**
	 * 시작괄호. char 타입.
	 */
	public final static char CHAR_BRACE_START = '(';

	/**
	 * 닫힘괄호. char 타입.
	 */
	public final static char CHAR_BRACE_END = ')';

	/**
	 * 마침표. char 타입.
	 */
	public final static char CHAR_DOT = '.';

	/**
	 * 쉼표. char 타입.
	 */
	public final static char CHAR_COMMA = ',';

	/**
	 * End of File 의미. char 타입. 0x0000.
	 */
	public final static char CHAR_EOF = 0x0000;

	/**
	 * End of File/Stream 의미. char 타입. -1.
	 */
	public final static int EOF = -1;

	// -----------------------------------------------------------------
	// XML 관련 상수값
	// -----------------------------------------------------------------

	/**
	 * 회차값 + 줄바꿈값의 배열값. byte 타입.
	 */
	public final static byte[] NEW_LINE_BYTES = { CHAR_CR, CHAR_LF };

	/**
	 * Always CR followed by LF, whatever LINE_SEPERATOR the platform reports.
	 */
	public final static char[] NEW_LINE_CHARS = { CHAR_CR, CHAR_LF };

	public final static CharSequence NEW_LINE_SEQUENCE = new String(Constant.NEW_LINE_CHARS);

	/**
	 * public final static char[] TAB_ARRAY - TAB값의 배열값. char 타입.
	 */
	public final static char[] TAB_ARRAY = new char[] { CHAR_TAB, CHAR_TAB, CHAR_TAB, CHAR_TAB, CHAR_TAB, CHAR_TAB, CHAR_TAB, CHAR_TAB, CHAR_TAB, CHAR_TAB };

	/**
	 * public final static CharSequence TAB_CHAR_SEQUENCE - 최대 TAB 크기값.
	 * TAB_ARRAYR배열값을 기본값으로 가진다. CharSequence 타입.
	 */
	public final static CharSequence TAB_CHAR_SEQUENCE = new String(Constant.TAB_ARRAY);

	/**
	 * public final static int TAB_ARRAY_LENGTH - TAB 최대 갯수값. 설정 TAB_ARRAY
	 * 크기값을 가지고 있다.
	 */
	public final static int TAB_ARRAY_LENGTH = TAB_ARRAY.length;

	/**
	 * toString ... 붙일때사용
	 */
	public final static byte[] STRING_CUT_EXTEND = "...".getBytes();

	/**
	 * Read once at class initialization; changing the property later has no effect.
	 */
	public final static boolean TRANSACTION_STATCK_TRACE = System.getProperty("tr.stack.trace", "false").equalsIgnoreCase("true");

	/**
	 * Always throws RuntimeException; call it from methods that must not be used.
	 */
	public final static void unimplements() {
		throw new RuntimeException("cannot call this method");
	}

	/**
	 * 패키지명을 제외한 클래스 이름을 반환한다.
	 */
	public final static String getClassName(Class clazz) {
		String name = clazz.getName();
		final int index = name.lastIndexOf(".");
		// index > 0 leaves a name without a dot whole. For example, java.util.Map gives Map, and a
		// nested class keeps its $ part, as in Map$Entry.
		return (index > 0) ? name.substring(index + 1) : name;
	}

	/**
	 * getPackage may return null for classes from some loaders, so the package is then cut from
	 * the class name.
	 */
	public final static String getPackageName(Class clazz) {
		final Package packagee = clazz.getPackage();
		if (packagee == null)
			return extractClassBasePackageName(clazz.getName());
		final String packageName = packagee.getName();
		return (packageName == null) ? extractClassBasePackageName(clazz.getName()) : packageName;
	}

	public final static String extractClassBasePackageName(String className) {
		int idx = className.lastIndexOf(".");
		// A class name with no dot comes back whole rather than as an empty package, so Foo gives
		// Foo.
		return (idx > 0) ? className.substring(0, idx) : className;
	}

	final static public StackTraceElement getCallerStack(String[] fqcnIndexes) {
		return getCallerStack(fqcnIndexes, null);
	}

	final static public StackTraceElement NULL_STACK_ELEMENT = new StackTraceElement("none", "none", "none", 0);

	/**
	 * Scans the current stack from the top and ignores frames until one matches fqcnIndexes or
	 * skipIndexes by prefix. It returns the first frame after that run of matches, or
	 * NULL_STACK_ELEMENT if none follows. For example, frames Thread, Constant, a.Log, a.Log,
	 * b.App with fqcnIndexes {"a.Log"} give b.App.
	 */
	final static public StackTraceElement getCallerStack(String[] fqcnIndexes, String[] skipIndexes) {
		final StackTraceElement[] stacks = Thread.currentThread().getStackTrace();
		final int length = stacks.length;
		boolean meet = false;
		StackTraceElement callStackElement = NULL_STACK_ELEMENT;
		for (int i = 0; i < length; i++) {
			// 클래스와 메소드를 가져온다.
			StackTraceElement element = stacks[i];
			String className = element.getClassName();
			if (isStart(fqcnIndexes, className))
				meet = true;
			else if (skipIndexes != null && isStart(skipIndexes, className))
				meet = true;
			else if (meet) {
				callStackElement = element;
				break;
			}
		}
		return callStackElement;
	}

	/**
	 * This is a prefix match, so a.Log also matches a.LogHelper.
	 */
	final private static boolean isStart(String[] indexs, String className) {
		int length = indexs.length;
		for (int i = 0; i < length; i++) {
			if (className.startsWith(indexs[i]))
				return true;
		}
		return false;
	}

	/**
	 * A negative timeout returns at once. Zero with a lock waits until notified, because
	 * Object.wait(0) has no timeout, while zero without a lock returns straight away. An interrupt
	 * ends the delay silently and leaves the thread's interrupt flag cleared.
	 */
	public final static void delay(Object lock, long timeout) {
		if (timeout < 0)
			return;
		try {
			if (lock == null)
				Thread.sleep(timeout);
			else
				synchronized (lock) {
					lock.wait(timeout);
				}
		} catch (Throwable e) {
			return;
		}
	}
}
