/*
 * Holds an ObjectOutputStream writing into an ExtendedByteArrayOutputStream and an
 * ObjectInputStream reading from a RecycleByteArrayInputStream together in one object, and closes
 * all four when the adapter is closed.
 */
package world.dragon.io;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import world.dragon.lang.CloseAdapter;
import world.dragon.lang.ObjectFinalizer;

/**
 * シリアライズするときに使用するストリームです。<br>
 * {@link ExtendedByteArrayOutputStream} と {@link ObjectOutputStream} などをまとめて保持します。<br>
 * 
 */
public final class RecycleObjectOutputStream extends CloseAdapter {

    /**
     * バイト出力バッファ
     */
    final ExtendedByteArrayOutputStream rbaos = ExtendedByteArrayOutputStream.getInstance();

    /**
     * オブジェクトアウト
     */
    final ObjectOutputStream oos;

    /**
     * バイト入力バッファ
     */
    final RecycleByteArrayInputStream rbis = RecycleByteArrayInputStream.getInstance();

    /**
     * オブジェクトイン
     */
    final ObjectInputStream ois;

    /**
     * コンストラクタ
     * 
     * @throws IOException IO error
     * @throws SecurityException security error
     */
    public RecycleObjectOutputStream() throws IOException, SecurityException {
        // ObjectOutputStream writes its stream header into rbaos as it is built.
        this.oos = new ObjectOutputStream(this.rbaos);
        this.ois = new ObjectInputStream(this.rbis);
    }

    /*
     * (非 Javadoc)
     * 
     * @see world.dragon.lang.CloseAdapter#innerClose()
     */
    protected void innerClose() {
        // The byte buffers are closed before the object streams that wrap them.
        ObjectFinalizer.close(this.rbaos);
        ObjectFinalizer.close(this.rbis);
        ObjectFinalizer.close(this.oos);
        ObjectFinalizer.close(this.ois);
    }
}
