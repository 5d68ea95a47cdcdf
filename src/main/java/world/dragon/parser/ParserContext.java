/*
 * Holds the per-parse state that Handler.handle drives: the Reader, the row and column counters
 * advanced by read, the current state byte, a text buffer that commands fill and drain, and an
 * optional list of recorded commands. The nested Command types are what a Handler subclass returns
 * to act on this context. FINISH, UpdateStateCommand and BlockSkipCommand read or change the
 * context directly; BlockSkipCommand pulls characters straight from the reader until a delimiter
 * pattern matches.
 */
package world.dragon.parser;

import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.regex.Pattern;

import world.dragon.lang.ResourceContext;

/**
 * 中間処理用のデータを保持する。
 *
 */
@Deprecated
public abstract class ParserContext implements Closeable {

    private final static boolean DEBUG = true;

    ///
    final Reader reader;
    /**
     * Null unless the constructor was told to record commands, in which case raiseCommand does
     * nothing.
     */
    final ArrayList<EventNode> events;

    ///
    int rowNumber;
    int colNumber;
    /**
     * Handler.handle overwrites this with the initial state before reading.
     */
    byte currentState = -1;

    public boolean skip = true;

    /**
     * Shared scratch text: commands append to it, and popupBuffer hands it out and empties it.
     */
    private final StringBuffer stream = new StringBuffer(); // read を使うもの用

    /**
     * コンストラクタ。
     * 指定された Reader からの読み込みを行う。
     */
    protected ParserContext(final Reader reader, final boolean recordCommand) {
        this.reader = reader;
        events = recordCommand ? new ArrayList<EventNode>() : null;
    }

    private boolean echo = false;

    public final void setEcho(final boolean echo) {
        this.echo = echo;
    }

    public final boolean isEcho() {
        return echo;
    }

    public final void echo(final String log) {
        if (echo) System.out.println(log);
    }

    public void close() throws IOException {
    }

    public final void appendBuffer(final String elm) {
        this.stream.append(elm);
    }

    public final void appendBuffer(final char value) {
        this.stream.append(value);
    }

    /**
     * バッファー引数を追加する。
     * @param elm 追加する
     * @param offset offset
     * @param length len
     * @throws IOException read エラーなど。
     */
    public final void appendBuffer(final char[] elm, final int offset, final int length) throws IOException {
        this.stream.append(elm, offset, length);
    }

    /**
     * read によって読み込まれたバッファを返す。
     * @return バッファ。
     */
    public final String readBuffer() {
        return this.stream.toString();
    }

    /**
     * read によって読み込まれたバッファを返す。
     * このメソッドを利用するとバッファはクリアされる。
     * @return バッファ。
     */
    public final String popupBuffer() {
        final String value = readBuffer();
        // Clearing after copying lets the next token start empty; readBuffer leaves the contents
        // in place.
        this.stream.setLength(0);
        return value;
    }

    /**
     * 1byte分の読み込みを行う。
     * @return 読み込み結果。
     * @throws IOException read エラー。
     * @see Reader#read()
     */
    public final int read() throws IOException {
        final int value = reader.read();
        // A newline moves to the next row and resets the column, and the increment below then
        // counts the newline itself as column 1. For "a\nb" the counters read 1:1, 2:1 and 2:2.
        // The column also advances on the end-of-stream read.
        if (value == '\n') {
            this.rowNumber++;
            this.colNumber = 0;
        }
        this.colNumber++;
        return value;
    }

    public final int getRowNumber() {
        return rowNumber;
    }

    public final int getColNumber() {
        return colNumber;
    }

    /**
     * 現在の処理位置の情報 "{row_number}:{col_number}" を返す。
     * @return 処理位置。
     */
    public final String getLocationInfo() {
        StringBuffer buffer = null;
        try {
            buffer = ResourceContext.getAppendable();
            buffer.append(String.valueOf(this.rowNumber)).append(':').append(String.valueOf(this.colNumber));
            return buffer.toString();
        } finally {
            ResourceContext.recycleAppendable(buffer);
        }
    }

