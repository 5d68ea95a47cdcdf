/*
 * Encodes and decodes values for a binary stream format and for two text forms: comma-separated
 * map text and JSON. The binary side covers fixed-width primitives, zero-terminated strings,
 * count-prefixed arrays, collections and maps, StreamSerializable objects tagged with a class
 * name, and Java-serialized objects with a class-prefix filter. Container methods write an int
 * count and then hand each element to the shared StreamSerializer, which picks the element
 * encoding. Before walking a container, most of them register it with SerialCycleIndicator and
 * undo that in a finally block, passing elements through filterUnknownObject on write and
 * revertUnknownObject on read. Scratch buffers come from ResourceContext and go back to it in
 * finally blocks, and each decoder reads back the layout its matching encoder writes.
 */
package world.dragon.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.io.Writer;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import world.dragon.io.serialize.IDigester;
import world.dragon.io.serialize.StreamDigesterObjectFactory;
import world.dragon.io.serialize.StreamSerializer;
import world.dragon.lang.Constant;
import world.dragon.lang.DigestClassLoader;
import world.dragon.lang.ExceptionGW;
import world.dragon.lang.ObjectFinalizer;
import world.dragon.lang.ReflectUtil;
import world.dragon.lang.ResourceContext;
import world.dragon.logging.CommonLogGW;
import world.dragon.util.ArrayMap;
import world.dragon.util.BitsUtil;
import world.dragon.util.IFile;
import world.dragon.util.ISelector;
import world.dragon.util.ISheet;
import world.dragon.util.SequenceMap;
import world.dragon.util.StringUtils;
import world.dragon.util.param.CommonDataSheet;

public final class SerializeCodecs {
	/**
	 * Fetched once in the static initializer; every element-level encode, decode and json call in
	 * this class goes through this one instance.
	 */
	private static final StreamSerializer serializer;
	static {
		serializer = StreamSerializer.getSerializer();
	}

	/**
	 * Replaces zero bytes inside an encoded string, because a zero byte ends the string in
	 * decodeString.
	 */
	private static final byte BLANK_SITCH_BYTE = 32;

	/**
	 * Terminator written after every string body; decodeString stops reading at the first zero
	 * byte.
	 */
	private static final byte STRINIG_FINALIZE = 0;
	/**
	 * True is written as the character '0' and false as '1'; decodeBoolean uses the same mapping,
	 * so the two must change together.
	 */
	private static final byte BOOLEAN_TRUE = '0';
	private static final byte BOOLEAN_FALSE = '1';

	public static final void encodeStreamSerializable(
			final StreamSerializable source, final OutputStream out)
			throws IOException {
		// The explicit target name, when present, wins over the runtime class name, so the decoder
		// instantiates that class instead.
		String className = source.getTargetClassName();
		// The class name goes first so the decoder can load and instantiate the class before the
		// object reads its own body.
		StreamSerializer.record(out, className == null ? source.getClass()
				.getName() : className);
		source.serialize(out);
	}

	public static final <T extends StreamSerializable> T decodeStreamSerializable(
			final InputStream in, final Class<T> target) throws IOException {
		// Reads the class name that encodeStreamSerializable recorded ahead of the body, then
		// decodes the body with it.
		String className = (String) StreamSerializer.load(in);
		return decodeStreamSerializable(className, in, target);
	}

	/**
	 * 反序列化StreamSerializable对象
	 * 
	 * @param className
	 * @param in
	 * @param target
	 * @return
	 * @throws IOException
	 */
	public static final <T extends StreamSerializable> T decodeStreamSerializable(
			final String className, final InputStream in, final Class<T> target)
			throws IOException {
		Class<?> clazz = null;
		try {
			// Classes resolve through DigestClassLoader; a ClassNotFoundException becomes an
			// IOException that carries only the original exception's text.
			clazz = DigestClassLoader.getClassloader().loadClass(className);
		} catch (ClassNotFoundException e) {
			throw new IOException(e.toString());
		}
		// A null target skips both type checks. On a mismatch the message goes to
		// ExceptionGW.filterMessage, and if that returns, the caller gets null.
		if (target != null && !target.isAssignableFrom(clazz)) {
			ExceptionGW.filterMessage(StringUtils.getSequenceMappedMessage(
					"stream.serializable.decode.type.is.invalid",
					target.getName(), clazz.getName()));
			return null;
		}
		Object object = null;
		try {
			// A failure in instance creation or in the object's own deserialize lands in the catch
			// below with the same create-instance message, and yields null if filterThrowable
			// returns.
			object = ReflectUtil.newInstance(clazz);
			if (target != null && !target.isInstance(object)) {
				ExceptionGW
						.filterMessage(StringUtils
								.getSequenceMappedMessage(
										"stream.serializable.decode.create.instance.fail",
										clazz.getName()));
				return null;
			}
			@SuppressWarnings("unchecked")
			T instance = (T) object;
			instance.deserialize(in);
			return instance;
		} catch (Throwable thw) {
			ExceptionGW.filterThrowable(StringUtils
					.getSequenceMappedMessage(
							"stream.serializable.decode.create.instance.fail",
							clazz.getName()), thw);
			return null;
		}
	}

