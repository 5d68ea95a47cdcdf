/*
 * Parses JSON text, optionally wrapped in a named callback such as cb({...}), into nested HashMaps
 * and ArrayLists held by a JSONModel. The constructor sorts input characters into byte classes and
 * fills a table from handler state and byte class to a next state plus command codes. handle(ctx)
 * runs that table, and each command code reaches handleCommand, which edits the text buffer or
 * fires events on Context. Context keeps its own grammar state (the STATE_ constants) and a stack
 * of open containers, and writes each value into the container on top. Its errors throw
 * JSONParseException and end the parse.
 */
package world.dragon.parser.json;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import world.dragon.lang.Constant;
import world.dragon.lang.ObjectFinalizer;
import world.dragon.lang.ResourceContext;
import world.dragon.logging.CommonLogGW;
import world.dragon.parser.Handler;
import world.dragon.parser.ParserContext;
import world.dragon.util.ClassConstantsMap;
import world.dragon.util.model.ProxyModelContext;

@Deprecated
public final class JSONHandler extends Handler implements PkgConstant {

	/**
	 * The table is built once here; all per-parse data lives in Context, so this one instance
	 * serves every call to parse.
	 */
	private static final JSONHandler handler = new JSONHandler();

	/**
	 * Runs one parse over the reader and returns the model whose JSON_OBJECT attribute is the root
	 * map filled during the parse; when log is true, a failure first dumps every recorded event.
	 */
	public static final JSONModel parse(Reader in,boolean log) throws Exception {
		// Command recording is always on, whatever log says, so the event list exists if the catch
		// block needs it.
		Context ctx = new Context(in,true);
		try {
			ctx.setHandler(JSONHandler.handler);
			JSONHandler.handler.handle(ctx);
			return ctx.model;
		} catch (Exception e) {
			if(log) {
				CommonLogGW.error("################################## Parser Error ##################################");
				ArrayList<ParserContext.EventNode> events = ctx.getEvents();
				for(ParserContext.EventNode event : events) {
					// Each event carries the handler that produced it, so its byte, command and
					// state codes are turned into names by that handler.
					Handler handler = event.handler;
					CommonLogGW.error(ResourceContext.getBundledMessage("event",String.valueOf(event.readChar),handler.getByteName(event.currentByte),handler.getCommandName(event.command),handler.getStateName(event.currentState)));
				}
				CommonLogGW.error("################################################################################");
				CommonLogGW.error("error stack", e);
			}
			// The exception is rethrown after logging so the caller still sees the failure;
			// finally closes the context whether or not the parse succeeded.
			throw e;
		}finally {
			ObjectFinalizer.close(ctx);
		}
	}

