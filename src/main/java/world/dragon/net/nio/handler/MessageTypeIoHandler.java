/*
 * Hands each message received on a session to that session's service executor, then processes the
 * messages of one session one at a time, in the order they arrived. Each MessageRequest appends
 * its message, or every element of an array message, to a queue kept as a session attribute. Only
 * the request that found the queue empty drains it; the others return at once. Each queued item is
 * looked up to a MessageProcessor, and when the processor accepts it, any reply it left in the
 * session's WRITE_REQUEST_OBJECT attribute is written back.
 */
package world.dragon.net.nio.handler;

import java.lang.reflect.Array;
import java.util.LinkedList;

import org.apache.mina.core.session.AttributeKey;
import org.apache.mina.core.session.IoSession;

import world.dragon.event.DebugEchoEvent;
import world.dragon.lang.ObjectFinalizer;
import world.dragon.lang.ResourceContext;
import world.dragon.logging.CommonLogGW;
import world.dragon.net.nio.IoHandlerExtAdapter;
import world.dragon.net.nio.IoServiceEx;
import world.dragon.net.nio.MessageProcessor;
import world.dragon.net.nio.MessageProcessorContext;
import world.dragon.util.Descripter;

/**
 * 受信メッセージタイプを判定して処理を振り分ける
 */
@Deprecated
public final class MessageTypeIoHandler extends IoHandlerExtAdapter{

	
	@Override
	protected final void fire(int type, IoSession ioses, Object arg) throws Exception{
		// Only event type 2 is acted on; every other type falls through and is ignored.
		switch(type){
		case 2:
			IoServiceEx ioservice = ioses.getService() instanceof IoServiceEx ? (IoServiceEx)ioses.getService() : null;
			// Without an IoServiceEx there is no executor or processor context, so the message is
			// logged and dropped.
			if(ioservice == null) {
				CommonLogGW.warn(ResourceContext.getBundledMessage("invalid.service.class.skip",ioses.getService().getClass().getName()));
				return;
			}
			// Processing leaves the I/O thread here; the per-session queue in MessageRequest
			// restores ordering among concurrent executor threads.
			ioservice.getExecutor().execute(new MessageRequest(ioservice.getMessageProcessorContext(),ioses,arg));
			break;
		}
		
	}
	
	/**
	 * 連続したメッセージの組み合わせを引数としてリクエストされてきた場合、
	 * 一つの連続したメッセージ単位でのみ処理が可能であるため、非同期的なメッセージの処理では、
	 * 順番に処理を受諾するためにはキューが必要となる
	 */
	private static final AttributeKey KEY_JOB_QUEUE = new AttributeKey(MessageTypeIoHandler.class,"job.queue");
	
	class MessageRequest implements Runnable{
		final MessageProcessorContext context;
		final IoSession session;
		final Object arg;
		MessageRequest(MessageProcessorContext context,IoSession ioses,Object msg){
			this.context = context;
			this.session = ioses;
			this.arg = msg;
		}
		
		public final void run(){
			
			try{

				LinkedList<Object> list = null;
				
				// Locking the session makes concurrent requests for one session find or create the
				// same queue; a non-list value in the attribute is logged and replaced by a fresh
				// list.
				synchronized(session){
					Object obj = session.getAttribute(KEY_JOB_QUEUE);
					if(obj != null){
						if(!(obj instanceof LinkedList)){
							CommonLogGW.fatal(ResourceContext.getBundledMessage("",obj.getClass().getName()));
							list = new LinkedList<Object>();
							session.setAttribute(KEY_JOB_QUEUE,list);
						}else{
							list = (LinkedList<Object>)obj;
						}
					}else{
						list = new LinkedList<Object>();
						session.setAttribute(KEY_JOB_QUEUE,list);
					}
				}

				// A non-empty queue means another request is already draining it and will reach
				// the appended items. Example: A is being handled when B arrives, so B is queued
				// and this request returns.
				synchronized(list){
					boolean regist = list.size() > 0;
					appendMessages(list,arg);
					if(regist){
						return;
					}
				}
								
				Object obj = null;
				synchronized(list){
					obj = list.size() > 0 ? list.getFirst() : null;
				}
				// The head stays in the list while it is handled so later arrivals see a non-empty
				// queue; the finally block dequeues it even when handle throws.
				while(obj != null){
					try{
						handle(obj);
					}finally{
						synchronized(list){
							list.removeFirst();
							obj = list.size() > 0 ? list.getFirst() : null;
						}
					}
				}
			
			}catch(Throwable thw){
				CommonLogGW.error(ResourceContext.getBundledMessage("session.message.handle.error",
						Descripter.makeDescription(session),
						Descripter.makeDescription(arg)),thw);
			}
		}
		
		final void appendMessages(LinkedList<Object> list,Object message){
			// Arrays are flattened in index order: an Object[3] adds three items, and a primitive
			// array adds its boxed elements through Array.get.
			if(message.getClass().isArray()){
				int length = Array.getLength(message);
				for(int i = 0;i < length;i++){
					list.addLast(Array.get(message,i));
				}
			}else{
				list.add(message);
			}
		}

		final void handle(Object elm){
			try{
				MessageProcessor processor = context.lookup(elm);
				if(processor.handle(session,elm)){
					// Removing the reply attribute keeps it from being sent again for the next
					// message; the element itself is destroyed in every case.
					Object write = session.removeAttribute(MessageProcessor.WRITE_REQUEST_OBJECT);
					if(DebugEchoEvent.isEnable()){
						DebugEchoEvent.fire(ResourceContext.getBundledMessage("process.result.of.received.message",String.valueOf(session.getId()),Descripter.makeDescription(elm),Descripter.makeDescription(write)));
					}
					if(write != null){
						//レスポンスはここで。
						session.write(write);
						ObjectFinalizer._finalize(write);
					}
				}else{
					CommonLogGW.warn(ResourceContext.getBundledMessage("received.message.ignored",String.valueOf(elm)));
				}
			}finally{
				ObjectFinalizer._destroy(elm);
			}
		}
	};
}
