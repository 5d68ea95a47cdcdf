/*
 * Turns an object into JSON text by handing it to the first codec that accepts it. One shared
 * instance holds the codecs in an ArrayDelegator built with a priority comparator. The constructor
 * registers a JSONString codec at priority 0 and a StreamSerializer codec at priority 1. encode
 * walks the delegator's array in order, lets the first match write to the caller's Appendable and
 * stops there. If nothing matches, it throws JSONCodecNotFoundException.
 */
package world.dragon.util.json.serialize;

import java.io.IOException;
import java.io.Writer;
import java.util.Comparator;

import world.dragon.io.serialize.StreamSerializer;
import world.dragon.util.ArrayDelegator;
import world.dragon.util.json.JSONString;

public final class JSONSerializer {
	private static final JSONSerializer serializer = new JSONSerializer();

	public static final JSONSerializer getSerializer() {
		return serializer;
	}

	private final ArrayDelegator<JSONCodec> codecs = new ArrayDelegator<JSONCodec>(
			JSONCodec.class,
			new CodecComparator());

	private JSONSerializer() {
		this.codecs.add(new JSONCodec(0) {
			protected String getTypeString() {
				return "json-string";
			}

			protected boolean canAnalyze(Object o) {
				return o instanceof JSONString;
			}

			protected void encode(Object o, Appendable buf) throws IOException {
				buf.append(((JSONString) o).toJSONString());
			}
		});
		this.codecs.add(new JSONCodec(1) {
			protected String getTypeString() {
				return "stream-serializer";
			}

			protected boolean canAnalyze(Object o) {
				return StreamSerializer.isValideInstance(o);
			}

			protected void encode(Object o, Appendable buf) throws IOException {
				// A Writer receives the serializer's output directly; any other Appendable gets
				// the complete JSON string built first.
				if (buf instanceof Writer) {
					StreamSerializer.recordJSON((Writer) buf, o);
				} else {
					buf.append(StreamSerializer.generateJSON(o));
				}
			}
		});
	}

	/**
	 * For an object that both implements JSONString and is stream-serializable, the JSONString
	 * codec answers, because only the first match is used.
	 */
	public final void encode(Object o,Appendable buf) throws IOException{
		JSONCodec[] array = this.codecs.get();
		for (JSONCodec codec:array){
			if (codec.canAnalyze(o)){
				codec.encode(o, buf);
				return;
			}
		}
		throw new JSONCodecNotFoundException(o);
	}

	static class CodecComparator implements Comparator<JSONCodec> {
		@Override
		public int compare(JSONCodec o1,JSONCodec o2) {
			// The smaller priority sorts first, so priority 0 comes before priority 1.
			return o1.priority - o2.priority;
		}

	}
}
