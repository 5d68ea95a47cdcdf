/*
 * Writes and reads String values through SerializeCodecs using the shared digest charset, and
 * writes them to JSON as string literals.
 */
package world.dragon.io.serialize;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;

import world.dragon.io.SerializeCodecs;

public final class StringDigester extends IDigester<String>
{


	public StringDigester()
	{
		super(1, 10);
	}

	public final String decode(InputStream in) throws IOException
	{
		return SerializeCodecs.decodeString(in, getDigestCharset());
	}

	public final void encode(OutputStream out, String obj) throws IOException
	{
		SerializeCodecs.encodeString(obj, out, getDigestCharset());
	}
	
	public void json(Writer out, String obj) throws IOException
	{
		SerializeCodecs.jsonString(obj, out);
	}

	public final boolean accept(Class clazz)
	{
		// Only an exact String class matches, and since String is final no subclass can reach this
		// test.
		return clazz == String.class;
	}

}
