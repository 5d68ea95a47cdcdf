/*
 * Encodes and decodes SerialCycleIndicator values through SerializeCodecs under
 * TYPE_INDEX_INDICATOR, accepting only that exact class and not subclasses; JSON output is
 * refused.
 */
package world.dragon.io.serialize;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;

import world.dragon.io.SerialCycleIndicator;
import world.dragon.io.SerializeCodecs;
import world.dragon.lang.ResourceContext;

/** 对应 {@link SerialCycleIndicator} 类型i/o digester */
public final class SerialCycleIndicatorDigester extends
		IDigester<SerialCycleIndicator> {

	public SerialCycleIndicatorDigester() {
		super(TYPE_INDEX_INDICATOR, ORDER_INDEX_INDICATOR);
	}

	@Override
	public final boolean accept(Class cls) {
		return cls == SerialCycleIndicator.class;
	}

	@Override
	public final SerialCycleIndicator decode(InputStream in) throws IOException {
		return (SerialCycleIndicator) SerializeCodecs
				.decodeSerialCycleIndicator(in);
	}

	@Override
	public final void encode(OutputStream out, SerialCycleIndicator obj)
			throws IOException {
		SerializeCodecs.encodeSerialCycleIndicator(obj, out);
	}

	@Override
	public final void json(Writer out, SerialCycleIndicator obj) throws IOException {
		// Every call throws the unchecked SerializeException with a bundled message, so a cycle
		// indicator can never appear in JSON output.
		throw new SerializeException(
				ResourceContext.getBundledMessage("cannot.convert.json.cycle.indicator"));
	}

}
