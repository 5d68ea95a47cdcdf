/*
 * Represents a request message holding a command byte, a target string, a payload object and a
 * timeout. The default command is a plain request, and the byte constants mark transaction begin,
 * commit and rollback. Both the custom stream methods and the Java serialization hooks write and
 * read the same fixed field order.
 */
package world.dragon.util.param;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;

import world.dragon.io.SerializeCodecs;
import world.dragon.io.StreamSerializable;
import world.dragon.io.serialize.StreamSerializer;
import world.dragon.lang.ObjectFinalizer;
import world.dragon.lang.ResourceContext;
import world.dragon.util.Descripter;

public final class LetterOfRequest implements StreamSerializable, Serializable,Closeable{
	private static final long serialVersionUID = 4522989093762929747L;
	
	public static final  byte 	COMMAND_REQUEST = 1;
	public static final  byte 	COMMAND_TRAN_BEGIN = 2;
	public static final  byte 	COMMAND_TRAN_COMMIT = 3;
	public static final  byte 	COMMAND_TRAN_ROLLBACK = 4;
	
	/**
	 * Shared command-only instances, left with a null uri and payload and a timeout of -1.
	 */
	public static final  LetterOfRequest 	REQ_TRAN_BEGIN = new LetterOfRequest(COMMAND_TRAN_BEGIN);
	public static final  LetterOfRequest 	REQ_TRAN_COMMIT = new LetterOfRequest(COMMAND_TRAN_COMMIT);
	public static final  LetterOfRequest 	REQ_TRAN_ROLLBACK = new LetterOfRequest(COMMAND_TRAN_ROLLBACK);
	
	
	
	
	
	private byte type = COMMAND_REQUEST;
	private String uri = null;
	private Object request = null;
	private long timeout = -1;
		

	public LetterOfRequest() {
	
	}
	
	public LetterOfRequest(byte type) {
		this.type = type;
	}
	
	
	public LetterOfRequest(String uri, Object request, long timeout) {
		this(COMMAND_REQUEST);
		// Rejects a payload the shared serializer cannot encode, throwing a RuntimeException with
		// a bundled message that describes the payload.
		if(!StreamSerializer.getSerializer().canEncode(request))
			throw new RuntimeException(ResourceContext.getBundledMessage("invalid.request",Descripter.makeDescription(request)));

		this.uri = uri;
		this.request = request;
		this.timeout = timeout;
	}
	
	
	public final byte getType() {
		return type;
	}


	public final String getUri() {
		return uri;
	}

	public final Object getRequest() {
		return request;
	}
	
	public final long getTimeout() {
		return timeout;
	}
	
	@Override
	public void close() throws IOException {
		// Closing hands only the payload to ObjectFinalizer.
		ObjectFinalizer._finalize(request);
	}
	
	@Override
	public final String getTargetClassName() {
		return LetterOfRequest.class.getName();
	}

	@Override
	public final void serialize(OutputStream out) throws IOException {
		// The field order is type, uri, timeout, then payload, and deserialize must read them in
		// this exact order.
		SerializeCodecs.encodeByte(type,out);
		SerializeCodecs.encodeString(uri,out);
		SerializeCodecs.encodeLong(timeout,out);
		StreamSerializer.getSerializer().encode(out, request);
	}

	@Override
	public final void deserialize(InputStream in) throws IOException {
		this.type = SerializeCodecs.decodeByte(in);
		this.uri = SerializeCodecs.decodeString(in);
		this.timeout = SerializeCodecs.decodeLong(in);
		this.request = StreamSerializer.getSerializer().decode(in);
	}
	
	/**
	 * Java serialization calls this hook, which reuses the stream format in place of default field
	 * serialization, since ObjectInputStream is an InputStream.
	 */
	private void readObject(ObjectInputStream in)
            throws IOException {
		this.deserialize(in);
    }
	private void writeObject(ObjectOutputStream out)
            throws IOException {
		this.serialize(out);
	}
}
