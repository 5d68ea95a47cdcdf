/*
 * Serializes objects into a binary stream as one type byte followed by a body written by a
 * registered IDigester, and writes JSON through the same digesters. The shared singleton registers
 * its digesters in the constructor, keyed by type. Encoding picks a digester from the object's
 * class, while decoding picks it from the type byte it reads back. Class-to-digester choices come
 * from cache, whose make scans every registered digester and keeps the accepting one with the
 * highest order. copy chains encode and decode through a buffer to produce a deep copy.
 */
package world.dragon.io.serialize;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.util.List;

import world.dragon.io.BufferedRandomAccessStream;
import world.dragon.lang.ExceptionGW;
import world.dragon.lang.ObjectDelegator;
import world.dragon.lang.ObjectFinalizer;
import world.dragon.lang.ResourceContext;
import world.dragon.lang.ThreadAttribute;
import world.dragon.util.ArrayMap;
import world.dragon.util.HashedObjectContainer;
import world.dragon.util.IFile;
import world.dragon.util.StringUtils;

public final class StreamSerializer
{
	/**
	 * The key is this class name plus ".temp.compress", and it is registered with ThreadAttribute
	 * in the static block at the end of the class.
	 */
	public static final String THREAD_ATTR_TEMP_COMPRESS = StreamSerializer.class.getName().concat(".temp.compress");

// #######################################

	private static final StreamSerializer serializer = new StreamSerializer();

	/**
	 * All the static helpers below delegate to this one instance, so they share its registered
	 * digesters and cache.
	 */
	public static final StreamSerializer getSerializer()
	{
		return serializer;
	}

	public static final Object load(InputStream in) throws IOException
	{
		return serializer.decode(in);
	}

	public static final void record(OutputStream out, Object obj) throws IOException
	{
		serializer.encode(out, obj);
	}
	
	
	public static final void recordJSON(Writer out, Object obj) throws IOException
	{
		serializer.json(out, obj);
	}

	/**
	 * Writes the JSON into a fresh StringWriter and returns its text; the writer is closed through
	 * ObjectFinalizer even when recordJSON throws.
	 */
	public static final String generateJSON(Object obj) throws IOException
	{
		StringWriter writer = null;
		try
		{
			writer = new StringWriter();
			recordJSON(writer, obj);
			return writer.toString();
		}
		finally
		{
			ObjectFinalizer.close(writer);
		}
	}



	/**
	 * Unlike canEncode, this does not unwrap an ObjectDelegator, so a delegator is judged by its
	 * own class.
	 */
	public static final boolean isValideInstance(Object obj)
	{
		return serializer.lookupDigester(obj) != null;
	}

	// ############################################

	final ArrayMap<Integer, IDigester> digesters = new ArrayMap<Integer, IDigester>();

	/**
	 * Each digester needs a distinct type, because registDigester rejects a type that is already
	 * present.
	 */
	private StreamSerializer()
	{
		this.registDigester(new ByteArrayDigester());

		this.registDigester(new BooleanDigester());
		this.registDigester(new ByteDigester());
		this.registDigester(new ShortDigester());
		this.registDigester(new IntegerDigester());
		this.registDigester(new LongDigester());

		this.registDigester(new FloatDigester());
		this.registDigester(new DoubleDigester());
		this.registDigester(new NullDigester());

		this.registDigester(new SheetDigester());
		this.registDigester(new FileDigester());

		this.registDigester(new DateDigester());
		this.registDigester(new StringDigester());
		this.registDigester(new ListDigester());
		this.registDigester(new MapDigester());

		this.registDigester(new SerializableObjectDigester());
		this.registDigester(new StreamSerializableDigester());
		
		this.registDigester(new ThrowableDigester());
		this.registDigester(new SerialCycleIndicatorDigester());
	}


// #######################################

