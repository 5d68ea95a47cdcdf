/*
 * Carries an error message and a text form of a throwable, written and read as two strings in that
 * order. CommonResponse.assignResult turns it into an error response using only the message.
 */
package world.dragon.util.param;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import world.dragon.io.SerializeCodecs;
import world.dragon.io.StreamSerializable;
import world.dragon.util.Descripter;

public final class ResponseMessage implements StreamSerializable{

	private String message;
	private String stack;
	
	public ResponseMessage() {}
	
	/**
	 * The throwable is kept only as its description string, so both fields encode as plain
	 * strings.
	 */
	public ResponseMessage(String message,Throwable stack) {
		this.message= message;
		this.stack = Descripter.makeDescription(stack);
	}
	
	@Override
	public final String getTargetClassName() {
		return ResponseMessage.class.getName();
	}

	public final String getMessage() {
		return message;
	}

	public final String getStack() {
		return stack;
	}

	@Override
	public void serialize(OutputStream out) throws IOException {
		SerializeCodecs.encodeString(this.message,out);
		SerializeCodecs.encodeString(this.stack,out);
	}

	@Override
	public void deserialize(InputStream in) throws IOException {
		this.message=SerializeCodecs.decodeString(in);
		this.stack = SerializeCodecs.decodeString(in);
	}

	
}
