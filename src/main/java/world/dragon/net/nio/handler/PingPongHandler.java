/*
 * Keeps named sessions alive with a ping/echo exchange and measures round-trip times. A peer
 * registers by sending "OK:name". The blocking monitoring loop calls check, which sends "SC:key"
 * to idle sessions. The matching "AC:key" reply clears the pending ping and records the elapsed
 * time. Incoming "SC:" pings are answered with "AC:" carrying the same key. Every outgoing ping or
 * echo is prefixed with a run of asterisks, which fire strips on receipt. Round-trip statistics
 * are accumulated in log under the lock of the sessions map, and a summary line is printed at
 * regular counts.
 */
package world.dragon.net.nio.handler;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.mina.core.session.AttributeKey;
import org.apache.mina.core.session.IoSession;

import world.dragon.event.BroadcastEventBroker;
import world.dragon.lang.ResourceContext;
import world.dragon.net.nio.ExtendDelegator;
import world.dragon.net.nio.NIONetworkEvent;
import world.dragon.util.UniqueKey;

public class PingPongHandler extends NIONetworkEvent.Listener{
	/**
	 * サービス側でセッションに重複のない識別キーの属性値を設定する
	 */
	final public static AttributeKey KEY_NAME = new AttributeKey(PingPongHandler.class,"name");
	final public static AttributeKey KEY_LAST_INVOKE = new AttributeKey(PingPongHandler.class,"last-invoke");
	final public static AttributeKey KEY_REQ_CURRENT_REQUEST_KEY = new AttributeKey(PingPongHandler.class,"current-request-key");
	final public static AttributeKey KEY_REQ_CURRENT_REQUEST_TIME = new AttributeKey(PingPongHandler.class,"current-request-time");
	/**
	 * Last activity time, set by touchSession; check compares it with pingInterval to decide
	 * whether to ping.
	 */
	final public static AttributeKey KEY_REQ_CURRENT_ACTION_TIME = new AttributeKey(PingPongHandler.class,"current-action-time");
	/**
	 * Set while a ping is outstanding, and only its presence is checked; it is cleared by a
	 * matching AC, so each session has at most one pending ping.
	 */
	final public static AttributeKey KEY_PING_SEND = new AttributeKey(PingPongHandler.class,"ping-send");
	/**
	 * Maps a registered name to its session; the map also serves as the lock for the statistics
	 * fields updated in log.
	 */
	private final HashMap<String,IoSession> sessions = new HashMap<String,IoSession>();
	final long checkInterval;
	final long pingInterval;
	/**
	 * Optional; when it is set, summary lines are also written and flushed here, as well as to
	 * standard output.
	 */
	BufferedWriter writer = null;
	public final void setWriter(BufferedWriter writer){
		this.writer = writer;
	}
	private final String dummyPacket ;

