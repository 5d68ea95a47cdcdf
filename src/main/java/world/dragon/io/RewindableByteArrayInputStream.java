package world.dragon.io;

import java.io.ByteArrayInputStream;

/**
 * ポジションを開始位置にリセットできる.
 * 
 */
public class RewindableByteArrayInputStream extends ByteArrayInputStream {

    /**
     * 開始オフセット
     */
    final int orgOffset;

    /**
     * コンストラクタ
     * 
     * @param buf バッファ
     * @param offset 開始位置
     * @param length 長さ
     */
    public RewindableByteArrayInputStream(byte[] buf, int offset, int length) {
        super(buf, offset, length);
        // Kept because rewind returns here even after mark() has moved the mark.
        this.orgOffset = offset;
    }

    /**
     * コンストラクタ
     * 
     * @param buf バッファ
     */
    public RewindableByteArrayInputStream(byte[] buf) {
        this(buf, 0, buf.length);
    }

    /**
     * ポジションをはじめの位置に戻します.
     */
    public final void rewind() {
        // count is not touched, so the readable end stays the same after rewinding.
        this.pos = this.orgOffset;
    }
}
