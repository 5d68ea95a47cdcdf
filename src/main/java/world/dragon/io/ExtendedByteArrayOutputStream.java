/*
 * A growable in-memory byte sink whose buffers are borrowed from and returned to ResourceContext
 * by size class (depth). An instance is unusable until open() borrows the first buffer, which
 * getInstance() does. Writes grow the buffer through check() by raising depth, and the read
 * methods copy or expose the written bytes. close() or extractRawByteArrayAndClose() ends the
 * instance's life, after which validate() rejects every call. When AbnormalCloseEvent is
 * available, creation, activation, closing and leaks are reported under a per-instance id.
 */
package world.dragon.io;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import world.dragon.lang.AbnormalCloseEvent;
import world.dragon.lang.ExceptionGW;
import world.dragon.lang.ObjectFinalizer;
import world.dragon.lang.ResourceContext;
import world.dragon.lang.ThreadAttribute;
import world.dragon.logging.CommonLogGW;
import world.dragon.util.StringUtils;
import world.dragon.util.UniqueKey;

/**
 *
 * <B>○ 概要 (日本語)</B> <BR>
 * 入力データからのバイト列を受け入れる機能を提供します。<BR>
 * <B>特徴</B><BR>
 * ・入力バイト列はオブジェクトが保持しているバッファへ格納されます。<BR>
 * ・バッファサイズは、入力バイト列のサイズに応じて自動的に変更されます。<BR>
 * 当クラスは {@link OutputStream}を継承しています。<BR>
 *
 *
 */
