/*
 * Checks JSON output two ways. JSONStringer builds text by chained calls and gives a string only
 * once its outer value is closed. JSONSerializer encodes maps, lists and JSONString objects
 * through its codecs, writing the same text to a StringBuilder or to a Writer.
 */
package world.dragon.util.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.StringWriter;
import java.util.Arrays;

import org.junit.Test;

import world.dragon.LibraryStart;
import world.dragon.util.ArrayMap;
import world.dragon.util.json.serialize.JSONCodecNotFoundException;
import world.dragon.util.json.serialize.JSONSerializer;

public class JSONTest {
	@Test
	public void stringerWritesJSON() throws Exception {
		LibraryStart.start();
		JSONStringer stringer = new JSONStringer();
		stringer.object().key("name").value("dragon");
		// While the object is still open, toString answers null.
		assertNull(stringer.toString());
		stringer.key("jobs").array().value(1).value(true).endArray().endObject();
		assertEquals("{\"name\":\"dragon\",\"jobs\":[1,true]}", stringer.toString());
		try {
			new JSONStringer().key("outside");
			fail("key outside an object");
		} catch (RuntimeException expected) {
		}
	}

	@Test
	public void serializerEncodesThroughItsCodecs() throws Exception {
		LibraryStart.start();
		// The expected text puts name before jobs, the order in which they are put into this
		// ArrayMap.
		ArrayMap<String, Object> map = new ArrayMap<String, Object>();
		map.put("name", "dragon");
		map.put("jobs", Arrays.asList(1, "two"));
		StringBuilder text = new StringBuilder();
		JSONSerializer.getSerializer().encode(map, text);
		assertEquals("{\"name\":\"dragon\",\"jobs\":[1,\"two\"]}", text.toString());
		StringWriter writer = new StringWriter();
		JSONSerializer.getSerializer().encode(map, writer);
		assertEquals(text.toString(), writer.toString());

		text.setLength(0);
		// A JSONString supplies its own text, which the serializer writes unchanged.
		JSONSerializer.getSerializer().encode(new JSONString() {
			public String toJSONString() {
				return "{\"own\":1}";
			}
		}, text);
		assertEquals("{\"own\":1}", text.toString());
		try {
			// No codec matches a plain Object, so encode throws JSONCodecNotFoundException.
			JSONSerializer.getSerializer().encode(new Object(), text);
			fail("no codec expected for a plain Object");
		} catch (JSONCodecNotFoundException expected) {
		}
	}
}