	public PingPongHandler(long checkInterval,long pingInterval){
		this.checkInterval = checkInterval;
		this.pingInterval = pingInterval;
		BroadcastEventBroker.getInstance().registMessageListener(this);
		
		// Builds 4098 asterisks, which are prefixed to every SC and AC packet. On receipt, fire
		// turns them into spaces and trims them away.
		StringBuffer buff = new StringBuffer();
		for(int i = 0;i < (2048 * 2 + 2);i++){
			buff.append('*');
		}
		dummyPacket = buff.toString();
	}
	final private static int TYPE_SEND = 0x01;
	final private static int TYPE_RECEIVE = 0x02;
	final private static int TYPE_PING = 0x03;
	final private static int TYPE_ECHO = 0x04;
	final private static int TYPE_MESSAGE = 0x05;
	@Override
	protected void fire(NIONetworkEvent event) {
		IoSession session = event.getSession();
		switch(event.getType()){
		// Type 1 closes the session immediately, without flushing pending writes.
		case 1:
			session.close(true);
			break;
		case 2:
			String message = event.getStringAttribute("MESSAGE");
			// Example: "****AC:k1" becomes "AC:k1". Asterisks inside the text also become spaces,
			// but only the outer spaces are trimmed.
			message = message.replace('*',' ').trim();
			// "exit" and "bye" match in any letter case; the OK:, SC: and AC: prefixes are
			// case-sensitive.
			if(message.toLowerCase().equals("exit")){
				/* 全セッションに終了指示を送信 */ 
				broadcastShutdown();
			}else if(message.toLowerCase().equals("bye")){
				/* 本セッションを切断する */ 
				rejectSession(session);
			}else if(message.startsWith("OK:")){
				String sessionName = message.substring(3);
				addNamedSession(sessionName,session);
			}else if(message.startsWith("SC:")){
				String requestkey = message.substring(3);
				String echo = this.dummyPacket.concat("AC:").concat(requestkey);
				session.write(echo);
			}else if(message.startsWith("AC:")){
				// Any AC counts as activity, even one whose key does not match.
				touchSession(session);
				String responsekey = message.substring(3);
				/* 一応キーチェックする */ 
				String key = ExtendDelegator.getTypedAttribute(session, KEY_REQ_CURRENT_REQUEST_KEY,String.class);
				// Only the echo of the latest request key clears the pending flag and logs the
				// elapsed time. Example: sent at 1000, echoed at 1035, so 35 is logged. A stale
				// key is logged as a message, and the ping stays pending.
				if(responsekey.equals(key)){
					session.removeAttribute(KEY_PING_SEND);
					long startTime = ExtendDelegator.getTypedAttribute(session, KEY_REQ_CURRENT_REQUEST_TIME,Long.class);
					this.log(session,TYPE_RECEIVE,String.valueOf(session.getAttribute(KEY_NAME)),
							responsekey,System.currentTimeMillis() - startTime);
				}else{
					this.log(session,TYPE_MESSAGE,String.valueOf(session.getAttribute(KEY_NAME)),ResourceContext.getBundledMessage("different.key.echo",responsekey,key),0);
				}
			}else{
				this.log(session,TYPE_MESSAGE,String.valueOf(session.getAttribute(KEY_NAME)),ResourceContext.getBundledMessage("receive.unknown.message",message),0);
			}
			break;
		case 3:
			{
				String echoMessage = event.getStringAttribute("MESSAGE");
				this.log(session,TYPE_ECHO,String.valueOf(session.getAttribute(KEY_NAME)),echoMessage,0);
			}
			break;
		case 4:
			// A closed session is logged first, then removed from the map by its stored name.
			this.log(session,TYPE_MESSAGE,String.valueOf(session.getAttribute(KEY_NAME)),ResourceContext.getBundledMessage("session.close"),0);
			closeSession(session);
			break;
		case 5:
			break;
		// Type 9 calls openSession, a no-op hook that subclasses can override.
		case 9:
			openSession(session);
			break;
		default:
			// Unrecognized event types are printed as they are.
			System.out.println(event.toString());
		}
	}
	/**
	 * A repeated name replaces the earlier entry. Touching the session gives check a non-null
	 * activity time and delays the first ping by pingInterval.
	 */
	public final void addNamedSession(String name,IoSession session){
			synchronized(sessions){
				sessions.put(name,session);
				session.setAttribute(KEY_NAME,name);
				touchSession(session);
			}
	}
	protected final void touchSession(IoSession session){
		session.setAttribute(KEY_REQ_CURRENT_ACTION_TIME,System.currentTimeMillis());
	}
	/* 全セッションへ終了指示をブロードキャストする */ 
	final void broadcastShutdown(){
		// The sessions are copied under the lock and written outside it, so writes never hold the
		// map lock.
		ArrayList<IoSession> tmpSessions = new ArrayList<IoSession>();
		synchronized(sessions){
			for(Map.Entry<String, IoSession> entry : sessions.entrySet()){
				tmpSessions.add(entry.getValue());
			}
		}

		for(IoSession session : tmpSessions){
			session.write("bye");
		}
	}

	final void rejectSession(IoSession session){
		session.close(true);
	}
	protected void openSession(IoSession session){
		// nop
	}
	protected void closeSession(IoSession session){
		// The stored name is used to remove the entry; if the map held a different session, or
		// none, under that name, a "broken" stack trace is printed.
		String sessionname = ExtendDelegator.getTypedAttribute(session, KEY_NAME,String.class);
		synchronized(sessions){
			IoSession remove = sessions.remove(sessionname);
			if(session != remove){
				new Throwable("broken").printStackTrace();
			}
		}
	}
	
