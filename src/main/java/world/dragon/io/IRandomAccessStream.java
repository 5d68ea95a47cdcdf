package world.dragon.io;

import java.io.Closeable;

/**
 *
 * ランダムアクセスが可能なリソースを管理します。
 * リソースの属性は、以下のモード別に設定されます。
 *  １．書き込み用
 *  ２．参照用
 *
 */
public interface IRandomAccessStream extends Closeable {

    /**
     * append モード
     */
    public static final int APPEND_MODE_INDEX = 0x0000;

    /**
     * only read モード
     */
    public static final int READ_MODE_INDEX = 0x0001;

}