	private JSONHandler() {
		super(0,(byte)0,(byte)1);
		// 字节定义
		addByteCode("1234567890",(byte)1);
		addByteCode("aA",(byte)2);
		addByteCode("bB",(byte)3);
		addByteCode("cC",(byte)4);
		addByteCode("dD",(byte)5);
		addByteCode("eE",(byte)6);
		addByteCode("fF",(byte)7);
		addByteCode("lL",(byte)8);
		addByteCode("nN",(byte)9);
		addByteCode("rR",(byte)10);
		addByteCode("sS",(byte)11);
		addByteCode("tT",(byte)12);
		addByteCode("uU",(byte)13);
		addByteCode("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ",(byte)14,true);
		addByteCode('+',(byte)15);
		addByteCode('-',(byte)16);
		addByteCode('"',(byte)17);
		addByteCode(':',(byte)18);
		addByteCode(',',(byte)19);
		addByteCode('.',(byte)20);
		addByteCode('_',(byte)21);
		addByteCode('=',(byte)22);
		addByteCode('/',(byte)23);
		addByteCode('\\',(byte)24);
		addByteCode('{',(byte)25);
		addByteCode('}',(byte)26);
		addByteCode('[',(byte)27);
		addByteCode(']',(byte)28);
		addByteCode(' ',(byte)29);
		addByteCode('\t',(byte)29);
		addByteCode('\r',(byte)30);
		addByteCode('\n',(byte)30);
		addByteCode('(',(byte)31);
		addByteCode(')',(byte)32);
		// 状态转移定义：{ 下一状态, 命令... }
		addTypeCode((byte)-128, (byte)127, new byte[] { 0 });
		// State 1 is the start: '{' goes to state 4 with command 9 (object start), and name
		// characters begin a callback name in state 6 with commands 6 and 1.
		addTypeCode((byte)1, new byte[]{25}, new byte[] { 4, 9 });
		addTypeCode((byte)1, ARRAY_OF_NAME_LITTERAL, new byte[] { 6, 6, 1 });
		addTypeCode((byte)1, new byte[]{29,30}, new byte[] { 1, 0 });
		// 函数回调名称
		addTypeCode((byte)6, ARRAY_OF_NAME_LITTERAL, new byte[] { 6, 1 });
		addTypeCode((byte)6, new byte[]{30,29}, new byte[] { 5, 7 });
		addTypeCode((byte)6, (byte)31, new byte[] { 4, 7 });
		addTypeCode((byte)5, new byte[]{30,29}, new byte[] { 5, 0 });
		addTypeCode((byte)5, (byte)31, new byte[] { 4, 0 });
		// 等待值或分隔符
		addTypeCode((byte)4, new byte[]{25}, new byte[] { 4, 9 });
		// A ')' here closes the callback: command 8 checks every container is closed, then 22
		// returns FINISH.
		addTypeCode((byte)4, new byte[]{32}, new byte[] { 2, 8, 22 });
		addTypeCode((byte)4, new byte[]{26}, new byte[] { 4, 10 });
		addTypeCode((byte)4, new byte[]{27}, new byte[] { 4, 15 });
		addTypeCode((byte)4, new byte[]{28}, new byte[] { 4, 16 });
		// A literal start goes to state 9, a quote to state 7, a minus or digit to state 8; each
		// start command warns if the buffer still holds text, then the character is buffered.
		addTypeCode((byte)4, ARRAY_OF_PRIMITIVE_START_LITTERAL, new byte[] { 9, 19, 1 });
		addTypeCode((byte)4, new byte[]{17}, new byte[] { 7, 11 });
		addTypeCode((byte)4, new byte[]{16,1}, new byte[] { 8, 17, 1 });
		addTypeCode((byte)4, new byte[]{19}, new byte[] { 4, 13 });
		addTypeCode((byte)4, new byte[]{18}, new byte[] { 4, 14 });
		addTypeCode((byte)4, new byte[]{29,30}, new byte[] { 4, 0 });
		// true / false / null
		addTypeCode((byte)9, new byte[]{30,29}, new byte[] { 4, 20 });
		addTypeCode((byte)9, new byte[]{26}, new byte[] { 4, 20, 10 });
		addTypeCode((byte)9, new byte[]{19}, new byte[] { 4, 20, 13 });
		addTypeCode((byte)9, new byte[]{28}, new byte[] { 4, 20, 16 });
		addTypeCode((byte)9, ARRAY_OF_PRIMITIVE_LITTERAL, new byte[] { 9, 1 });
		// 数值
		addTypeCode((byte)8, new byte[]{15,16,1,20,6}, new byte[] { 8, 1 });
		addTypeCode((byte)8, new byte[]{29,30}, new byte[] { 4, 18 });
		addTypeCode((byte)8, new byte[]{19}, new byte[] { 4, 18, 13 });
		addTypeCode((byte)8, new byte[]{26}, new byte[] { 4, 18, 10 });
		addTypeCode((byte)8, new byte[]{28}, new byte[] { 4, 18, 16 });
		// 字符串
		addTypeCode((byte)7, new byte[]{17}, new byte[] { 4, 12 });
		addTypeCode((byte)7, ARRAY_OF_STRING_LITTERAL, new byte[] { 7, 1 });
		// A line break inside a string moves to state 0, which isErrorState reports as an error.
		addTypeCode((byte)7, new byte[]{30}, new byte[] { 0 });
		// A backslash goes to state 10 without buffering it.
		addTypeCode((byte)7, new byte[]{24}, new byte[] { 10, 0 });
		// 转义字符
		addTypeCode((byte)10, ARRAY_OF_ESCAPE_LITTERAL, new byte[] { 7, 5 });
		addTypeCode((byte)10, new byte[]{13}, new byte[] { 11, 2 });
		// unicode 的四位十六进制
		addTypeCode((byte)11, ARRAY_OF_UNICODE_LITTERAL, new byte[] { 12, 3 });
		addTypeCode((byte)12, ARRAY_OF_UNICODE_LITTERAL, new byte[] { 13, 3 });
		addTypeCode((byte)13, ARRAY_OF_UNICODE_LITTERAL, new byte[] { 14, 3 });
		addTypeCode((byte)14, ARRAY_OF_UNICODE_LITTERAL, new byte[] { 7, 3, 4 });
	}