	public static final void encodeJavaSerializable(final OutputStream out,
			final Serializable obj) throws IOException {
		OutputStreamDelegator delegate = null;
		ObjectOutputStream oos = null;
		try {
			// The ObjectOutputStream writes into a delegator that wraps out, and the finally block
			// closes the stream first and the delegator second.
			delegate = new OutputStreamDelegator(out);
			oos = new ObjectOutputStream(delegate);
			oos.writeObject(obj);
			// Flushing pushes the object stream's buffered block data through the delegator before
			// the finally block closes it.
			oos.flush();
		} catch (IOException ioe) {
			throw ioe;
		} finally {
			ObjectFinalizer.close(oos);
			ObjectFinalizer.close(delegate);
		}
	}

	/**
	 * @param packages name prefixes of the classes that the stream may hold (also as array elements); none given,
	 *            any class is read
	 */
	public static final Serializable decodeJavaSerializable(
			final InputStream in, final String... packages) throws IOException {
		InputStreamDelegator delegate = null;
		ObjectInputStream ois = null;
		try {
			delegate = new InputStreamDelegator(in);
			ois = new ObjectInputStream(delegate) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					// The class is resolved first and then checked, and array types are checked by
					// their innermost element type.
					Class<?> type = super.resolveClass(desc);
					Class<?> element = type;
					while (element.isArray()) {
						element = element.getComponentType();
					}
					// Plain prefix match on the element class name; for example, with prefix
					// "world.dragon." a stream holding a String[] has element java.lang.String,
					// which does not match.
					for (String name : packages) {
						if (element.getName().startsWith(name)) {
							return type;
						}
					}
					// With no prefixes every class passes, and arrays of primitives such as int[]
					// always pass; anything else aborts readObject with InvalidClassException.
					if (packages.length == 0 || element.isPrimitive()) {
						return type;
					}
					throw new InvalidClassException(desc.getName(), ResourceContext.getBundledMessage("class.not.allowed"));
				}
			};
			Serializable value = (Serializable) ois.readObject();
			return value;
		} catch (ClassNotFoundException e) {
			// A class missing on this side becomes an IOException carrying the original
			// exception's text.
			throw new IOException(e.toString());
		} finally {
			ObjectFinalizer.close(ois);
			ObjectFinalizer.close(delegate);
		}
	}

	/**
	 * 序列化数组
	 * 
	 * @param out
	 * @throws IOException
	 */
	public static final void encodeArray(final Object[] list,
			final OutputStream out) throws IOException {
		int size = list.length;
		// The count comes first so the reader knows how many elements follow; decodeCollection
		// reads this same layout, so an encoded array can be read back as a list.
		encodeInteger(size, out);
		boolean create = false;
		try {
			// The flag returned here decides in the finally block whether removeStruct or
			// removeIndicator undoes the registration, so the cleanup matches the way the
			// container was registered.
			create = SerialCycleIndicator.registIndicator(list);
			for (Object obj : list) {
				serializer.encode(out,
						SerialCycleIndicator.filterUnknownObject(obj));
			}
		} finally {
			if (create) {
				SerialCycleIndicator.removeStruct(list);
			} else {
				SerialCycleIndicator.removeIndicator(list);
			}
		}
	}

	/**
	 * 序列化集合
	 * 
	 * @param out
	 * @throws IOException
	 */
	public static final void encodeCollection(final Collection list,
			final OutputStream out) throws IOException {
		int size = list.size();
		// Same layout as encodeArray: an int count, then each element encoded by the shared
		// serializer.
		encodeInteger(size, out);
		boolean create = false;
		try {
			create = SerialCycleIndicator.registIndicator(list);
			for (Object obj : list) {
				serializer.encode(out,
						SerialCycleIndicator.filterUnknownObject(obj));
			}
		} finally {
			if (create) {
				SerialCycleIndicator.removeStruct(list);
			} else {
				SerialCycleIndicator.removeIndicator(list);
			}
		}
	}

	/**
	 * 反序列化集合对象
	 * 
	 * @param in
	 * @return
	 * @throws IOException
	 */
	public static final List decodeCollection(final InputStream in)
			throws IOException {
		@SuppressWarnings("rawtypes")
		List value = StreamDigesterObjectFactory.getListInstance(10);
		decodeCollection(in, value);
		return value;
	}

	/**
	 * 反序列化集合对象
	 * 
	 * @param in
	 * @throws IOException
	 */
	@SuppressWarnings("unchecked")
	public static final void decodeCollection(final InputStream in, List target)
			throws IOException {
		int size = decodeInteger(in);
		boolean create = false;
		try {
			// The target list is registered before any element is decoded, so element decoding
			// sees the container that is being rebuilt.
			create = SerialCycleIndicator.registIndicator(target);
			for (int i = 0; i < size; i++) {
				Object obj = serializer.decode(in);
				target.add(SerialCycleIndicator.revertUnknownObject(obj));
			}
		} catch (Throwable thw) {
			CommonLogGW.error(
					ResourceContext.getBundledMessage("decode.collection.error"),
					thw);
			ExceptionGW.filterThrowable(-1,
					ResourceContext.getBundledMessage("decode.collection.error"),
					thw);
		} finally {
			if (create) {
				SerialCycleIndicator.removeStruct(target);
			} else {
				SerialCycleIndicator.removeIndicator(target);
			}
		}
	}

	/**
	 * 编码Map对象
	 * 
	 * @param append
	 * @throws IOException
	 */
	@SuppressWarnings("rawtypes")
	public static final void encodeMap(final Map map, final Appendable append)
			throws IOException {
		// Text form: every pair is written as key=value followed by a comma, including the last.
		// For example, one entry k -> a=b becomes "k=a\=b,".
		Set<Entry> set = map.entrySet();
		for (Entry entry : set) {
			encodeMapEntry(map, entry, append);
			append.append(',');
		}
	}

	private static final void encodeMapEntry(final Map map, final Entry entry,
			final Appendable append) throws IOException {
		// Keys and values are turned into text with String.valueOf, so nulls become the text
		// "null" and decodeMap returns them as that string.
		encodeMapElement(String.valueOf(entry.getKey()), append);
		append.append('=');
		encodeMapElement(String.valueOf(entry.getValue()), append);
	}

	private static final void encodeMapElement(final String source,
			final Appendable append) throws IOException {
		int length = source.length();
		for (int i = 0; i < length; i++) {
			char elm = source.charAt(i);
			// The separators and the backslash get a backslash prefix, and tab, CR and LF become
			// \t, \r and \n, so the text stays on one line.
			switch (elm) {
			case '=':
			case ',':
			case '\\':
				append.append('\\');
				append.append(elm);
				break;
			case '\t':
				append.append("\\t");
				break;
			case '\r':
				append.append("\\r");
				break;
			case '\n':
				append.append("\\n");
				break;
			default:
				append.append(elm);
				break;
			}
		}
	}

	/**
	 * 编码String反编码，并加载到Map对象中
	 * 
	 * @param map
	 * @param source
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static final void decodeMap(Map map, final String source) {
		if (source == null) {
			return;
		}
		int length = source.length();
		StringBuffer buffer = null;
		try {
			// Pooled buffer; the finally block hands it back even when parsing fails.
			buffer = ResourceContext.getAppendable();
			String key = null;
			String value = null;
			// Tracks whether the buffer holds characters since the last separator, which decides
			// what happens to trailing text after the loop.
			boolean append = false;
			for (int i = 0; i < length; i++) {
				char elm = source.charAt(i);
				if (elm == '\\') {
					i++;
					// A lone trailing backslash makes charAt throw, and the catch below sends that
					// to filterThrowable; pairs stored before it stay in the map.
					char tmp = source.charAt(i);
					switch (tmp) {
					case 'r':
						elm = '\r';
						break;
					case 'n':
						elm = '\n';
						break;
					case 't':
						elm = '\t';
						break;
					default:
						elm = tmp;
						break;
					}
					buffer.append(elm);
					append = true;
				} else {
					switch (elm) {
					case '=':
						key = buffer.toString();
						buffer.setLength(0);
						append = false;
						break;
					case ',':
						value = buffer.toString();
						buffer.setLength(0);
						append = false;
						// A value with no preceding '=' is dropped; repeated keys follow the map's
						// put, so the later value replaces the earlier one.
						if (key != null) {
							map.put(key, value);
						}
						key = null;
						value = null;
						break;
					default:
						buffer.append(elm);
						append = true;
						break;
					}
				}
			}
			// Trailing text without a closing comma is still stored, and a bare key gets a blank
			// value, so "x" gives x -> "". A trailing "a=" stores nothing because append was reset
			// at '=', while "a=," stores a -> "".
			if (append) {
				if (key == null) {
					key = buffer.toString();
					value = Constant.BLANK_STRING;
				} else {
					value = buffer.toString();
				}
				map.put(key, value);
			}
		} catch (Throwable thw) {
			ExceptionGW.filterThrowable(StringUtils
					.getSequenceMappedMessage("map.decode.error", source), thw);
		} finally {
			ResourceContext.recycleAppendable(buffer);
		}
	}

	/**
	 * 编码Map对象
	 * 
	 * @param out
	 * @throws IOException
	 */
	@SuppressWarnings("rawtypes")
	public static final void encodeMap(Map map, final OutputStream out)
			throws IOException {
		// A null map writes count 0 and nothing more, so the stream decoder reads it back as an
		// empty map.
		int size = map == null ? 0 : map.size();
		int count = 0;
		encodeInteger(size, out);
		if (map == null) {
			return;
		}
		boolean create = false;
		try {
			create = SerialCycleIndicator.registIndicator(map);
			// SequenceMap entries are written by index to keep its order; other maps follow their
			// entrySet order.
			if (map instanceof SequenceMap<?, ?>) {
				@SuppressWarnings("unchecked")
				SequenceMap<Object, Object> seq = (SequenceMap<Object, Object>) map;
				for (int i = 0; i < size; i++) {
					Object key = seq.getKeyByIndex(i);
					Object value = seq.getValueByIndex(i);
					_encodeMapElement(map, out, key, value);
					count++;
				}
			} else {
				Set<Entry> set = map.entrySet();
				for (Entry entry : set) {
					Object key = entry.getKey();
					Object value = entry.getValue();
					_encodeMapElement(map, out, key, value);
					count++;
				}
			}
		} finally {
			if (create) {
				SerialCycleIndicator.removeStruct(map);
			} else {
				SerialCycleIndicator.removeIndicator(map);
			}
		}
		// The number of written pairs is checked against the size taken at the start, and a
		// mismatch is reported only after the registration is undone.
		if (count != size) {
			ExceptionGW.filterMessage(StringUtils
					.getSequenceMappedMessage("encode.result.count.different"));
		}
	}

	private static final void _encodeMapElement(
			final Map<Object, Object> map, final OutputStream out,
			final Object key, final Object value) throws IOException {
		// Key first, then value; decodeMap reads them back in the same order.
		serializer.encode(out, SerialCycleIndicator.filterUnknownObject(key));
		serializer.encode(out, SerialCycleIndicator.filterUnknownObject(value));
	}

	/**
	 * 解码Map对象
	 * 
	 * @param in
	 * @throws IOException
	 */
	@SuppressWarnings("rawtypes")
	public static final void decodeMap(final InputStream in, final Map map)
			throws IOException {
		int size = decodeInteger(in);
		boolean create = false;
		try {
			// Each decoded key and value is passed through revertUnknownObject before the put. Any
			// failure goes to filterThrowable, and entries put before it stay in the map.
			create = SerialCycleIndicator.registIndicator(map);
			for (int i = 0; i < size; i++) {
				Object key = serializer.decode(in);
				Object value = serializer.decode(in);
				map.put(SerialCycleIndicator.revertUnknownObject(key),
						SerialCycleIndicator.revertUnknownObject(value));
			}
		} catch (Throwable thw) {
			ExceptionGW.filterThrowable("map decode fail", thw);
		} finally {
			if (create) {
				SerialCycleIndicator.removeStruct(map);
			} else {
				SerialCycleIndicator.removeIndicator(map);
			}
		}
	}

	/**
	 * 解码Map对象
	 * 
	 * @param in
	 * @throws IOException
	 */
	@SuppressWarnings("rawtypes")
	public static final Map decodeMap(final InputStream in) throws IOException {
		// Builds the map through the factory and fills it with the overload above.
		Map map = StreamDigesterObjectFactory.getMapInstance(-1);
		decodeMap(in, map);
		return map;
	}

	/**
	 * 编码String对象
	 * 
	 * @param value
	 * @param out
	 */
	public static final void encodeString(final String value,
			final OutputStream out) throws IOException {
		// Uses the charset supplied by IDigester, the same one decodeString uses by default.
		encodeString(value, out, IDigester.getDigestCharset());
	}

	/**
	 * 编码String对象
	 * 
	 * @param value
	 * @param out
	 */
	public static final void encodeString(final String value,
			final OutputStream out, final String charsetName)
			throws IOException {
		// A null value writes only the terminator, so null and "" both decode to "".
		if (value != null) {
			byte[] source = value.getBytes(charsetName);
			for (int i = 0; i < source.length; i++) {
				if (source[i] == 0)
					source[i] = BLANK_SITCH_BYTE;
			}
			out.write(source, 0, source.length);
		}
		out.write(STRINIG_FINALIZE);
		// Flushes after every string, terminator included.
		out.flush();
	}

	public static final String decodeString(final InputStream in)
			throws IOException {
		return decodeString(in, IDigester.getDigestCharset());
	}

	public static final String decodeString(final InputStream in,
			final String charsetName) throws IOException {
		ByteArrayOutputStream buffer = null;
		try {
			buffer = new ByteArrayOutputStream();
			int read = 0;
			// Reads until a zero byte or end of stream; end of stream without a terminator returns
			// what was read and raises no error.
			while ((read = in.read()) != -1) {
				byte source = (byte) read;
				if (source == 0) {
					break;
				}
				buffer.write(source);
			}
			// An empty buffer yields the blank string without decoding; a null charset falls back
			// to Constant.FILE_ENCODING.
			String value = buffer.size() > 0 ? buffer
					.toString(charsetName == null ? Constant.FILE_ENCODING
							: charsetName) : Constant.BLANK_STRING;
			return value;
		} finally {
			ObjectFinalizer.close(buffer);
		}
	}

	/**
	 * 编码Boolean对象
	 * 
	 * @param bool
	 * @param out
	 * @throws IOException
	 */
	public static final void encodeBoolean(final boolean bool,
			final OutputStream out) throws IOException {
		out.write(bool ? BOOLEAN_TRUE : BOOLEAN_FALSE);
	}

	/**
	 * 解码Boolean对象
	 * 
	 * @param in
	 * @return
	 * @throws IOException
	 */
	public static final boolean decodeBoolean(final InputStream in)
			throws IOException {
		// Any other byte, including -1 at end of stream, throws an unchecked RuntimeException
		// rather than an IOException.
		int read = in.read();
		switch (read) {
		case BOOLEAN_TRUE:
			return true;
		case BOOLEAN_FALSE:
			return false;
		default:
			throw new RuntimeException("boolean.read.invalid:"
					+ String.valueOf(read));
		}
	}

	/**
	 * 编码byte对象
	 * 
	 * @param val
	 * @param out
	 */
	public static final void encodeByte(final byte val, final OutputStream out)
			throws IOException {
		out.write(val);
	}

	/**
	 * 解码byte对象
	 * 
	 * @param in
	 * @return
	 * @throws IOException
	 */
	public static final byte decodeByte(final InputStream in) throws IOException {
		// The raw read result, including -1 at end of stream, is handed to BitsUtil.getByte
		// unchecked.
		return BitsUtil.getByte(in.read());
	}

	/**
	 * 编码short对象
	 * 
	 * @param val
	 * @param out
	 */
	public static final void encodeShort(final short val, final OutputStream out)
			throws IOException {
		byte[] buffer = null;
		try {
			// Across this class the pool argument goes 1 with 2-byte values, 2 with 4-byte values
			// and 3 with 8-byte values; new fixed-width codecs should keep the argument of the
			// matching width.
			buffer = ResourceContext.getByteArray(1);
			BitsUtil.putShort(buffer, 0, val);
			out.write(buffer, 0, 2);
		} finally {
			ResourceContext.recycleByteArray(buffer);
		}
	}

	/**
	 * 解码short对象
	 * 
	 * @param in
	 * @return
	 * @throws IOException
	 */
	public static final short decodeShort(final InputStream in)
			throws IOException {
		byte[] buffer = null;
		try {
			buffer = ResourceContext.getByteArray(1);
			// Requests exactly the two bytes encodeShort wrote; BitsUtil fixes the byte order for
			// both sides.
			IOUtil.readFully(in, buffer, 0, 2);
			short val = BitsUtil.getShort(buffer, 0);
			return val;
		} finally {
			ResourceContext.recycleByteArray(buffer);
		}
	}

	/**
	 * 编码int对象
	 * 
	 * @param val
	 * @param out
	 */
	public static final void encodeInteger(final int val,
			final OutputStream out) throws IOException {
		byte[] buffer = null;
		try {
			buffer = ResourceContext.getByteArray(2);
			// Also writes the count prefix for arrays, collections, maps and ArrayMaps, so
			// changing its width changes every container format.
			BitsUtil.putInt(buffer, 0, val);
			out.write(buffer, 0, 4);
		} finally {
			ResourceContext.recycleByteArray(buffer);
		}
	}

	/**
	 * 解码Integer对象
	 * 
	 * @param in
	 * @return
	 * @throws IOException
	 */
	public static final int decodeInteger(final InputStream in)
			throws IOException {
		return _read(in, null);
	}

	/**
	 * 解码Integer对象
	 * 
	 * @param raf
	 * @return
	 * @throws IOException
	 */
	public static final int decodeInteger(final RandomAccessFile raf)
			throws IOException {
		return _read(null, raf);
	}

	/**
	 * Callers pass exactly one source: when in is null the random-access file is read. Both paths
	 * read the four bytes encodeInteger wrote.
	 */
	static final int _read(final InputStream in, final RandomAccessFile raf)
			throws IOException {
		byte[] buffer = null;
		try {
			buffer = ResourceContext.getByteArray(2);
			if (in == null) {
				IOUtil.readFully(raf, buffer, 0, 4);
			} else {
				IOUtil.readFully(in, buffer, 0, 4);
			}
			int val = BitsUtil.getInt(buffer, 0);
			return val;
		} finally {
			ResourceContext.recycleByteArray(buffer);
		}
	}

	/**
	 * 编码long对象
	 * 
	 * @param val
	 * @param out
	 */
	public static final void encodeLong(final long val, final OutputStream out)
			throws IOException {
		byte[] buffer = null;
		try {
			buffer = ResourceContext.getByteArray(3);
			// Eight bytes, laid out by BitsUtil; decodeLong reads the same eight back.
			BitsUtil.putLong(buffer, 0, val);
			out.write(buffer, 0, 8);
		} finally {
			ResourceContext.recycleByteArray(buffer);
		}
	}

	/**
	 * 解码long对象
	 * 
	 * @param in
	 * @return
	 * @throws IOException
	 */
	public static final long decodeLong(final InputStream in)
			throws IOException {
		byte[] buffer = null;
		try {
			buffer = ResourceContext.getByteArray(3);
			IOUtil.readFully(in, buffer, 0, 8);
			long val = BitsUtil.getLong(buffer, 0);
			return val;
		} finally {
			ResourceContext.recycleByteArray(buffer);
		}
	}

	/**
	 * 编码float对象
	 * 
	 * @param val
	 * @param out
	 */
	public static final void encodeFloat(final float val,
			final OutputStream out) throws IOException {
		byte[] buffer = null;
		try {
			buffer = ResourceContext.getByteArray(2);
			// The float goes through BitsUtil into four bytes that decodeFloat reads back.
			BitsUtil.putFloat(buffer, 0, val);
			out.write(buffer, 0, 4);
		} finally {
			ResourceContext.recycleByteArray(buffer);
		}
	}

	/**
	 * 解码float对象
	 * 
	 * @param in
	 * @return
	 * @throws IOException
	 */
	public static final float decodeFloat(final InputStream in)
			throws IOException {
		byte[] buffer = null;
		try {
			buffer = ResourceContext.getByteArray(2);
			IOUtil.readFully(in, buffer, 0, 4);
			float val = BitsUtil.getFloat(buffer, 0);
			return val;
		} finally {
			ResourceContext.recycleByteArray(buffer);
		}
	}

	/**
	 * 编码double对象
	 * 
	 * @param val
	 * @param out
	 */
	public static final void encodeDouble(final double val,
			final OutputStream out) throws IOException {
		byte[] buffer = null;
		try {
			buffer = ResourceContext.getByteArray(3);
			// Eight bytes through BitsUtil, matching decodeDouble.
			BitsUtil.putDouble(buffer, 0, val);
			out.write(buffer, 0, 8);
		} finally {
			ResourceContext.recycleByteArray(buffer);
		}
	}

	/**
	 * 解码double对象
	 * 
	 * @param in
	 * @return double
	 * @throws IOException
	 */
	public static final double decodeDouble(final InputStream in)
			throws IOException {
		byte[] buffer = null;
		try {
			buffer = ResourceContext.getByteArray(3);
			IOUtil.readFully(in, buffer, 0, 8);
			double val = BitsUtil.getDouble(buffer, 0);
			return val;
		} finally {
			ResourceContext.recycleByteArray(buffer);
		}
	}

	/**
	 * 编码IFile
	 * 
	 * @throws Exception
	 */
	public static final void encodeFile(IFile file, OutputStream out)
			throws Exception {
		// The file writes its own body; no type tag or length is added here.
		file.serialize(out);
	}

	public static final IFile decodeFile(InputStream in) throws Exception {
		IFile file = null;
		try {
			file = StreamDigesterObjectFactory.getFileInstance();
			file.deserialize(in);
			return file;
		} catch (Throwable thw) {
			// A partly built file is closed before the failure is reported, and the method yields
			// null if filterThrowable returns.
			ObjectFinalizer.close(file);
			ExceptionGW.filterThrowable(StringUtils
					.getSequenceMappedMessage("file.decode.fail"), thw);
			return null;
		}
	}

	/**
	 * 编码对象引用
	 * 
	 * @param indicator
	 * @param out
	 * @throws IOException
	 */
	public final static void encodeSerialCycleIndicator(
			final SerialCycleIndicator indicator, final OutputStream out)
			throws IOException {
		// Only the distance is written, and decodeSerialCycleIndicator rebuilds the indicator from
		// that single int.
		encodeInteger(indicator.getDistance(), out);
	}

	/**
	 * 解码获取对象引用
	 * 
	 * @param in
	 * @return SerialCycleIndicator
	 * @throws IOException
	 */
	public final static SerialCycleIndicator decodeSerialCycleIndicator(
			final InputStream in) throws IOException {
		int distance = decodeInteger(in);
		return new SerialCycleIndicator(distance);
	}

	@SuppressWarnings("rawtypes")
	public final static ArrayMap decodeArrayMap(
			final InputStream in) throws IOException {
		ArrayMap<Object, Object> map = new ArrayMap<Object, Object>();
		decodeArrayMap(map, in);
		return map;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public final static void decodeArrayMap(
			final ArrayMap map, final InputStream in)
			throws IOException {
		// Unlike decodeMap, there is no cycle registration or revert here, so keys and values go
		// in exactly as serializer.decode returns them, and failures propagate to the caller.
		int size = decodeInteger(in);
		for (int i = 0; i < size; i++) {
			Object key = serializer.decode(in);
			Object value = serializer.decode(in);
			map.put(key, value);
		}
	}

	@SuppressWarnings("rawtypes")
	public final static void encodeArrayMap(
			final ArrayMap map, final OutputStream out)
			throws IOException {
		int size = map.size();
		SerializeCodecs.encodeInteger(size, out);
		for (int i = 0; i < size; i++) {
			Object key = map.getKeyByIndex(i);
			Object value = map.getValueByIndex(i);
			// A pair the serializer cannot encode is replaced by "_" -> "" so the written pair
			// count still equals size and the reader stays aligned.
			if (serializer.canEncode(key) && serializer.canEncode(value)) {
				serializer.encode(out, key);
				serializer.encode(out, value);
			} else {
				serializer.encode(out, "_");
				serializer.encode(out, Constant.BLANK_STRING);
			}
		}
	}

	public final static void convert(final ISelector selector,
			final CommonDataSheet dataSheet) {
		try {
			// Opens the selector, copies its headers, then builds one row array per record by
			// looking up each header's value and filtering it through
			// CommonDataSheet.filterObject. Any failure goes to filterThrowable, and rows added
			// before it stay in the data sheet.
			selector.open();
			String[] headers = selector.getParameterList();
			int length = selector.getParameterLength();
			dataSheet.setHeaders(headers, length);
			while (selector.next()) {
				Object[] values = new Object[length];
				for (int i = 0; i < length; i++) {
					values[i] = CommonDataSheet.filterObject(selector
							.getObject(headers[i]));
				}
				dataSheet.addRecords(values);
			}
		} catch (Throwable thw) {
			ExceptionGW.filterThrowable("sheet.convert.error", thw);
		}
	}

	@SuppressWarnings("rawtypes")
	public final static ISheet convert(final CommonDataSheet dataSheet) {
		ISheet sheet = null;
		try {
			// Records are appended in list order and endAppend closes the input. On failure the
			// partly built sheet is closed, and null is returned if filterThrowable returns.
			sheet = StreamDigesterObjectFactory.getSheetInstance();
			sheet.initTable(dataSheet.getHeaders());
			List<Object[]> records = dataSheet.getRecords();
			int recordSize = records.size();
			for (int i = 0; i < recordSize; i++) {
				Object[] obj = records.get(i);
				sheet.appendRecord(obj);
			}
			sheet.endAppend();
			return sheet;
		} catch (Throwable thw) {
			ObjectFinalizer.close(sheet);
			ExceptionGW.filterThrowable("datasheet.convert.error", thw);
			return null;
		}
	}

	public final static void jsonPrimitive(final Object obj, final Writer out)
			throws IOException {
		// Writes the toString form unquoted.
		out.append(obj.toString());
	}

	public final static void jsonString(final Object obj, final Writer out)
			throws IOException {
		// Quotes the text and escapes the double quote, backslash and slash, plus \b, \t, \r, \n
		// and \f; other characters are copied unchanged. For example, a"b/c becomes "a\"b\/c".
		String source = obj.toString();
		int length = source.length();
		out.append('"');
		for (int i = 0; i < length; i++) {
			char elm = source.charAt(i);
			switch (elm) {
			case '"':
			case '\\':
			case '/':
				out.append('\\');
				out.append(elm);
				break;
			case '\b':
				out.append('\\');
				out.append('b');
				break;
			case '\t':
				out.append('\\');
				out.append('t');
				break;
			case '\r':
				out.append('\\');
				out.append('r');
				break;
			case '\n':
				out.append('\\');
				out.append('n');
				break;
			case '\f':
				out.append('\\');
				out.append('f');
				break;
			default:
				out.append(elm);
				break;
			}
		}
		out.append('"');
	}

	public final static void jsonSheet(final ISheet sheet, final Writer out)
			throws IOException {
		// Writes a JSON array with one object per row, built from getCurrentAsMap. A comma goes
		// before every row except the first, and an empty sheet gives [].
		sheet.open();
		boolean append = false;
		out.append('[');
		while (sheet.next()) {
			if (append) {
				out.append(',');
			} else {
				append = true;
			}
			SerializeCodecs.jsonMap(sheet.getCurrentAsMap(), out);
		}
		out.append(']');
	}

	public final static void jsonArray(final Object[] list, final Writer out)
			throws IOException {
		boolean create = false;
		try {
			// Same registration pairing as encodeArray; the separator flag puts a comma before
			// every element except the first.
			create = SerialCycleIndicator.registIndicator(list);
			out.append('[');
			boolean append = false;
			for (Object obj : list) {
				if (append) {
					out.append(',');
				} else {
					append = true;
				}
				serializer.json(out,
						SerialCycleIndicator.filterUnknownObject(obj));
			}
			out.append(']');
		} finally {
			if (create) {
				SerialCycleIndicator.removeStruct(list);
			} else {
				SerialCycleIndicator.removeIndicator(list);
			}
		}
	}

	/**
	 * 编码Map对象
	 * 
	 * @param out
	 * @throws IOException
	 */
	@SuppressWarnings("rawtypes")
	public final static void jsonMap(final Map map, final Writer out)
			throws IOException {
		boolean create = false;
		int size = map.size();
		int count = 0;
		try {
			create = SerialCycleIndicator.registIndicator(map);
			boolean append = false;
			out.append('{');
			// SequenceMap entries are written by index to keep their order, with a comma before
			// every entry except the first. After the closing brace, the written count is checked
			// against the size taken at the start.
			if (map instanceof SequenceMap<?, ?>) {
				@SuppressWarnings("unchecked")
				SequenceMap<Object, Object> seq = (SequenceMap<Object, Object>) map;
				for (int i = 0; i < size; i++) {
					if (i != 0) {
						out.append(',');
					}
					Object key = seq.getKeyByIndex(i);
					Object value = seq.getValueByIndex(i);
					_jsonMapElement(map, out, key, value);
					count++;
				}
			} else {
				Set<Entry> set = map.entrySet();
				for (Entry entry : set) {
					if (append) {
						out.append(',');
					} else {
						append = true;
					}
					Object key = entry.getKey();
					Object value = entry.getValue();
					_jsonMapElement(map, out, key, value);
					count++;
				}
			}
			out.append('}');
		} finally {
			if (create) {
				SerialCycleIndicator.removeStruct(map);
			} else {
				SerialCycleIndicator.removeIndicator(map);
			}
		}
		if (count != size) {
			ExceptionGW.filterMessage(StringUtils
					.getSequenceMappedMessage("encode.result.count.different"));
		}
	}

	private final static void _jsonMapElement(final Map<Object, Object> map,
			final Writer out, final Object key, final Object value)
			throws IOException {
		// The key is always written in its toString form, and unlike the value it does not pass
		// through filterUnknownObject.
		serializer.json(out, key.toString());
		out.append(':');
		serializer.json(out, SerialCycleIndicator.filterUnknownObject(value));
	}
}
