/*
 * A JSONWriter over an in-memory buffer. Its toString yields the text once the outermost value is
 * closed (mode 'd'), and null before that.
 */
package world.dragon.util.json;

import java.io.StringWriter;

import org.json.JSONWriter;

public class JSONStringer extends JSONWriter {
	public JSONStringer() {
		super(new StringWriter());
	}

	/**
	 * 現在の文字列を返します。
	 */
	public String toString() {
		return this.mode == 'd' ? this.writer.toString() : null;
	}
}