    /**
     * EventNode records whatever handler is set here at the time, which may be null.
     */
    Handler handler = null;

    public final Handler getHandler() {
        return handler;
    }

    public final void setHandler(final Handler handler) {
        this.handler = handler;
    }

    /**
     * コマンド処理を通知する。
     * コンテキストには Handler と char、byte type、状態、のコマンドが
     * リストで保持される。
     * <br/><br/>
     * DEBUGモードで動作していない場合、処理は無視される。
     * 
     * @param readChar　読み込まれた文字。
     * @param currentByte 文字種別のバイトコード
     * @param currentState 現在の状態のバイトコード
     * @param command コマンドコード
     */
    public final void raiseCommand(final char readChar, final byte currentByte, final byte currentState, final byte command) {
        // Command 0 is treated as no command and is never recorded.
        if (DEBUG == false || this.events == null || command == 0) {
            return;
        } else {
            this.events.add(new EventNode(this.handler, readChar, currentByte, currentState, command));
        }
    }

    /**
     * 通知されたコマンドのリストを取得する。
     * @return イベントリスト。
     */
    public final ArrayList<EventNode> getEvents() {
        return events;
    }

    /**
     * パーサコマンド。
     *
     */
    public static abstract class Command {

        protected abstract void run(final ParserContext parser);

    }

    /**
     * 最後まで読み込む
     */
    public final static Command FINISH = new Command() {

        @Override
        protected void run(final ParserContext parser) {
            // Drains the reader through read, so row and column keep counting; an IOException
            // simply stops the drain.
            try {
                while(parser.read() != -1);
            } catch (IOException e) {
                
            }
        }};

    /**
     * 状態コードを変更する。
     *
     */
    public final static class UpdateStateCommand extends Command {

        final byte state;

        public UpdateStateCommand(final byte state) {
            this.state = state;
        }

        @Override
        protected void run(final ParserContext parser) {
            parser.currentState = state;
        }

    }

    public static abstract class BlockSkipCommand extends Command {

        final String delim;
        final char indicator;
        String matchedContent;

        public BlockSkipCommand(final String delim, final char indicator) {
            this.delim = delim;
            this.indicator = indicator;
        }

        protected final void run(final ParserContext parser) {
            // Reads directly from the reader, bypassing read, so newlines still raise rowNumber
            // through the listener but colNumber stays as it was. A match is only tried when the
            // indicator character arrives, and the content is the text before the match. With the
            // delimiter from ParserUtil.getCloseTagExpression("script") and indicator '>', the
            // input "x=1;</script>" yields "x=1;".
            ParserUtil.findPattern(parser.reader, this.delim, Pattern.CASE_INSENSITIVE, this.indicator, new ParserUtil.FindPatternListener() {

                @Override
                void raise(final char readChar) {
                    if (readChar == '\n') {
                        parser.rowNumber++;
                    }
                }

                @Override
                boolean find(final String content) {
                    matchedContent = content;
                    return true;
                }});                
            // Reaching the end of the reader without a match leaves matchedContent null and fails
            // the parse.
            if (matchedContent == null) {
                throw new RuntimeException("cannot find next delim:" + this.delim);
            } else {
                this.handleContent(this.matchedContent);
            }
        }

        protected abstract void handleContent(final String content);

    }

    /**
     * Snapshot of one recorded command, taken by raiseCommand.
     */
    public static class EventNode {
        public final Handler handler;
        public final char readChar;
        public final byte currentByte;
        public final byte currentState;
        public final byte command;
        public EventNode(final Handler handler, final char readChar, final byte currentByte, final byte currentState, final byte command) {
            this.handler = handler;
            this.readChar = readChar;
            this.currentByte = currentByte;
            this.currentState = currentState;
            this.command = command;
        }
    };

}