public final class ExtendedByteArrayOutputStream
        extends OutputStream
        implements IByteWriteOutputStream {

    //----------------------------------------------
    //
    //     [[ Factory ]]
    //
    //----------------------------------------------

    /**
     * Factory method. default constructor will be invoked. inner opened
     * @return new Instance
     */
    public static final ExtendedByteArrayOutputStream getInstance() {
        final ExtendedByteArrayOutputStream instance = new ExtendedByteArrayOutputStream();
        instance.open();
        return instance;
    }

    //----------------------------------------------
    //
    //     [[ Constants Area ]]
    //
    //----------------------------------------------

    private static final int INIT_DEPTH = 5;
    /**
     * Upper limit for depth: check() never raises depth past 25, so a write needing 2^25 =
     * 33,554,432 bytes or more in total is refused.
     */
    private static final int MAX_DEPTH = 25;

    //----------------------------------------------
    //
    //     [[ Implementation-Property ]]
    //
    //----------------------------------------------

    /**
     * select max = 32*1024*1024 = 33,554,432 byte
     */
    protected byte[] buf;

    /**
     * The number of valid bytes in the buffer.
     */
    protected int count;
    /**
     * Exponent of the current size class; reset() compares it with INIT_DEPTH to decide whether
     * the buffer must be swapped back.
     */
    protected int depth = INIT_DEPTH;

    /**
     * 内部状態
     * instance を GC 可能に持って行くまでに明示的 close されたかのフラグ、
     * フラグをたてて、ポインタ類を null 化して GC のなるべく早い段階で中の
     * 配列を回収できるようにする、また、メソッドに対して制約をかけるため、
     * closed で判断する
     *
     * 初期状態は、利便性のためstatic メソッドによるファクトリメソッドの存在に
     * かかわらず、closed = true
     */
    private boolean closed = true;

    /**
     * 抜き取りされた配列のインスタンス
     */
    private boolean extract = true;

    //----------------------------------------------
    //
    //     [[ Implementation ]]
    //
    //----------------------------------------------

    /**
     * ジェネレートインスタンスにインスタンスIDを設定するための変数
     * およびAbnormalクラスを利用するかどうかのフラグ
     */
    final transient boolean eventFlag = AbnormalCloseEvent.isAvailable();
    /**
     * The id is built only when events are enabled; otherwise it stays null, and every event call
     * below is guarded by the same flag.
     */
    final transient String id         = eventFlag
                                            ? this.getClass().getName()
                                                            .concat(":")
                                                            .concat(UniqueKey.getUniqueKey())
                                            : null;

    /**
     * Constructor<BR>
     * バイト配列は open() で確保される、また、基本利用状態では <br>
     * 上昇可能最大値は 1024 * 1024 * 32byte( 32M byte ) 以内に
     * なるようチェックしている
     */
    protected ExtendedByteArrayOutputStream() {
        // Only creation is announced here; activation is announced by open().
        if (this.eventFlag) AbnormalCloseEvent.fireInstanceCreated(this.id);
    }

    /**
     * 書き込み済みの位置のバイトを置き換えます。
     */
    public synchronized void writeAt(final int offset, final byte b) {
        // Only positions already written, below count, can be replaced, even if the buffer is
        // longer. With count 10, offset 9 is stored and offset 10 is reported through ExceptionGW.
        if (offset < this.count) {
            this.buf[offset] = b;
            return;
        }
        ExceptionGW.filterMessage(-1, StringUtils.getSequenceMappedMessage("out.of.bound", String.valueOf(this.count), String.valueOf(offset)));
    }

    /*
     * (非 Javadoc)
     *
     * @see java.io.ByteArrayOutputStream#writeTo(java.io.OutputStream)
     */
    public void writeTo(final OutputStream _out) throws IOException {
        // Writes exactly count bytes, not the whole buffer array.
        this.validate();
        _out.write(this.buf, 0, this.count);
    }

    /*
     * (非 Javadoc)
     *
     * @see java.io.OutputStream#write(int)
     */
    @Override
    public synchronized void write(final int b) throws IOException {
        // The narrowing cast keeps the low eight bits, as OutputStream.write(int) expects, and
        // routes into the IByteWriteOutputStream method.
        this.write((byte) b);
    }

    public synchronized void write(final byte b) throws IOException {
        this.validate();
        // Growing first keeps the store at index count inside the array.
        this.check(1);
        this.buf[this.count] = b;
        this.count++;
    }

    /*
     * (非 Javadoc)
     *
     * @see java.io.ByteArrayOutputStream#write(byte[], int, int)
     */
    @Override
    public synchronized void write(final byte bytes[], final int offset, final int length) {
        this.validate();

        // The final test catches int overflow: offset 1 with length Integer.MAX_VALUE sums to a
        // negative value and is rejected, though each part alone passes.
        if ((offset < 0) || (offset > bytes.length) || (length < 0) ||
            ((offset + length) > bytes.length) || ((offset + length) < 0)) {

            throw new IndexOutOfBoundsException(new StringBuilder().append("TARGET : ").append(bytes.length).append(" OFF: ").append(offset).append(" LEN: ").append(length).toString());

        } else {

            // 0サイズの場合は何もしない
            if (length == 0) {
                // Returning before check() means a zero-length write never grows or swaps the
                // buffer.
                return;
            }

            // 配列の長さチェック
            this.check(length);

            System.arraycopy(bytes, offset, this.buf, this.count, length);
            this.count += length;
        }
    }

    /**
     * event table 有効の場合は、例外イベント発行、そうでない場合は RuntimeException の発行
     */
    protected void validate() {
        // Both flags start true, so a constructed but unopened instance fails here. open() clears
        // both, close() sets closed and extraction sets extract.
        if (this.closed || this.extract) {
            if (this.eventFlag) AbnormalCloseEvent.fireTryOpenForAlreadyOpenInstance(this.id);
            throw new RuntimeException("already close instance");
        }
    }

    /**
     * バイト配列を完全に抜き取りします。その後は validate() 例外となります。明示的にclose() されていない場合は、
     * 抜き取られたByteArray への参照のみが残ることになります。用途はファイナライザに対する期待が大前提の
     * 利用のみ問題なく使用可能です。
     *
     * @return valid byte-array
     */
    public byte[] extractRawByteArrayAndClose() {
        this.validate();

        final byte[] value = this.buf;
        // The array now belongs to the caller. Read size() before extracting, because the array
        // can extend past the written bytes and size() fails afterwards. closed stays false, so
        // close() and finalize() still see the instance as open.
        this.buf = null;

        // 参照も全て抜き取るため、参照を null
        this.extract = true;

        return value;
    }

    /**
     * 共有のバイナリバッファを取得します。
     * この参照は、そのオブジェクト内部バッファへの直接参照となります。
     * 読み込み用機能であり、書き込み時は不正が動作が発生する可能性があります。
     *
     * @return 当クラスの内部バイナリバッファ
     */
    public final byte[] getSharedByteArray() {
        // check closed instance
        this.validate();
        // Returned without copying; only the first size() bytes are data. Any later growth in
        // check() installs a new array, leaving this reference stale.
        return this.buf;
    }

    /**
     * 書き込まれたバイト配列を返します。
     *
     * @return 書き込まれたバイト配列
     */
    public synchronized byte[] toByteArray() {
        this.validate();
        // Copies exactly count bytes, so the result is unaffected by later writes, reset() or
        // buffer recycling.
        final byte newbuf[] = new byte[this.count];
        System.arraycopy(this.buf, 0, newbuf, 0, this.count);
        return newbuf;
    }

    /**
     * バイト配列の内容をリセットします。
     * 当クラスの内部状態は初期の状態に戻ります。
     *
     */
    public synchronized void reset() {
        this.validate();

        // バッファが初期サイズでない場合だけ初期サイズに戻す
        if (INIT_DEPTH != this.depth) {
            // The buffer is swapped back to a depth-5 one only when it has grown. Otherwise the
            // same array is kept and merely emptied logically by count = 0, with old bytes left in
            // place.
            ResourceContext.recycleByteArray(this.buf);
            this.buf = ResourceContext.getByteArray(INIT_DEPTH);
            this.depth = INIT_DEPTH;
        }

        this.count = 0;
    }

    /**
     * Returns the current size of the buffer.
     *
     * @return 当クラスに書き込まれたバイト数
     */
    public int size() {
        this.validate();
        return this.count;
    }

    /**
     * 配列サイズをチェックして拡張する
     *
     * @param targetLength
     *            拡張サイズ
     */
    private void check(final int targetLength) {
        this.validate();

        // 処理後バイナリサイズの計算
        final int newUsed = this.count + targetLength;

        // バッファが無い場合（バグ）はエラーメッセージを通知
        if (this.buf == null) {
            ExceptionGW.filterMessage(-1, StringUtils.getSequenceMappedMessage("buffer.instance.is.null"));
            return;
        }

        // 現在のバッファで処理
        if (newUsed < this.buf.length) {
            // The comparison is strict: a write that would exactly fill the array still grows it.
            return;
        }

        // バッファサイズを巡回し、拡張サイズよりも大きいサイズの配列を設定
        while (this.depth < MAX_DEPTH) {
            // Example: at depth 5, count 30 plus a 10-byte write gives newUsed 40. depth becomes
            // 6, and 40 < 64, so a depth-6 array is requested and the 30 written bytes are copied
            // into it.
            this.depth++;

            // バッファサイズよりも大きくなるまで拡張
            if (newUsed < (1 << this.depth)) {

                // expand
                final byte[] newbuf = ResourceContext.getByteArray(this.depth);
                // The copy must come before the old array is handed back to ResourceContext; only
                // count bytes are copied because the rest holds no data.
                System.arraycopy(this.buf, 0, newbuf, 0, this.count);
                ResourceContext.recycleByteArray(this.buf);
                this.buf = newbuf;
                return;
            }
        }

        // 指定サイズが大きすぎる場合は例外
        ExceptionGW.filterMessage(-1, StringUtils.getSequenceMappedMessage("unsupport long size", String.valueOf(newUsed)));
    }

    /*
     * (非 Javadoc)
     *
     * @see java.io.ByteArrayOutputStream#toString()
     */
    @Override
    public String toString() {
        // Uses the charset ThreadAttribute holds for the calling thread.
        return this.toString(ThreadAttribute.getCharset());
    }

    /*
     * (非 Javadoc)
     *
     * @see java.io.ByteArrayOutputStream#toString(java.lang.String)
     */
    public String toString(final String enc) {
        this.validate();

        try {
            // Decodes only the written bytes. An unknown charset name logs a warning and falls
            // back to the platform default charset.
            return new String(this.buf, 0, this.count, enc);
        } catch (final UnsupportedEncodingException e) {
            CommonLogGW.warn(ResourceContext.getBundledMessage("unsupport.charset", enc));
            return new String(this.buf, 0, this.count);
        }
    }

    /**
     * 指定範囲のバイト列をスレッドの文字コードで文字列に変換します。
     */
    public String toString(final int offset, final int length) {
        return this.toString(offset, length, ThreadAttribute.getCharset());
    }

    /**
     * 指定範囲のバイト列を指定の文字コードで文字列に変換します。
     */
    public String toString(final int offset, final int length, final String enc) {
        this.validate();

        try {
            // offset and length address the raw buffer directly, with the same fallback as above
            // for an unknown charset.
            return new String(this.buf, offset, length, enc);
        } catch (final UnsupportedEncodingException e) {
            CommonLogGW.warn(ResourceContext.getBundledMessage("unsupport.charset", enc));
            return new String(this.buf, offset, length);
        }
    }

    //-----------------------------------------------------
    //
    //     [[ Facility of Resource Reuse ]]
    //
    //-----------------------------------------------------

    /**
     * 再利用できるインスタンスの初期化、open 処理を実行
     *
     */
    protected final void open() {
        // Every open borrows a fresh depth-5 buffer, matching INIT_DEPTH, so a reopened instance
        // starts empty.
        this.buf = ResourceContext.getByteArray(5);
        this.count = 0;

        // サイズの再定義を前提に初期値とする
        this.depth = 5;

        // 利用可能な状態にする
        this.closed = false;
        // Clearing both flags is what lets validate() pass from here on.
        this.extract = false;

        if (this.eventFlag) AbnormalCloseEvent.fireInstanceActivated(this.id);
    }

    /**
     * プールへ戻すインスタンスをクローズ <br>
     * メソッドが呼ばれたスレッドでのみ利用可能なインスタンスです。当インスタンスの所有は、instance が
     * 最初に利用された関数の実行スコープに紐付くことを仮定に設計されています。 故に、別スレッドからのclose() 実行は、スレッドの区切りとなり<br>
     * 例えば Thread.sleep 等を挟むと別の処理に設定されたバイト列でバッファが上書きされる可能性があります。
     */
    @Override
    public void close() throws IOException {
        // OutputStream.close() itself does nothing; the real release follows.
        super.close();

        // 一度しか close できない（ByteArrayOutputStream のように何度も呼んで OK ではない）
        if (this.closed) {
            // A repeated close returns here, so one buffer is never recycled twice.
            return;
        }
        this.closed = true;

        // インスタンス回収
        ResourceContext.recycleByteArray(this.buf);

        // 参照を外して明示的 close
        this.buf = null;
        this.closed = true;

        if (this.eventFlag) AbnormalCloseEvent.fireInstanceClosed(this.id);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void finalize() {
        // A closed instance needs nothing. Otherwise the leak is reported, as an event when
        // available or else as a log warning, and close() is run to recycle the buffer.
        if (this.closed) return;

        if (this.eventFlag) AbnormalCloseEvent.fireUnclosedInstanceFound(this.id);
        else CommonLogGW.warn(ResourceContext.getBundledMessage("unclose.instance.occur"));

        ObjectFinalizer.close(this);
    }
}
