package world.dragon.io;

import java.io.IOException;

/**
 * 書き込み先となる出力ストリームイベントを受け渡す機構です。
 *
 */
public interface IByteWriteOutputStream {

    /**
     * 追記を受け入れる機能を有します。
     * @param b
     * @throws IOException
     */
    void write(byte b) throws IOException;

}
