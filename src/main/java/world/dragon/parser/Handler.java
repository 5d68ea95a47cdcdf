/*
 * Runs a table-driven state machine over characters from a ParserContext. Subclass setup fills two
 * tables: addByteCode maps characters to a category byte, and addTypeCode maps each state and
 * category pair to an int holding the next state in its low byte and up to three command bytes
 * above it. handle reads one character at a time and looks up both tables. It then runs the
 * Command the subclass returns for each command byte and moves to the next state.
 */
package world.dragon.parser;

import java.io.IOException;
import java.util.HashMap;

import world.dragon.lang.ResourceContext;

/**
 * 状態遷移パーサ。
 * 実際のパーサは本クラスを継承して実装する。
 *
 */
@Deprecated
public abstract class Handler {

    /**
     * モード
     */
    protected final int policy;

    /// char - byte type
    final HashMap<Character, Byte> mapByteCode = new HashMap<Character, Byte>();
    /**
     * Category that getByteType returns for characters that were never registered.
     */
    final byte defaultByteCode;
    final byte initialByteState;

    /**
     * 状態遷移制御の初期化を行う。
     * @param policy 方針。
     * @param defaultByteCode 登録の無い文字に対するバイトコード。
     * @param initialByteState 初期の状態のバイトコード。
     */
    protected Handler(final int policy, final byte defaultByteCode,
            final byte initialByteState) {
        this.policy = policy;
        this.defaultByteCode = defaultByteCode;
        this.initialByteState = initialByteState;
    }

    /**
     * 初期の状態コードを返す。
     * @return 初期の状態のバイトコード。
     */
    public final byte getInitialByteState() {
        return initialByteState;
    }

    protected final void addByteCode(final String string, final byte code) {
        this.addByteCode(string, code, false);
    }

    /**
     * 文字コードの処理コードを登録する。
     * @param string 文字リスト。各charがKeyとなる。
     * @param code byte code。
     * @param skip 登録済みの文字を無視する場合にtrue。falseの場合は例外となる。
     */
    protected final void addByteCode(final String string, final byte code, final boolean skip) {
        // A null or empty string would register nothing, so it is rejected.
        if (string == null || string.length() < 1) {
            throw new RuntimeException("target string must have char value");
        } else {
            final int length = string.length();
            for (int i = 0; i < length; i++) {
                final char elm = string.charAt(i);
                // Checked per character, so a repeat within the same string also counts: "aa" with
                // skip false registers 'a' and then throws on the second 'a'.
                if (this.canRegistByteCode(elm)) {
                    this.addByteCode(elm, code);
                } else if (!skip) {
                    throw new RuntimeException(ResourceContext.getBundledMessage("duplicate.byte.code", string, String.valueOf(elm)));
                } else {
                    ///ignore
                }
            }
        }
    }

    private final boolean canRegistByteCode(final char elm) {
        return mapByteCode.containsKey(elm) == false;
    }

    /**
     * 文字コードの処理コードを登録する。
     * @param elm char value。
     * @param code byte code。
     */
    protected final void addByteCode(final char elm, final byte code) {
        // A character's category is fixed once registered; a second registration throws instead of
        // replacing it.
        if (this.canRegistByteCode(elm)) {
            mapByteCode.put(Character.valueOf(elm), Byte.valueOf(code));
        } else {
            throw new RuntimeException("duplicate Byte Code:" + String.valueOf(elm) + '/' + String.valueOf(code));
        }
    }

    /**
     * 指定文字に対する処理コードを取得する。
     * handlerへの登録が無い場合は、{@link #defaultByteCode デフォルト値}を返す。
     * @param elm 文字。
     * @return 処理コード。
     */
    public final byte getByteType(final char elm) {
        final Byte value = mapByteCode.get(Character.valueOf(elm));
        return value == null ? defaultByteCode : value.byteValue();
    }

    /**
     * Transition table keyed by genKey(state, category), holding the values packed by addTypeCode.
     */
    private final HashMap<Integer, Integer> map = new HashMap<Integer, Integer>();