	@Override
	public boolean isErrorState(byte state) {
		// Handler state 0 is the error state; it is distinct from Context's STATE_INIT grammar
		// state, though both are 0.
		return state == STATE_INIT;
	}

	@Override
	public String getCommandName(byte commandCode) {
		return COMMAND.getConstantName(commandCode);
	}

	@Override
	public String getStateName(byte stateCode) {
		return STATE.getConstantName(stateCode);
	}

	@Override
	public String getByteName(byte byteCode) {
		return BYTE.getConstantName(byteCode);
	}

	/**
	 * These grammar states belong to Context, not to the handler table, and HANDLE_STATE turns
	 * them into names for error messages.
	 */
	public static final int STATE_INIT = 0;

	// 等待对象的 key
	public static final int STATE_REQ_OBJECT_KEY = 1;

	// 等待 KEY 后的 :
	public static final int STATE_REQ_OBJECT_PAIR_SEP = 2;

	// 等待对象记录的,分隔符
	public static final int STATE_REQ_OBJECT_ENTRY_SEP = 3;

	// 等待并且仅等待值。
	public static final int STATE_REQ_OBJECT_VALUE = 4;

	// 等待并且仅等待数组值。
	public static final int STATE_REQ_ARRAY_VALUE = 5;

	// 当前数组，等待下个，或者结束。
	public static final int STATE_REQ_ARRAY_ENTRY_SEP = 6;

