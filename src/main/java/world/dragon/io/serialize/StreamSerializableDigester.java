/*
 * Passes StreamSerializable objects to SerializeCodecs for both reading and writing, accepts any
 * class that implements the interface, and always throws SerializeException for JSON.
 */
package world.dragon.io.serialize;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;

import world.dragon.io.SerializeCodecs;
import world.dragon.io.StreamSerializable;
import world.dragon.lang.ResourceContext;

public final class StreamSerializableDigester extends IDigester<StreamSerializable>
{
	/**
	 * Given to decodeStreamSerializable as the expected type, and used by accept to match any
	 * subtype.
	 */
	static final Class target=StreamSerializable.class;
	public StreamSerializableDigester(){super(127,14);}
	public final StreamSerializable decode(InputStream in)throws IOException
	{
		return SerializeCodecs.decodeStreamSerializable(in,target);
	}
	public final void encode(OutputStream out,StreamSerializable obj)throws IOException
	{SerializeCodecs.encodeStreamSerializable(obj,out);}
	public final void json(Writer out,StreamSerializable obj)throws IOException{throw new SerializeException(ResourceContext.getBundledMessage("cannot.convert.json.StreamSerializable"));}
	public boolean accept(Class clazz){return target.isAssignableFrom(clazz);}
}