	public final void registDigester(IDigester digester)
	{
		// Locking on digesters makes the duplicate check and the put one step with respect to
		// other registrations and to decode, which locks the same map.
		synchronized(digesters)
		{
			if (digesters.containsKey(digester.getType()))
			{
				// If filterMessage returns instead of throwing, the earlier digester for this type
				// is kept and the new one is dropped.
				ExceptionGW.filterMessage(StringUtils.getSequenceMappedMessage("duplicate.digester",
					IDigester.getTypeName(digester.getType()),
					digester.getClass().getName()));
				return;
			}

			digesters.put(digester.getType(), digester);
		}
	}

	/**
	 * 查找 {@link IDigester digester}. 
	 * 
	 * @param obj 要串行化的对象
	 * @return {@link IDigester digester}，找不到合适的串行化器时返回 null
	 * 
	 */
	public final IDigester lookupDigester(Object obj)
	{
		// A null object is looked up as Void.class, so null goes to whichever digester accepts
		// Void, or is reported as having no digester.
		Class clazz = obj == null ? Void.class : obj.getClass();
		
		IDigester digester = cache.getInstance(clazz);

		// The cache yields the NULL sentinel when no digester accepted the class, and it is turned
		// back into null here.
		if (digester == NULL)
		{
			return null;
		}
		
		return digester;
	}
	
	public final Object copy(Object source) throws Throwable
	{
		BufferedRandomAccessStream stream = null;
		
		try
		{
			stream = BufferedRandomAccessStream.getInstance(12);
			
			return copy(source, stream);
		}
		finally
		{
			ObjectFinalizer.close(stream);
		}
	}

	public final Object copy(Object source, BufferedRandomAccessStream stream) throws Throwable
	{
		InputStream in = null;
		OutputStream out = null;

		Object copy = null;

		try
		{
			// The stream is reset before writing, because a caller may pass the same stream to
			// several copies.
			stream.reset();

			out = stream.getOutputStream();
			encode(out, source);
			// The output is closed and set to null before reading, so the finally block does not
			// close it again.
			out.close();
			out = null;

			in = stream.getInputStream();
			copy = decode(in);
			in.close();
			in = null;
		}
		catch (Throwable thw)
		{
			// copy is set only after decode returns, so this finalizes a decoded object when
			// closing the input fails; otherwise copy is still null here.
			ObjectFinalizer._finalize(copy);
			throw thw;
		}
		finally
		{
			ObjectFinalizer.close(in);
			ObjectFinalizer.close(out);
		}

		return copy;
	}

	public final Object decodeFromAnonymous(Object source) throws Exception
	{
		if (source == null)
		{
			return null;
		}
		
		// A passed InputStream is left open for the caller, while the streams opened here from an
		// IFile or a byte array are closed after decoding.
		if (source instanceof InputStream)
		{
			return decode((InputStream) source);
		}
		else if (source instanceof IFile)
		{
			InputStream in = null;
			
			try
			{
				in = ((IFile) source).getInputStream();
				
				return decode(in);
			}
			finally
			{
				ObjectFinalizer.close(in);
			}
		}
		else if (source instanceof byte[])
		{
			ByteArrayInputStream in = null;
			
			try
			{
				in = ResourceContext.getByteArrayInputStream((byte[]) source);
				
				return decode(in);
			}
			finally
			{
				ObjectFinalizer.close(in);
			}
		}
		
		
		// Any other source type is reported, and if filterMessage does not throw, null is
		// returned.
		ExceptionGW.filterMessage(StringUtils.getSequenceMappedMessage("unknown.decode.type",
				source.getClass().getName()));
		
		return null;
	}

	public final Object decode(InputStream in) throws IOException
	{
		// in.read gives 0..255, or -1 at end of stream; a value with no registered digester falls
		// through to the report below.
		int readType = in.read();

		synchronized(digesters)
		{
			IDigester digester = digesters.get(readType);
	
			if (digester != null)
			{
				// The digester reads the body while the digesters lock is still held.
				return digester.decode(in);
			}
		}

		ExceptionGW.filterMessage(StringUtils.getSequenceMappedMessage("read.type.is.out.of.bound",
			String.valueOf(readType),
			IDigester.getTypeName(readType)));

		return null;
	}

