/*
 * Stand-in for the plain TCP endpoint of the BPEL server that BioConnector and MultiConnector
 * (world.dragon.service.bpel.connector) talk to. Not part of the library: a ServerSocket bound to
 * 127.0.0.1 speaking the connector's frame, for tests and for trying the connectors by hand.
 *
 *   request  [int length][id in the connector charset, 0-terminated][Java-serialized CommonRequest]
 *   reply    [int length][Java-serialized CommonResponse]
 *   command  [int length][id, 0-terminated]: ping, commit, rollback and goodbye get no reply;
 *            goodbye closes the connection
 * The answer is computed from the request: the id "error" gets an error response; any other id gets
 * a sheet with the columns SERVER (this stand-in's name), ID (the request id) and the request's own
 * columns, one record per request record.
 *
 * Start by hand: mvn -B -q test-compile exec:exec -Dexec.args="-classpath %classpath world.dragon.stubs.BpelSocketStubServer 9090 server-a UTF-8"
 */
package world.dragon.stubs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import world.dragon.io.IOUtil;
import world.dragon.io.SerializeCodecs;
import world.dragon.util.param.CommonRequest;
import world.dragon.util.param.CommonResponse;

public final class BpelSocketStubServer implements Runnable {
	private final ServerSocket server;

	private final String name;

	private final String charset;

	private final List<Socket> sockets = Collections.synchronizedList(new ArrayList<Socket>());

	private final List<String> received = Collections.synchronizedList(new ArrayList<String>());

	public BpelSocketStubServer(int port, String name, String charset) throws IOException {
		this.server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		this.name = name;
		this.charset = charset;
		Thread thread = new Thread(this, "bpel-socket-stand-in-" + name);
		thread.setDaemon(true);
		thread.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	/** The ids of every frame received so far, commands included, in order. */
	public List<String> getReceived() {
		synchronized (received) {
			return new ArrayList<String>(received);
		}
	}

	public void stop() {
		try {
			server.close();
		} catch (IOException ignore) {
		}
		synchronized (sockets) {
			for (Socket socket : sockets) {
				close(socket);
			}
		}
	}

	public void run() {
		while (!server.isClosed()) {
			try {
				final Socket socket = server.accept();
				sockets.add(socket);
				Thread thread = new Thread(new Runnable() {
					public void run() {
						serve(socket);
					}
				}, "bpel-socket-stand-in-connection");
				thread.setDaemon(true);
				thread.start();
			} catch (IOException closed) {
				return;
			}
		}
	}

	void serve(Socket socket) {
		try {
			InputStream in = socket.getInputStream();
			OutputStream out = socket.getOutputStream();
			for (;;) {
				byte[] body = new byte[SerializeCodecs.decodeInteger(in)];
				IOUtil.readFully(in, body);
				int end = 0;
				while (body[end] != 0) {
					end++;
				}
				String id = new String(body, 0, end, charset);
				received.add(id);
				if (end + 1 == body.length) {
					if ("goodbye".equals(id)) {
						return;
					}
					continue;
				}
				CommonRequest request = (CommonRequest) SerializeCodecs.decodeJavaSerializable(new ByteArrayInputStream(body, end + 1,
						body.length - end - 1));
				ByteArrayOutputStream reply = new ByteArrayOutputStream();
				SerializeCodecs.encodeJavaSerializable(reply, answer(name, id, request));
				SerializeCodecs.encodeInteger(reply.size(), out);
				out.write(reply.toByteArray());
				out.flush();
			}
		} catch (IOException closed) {
		} finally {
			sockets.remove(socket);
			close(socket);
		}
	}

	static CommonResponse answer(String name, String id, CommonRequest request) {
		CommonResponse response = new CommonResponse();
		if ("error".equals(id)) {
			response.setErrorMessage("stand-in error for " + id);
			return response;
		}
		response.setSheet(BpelJmxStubServer.withColumns(request.getSheet(), new String[] { "SERVER", "ID" }, name, id));
		return response;
	}

	static void close(Socket socket) {
		try {
			socket.close();
		} catch (IOException ignore) {
		}
	}

	public static void main(String[] args) throws Exception {
		world.dragon.LibraryStart.start();
		BpelSocketStubServer stub = new BpelSocketStubServer(args.length > 0 ? Integer.parseInt(args[0]) : 9090,
				args.length > 1 ? args[1] : "server-a", args.length > 2 ? args[2] : "UTF-8");
		System.out.println("BPEL socket stand-in on 127.0.0.1:" + stub.getPort());
		Thread.sleep(Long.MAX_VALUE);
	}
}