    /**
     * State goes in the second byte and category in the low byte: state 2 and category 5 give
     * 0x205.
     */
    private final Integer genKey(final byte state, final byte code) {
        return Integer.valueOf(state << 8 | code);
    }

    /// 未設定を示す値
    private int defaultTypeCode = 0x80000000;

    /**
     * state + code = type code
     * @param state 状態のバイトコード
     * @param code 文字種別のバイトコード
     * @return 状態遷移コード
     */
    public final int getTypeCode(final byte state, final byte code) {
        final Integer key = this.genKey(state, code);
        final Integer value = map.get(key);
        // Unmapped pairs fall back to the value registered for state Byte.MIN_VALUE and category
        // Byte.MAX_VALUE. While none has been registered, the 0x80000000 marker remains and the
        // lookup throws.
        if (value == null) {
            if (defaultTypeCode == 0x80000000) {
                throw new RuntimeException("invalid state & code:" + String.valueOf(state) + '/' + code);
            } else {
                return defaultTypeCode;
            }
        } else {
            return value.intValue();
        }
    }

    /**
     * Registers the same commandCodes for one state under each category, in array order; a
     * duplicate pair throws partway through.
     */
    protected final void addTypeCode(final byte stateCode, final byte[] byteCodes, final byte[] commandCodes) {
        for(byte byteCode : byteCodes) {
            this.addTypeCode(stateCode, byteCode, commandCodes);
        }
    }

    /**
     * addTypeCode
     * @param stateCode 状態のバイトコード
     * @param byteCode 文字種別のバイトコード
     * @param commandCodes 状態遷移コードリスト 1から4までの長さに対応。
     */
    protected final void addTypeCode(final byte stateCode, final byte byteCode, final byte[] commandCodes) {
        int value = -1;
        // Entry 0 becomes the low byte, which handle reads as the next state, and entries 1 to 3
        // become command1 to command3. For example, {3, 7} packs to 3 | 7 << 8 = 0x703, giving
        // next state 3, command1 7 and zero for the other two.
        switch(commandCodes.length) {
        case 1:
            value = ((commandCodes[0]));
            break;
        case 2:
            value = ((commandCodes[0])) |
                    ((commandCodes[1]) << 8);
            break;
        case 3:
            value = ((commandCodes[0])) |
                    ((commandCodes[1]) << 8) |
                    ((commandCodes[2]) << 16);
            break;
        case 4:
            value = ((commandCodes[0])) |
                    ((commandCodes[1]) << 8) |
                    ((commandCodes[2]) << 16) |
                    ((commandCodes[3]) << 24);
            break;
        default:
            throw new RuntimeException("~~");
        }
        // This reserved pair sets the fallback used by getTypeCode instead of adding a table
        // entry, and it may be set again without error.
        if (stateCode == Byte.MIN_VALUE && byteCode == Byte.MAX_VALUE) {
            defaultTypeCode = value;
        } else {
            final Integer key = this.genKey(stateCode, byteCode);
            // put has already replaced the earlier entry by the time a duplicate is detected.
            final Integer dup = (this.map.put(key, Integer.valueOf(value)));
            if (dup != null) {
                throw new RuntimeException(ResourceContext.getBundledMessage("duplicate.entry", getStateName(stateCode), getByteName(byteCode)));
            }
        }
    }