	@Override
	protected ParserContext.Command handleCommand(ParserContext context, char bufferByte, byte currentState, byte currentCmd)
			throws IOException {
		Context ctx = (Context) context;
		switch (currentCmd) {
		case 0: {
			return null;
		}
		case 1: {// 写入buffer
			context.appendBuffer(bufferByte);
			return null;
		}
		case 2: {// unicode 开始，暂存已有内容
			if(ctx.cacheUnicode==null) {
				// The text before the escape is parked so the buffer holds only the four hex
				// digits.
				ctx.cacheUnicode = ctx.popupBuffer();
				return null;
			}else {
				ctx.raiseError(ResourceContext.getBundledMessage("unicode.start.twice"));
				return null;
			}
		}
		case 3: {
			ctx.appendBuffer(bufferByte);
			return null;
		}
		case 4: {// unicode 结束
			String read = ctx.popupBuffer();
			char c = (char) Integer.parseInt(read, 16);
			if(ctx.cacheUnicode!=null) {
				ctx.appendBuffer(ctx.cacheUnicode);
				ctx.cacheUnicode = null;
			}
			ctx.appendBuffer(c);
			return null;
		}
		case 5: {// 转义字符
			switch (bufferByte) {
			case 'b': {
				context.appendBuffer('\b');
				break;
			}
			case 'n': {
				context.appendBuffer('\n');
				break;
			}
			case 't': {
				context.appendBuffer('\t');
				break;
			}
			case 'f': {
				context.appendBuffer('\f');
				break;
			}
			case 'r': {
				context.appendBuffer('\r');
				break;
			}
			case '\"': {
				context.appendBuffer('\"');
				break;
			}
			case '\\': {
				context.appendBuffer('\\');
				break;
			}
			case '/': {
				context.appendBuffer('/');
				break;
			}
			default: {
				ctx.raiseError(ResourceContext.getBundledMessage("invalid.escape.charactor",String.valueOf(bufferByte)));
			}
			}
			return null;
		}
		case 6: {// 回调开始
			String read = ctx.popupBuffer();
			if (read != null) {
				ctx.raiseWarn(ResourceContext.getBundledMessage("start.callback.but.buffer.has.content",read));
			}
			return null;
		}
		case 7: {
			// The buffer holds the collected name, and Context accepts it only while still in
			// STATE_INIT.
			ctx.raiseCallback(ctx.popupBuffer());
			return null;
		}
		case 8: {
			ctx.fireRaiseCallbackFinish();
			return null;
		}
		case 9: {
			ctx.fireObjectStart();
			return null;
		}
		case 10: {
			ctx.fireObjectEnd();
			return null;
		}
		case 11: {// 字符串开始
			String read = ctx.popupBuffer();
			if (read != null) {
				ctx.raiseWarn(ResourceContext.getBundledMessage("start.string.but.buffer.has.content",read));
			}
			return null;
		}
		case 12: {
			ctx.raiseString(ctx.popupBuffer());
			return null;
		}
		case 13: {
			ctx.fireRaiseArraySeperator();
			return null;
		}
		case 14: {
			ctx.fireRaisePareSeperator();
			return null;
		}
		case 15: {
			ctx.fireArrayStart();
			return null;
		}
		case 16: {
			ctx.fireArrayEnd();
			return null;
		}
		case 17: {// 数值开始
			String read = ctx.popupBuffer();
			if (read != null) {
				ctx.raiseWarn(ResourceContext.getBundledMessage("start.string.but.buffer.has.content",read));
			}
			return null;
		}
		case 18: {
			ctx.raiseNumber(ctx.popupBuffer());
			return null;
		}
		case 19: {// true/false/null 开始
			String read = ctx.popupBuffer();
			if (read != null) {
				ctx.raiseWarn(ResourceContext.getBundledMessage("start.primitive.but.buffer.has.content",read));
			}
			return null;
		}
		case 20: {
			ctx.raisePrimitive(ctx.popupBuffer());
			return null;
		}
		case 21: {
			pushCurrentState(ctx,currentState);
			return null;
		}
		case 22:{
			return ParserContext.FINISH;
		}
		}
		// Any code not handled above fails the parse, since raiseError throws.
		ctx.raiseError(ResourceContext.getBundledMessage("unknown.command.type",COMMAND.getConstantName(currentCmd)));
		return null;
	}

	/**
	 * Restores the single saved handler state: cacheState -128 means nothing is saved, and after
	 * the pop it is empty again.
	 */
	final ParserContext.Command popupCurrentState(Context ctx) {
		if (ctx.cacheState == -128) {
			ctx.raiseError(ResourceContext.getBundledMessage("escape.current.cache.not.found",STATE.getConstantName(ctx.cacheState)));
		}
		byte cache = ctx.cacheState;
		ctx.cacheState = -128;
		return new ParserContext.UpdateStateCommand(cache);
	}

	/**
	 * Only one state can be saved at a time; pushing while a state is saved raises an error.
	 */
	final void pushCurrentState(Context ctx,byte state) {
		if (ctx.cacheState != -128) {
			ctx.raiseError(ResourceContext.getBundledMessage("already.current.cache",STATE.getConstantName(ctx.cacheState)));
		}
		ctx.cacheState = state;
	}

	private static final ClassConstantsMap HANDLE_STATE = new ClassConstantsMap(JSONHandler.class, "STATE_");

	/**
	 * Holds all state of one parse: the grammar state, the stack of open maps and lists, a pending
	 * key, the nesting level, collected warnings and the result model.
	 */
	static class Context extends ParserContext {

		/**
		 * The last element is the container that values go into; the root map is always the first
		 * one pushed.
		 */
		private LinkedList<Object> stack = new LinkedList<Object>();
		/**
		 * -128 means no handler state is saved.
		 */
		private byte cacheState = -128;// PUSH_CURRENT_STATE
		private String cacheUnicode = null;
		private final Map<String, Object> root = new HashMap<>();

