package world.dragon.util.json.serialize;

import java.io.IOException;
import java.util.Comparator;

import world.dragon.util.ArrayDelegator;

public final class JSONSerializer {
	private static final JSONSerializer serializer = new JSONSerializer();

	public static final JSONSerializer getSerializer() {
		return serializer;
	}

	private final ArrayDelegator<JSONCodec> codecs = new ArrayDelegator<JSONCodec>(
			JSONCodec.class,
			new CodecComparator());

	private JSONSerializer() {

	}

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
			return o1.priority - o2.priority;
		}

	}
}
