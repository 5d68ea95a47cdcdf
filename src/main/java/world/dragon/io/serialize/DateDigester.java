/*
 * Digester for java.util.Date, encoded as its millisecond timestamp through SerializeCodecs and
 * read back into a new Date. JSON output goes through jsonString rather than jsonPrimitive.
 */
package world.dragon.io.serialize;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.util.Date;

import world.dragon.io.SerializeCodecs;

/**
 * Date类型的序列化实现，以毫秒时间戳编码
 */
public final class DateDigester extends IDigester<Date> {

	public DateDigester() {
		super(12, 11);
	}

	@Override
	public final Date decode(InputStream in) throws IOException {
		long time = SerializeCodecs.decodeLong(in);
		return new Date(time);
	}

	@Override
	public final void encode(OutputStream out, Date obj) throws IOException {
		SerializeCodecs.encodeLong(obj.getTime(), out);
		out.flush();
	}

	@Override
	public final void json(Writer writer, Date obj) throws IOException {
		SerializeCodecs.jsonString(obj, writer);
	}

	@Override
	public final boolean accept(Class clazz) {
		// Matches Date exactly, so a subclass such as java.sql.Timestamp is not accepted here.
		return clazz == Date.class;
	}

}
