package world.dragon.io;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import world.dragon.lang.Constant;
import world.dragon.lang.ObjectFinalizer;
import world.dragon.lang.ResourceContext;

/**
 * <B>○ 概要 (日本語)</B> <BR>
 * ファイル群をiterate(反復処理)する機構です。<BR>
 *
 */
public final class CompositeFileIterator {

    // NULL Object
    private static final CompositeFileIterator NULL = new CompositeFileIterator(new File[0]);

    /**
     * Factory-Method of Simple File-Object.
     * @param file
     * @return new(create) CompositeFileIterator instance
     */
    public static final CompositeFileIterator createFromFile(final File file) {
        // A directory path is listed with no filter; the constructor then drops its subdirectories
        // and unreadable entries.
        if (file.isDirectory()) {
            // 最初に渡された path が directory の場合は直接参照へ回す
            return createFromDirectoryByName(file, null);
        } else {
            // A missing or unreadable path still yields an instance, but one with an empty file
            // list, so iterate() does nothing.
            return new CompositeFileIterator(new File[] { file });
        }
    }

    /**
     * Factory-Method of Directory-FilenameFilter
     * @param dir
     * @param filter
     * @return inner Class instance will be returned
     */
    public static final CompositeFileIterator createFromDirectoryByName(final File dir,
                                                                        final FilenameFilter filter) {
        File[] files;
        // A regular file is sent back to createFromFile, which never calls here again for a file,
        // so the two cannot recurse.
        if (dir.isFile()) {
            return createFromFile(dir);
        } else {
            files = filter == null ? dir.listFiles() : dir.listFiles(filter);
        }
        // listFiles returns null when the path is not a directory or cannot be listed. Every empty
        // result returns the same shared NULL instance, so charset, archive and listener settings
        // on it are shared as well.
        if (files == null || files.length == 0) {
            // Returns NULL pattern Instance
            return NULL;
        }
        return new CompositeFileIterator(files);
    }

    /**
     * Factory-Method of Directory-FileFilter
     * @param dir
     * @param filter
     * @return inner Class instance will be returned
     */
    public static final CompositeFileIterator createFromDirectoryByFile(final File dir,
                                                                        final FileFilter filter) {
        File[] files;
        if (dir.isFile()) {
            return createFromFile(dir);
        } else {
            files = filter == null ? dir.listFiles() : dir.listFiles(filter);
        }
        if (files == null || files.length == 0) {
            // Returns NULL pattern Instance
            return NULL;
        }
        return new CompositeFileIterator(files);
    }

    /**
     * <B>○ 役割 (日本語)</B> <BR>
     * 利用者が処理を追加するためのコールバック用 interface です。<BR>
     *
     */
    public interface Listener {

        /**
         * 入力ストリーム作成時のエラーを通知します。<BR>
         *
         * 主に、以下の理由でストリーム作成が失敗します。<BR>
         * （１）gz以外の通常ファイルが指定された場合に、IOExceptionが発生
         * （２）入力ファイルが見つからない場合に、FileNotFoundExceptionが発生
         * @param file 処理中のファイル
         * @param thw 例外
         *
         */
        void errorOnCreateStream(File file, Throwable thw);

        /**
         * 読み込み時のエラーを通知します。<BR>
         * @param file 処理中のファイル
         * @param thw 例外
         *
         */
        void errorOnIterateStream(File file, Throwable thw);

        /**
         * 一行分を処理します。
         * 処理は、指定された charset で文字列に変換後に提供されます。<br>
         * @param file 処理中のファイル
         * @param line 読み込まれた行
         */
        void findLineElement(File file, String line);

        /**
         * Notify start to iterate.<br>
         * @param file
         */
        void startIterate(File file);

        /**
         * Notify finished to iterate.<br>
         * @param file
         */
        void finishIterate(File file);

    }

    // Dependency
    private final ArrayList<Listener> listListener = new ArrayList<Listener>();

    /*
     * --------------------------------
     *
     *   ----[[  Implement Part ]]----
     *
     * --------------------------------
     */

    // 設定されたファイル
    final File[] files;

    // 入力文字コード
    private String charset = Constant.FILE_ENCODING;

    /**
     * When true, every file is read through GZIPInputStream, which fails on any file without a
     * gzip header.
     */
    private boolean archive = false;

