/*
 * Encodes and decodes Short values through SerializeCodecs, flushing the output after each write.
 * It accepts both the Short wrapper and primitive short, and JSON output uses the primitive
 * writer.
 */
package world.dragon.io.serialize;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;

import world.dragon.io.SerializeCodecs;

public final class ShortDigester extends IDigester<Short>
{
	public ShortDigester() {super(6,5);}
	public final Short decode(InputStream in)throws IOException
	{
		Short i=Short.valueOf(SerializeCodecs.decodeShort(in));
		return i;
	}
	public final void encode(OutputStream out,Short target)throws IOException
	{SerializeCodecs.encodeShort(target.shortValue(),out);out.flush();}
	public final void json(Writer out,Short obj)throws IOException{SerializeCodecs.jsonPrimitive(obj,out);}
	public final boolean accept(Class clazz){return clazz==Short.class||clazz==Short.TYPE;}
}
