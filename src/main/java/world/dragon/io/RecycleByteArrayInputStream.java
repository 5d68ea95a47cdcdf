package world.dragon.io;

import java.io.ByteArrayInputStream;

/**
 * 再利用可能なバイト配列ストリーム.
 * 
 */
public final class RecycleByteArrayInputStream extends ByteArrayInputStream {

    /**
     * 取得
     * 
     * @return 空のストリーム
     */
    public static final RecycleByteArrayInputStream getInstance() {
        return new RecycleByteArrayInputStream();
    }

    /**
     * 取得
     * 
     * @param buf 読み込むバッファ
     * @return ストリーム
     */
    public static final RecycleByteArrayInputStream getInstance(final byte[] buf) {
        return getInstance(buf, 0, buf.length);
    }

    /**
     * 取得
     * 
     * @param buf 読み込むバッファ
     * @param offset 開始位置
     * @param length 長さ
     * @return ストリーム
     */
    public static final RecycleByteArrayInputStream getInstance(final byte[] buf, final int offset, final int length) {
        final RecycleByteArrayInputStream stream = getInstance();
        stream.load(buf, offset, length);
        return stream;
    }

    /**
     * 空
     */
    private static final byte[] BLANK = new byte[0];

    /**
     * コンストラクタ
     */
    public RecycleByteArrayInputStream() {
        // Starts on a shared empty array, so reads return -1 until load is called.
        super(BLANK);
    }

    /**
     * ロード
     * 
     * @param _buf 読み込むバッファ
     */
    public void load(final byte[] _buf) {
        load(_buf, 0, _buf.length);
    }

    /**
     * ロード
     * 
     * @param _buf 読み込むバッファ
     * @param offset 開始位置
     * @param length 長さ
     */
    public void load(final byte[] _buf, final int offset, final int length) {
        // The array is used directly, so later changes to it show up in reads.
        this.buf = _buf;
        this.pos = offset;
        // The end is clamped to the array. Example: offset 4, length 100 and an array of 10 give
        // count 10, so six bytes can be read.
        this.count = Math.min(offset + length, _buf.length);
        // Setting the mark to offset makes reset() return to the start of the loaded range.
        this.mark = offset;
    }

    /**
     * クリア
     */
    public final void clear() {
        this.buf = null;
        this.pos = -1;
        this.count = -1;
        this.mark = -1;
    }
}