		Context(Reader reader,boolean recordCommand) {
			super(reader,recordCommand);
			model = ProxyModelContext.getContext().createInstance(JSONModel.class);
			model.setAttribute(JSONModel.JSON_OBJECT, root);
		}

		public void raiseError(String message) {
			// Always throws, so code after a raiseError call in a branch does not run.
			throw new JSONParseException(ResourceContext.getBundledMessage("parse.error",getLocationInfo(),message));
		}

		/**
		 * Warnings are collected and never stop the parse.
		 */
		final ArrayList<String> warning = new ArrayList<String>();

		public void raiseWarn(String message) {
			warning.add(message);
		}

		public void clearWarn() {
			warning.clear();
		}

		public final ArrayList<String> getWarning() {
			return warning;
		}

		private int state = STATE_INIT;

		/**
		 * Set when a key is read, cleared once its value or nested container is stored.
		 */
		String currentObjectKey = null;

		/**
		 * Counts containers opened and not yet closed; the callback may only finish at zero.
		 */
		AtomicInteger level = new AtomicInteger();

		public void fireRaiseCallbackFinish() {
			if(level.get()>0) {
				raiseError(ResourceContext.getBundledMessage("callback.finish.but.level.is.positive"));
			}

			if(model.getAttribute(JSONModel.CALLBACK_NAME, null)==null) {
				raiseWarn(ResourceContext.getBundledMessage("callback.finish.but.callback.name.is.null"));
			}

		}

		public void raiseCallback(String name) {
			// A callback name is only legal before the first '{'.
			switch (state) {
			case STATE_INIT:break;
			default:{
				raiseError(
						ResourceContext.getBundledMessage("invalid.raise.callback.state",HANDLE_STATE.getConstantName(state)));
			}
			}
			model.setAttribute(JSONModel.CALLBACK_NAME,  name);
			//赋值给callbackName
		}

		public final void fireObjectStart() {
			switch (state) {
			case STATE_INIT: {
				//开始 别的不管，直接压入根对象
				stack.addLast(root);
				break;
			}
			case STATE_REQ_OBJECT_VALUE: {
				if (!(stack.getLast() instanceof Map)) {
					raiseError(ResourceContext.getBundledMessage("current.map.require"));
					return;
				}
				if (currentObjectKey == null) {
					raiseError(ResourceContext.getBundledMessage("current.map.key.is.missing"));
					return;
				}

				@SuppressWarnings("unchecked")
				Map<String, Object> root = (Map<String, Object>) stack.getLast();
				// The new map is pushed and also stored under the pending key, so later values go
				// inside it.
				Map<String, Object> map = new HashMap<>();
				stack.addLast(map);
				root.put(currentObjectKey, map);
				currentObjectKey = null;
				break;
			}
			case STATE_REQ_ARRAY_VALUE: {
				if (!(stack.getLast() instanceof List)) {
					raiseError(ResourceContext.getBundledMessage("current.list.require"));
					return;
				}

				@SuppressWarnings("unchecked")
				List<Object> root = (List<Object>) stack.getLast();
				Map<String, Object> map = new HashMap<>();
				stack.addLast(map);
				root.add(map);
				break;
			}
			default: {
				raiseError(ResourceContext.getBundledMessage("invalid.object.start.state",HANDLE_STATE.getConstantName(state)));
			}
			}
			level.incrementAndGet();
			state = STATE_REQ_OBJECT_KEY;
		}

		/**
		 * An object may close while waiting for a key or a separator, so "{}" closes from
		 * STATE_REQ_OBJECT_KEY.
		 */
		public void fireObjectEnd() {
			switch (state) {
			case STATE_REQ_OBJECT_KEY:
			case STATE_REQ_OBJECT_ENTRY_SEP: {
				if (stack.size() < 1) {
					raiseError(ResourceContext.getBundledMessage("object.end.stack.size.is.zero"));
					return;
				}
				Object obj = stack.removeLast();
				if (obj instanceof Map) {
					//按上一级的类型切换状态
					if (stack.size() > 0) {// 有上一级
						Object parent = stack.getLast();
						if (parent instanceof Map) {
							state = STATE_REQ_OBJECT_ENTRY_SEP;
						} else if (parent instanceof List) {
							state = STATE_REQ_ARRAY_ENTRY_SEP;
						} else {
							raiseError(ResourceContext.getBundledMessage("invalid.parent.type",parent.getClass().getName()));
						}
					}//没有上一级，不管
					level.decrementAndGet();
					return;
				}
				raiseError(ResourceContext.getBundledMessage("object.end.invalid.type",obj.getClass().getName()));
				return;
			}
			default: {
				raiseError(ResourceContext.getBundledMessage("invalid.object.end.state",HANDLE_STATE.getConstantName(state)));
			}
			}
		}

