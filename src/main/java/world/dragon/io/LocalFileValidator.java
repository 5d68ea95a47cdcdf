/*
 * Checks a File against a bit set of conditions and throws RuntimeException naming the path for
 * the first failure; if all pass it returns silently. Checks run in a fixed order: null,
 * existence, directory, file, readable, writable. Each flag is a distinct low bit, so flags
 * combine with bitwise OR.
 */
package world.dragon.io;

import java.io.File;

/**
 *
 * <B>○ 概要 (日本語)</B> <BR>
 * 指定されたローカル ファイル / ディレクトリが条件に該当するかチェックします。<BR>
 *
 *
 */
public final class LocalFileValidator {

    public static final int EXIST         = 1 << 0;
    public static final int DIRECTORY     = 1 << 1;
    public static final int FILE          = 1 << 2;
    public static final int READABLE      = 1 << 3;
    public static final int WRITABLE      = 1 << 4;

    /**
     * Bits 8, 1 and 4 combine into 13: the target must exist, must not be a directory and must be
     * readable.
     */
    public static final int READABLE_FILE = READABLE | EXIST | FILE;

    /**
     * ファイル状態を検証します
     *
     * @param target 検証したいファイル
     * @param flags 検証で指定したい条件をフラグ指定
     */
    public static final void validateFileStatus(final File target, final int flags) {

        // null チェック
        if (target == null) {
            throw new RuntimeException("target file is null");
        }

        // 存在チェック
        if (((flags & EXIST) > 0) && (!target.exists())) {
            throw new RuntimeException("target file does not exist:" + target.getPath());
        }

        // ディレクトリチェック
        if (((flags & DIRECTORY) > 0) && target.isFile()) {
            // Fails only when the path is a file, so a missing path passes unless EXIST is also
            // set. The FILE check below treats directories the same way.
            throw new RuntimeException("target is not directory:" + target.getPath());
        }

        // ファイルかどうかチェック
        if (((flags & FILE) > 0) && target.isDirectory()) {
            throw new RuntimeException("target is not file:" + target.getPath());
        }

        // 読み込み権限チェック
        if (((flags & READABLE) > 0) && (!target.canRead())) {
            throw new RuntimeException("target file is unable to read:" + target.getPath());
        }

        // 書き込み権限チェック
        if (((flags & WRITABLE) > 0) && (!target.canWrite())) {
            throw new RuntimeException("target file is unable to write:" + target.getPath());
        }
    }
}
