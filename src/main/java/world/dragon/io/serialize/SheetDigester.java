/*
 * Reads and writes ISheet values for the stream serializer. Decoding fills a new factory-made
 * sheet from the stream, encoding lets the sheet write its own bytes, and JSON output goes through
 * SerializeCodecs.
 */
package world.dragon.io.serialize;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;

import world.dragon.io.SerializeCodecs;
import world.dragon.lang.ExceptionGW;
import world.dragon.util.ISheet;
import world.dragon.util.StringUtils;

public final class SheetDigester extends IDigester<ISheet>
{
	public SheetDigester() {super(10,15);}
	public final ISheet decode(InputStream in)throws IOException
	{
		ISheet sheet=null;
		try
		{
			sheet=StreamDigesterObjectFactory.getSheetInstance();
			sheet.deserialize(in);
			return sheet;
		}
		catch(Throwable thw){ExceptionGW.filterThrowable(StringUtils.getSequenceMappedMessage("sheet.instance.load.fail"),thw);}
		// Reached only when the failure reporter returns rather than throws, so callers must
		// handle null.
		return null;
	}
	public final void encode(OutputStream out,ISheet obj)throws IOException{obj.serialize(out);}
	public final void json(Writer out,ISheet obj)throws IOException
	{
		SerializeCodecs.jsonSheet(obj,out);
	}
	public final boolean accept(Class clazz){return ISheet.class.isAssignableFrom(clazz);}
}