    /**
     * パーサ処理を行う。
     * @param context パーサコンテキスト。
     * @throws Exception I/O エラーなど。
     */
    public final void handle(final ParserContext context) throws Exception {
        int rb = -1;
        // Counters and state are reset on every call; read then brings the column to 1 on the
        // first character.
        context.rowNumber = 1;
        context.colNumber = 0;
        context.currentState = this.getInitialByteState();
        while((rb = context.read()) != -1) {
            final char readChar = (char) rb;
            final byte currentByte = this.getByteType(readChar);
            final int codes = this.getTypeCode(context.currentState, (byte)currentByte);
            // Unpacking mirrors addTypeCode; zero command bytes still reach the subclass but are
            // not recorded by raiseCommand.
            final byte nextState = (byte) (0xff & codes);
            final byte command1 = (byte) (0xff & (codes >>> 8));
            final byte command2 = (byte) (0xff & (codes >>> 16));
            final byte command3 = (byte) (0xff & (codes >>> 24));
            if (context.isEcho()) {
                context.echo(this.generate(context.currentState, readChar, command1, command2, command3, currentByte, nextState));
            }
            // An error next state throws with the same trace text that echo prints, before this
            // step runs any command.
            if (this.isErrorState((byte)nextState)) {
                throw new RuntimeException(this.generate(context.currentState, readChar, command1, command2, command3, currentByte, nextState));
            } else {
                // Each call reads context.currentState when it is evaluated, so a state change
                // made by command1's Command is seen by command2 and command3; a null Command is
                // skipped.
                this.runCommand(context, this._handleCommand(context, readChar, currentByte, context.currentState, command1));
                this.runCommand(context, this._handleCommand(context, readChar, currentByte, context.currentState, command2));
                // After this, currentState is overwritten with the table's next state, so a state
                // set by a command such as UpdateStateCommand lasts only within this step.
                this.runCommand(context, this._handleCommand(context, readChar, currentByte, context.currentState, command3));
                ///update state
                context.currentState = nextState;
            }
        }
    }

    /**
     * Builds "read:<char>/<state>/<c1>.<c2>.<c3>/<category> ==> <next>" from the subclass name
     * methods, with a buffer borrowed from ResourceContext and returned in finally.
     */
    private final String generate(final byte currentState, final char readChar, final byte command1, final byte command2, final byte command3, final byte currentByte, final byte nextState) {
        StringBuffer buffer = null;
        try {
            buffer = ResourceContext.getAppendable();
            buffer.append("read:").append(readChar).append('/')
            .append(getStateName(currentState)).append('/')
            .append(getCommandName(command1)).append('.')
            .append(getCommandName(command2)).append('.')
            .append(getCommandName(command3)).append('/')
            .append(getByteName(currentByte))
            .append(" ==> ")
            .append(getStateName(nextState));
            return buffer.toString();
        } finally {
            ResourceContext.recycleAppendable(buffer);
        }
    }

    private final void runCommand(final ParserContext context, final ParserContext.Command cmd) {
        if (cmd == null) {
            return;
        } else {
            cmd.run(context);
        }
    }

    /**
     * 処理コマンド通知を実行す。
     * @param context コンテキスト。
     * @param readChar 読み込み済み文字。
     * @param currentByte 文字種別のバイトコード
     * @param currentState 現在の状態のバイトコード
     * @param command 状態遷移コード
     * @throws IOException I/O エラーなど。
     */
    final ParserContext.Command _handleCommand(final ParserContext context, final char readChar, final byte currentByte, final byte currentState, final byte command) throws IOException {
        // Recording happens before the subclass resolves the command, so when recording is on the
        // event list keeps every nonzero command even if the subclass returns null.
        context.raiseCommand(readChar, currentByte, currentState, command);
        return this.handleCommand(context, readChar, currentState, command);
    }

    /**
     * 処理コマンド通知を実行す。
     * @param context コンテキスト。
     * @param readChar 読み込み済み文字。
     * @param currentState 現在のバイト状態
     * @param command 状態遷移コード
     * @throws IOException I/O エラーなど。
     */
    protected abstract ParserContext.Command handleCommand(ParserContext context, char readChar, byte currentState, byte command) throws IOException;

    /**
     * エラーとなる状態か判断する。
     * falseが返る場合、処理は続行される。
     * @param nextState 遷移先の状態のバイトコード
     * @return エラーとなる場合にtrue。
     */
    public abstract boolean isErrorState(byte nextState);

    /**
     * Names used only in trace, error and duplicate-entry messages.
     */
    public abstract String getCommandName(byte command);
    public abstract String getStateName(byte state);
    public abstract String getByteName(byte code);

}
