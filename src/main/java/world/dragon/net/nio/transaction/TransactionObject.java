/*
 * Common base for transaction requests and responses: a non-null transaction key paired with a
 * payload message, serialized key first and message second. Subclasses extend the stream format by
 * calling the base methods first and then appending their own fields.
 */
package world.dragon.net.nio.transaction;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import world.dragon.io.StreamSerializable;
import world.dragon.io.serialize.StreamSerializer;
import world.dragon.lang.ObjectFinalizer;

public abstract class TransactionObject implements StreamSerializable, Closeable {

	/**
	 * Status codes held by a request; a request starts at TRANSACTION_START, and the finish, close
	 * and error codes end a wait.
	 */
	public static final int OBJECT_INITIALIZE = 0;
	public static final int TRANSACTION_START = OBJECT_INITIALIZE + 1;
	public static final int TRANSACTION_FINISH_WITH_RESULT = OBJECT_INITIALIZE + 2;
	public static final int TRANSACTION_FINISH_WITH_TIMEOUT = OBJECT_INITIALIZE + 3;
	public static final int TRANSACTION_CHANNEL_CLOSE = OBJECT_INITIALIZE + 4;
	public static final int TRANSACTION_CHANNEL_ERROR = OBJECT_INITIALIZE + 5;

	Object transactionKey;

	private Object message;

	@Override
	public void serialize(OutputStream out) throws IOException {
		StreamSerializer.record(out, transactionKey);
		StreamSerializer.record(out, message);
	}

	@Override
	public void deserialize(InputStream in) throws IOException {
		transactionKey = StreamSerializer.load(in);
		message = StreamSerializer.load(in);
	}

	protected TransactionObject() {
	}

	/**
	 * A null key is refused because equality, hashing and the filter's store lookups all rely on
	 * it.
	 */
	protected TransactionObject(Object tr, Object message) {
		if (tr == null)
			throw new IllegalArgumentException("id");
		this.transactionKey = tr;
		this.message = message;
	}

	/**
	 * transaction key
	 */
	public final Object getTransactionKey() {
		return this.transactionKey;
	}

	/**
	 * send data
	 */
	public final Object getMessage(boolean extract) {
		// With extract true the message is handed over and cleared, so a later call returns null;
		// a request uses this to take a response's payload.
		Object value = this.message;
		if (extract)
			this.message = null;
		return value;
	}

	@Override
	public void close() throws IOException {
		ObjectFinalizer._finalize(message);
		ObjectFinalizer._finalize(transactionKey);
	}

	@Override
	public String toString() {
		return "tr:".concat(getTransactionKey().toString());
	}

}