    /**
     * Delegated Constructor
     *
     * @param files 読み込み可能なファイルのみ保持される
     */
    private CompositeFileIterator(final File[] files) {
        // The list is borrowed from ResourceContext and given back in finally, so it must not be
        // kept past the constructor. Only a copy in the array survives.
        List<File> list = null;
        try {
            list = ResourceContext.getList();
            // The file list is fixed here. Files that appear, vanish or become unreadable later
            // are not reflected.
            for (final File elm : files) {
                if (elm.isFile() & elm.canRead()) {
                    list.add(elm);
                }
            }
            this.files = list.toArray(new File[list.size()]);
        } finally {
            ResourceContext.recycleList(list);
        }
    }

    /**
     * Execute to iterate file-list.
     * 下記の点に注意してください。<BR>
     * ＊ファイル一覧は、コンストラクタ実行の直前の状態が維持され実行後にファイルが置き換わる<BR>　ような場合は、その現象は反映されません。<BR>
     *
     */
    public final void iterate() {
        // Each file is handled on its own. Errors are caught inside iterate(File), so one bad file
        // does not stop the rest.
        for (final File file : this.files) {
            this.iterate(file);
        }
    }

    /**
     * Execute to iterate file.
     *
     * @param file
     */
    public final void iterate(final File file) {
        BufferedReader reader = null;
        try {
            // target Stream を取得
            reader = this.createStream(file);
            // A null reader means errorOnCreateStream has already been sent. Neither startIterate
            // nor finishIterate is sent for this file.
            if (reader == null) {
                return;
            }

            // 読み込み開始通知
            this.fireStartIterate(file);

            String line;
            // readLine strips the line terminator, so listeners get lines without "\n" or "\r\n".
            while ((line = reader.readLine()) != null) {
                // 読み込んだ行をHandlerへ通知
                this.fireFindLineElement(file, line);
            }

            // 読み込み終了通知
            this.fireFinishIterate(file);

        } catch (final Throwable thw) {
            // This catches exceptions from reading and also from listener callbacks. In either
            // case finishIterate is not sent for the file.
            this.fireErrorOnIterateStream(file, thw);
            return;
        } finally {
            // Runs on every path. Closing the BufferedReader also closes the gzip and file streams
            // under it.
            ObjectFinalizer.close(reader);
        }
    }

    /**
     * 入力ストリームを生成します。
     * @return 成功した場合は BufferedReader instance, 失敗した場合はリスナーへ通知し null が返ります。
     */
    private final BufferedReader createStream(final File file) {
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            // An unknown charset name or a bad gzip header throws here, after the file was opened.
            return new BufferedReader(new InputStreamReader(this.archive ? new GZIPInputStream(in) : in, this.charset));

        } catch (final Throwable thw) {
            // The reader was never built, so the raw FileInputStream is closed here to avoid
            // leaking it.
            ObjectFinalizer.close(in);
            this.fireErrorOnCreateStream(file, thw);
            return null;
        }
    }

    /**
     * Notify error message the invoked when stream create.
     * @param file
     * @param thw
     */
    private final void fireErrorOnCreateStream(final File file,
                                                final Throwable thw) {
        for (final Listener listener : this.listListener) {
            listener.errorOnCreateStream(file, thw);
        }
    }

    /**
     * Notify error message the invoked when stream iterate.
     * @param file
     * @param thw
     */
    private final void fireErrorOnIterateStream(final File file,
                                                final Throwable thw) {
        for (final Listener listener : this.listListener) {
            listener.errorOnIterateStream(file, thw);
        }
    }

    /**
     * Notify next Element the is target.
     * @param file
     * @param line
     */
    private final void fireFindLineElement(final File file, final String line) {
        for (final Listener listener : this.listListener) {
            listener.findLineElement(file, line);
        }
    }

    /**
     * Notify start iterate.
     * @param file
     */
    private final void fireStartIterate(final File file) {
        for (final Listener listener : this.listListener) {
            listener.startIterate(file);
        }
    }

    /**
     * Notify Finish iterate.
     * @param file
     */
    private final void fireFinishIterate(final File file) {
        for (final Listener listener : this.listListener) {
            listener.finishIterate(file);
        }
    }

    /**
     * Character reference
     * @param charcode
     */
    public void setCharset(final String charcode) {
        // This applies only to streams opened after the call. null is not checked and fails later
        // in createStream.
        this.charset = charcode;
    }

    /**
     * 処理を追加します。
     * @param listener
     */
    public final void addListener(final Listener listener) {
        // A listener equal to one already added is ignored. Listeners are notified in the order
        // they were added.
        if (this.listListener.contains(listener)) {
            return;
        }
        this.listListener.add(listener);
    }

    /**
     * archived file のストリームを生成
     * @param archive
     */
    public final void setArchive(final boolean archive) {
        this.archive = archive;
    }

}
