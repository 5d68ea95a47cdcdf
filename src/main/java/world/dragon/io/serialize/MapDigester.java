/*
 * Hands Map encoding, decoding and JSON output to SerializeCodecs under TYPE_INDEX_MAP, accepting
 * any class assignable to Map.
 */
package world.dragon.io.serialize;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.util.Map;

import world.dragon.io.SerializeCodecs;

/** 对应 {@link Map} 类型i/o digester */
public final class MapDigester 
		extends IDigester<Map> {


	public MapDigester() {
		super(TYPE_INDEX_MAP, ORDER_INDEX_MAP);
	}

	@Override
	public final Map decode(InputStream in) throws IOException {
		return SerializeCodecs.decodeMap(in);
	}

	@Override
	public final void encode(OutputStream out, Map map) throws IOException {
		// Unlike the Integer and Long digesters, no flush follows the write, so the stream is not
		// flushed here.
		SerializeCodecs.encodeMap(map, out);
	}

	@Override
	public final void json(Writer out, Map obj) throws IOException {
		SerializeCodecs.jsonMap(obj, out);
	}

	@Override
	public boolean accept(Class cls) {
		return Map.class.isAssignableFrom(cls);
	}

}
