package world.dragon.io;

import java.io.IOException;
import java.io.InputStream;

/**
 *
 * <B>○ 概要 (日本語)</B> <BR>
 * 既存の入力ストリームへ委任します。<BR>
 * 既存の InputStream の入れ替えが発生する際に、既存の InputStream instance <br>
 * に対する参照を保持してる場合に、当クラスを参照させることにより、委任を実現します。
 *
 */
public final class InputStreamDelegator
        extends InputStream {

    //------------------------------------------------
    //
    //   [[ Delegator ]]
    //
    //------------------------------------------------

    /**
     * 委任先実行メンバー（デフォルトで null）
     */
    InputStream delegate = null;

    //------------------------------------------------
    //
    //   [[ Constructor ]]
    //
    //------------------------------------------------

    /**
     * 委任先を設定しないデフォルトコンストラクタ
     */
    public InputStreamDelegator() {}

    /**
     * 委任先を設定するコンストラクタ
     */
    public InputStreamDelegator(final InputStream instance) {
        // Passing null is the same as the default constructor. Every call then throws
        // NullPointerException until assign is called.
        this.assign(instance);
    }

    //------------------------------------------------
    //
    //   [[ Simple Getter/Setter ]]
    //
    //------------------------------------------------

    /**
     * 委任先に変更
     * @param instance
     */
    public final void assign(final InputStream instance) {
        // Swapping takes effect at the next call. Only mark and reset are synchronized, so a swap
        // during a read on another thread is not coordinated.
        this.delegate = instance;
    }


    //------------------------------------------------
    //
    //   [[ Delegate Method Schedule ]]
    //
    //          委任先が未設定の場合は例外が発生します。
    //
    //------------------------------------------------

    /*
     * (非 Javadoc)
     *
     * @see java.io.InputStream#read()
     */
    @Override
    public final int read() throws IOException {
        // Each call goes to whichever stream is assigned at that moment. With none assigned it
        // throws NullPointerException.
        return this.delegate.read();
    }

    /*
     * (非 Javadoc)
     *
     * @see java.io.InputStream#available()
     */
    @Override
    public final int available() throws IOException {
        return this.delegate.available();
    }

    /*
     * (非 Javadoc)
     *
     * @see java.io.InputStream#mark(int)
     */
    @Override
    public final synchronized void mark(final int readlimit) {
        this.delegate.mark(readlimit);
    }

    /*
     * (非 Javadoc)
     *
     * @see java.io.InputStream#markSupported()
     */
    @Override
    public final boolean markSupported() {
        return this.delegate.markSupported();
    }

    /*
     * (非 Javadoc)
     *
     * @see java.io.InputStream#read(byte[], int, int)
     */
    @Override
    public final int read(final byte[] b, final int off, final int len) throws IOException {
        return this.delegate.read(b, off, len);
    }

    /*
     * (非 Javadoc)
     *
     * @see java.io.InputStream#read(byte[])
     */
    @Override
    public final int read(final byte[] b) throws IOException {
        return this.delegate.read(b);
    }

    /*
     * (非 Javadoc)
     *
     * @see java.io.InputStream#reset()
     */
    @Override
    public final synchronized void reset() throws IOException {
        // After a swap, reset goes to the new stream, so a mark set on the old stream does not
        // carry over.
        this.delegate.reset();
    }

    /*
     * (非 Javadoc)
     *
     * @see java.io.InputStream#skip(long)
     */
    @Override
    public final long skip(final long n) throws IOException {
        return this.delegate.skip(n);
    }

    /**
     * 委任先が close 処理を行うべきと思われるが、当メソッドを一応 override する <br>
     * 注意点）close の実行後に状態が利用者側で変化しないように注意を払う。<br>
     * 　　　　 又、当 close 実行後のスレッドでは連続して利用しないものとする。
     *
     */
    @Override
    public final void close() throws IOException {
        // InputStream.close does nothing, and the delegate is only detached, never closed. Its
        // owner must close it.
        super.close();

        // 切り離す
        this.delegate = null;
    }

}
