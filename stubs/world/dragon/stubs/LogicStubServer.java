/*
 * Stand-in for the BPEL logic server that Connector and ThreadSharedConnectorContext
 * (world.dragon.service.bpel.connector) talk to over the nio stack. Not part of the library: a server on
 * 127.0.0.1 built on the library's own nio server side (SocketAcceptorImpl, SequencialCodecFilter with
 * SizeIndexObjectCodec and GZIP frames, MessageTypeIoHandler with the transaction and control processors),
 * for tests and for trying the connector by hand.
 *
 * Every LogicCommand is answered with a LogicCommand of type 1 (response) of the same context and id, whose
 * argument is computed from the command's: the logic id "error" gets a ResponseMessage (an error for the
 * caller); a CommonDataSheet comes back with the columns CONTEXT, ID and CHARSET (the session's charset)
 * in front of its own, one record per record; any other argument comes back as "context/id:argument".
 * Transaction commands (begin, commit, rollback) get an empty response.
 *
 * Start by hand: mvn -B -q test-compile exec:exec -Dexec.args="-classpath %classpath world.dragon.stubs.LogicStubServer 9095"
 */
package world.dragon.stubs;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.mina.core.session.IoSession;

import world.dragon.logic.LogicCommand;
import world.dragon.net.nio.ChannelConstant;
import world.dragon.net.nio.MessageProcessor;
import world.dragon.net.nio.SocketAcceptorEx;
import world.dragon.net.nio.codec.GZIPCompressStreamMapper;
import world.dragon.net.nio.codec.SequencialCodecFilter;
import world.dragon.net.nio.codec.SizeIndexObjectCodec;
import world.dragon.net.nio.handler.MessageTypeIoHandler;
import world.dragon.net.nio.object.ControlMessageProcessor;
import world.dragon.net.nio.transaction.TransactionRequestProcessor;
import world.dragon.net.nio.transport.SocketAcceptorImpl;
import world.dragon.util.param.CommonDataSheet;
import world.dragon.util.param.ResponseMessage;

public final class LogicStubServer {
	private final SocketAcceptorEx acceptor;

	private final List<String> received = Collections.synchronizedList(new ArrayList<String>());

	public LogicStubServer(int port) throws Exception {
		acceptor = new SocketAcceptorImpl();
		SequencialCodecFilter codec = new SequencialCodecFilter();
		codec.setCodec(new SizeIndexObjectCodec());
		codec.addStreamMapper(new GZIPCompressStreamMapper());
		acceptor.getFilterChain().addLast("codec", codec);
		acceptor.setHandler(new MessageTypeIoHandler());
		acceptor.getMessageProcessorContext().regist(new TransactionRequestProcessor());
		acceptor.getMessageProcessorContext().regist(new ControlMessageProcessor());
		acceptor.getMessageProcessorContext().regist(new MessageProcessor<LogicCommand>(LogicCommand.class) {
			@Override
			public boolean handle(IoSession session, LogicCommand command) {
				received.add(command.getType() + ":" + command.getContextId() + "/" + command.getLogicId());
				Object answer = command.getType() == LogicCommand.COMMAND_REQEST ? answer(command,
						String.valueOf(session.getAttribute(ChannelConstant.KEY_SESSION_CHARSET))) : null;
				session.setAttribute(WRITE_REQUEST_OBJECT, new LogicCommand(LogicCommand.COMMAND_REPONSE, command.getContextId(),
						command.getLogicId(), answer, command.getTimeout()));
				return true;
			}
		});
		acceptor.bind(new InetSocketAddress("127.0.0.1", port));
	}

	public int getPort() {
		return acceptor.getLocalAddress().getPort();
	}

	/** type:context/id of every LogicCommand received so far, in order. */
	public List<String> getReceived() {
		synchronized (received) {
			return new ArrayList<String>(received);
		}
	}

	public void stop() {
		acceptor.dispose(true);
	}

	static Object answer(LogicCommand command, String charset) {
		if ("error".equals(command.getLogicId())) {
			return new ResponseMessage("stand-in error for " + command.getContextId() + "/" + command.getLogicId(), null);
		}
		if (!(command.getArgument() instanceof CommonDataSheet)) {
			return command.getContextId() + "/" + command.getLogicId() + ":" + command.getArgument();
		}
		return BpelJmxStubServer.withColumns((CommonDataSheet) command.getArgument(), new String[] { "CONTEXT", "ID", "CHARSET" },
				command.getContextId(), command.getLogicId(), charset);
	}

	public static void main(String[] args) throws Exception {
		world.dragon.LibraryStart.start();
		LogicStubServer stub = new LogicStubServer(args.length > 0 ? Integer.parseInt(args[0]) : 9095);
		System.out.println("BPEL logic stand-in on 127.0.0.1:" + stub.getPort());
	}
}
