/*
 * Stores a Throwable as a length-prefixed block of Java-serialized bytes, followed by its class
 * name and message. On reading, it restores the object from the block, or builds a stand-alone
 * Throwable from the class name and message when the block is empty or cannot be read.
 */
package world.dragon.io.serialize;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;

import world.dragon.event.DebugEchoEvent;
import world.dragon.io.IOUtil;
import world.dragon.io.SerializeCodecs;
import world.dragon.lang.ObjectFinalizer;
import world.dragon.lang.ResourceContext;
import world.dragon.logging.CommonLogGW;

public final class ThrowableDigester extends IDigester<Throwable>
{

	public ThrowableDigester()
	{
		super(30, 17);
	}

	public final void encode(OutputStream out, Throwable obj) throws IOException
	{
		// Serializing into a separate buffer first means a failure leaves nothing partial in out;
		// only the length and the complete bytes are written.
		ByteArrayOutputStream ost = null;
		try
		{
			ost = new ByteArrayOutputStream();
			SerializeCodecs.encodeJavaSerializable(ost, obj);
			
			SerializeCodecs.encodeInteger(ost.size(), out);
			
			ost.writeTo(out);
		}
		catch(Throwable thw)
		{
			if(DebugEchoEvent.isEnable())
			{
				DebugEchoEvent.fire(ResourceContext.getBundledMessage("throwable.serialize.fail", obj.getClass().getName(), thw.toString()));
			}
			// A length of 0 tells decode to skip straight to the class name and message.
			SerializeCodecs.encodeInteger(0, out);
		}
		finally
		{
			ObjectFinalizer.close(ost);
		}
		
		// 概略信息：类名和消息，供反串行化失败时使用
		SerializeCodecs.encodeString(obj.getClass().getName(), out);
		SerializeCodecs.encodeString(obj.getMessage(), out);
	}

	public final Throwable decode(InputStream in) throws IOException
	{
		int size = SerializeCodecs.decodeInteger(in);
		// Size 0 marks a failure on the encode side. The whole block is read before deserializing,
		// so the stream is positioned at the class name and message whatever happens next.
		if(size > 0)
		{
			byte[] tmp = new byte[size];
			IOUtil.readFully(in, tmp);
			
			ByteArrayInputStream bai = null;
			Throwable throwable = null;
			try
			{
				bai = new ByteArrayInputStream(tmp);
				throwable = (Throwable) SerializeCodecs.decodeJavaSerializable(bai);
				if(throwable != null)
				{
					// The class name and message are still read and discarded, so the stream ends
					// after this record.
					SerializeCodecs.decodeString(in, IDigester.getDigestCharset());
					SerializeCodecs.decodeString(in, IDigester.getDigestCharset());
					return throwable;
				}
			}
			catch (Throwable thw)
			{
				// A deserialization failure is only logged; control falls through and the result
				// is rebuilt from the class name and message.
				CommonLogGW.warn(ResourceContext.getBundledMessage("throwable.deserialize.fail"), thw);
			}
			finally
			{
				ObjectFinalizer.close(bai);
			}
		}
		
		String clazz = SerializeCodecs.decodeString(in, IDigester.getDigestCharset());
		String message = SerializeCodecs.decodeString(in, IDigester.getDigestCharset());

		// The result is a plain Throwable whose text is built from the class name and message, not
		// an instance of the stored class.
		return new Throwable(ResourceContext.getBundledMessage("", clazz, message));
		
	}

	public final void json(Writer out, Throwable obj) throws IOException
	{
		SerializeCodecs.jsonString(obj, out);
	}

	public final boolean accept(Class clazz)
	{
		return Throwable.class.isAssignableFrom(clazz);
	}

}
