/*
 * Template bridge that sends the template parameters to the url attribute over HTTP and returns
 * the decoded reply, picking the codec from the type attribute.
 */
package world.dragon.service.bpel.freemarker;

import freemarker.core.Environment;
import freemarker.template.TemplateException;

import java.util.Map;

import world.dragon.common.http.HttpInvokeDelegatorImpl;
import world.dragon.service.bpel.http.GzipXmlCodec;
import world.dragon.template.freemarker.mw.DataBridgeOverHttpModel;
import world.dragon.util.http.HttpInvokeCodec;
import world.dragon.util.http.HttpInvokeDelegator;

public final class UniaBridgeOverHttpModelImpl extends DataBridgeOverHttpModel {

	@Override
	protected Object bridge(Environment env, Map<String, String> attr, Map<String, Object> param) throws TemplateException {
		String url = attr.get("url");
		String typeStr = attr.get("type");
		
		// The type name is upper-cased before lookup; value 2 selects compressed XML, 3 plain XML,
		// and anything else the gzip stream codec.
		int type = (int) MAP.getConstantValue(typeStr.toUpperCase());

		HttpInvokeCodec codec = null;
		
		switch(type) {
			case 2:
				codec = GzipXmlCodec.COMPRESSED_CODEC;
				
				break;
			case 3:
				codec = GzipXmlCodec.PLAIN_CODEC;
				
				break;
			default:
				codec = HttpInvokeDelegator.GZIP_STREAM_CODEC;
		}
		
		HttpInvokeDelegator delegator = new HttpInvokeDelegatorImpl();
		
		try {
			return delegator.invoke(url, param, codec);
		} catch (Exception e) {
			// A failure is returned as the result instead of being thrown, so the template
			// receives the exception object.
			return e;
		}
	}
}