		/**
		 * Handles every comma: inside an object it leads to the next key, inside an array to the
		 * next value.
		 */
		public void fireRaiseArraySeperator() {
			switch (state) {
			case STATE_REQ_OBJECT_KEY:{
				state = STATE_REQ_OBJECT_KEY;
				//对象的上一个entry
				break;
			}
			case STATE_REQ_OBJECT_ENTRY_SEP:{
				state = STATE_REQ_OBJECT_KEY;
				//对象的上一个entry
				break;
			}
			case STATE_REQ_ARRAY_VALUE:
			case STATE_REQ_ARRAY_ENTRY_SEP: {
				state = STATE_REQ_ARRAY_VALUE;
				//数组的扩展
				break;
			}
			default: {
				raiseError(ResourceContext.getBundledMessage("invalid.raise.array.seperator.state",HANDLE_STATE.getConstantName(state)));
			}
			}
		}

		/**
		 * The colon is accepted only right after a key.
		 */
		public void fireRaisePareSeperator() {
			switch (state) {
			case STATE_REQ_OBJECT_PAIR_SEP:{
				state = STATE_REQ_OBJECT_VALUE;
				break;
			}
			default: {
				raiseError(ResourceContext.getBundledMessage("invalid.raise.pare.seperator.state",HANDLE_STATE.getConstantName(state)));
			}
			}
		}
		
		/**
		 * Works like fireObjectStart but without an STATE_INIT case.
		 */
		public void fireArrayStart() {
			switch (state) {
			case STATE_REQ_OBJECT_VALUE: {
				if (!(stack.getLast() instanceof Map)) {
					raiseError(ResourceContext.getBundledMessage("current.map.require"));
					return;
				}
				if (currentObjectKey == null) {
					raiseError(ResourceContext.getBundledMessage("current.map.key.is.missing"));
					return;
				}

				@SuppressWarnings("unchecked")
				Map<String, Object> root = (Map<String, Object>) stack.getLast();

				List<Object> list = new ArrayList<>();
				stack.addLast(list);
				root.put(currentObjectKey, list);
				currentObjectKey = null;
				break;
			}
			case STATE_REQ_ARRAY_VALUE: {
				if (!(stack.getLast() instanceof List)) {
					raiseError(ResourceContext.getBundledMessage("current.list.require"));
					return;
				}

				@SuppressWarnings("unchecked")
				List<Object> root = (List<Object>) stack.getLast();
				List<Object> list = new ArrayList<>();
				stack.addLast(list);
				root.add(list);
				break;
			}
			default: {
				raiseError(ResourceContext.getBundledMessage("invalid.object.start.state",HANDLE_STATE.getConstantName(state)));
			}
			}
			level.incrementAndGet();
			state = STATE_REQ_ARRAY_VALUE;
		}

		/**
		 * An array may close while waiting for a value or a separator, so "[]" closes from
		 * STATE_REQ_ARRAY_VALUE.
		 */
		public void fireArrayEnd() {
			switch (state) {
			case STATE_REQ_ARRAY_VALUE:
			case STATE_REQ_ARRAY_ENTRY_SEP: {
				if (stack.size() < 1) {
					raiseError(ResourceContext.getBundledMessage("array.end.stack.size.is.zero"));
					return;
				}
				Object obj = stack.removeLast();
				if (obj instanceof List) {
					//按上一级的类型切换状态
					if (stack.size() > 0) {// 有上一级
						Object parent = stack.getLast();
						if (parent instanceof Map) {
							state = STATE_REQ_OBJECT_ENTRY_SEP;
						} else if (parent instanceof List) {
							state = STATE_REQ_ARRAY_ENTRY_SEP;
						} else {
							raiseError(ResourceContext.getBundledMessage("invalid.parent.type",parent.getClass().getName()));
						}
					}//没有上一级，不管
					level.decrementAndGet();
					return;
				}
				raiseError(ResourceContext.getBundledMessage("array.end.invalid.type",obj.getClass().getName()));
				return;
			}
			default: {
				raiseError(ResourceContext.getBundledMessage("invalid.array.end.state",HANDLE_STATE.getConstantName(state)));
			}
			}
		}