	public final boolean canEncode(Object object)
	{
		// An ObjectDelegator is unwrapped one level, so the wrapped object decides the digester.
		Object obj = object instanceof ObjectDelegator ? ((ObjectDelegator) object).getObj() : object;
		
		IDigester digester = lookupDigester(obj);
		
		return digester != null;
	}
	
	public void encode(OutputStream out, Object object) throws IOException
	{
		Object obj = object instanceof ObjectDelegator ? ((ObjectDelegator) object).getObj() : object;
		
		IDigester digester = lookupDigester(obj);

		if (digester == null)
		{
			ExceptionGW.filterMessage(StringUtils.getSequenceMappedMessage("cannot.find.proper.digester",
				obj == null ? "NULL" : obj.getClass().getName()));
			return;
		}

		// The type byte comes first so that decode can choose the same digester.
		// OutputStream.write keeps only the low 8 bits, so a type of 30 is written as the single
		// byte 30.
		out.write(digester.getType());
		digester.encode(out, obj);

		out.flush();
	}
	
	/**
	 * Unlike encode, JSON output carries no type byte; the digester writes the whole value.
	 */
	public final void json(Writer out, Object object) throws IOException
	{
		Object obj = object instanceof ObjectDelegator ? ((ObjectDelegator) object).getObj() : object;
		
		IDigester digester = lookupDigester(obj);

		if (digester == null)
		{
			ExceptionGW.filterMessage(StringUtils.getSequenceMappedMessage("cannot.find.proper.digester",
				obj == null ? "NULL" : obj.getClass().getName()));
			return;
		}

		digester.json(out, obj);

		out.flush();
	}

	// ############## Inner Invocation Support #######################
	private final IDigester NULL = new IDigester<Object>(-1, -1)
	{
		// The sentinel accepts no class; it only marks a class that was already resolved and has
		// no digester.
		@Override
		public boolean accept(Class clazz)
		{
			return false;
		}

		@Override
		public Object decode(InputStream in) throws IOException
		{
			return null;
		}

		@Override
		public void encode(OutputStream out, Object obj) throws IOException
		{
			
		}
		
		@Override
		public void json(Writer out, Object obj) throws IOException
		{
			out.append("null");
		}
	};

	/**
	 * Memoizes the class-to-digester choice; make builds the entry for a class from the registered
	 * digesters.
	 */
	final HashedObjectContainer<Class, IDigester> cache = new HashedObjectContainer<Class, IDigester>()
	{
		@Override
		protected final IDigester make(Class clazz)
		{
			List<IDigester> list = digesters.getValueList();

			int length = list.size();

			// Because the search starts at Integer.MIN_VALUE and the comparison is strict, a
			// digester of that order is never chosen, and among equal highest orders the first in
			// list order wins.
			int maxIndex = Integer.MIN_VALUE;

			IDigester returnValue = null;

			// the accepting digester with the highest order wins
			for (int i = 0; i < length; i++)
			{
				IDigester digester = list.get(i);
				// If digesters of order 10 and 17 both accept the class, the test passes for 10
				// and then again for 17, so the order-17 digester is returned.
				if (digester.accept(clazz) && maxIndex < digester.getOrder())
				{
					maxIndex = digester.getOrder();
					returnValue = digester;
				}
			}

			return returnValue == null ? NULL : returnValue;
		}
	};

	static
	{
		// Runs once when the class loads, after the singleton field above has been initialized.
		ThreadAttribute.regist(THREAD_ATTR_TEMP_COMPRESS, "stream.serialize.temp.compress.disable.flag");
	}
}
