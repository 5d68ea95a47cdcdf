/*
 * Checks how CommonRequest turns its map into a parameter sheet. It also checks how CommonResponse
 * hands back a sheet result as a single record, a selector and a map list, and how it sums
 * affected counts. A ResponseMessage result makes extraction throw its message. LetterOfRequest
 * and ResponseMessage are sent through the stream serializer with the roundTrip helper.
 */
package world.dragon.util.param;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import world.dragon.LibraryStart;
import world.dragon.io.serialize.StreamSerializer;
import world.dragon.util.ISelector;

public class RequestResponseTest {
	/**
	 * Encodes into memory and decodes with the serializer from the same factory method.
	 */
	static final Object roundTrip(Object obj) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		StreamSerializer.getSerializer().encode(out, obj);
		return StreamSerializer.getSerializer().decode(new ByteArrayInputStream(out.toByteArray()));
	}

	@Test
	public void requestsAndResponsesCarryParametersAndResults() throws Exception {
		LibraryStart.start();
		CommonRequest request = new CommonRequest();
		request.getMap().put("id", "7");
		// The map entries appear as a one-row sheet, with each key as a header.
		CommonDataSheet params = request.getSheet();
		assertEquals("[id]", params.getHeaders().toString());
		assertEquals("7", params.getRecords().get(0)[0]);
		try {
			// A request whose sheet already comes from its map refuses a second sheet.
			request.setSheet(new CommonDataSheet());
			fail();
		} catch (RuntimeException e) {
			assertEquals("already assign none sheet type", e.getMessage());
		}
		// a sheet result is read back as a selector and as a single record
		CommonDataSheet sheet = new CommonDataSheet();
		sheet.setHeaders(new String[] { "a", "b" });
		sheet.addRecords(new Object[] { "1", "2" });
		sheet.addRecords(new Object[] { "3", "4" });
		CommonResponse response = new CommonResponse();
		response.assignResult(sheet);
		assertEquals(CommonResponse.TYPE_SHEET, response.getType());
		// The single result is the first record as a map, so b gives "2".
		assertEquals("2", CommonResponse.extractSingleResult(response).get("b"));
		ISelector selector = CommonResponse.extractSheet(response);
		CommonDataSheet copy = new CommonDataSheet();
		// The selector's rows are copied into a fresh sheet, so row index 1 is the second record
		// with a = "3".
		CommonDataSheetSelector.loadFromSelector(copy, selector);
		List<Map<String, Object>> rows = copy.exportAsMapList();
		assertEquals("3", rows.get(1).get("a"));
		CommonResponse count = new CommonResponse();
		count.setAffectCount(2);
		// addAffectCount adds to the count already set: 2 + 3 = 5.
		count.addAffectCount(3);
		assertEquals(5, CommonResponse.extractCount(count));
		// the letter and the error message travel through the stream serializer
		Map<String, Object> body = new HashMap<String, Object>();
		body.put("k", "v");
		LetterOfRequest letter = (LetterOfRequest) roundTrip(new LetterOfRequest("svc://x", body, 10));
		assertEquals("svc://x", letter.getUri());
		assertEquals(body, letter.getRequest());
		assertEquals(10, letter.getTimeout());
		ResponseMessage message = (ResponseMessage) roundTrip(new ResponseMessage("boom", new IllegalStateException("why")));
		CommonResponse failed = new CommonResponse();
		// Assigning a ResponseMessage marks the response as an error. Extraction then throws
		// RequestInvokeException with the message's text.
		failed.assignResult(message);
		assertEquals(CommonResponse.TYPE_ERROR, failed.getType());
		try {
			CommonResponse.extractCount(failed);
			fail();
		} catch (RequestInvokeException e) {
			assertEquals("boom", e.getMessage());
		}
		// The stack text, which includes the cause's message, survives the serializer round trip.
		assertTrue(message.getStack().contains("why"));
	}

	@Test
	public void anObjectResponseDescribesItselfAsObject() throws Exception {
		LibraryStart.start();
		CommonResponse response = new CommonResponse();
		response.setObject("x");
		// The description is passed as the failure message so a mismatch shows what was produced.
		assertTrue(response.getDescription(), response.getDescription().contains("Object[x]"));
	}
}
