/*
 * Base for the codecs JSONSerializer tries in turn. The comparator there puts lower priority
 * values first; canAnalyze picks a codec, and encode writes the object to the given Appendable.
 */
package world.dragon.util.json.serialize;

import java.io.IOException;

public abstract class JSONCodec {
	/**
	 * 優先順位です。必ずどれかにマッチするようにエンコーダーを作ることを推奨します。
	 */
	final int priority;

	/**
	 * CodecComparator in JSONSerializer reads this priority when it ranks the codecs.
	 */
	protected JSONCodec(int priority) {
		this.priority = priority;
	}

	/**
	 * タイプIDを返します。
	 */
	protected abstract String getTypeString();

	/**
	 * 指定されたオブジェクトをエンコードできるかを返します。
	 */
	protected abstract boolean canAnalyze(Object o);

	/**
	 * 指定されたオブジェクトをエンコードします。
	 */
	protected abstract void encode(Object o , Appendable buf)
			throws IOException;

}