		/**
		 * Stores one scalar according to the grammar state: as the pending key, as the value for
		 * that key, or appended to the current list. Constant.NULL marks JSON null and is stored
		 * as Java null.
		 */
		private final void raiseSimple(Object value) {
			//JSON基本元素（String，Long，Double，Boolean，Null）
			switch (state) {
			case STATE_REQ_OBJECT_KEY:{
				if (currentObjectKey != null) {
					raiseError(ResourceContext.getBundledMessage("current.object.key.is.not.null"));
				}
				if(value == Constant.NULL) {
					raiseError(ResourceContext.getBundledMessage("object.key.cannot.be.null"));
				}
				// Any scalar may serve as a key through toString, so {1:2} stores key "1".
				currentObjectKey = value.toString();
				state = STATE_REQ_OBJECT_PAIR_SEP;
				break;
			}
			case STATE_REQ_OBJECT_VALUE: {
				if (!(stack.getLast() instanceof Map)) {
					raiseError(ResourceContext.getBundledMessage("current.map.require"));
					return;
				}
				if (currentObjectKey == null) {
					raiseError(ResourceContext.getBundledMessage("current.map.key.is.missing"));
					return;
				}

				@SuppressWarnings("unchecked")
				Map<String, Object> root = (Map<String, Object>) stack.getLast();
				root.put(currentObjectKey, value==Constant.NULL ? null : value);
				currentObjectKey = null;
				state = STATE_REQ_OBJECT_ENTRY_SEP;
				break;
			}
			case STATE_REQ_ARRAY_VALUE: {
				if (!(stack.getLast() instanceof List)) {
					raiseError(ResourceContext.getBundledMessage("current.list.require"));
					return;
				}
				@SuppressWarnings("unchecked")
				List<Object> root = (List<Object>) stack.getLast();
				root.add(value==Constant.NULL ? null : value);
				state = STATE_REQ_ARRAY_ENTRY_SEP;
				break;
			}
			default: {
				raiseError(ResourceContext.getBundledMessage("invalid.raise.string.state",HANDLE_STATE.getConstantName(state)));
				return;
			}
			}
		}

		public final void raiseString(String text) {
			raiseSimple(text);
		}

		public final void raiseNumber(String number) {
			// 'E' or 'e' counts only after the first character: "1.5" and "2e3" become Double,
			// "-7" becomes Long.
			if(number.indexOf('E')>0||number.indexOf('e')>0||number.indexOf('.')>=0) {
				raiseSimple(Double.valueOf(number));
			}else {
				raiseSimple(Long.valueOf(number));
			}
		}

		public final void raisePrimitive(String primitive) {
			// Comparison ignores case, so "TRUE" and "Null" are accepted.
			if ("true".equalsIgnoreCase(primitive)) {
				raiseSimple(Boolean.TRUE);
				return;
			}
			if ("false".equalsIgnoreCase(primitive)) {
				raiseSimple(Boolean.FALSE);
				return;
			}
			if ("null".equalsIgnoreCase(primitive)) {
				raiseSimple(Constant.NULL);
				return;
			}
			raiseError(ResourceContext.getBundledMessage("invalid.raise.primitive",primitive));
		}

		final JSONModel model;

		/**
		 * Also exposes this context on the model under JSON_LISTENER.
		 */
		public final JSONModel getResult() {
			model.setAttribute(JSONModel.JSON_LISTENER, this);
			return model;
		}

	}
}
