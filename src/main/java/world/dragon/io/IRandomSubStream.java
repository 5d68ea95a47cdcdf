package world.dragon.io;

import java.io.IOException;

/**
 * ファイルなどのランダムストリームの作成を行います。<BR>
 */
public interface IRandomSubStream {

    /**
     * ストリーム作成
     * @throws IOException
     */
    void open() throws IOException;

}