	/* この処理は戻らずにブロッキングし続ける */ 
	public final void monitoring(){
		// Failures in check and interrupted sleeps are printed, and the loop goes on.
		do{
			try{
				check();
			}catch(Throwable thw){
				thw.printStackTrace();
			}
			try {
				Thread.sleep(checkInterval);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}while(true);
	}
	
	final void check()throws Throwable{
		
		ArrayList<IoSession> tmpSessions = new ArrayList<IoSession>();
		synchronized(sessions){
			for(Map.Entry<String, IoSession> entry : sessions.entrySet()){
				tmpSessions.add(entry.getValue());
			}
		}
		for(IoSession session : tmpSessions){
			long current = System.currentTimeMillis();
			long last = ExtendDelegator.getTypedAttribute(session, KEY_REQ_CURRENT_ACTION_TIME,Long.class);
			Object pingSend = session.getAttribute(KEY_PING_SEND);
			// Example: pingInterval 5000, last activity 10000 and now 15001, so a ping is sent.
			// The request time is stored for the round trip, and the session is touched so it
			// waits another interval after this.
			if(pingSend == null && System.currentTimeMillis() - last > pingInterval){
				String key = UniqueKey.getUniqueKey();
				session.setAttribute(KEY_REQ_CURRENT_REQUEST_KEY,key);
				session.setAttribute(KEY_REQ_CURRENT_REQUEST_TIME,current);
				touchSession(session);
				session.setAttribute(KEY_PING_SEND,session);
				session.write(this.dummyPacket.concat("SC:").concat(key));

			}
		}
	}

	/**
	 * A summary is emitted once loggingCount exceeds this value; with 10000, that happens on the
	 * 10001st receipt of the window.
	 */
	int loggingInterval = 10000;
	public final void setLoggingInterval(int interval){
		this.loggingInterval = interval;
	}
	int loggingCount = 0;
	int totalCount = 0;
	long loggingTime = 0l;
	/**
	 * Time of the last summary; each summary's third column is the time elapsed since it.
	 */
	long currentCommitTime = 0l;
	boolean echoLog = true;
	/**
	 * The sentinel extremes let the first sample of each window replace both the minimum and the
	 * maximum.
	 */
	long minimumTime = Long.MAX_VALUE;
	long maximumTime = Long.MIN_VALUE;

	public final void setEchoLog(boolean enable){
		this.echoLog = enable;
	}
	private final void log(IoSession session,int type,String owner,String message,long elapsed){
		switch(type){
		case TYPE_RECEIVE:
			synchronized(sessions){
				this.totalCount++;
				this.loggingCount++;
				this.loggingTime += elapsed;
				this.minimumTime = Math.min(this.minimumTime,elapsed);
				this.maximumTime = Math.max(this.maximumTime,elapsed);
				// Tab-separated summary: named session count, total/window receipts, ms since the
				// last summary, mean, minimum and maximum elapsed. The window counters are reset
				// afterwards, while the total keeps growing.
				if(this.loggingInterval < this.loggingCount){
					String logging = 
						String.valueOf(this.sessions.size()) +
						"\t" +
						String.valueOf(this.totalCount) + "/" + String.valueOf(this.loggingCount) + 
						"\t" + 
						String.valueOf(System.currentTimeMillis() - this.currentCommitTime) +
						"\t" + 
						String.valueOf(this.loggingTime / this.loggingCount) + 
						"\t" + 
						String.valueOf(this.minimumTime) +
						"\t" +
						String.valueOf(this.maximumTime);
					this.currentCommitTime = System.currentTimeMillis();
					this.loggingCount = 0;
					this.loggingTime = 0l;
					this.minimumTime = Long.MAX_VALUE;
					this.maximumTime = Long.MIN_VALUE;

					if(writer != null){
						try{
							writer.write(logging);
							writer.newLine();
							writer.flush();
						}catch(IOException e){
							e.printStackTrace();
						}
					}
					System.out.println(logging);
				}
			}
			break;
		}
		// With echoLog on, which is the default, every log call also prints the owner, type code,
		// elapsed time and message, whatever the type.
		if(this.echoLog){
			System.out.println(owner
				+"\t"+String.valueOf(type)+"\t"+String.valueOf(elapsed)+"\t"+message);
		}
	}
}
