/*
 * Keeps a growable byte buffer in a file opened as a RandomAccessFile in "rws" mode, a temporary
 * file unless one is given, and tracks two offsets: readPoint, where the next sequential read
 * starts, and writePoint, the end of valid data that also serves as the size. Sequential writes
 * through the inner OutputStream append at writePoint, and sequential reads through the inner
 * InputStream consume from readPoint up to writePoint. The TrafficMask decides which session may
 * be opened, so getOutputStream or getInputStream comes before use. Positioned reads, writes and
 * dumps seek, work and restore the file pointer while holding the accessFile monitor; crop moves
 * unread data to the front, reset empties the buffer, and close also deletes a temporary file.
 */
package world.dragon.io;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

import world.dragon.lang.ExceptionGW;
import world.dragon.lang.ObjectFinalizer;
import world.dragon.lang.ResourceContext;
import world.dragon.logging.CommonLogGW;
import world.dragon.util.ArrayContainer;
import world.dragon.util.BitsUtil;

/**
 * このクラスは、読み書きが可能なバイトストリームを管理するクラスです。<br>
 * RandomAccessのストリームとして、全ての操作が共通です。
 * また、読み込み開始位置、書き込み開始位置を管理します。<br>
 * 保存先はデフォルトはテンポラリファイルです。この設定自体は変更することができます。
 * 
 * 操作については、{@link InputStream} と {@link OutputStream} を使うか、
 * 直接のストリーム操作をします。<br>
 * いくつか使い方:<br>
 * 
 * <pre>
 * // 一時ストリームを生成
 * RandomAccessStream stream = RandomAccessStream.getInstance();
 * <p>
 * // 書き込む
 * stream.getOutputStream().write("Test".getBytes());
 * <p>
 * // 読み込む
 * int read;
 * byte[] buf = new byte[128];
 * InputStream input = stream.getInputStream();
 * while ((read = input.read(buf)) > 0) {
 * ...
 * }
 * input.close();
 * </pre>
 * 
 * note:自分で管理する場合はきちんと閉じること
 * 
 * @see java.io.RandomAccessFile
 */
public final class RandomAccessStream implements Closeable {

    private static final boolean INNER_DEBUG = false;

    /**
     * 指定使用書き込みストリームを取得します
     * 
     * @return randomAccessStream
     * @throws IOException IO error
     */
    public static final RandomAccessStream getInstance() throws IOException {
        // Passes a null file to the constructor, so the data lives in a temporary file that close
        // deletes.
        return new RandomAccessStream();
    }

    /**
     * 指定ファイル用の書き込みストリームを取得します
     * 
     * @param storeFile store file
     * @return {@linkplain RandomAccessStream RandomAccessStream}
     * @throws IOException IO error
     */
    public static final RandomAccessStream getInstance(final File storeFile) throws IOException {
        // The given file is made canonical and is left on disk after close.
        return new RandomAccessStream(storeFile);
    }

    /** stackトレース */
    final String stack = null;

    /**
     * 追加モードインデクス
     */
    public static final int APPEND_MODE_INDEX = 0;

    /**
     * 読み込みモードインデクス
     */
    public static final int READ_MODE_INDEX = 1;

    /**
     * ストリームがクローズされているかどうか
     */
    boolean close = false;

    /**
     * Offset of the next sequential read; setCurrentReadPoint refuses values above writePoint, and
     * readFromFile never reads past it.
     */
    private long readPoint = 0L;

    /**
     * End of valid data: appends start here, getSize returns it, and sampling and random writes
     * must stay at or below it. It can be smaller than the physical file length, for example after
     * reset with a positive defaultSize.
     */
    private long writePoint = 0L;

    protected final File storeFile;

    /**
     * True only when the constructor created a temporary file; close deletes the store file only
     * in that case.
     */
    protected final boolean createTemporary;

    /**
     * input stream
     */
    protected final InnerInputStream input = new InnerInputStream();

    /**
     * outputstream
     */
    protected final InnerOutputStream output = new InnerOutputStream();

    /**
     * Tracks whether a read or write session is open; openRead and openWrite are refused while
     * isInTransaction is true, and writeToFile checks isInRead and isInWrite.
     */
    protected final TrafficMask mask = TrafficMask.getInstance();

    /**
     * 保存可能なファイル
     */
    protected final RandomAccessFile accessFile;

    /**
     * デフォルト使用で書き込みストリームを取得します
     * 
     * @throws IOException IO error
     */
    private RandomAccessStream() throws IOException {
        this((File)null);
    }

    private RandomAccessStream(final File ifile) throws IOException {
        if (ifile == null) {
            this.storeFile = IOUtil.getTempFile();
            this.createTemporary = true;
        } else {
            this.storeFile = ifile.getCanonicalFile();
            this.createTemporary = false;
        }
        // In "rws" mode RandomAccessFile writes each update of content and metadata to the device
        // synchronously before the call returns.
        this.accessFile = new RandomAccessFile(this.storeFile, "rws");
    }

    /**
     * When positive, reset sets the physical file length to this value; -1 leaves the length
     * alone. Only reset reads it, so a new value takes effect at the next reset.
     */
    long defaultSize = -1L;

    /**
     * デフォルトサイズを設定します。
     * 
     * @param size default size
     */
    public final void setDefaultSize(final long size) {
        this.defaultSize = size;
    }

    /**
     * このストリームの変更ロックを取得します
     * 
     * @return {@link RandomAccessFile}
     */
    public final Object getModifyLock() {
        // Returns the RandomAccessFile itself because every positioned operation here synchronizes
        // on it; a caller holding it can run several calls without another thread moving the file
        // pointer between them.
        return this.accessFile;
    }

    @Override
    protected void finalize() {
        // Runs at garbage collection: an instance never closed is logged as fatal and then closed,
        // which also deletes a temporary file.
        if (this.close) {
            return;
        }
        CommonLogGW.fatal(ResourceContext.getBundledMessage("unclose.stream.detected", this.stack));
        close();
    }

    @Override
    public void close() {
        // The flag makes close idempotent; finalize checks the same flag.
        if (this.close) {
            return;
        }
        this.close = true;

        // 設定初期化
        this.defaultSize = -1L;

        // defaultSize was cleared just before, so this reset ends the sessions and zeros both
        // points without resizing a file that is about to be closed or deleted.
        reset();

        // ストリームの管理
        ObjectFinalizer.close(this.mask);

        // ファイルを閉じる
        ObjectFinalizer.close(this.accessFile);

        // 一時ファイルの削除
        if (this.createTemporary) {
            // Deleted only after the RandomAccessFile is closed; a file supplied by the caller
            // stays on disk.
            this.storeFile.delete();
        }

    }

    /**
     * 指定位置のデータを取得します。
     * 
     * @param position start position
     * @param buf       byte buffer
     * @param offset    byte buffer offset
     * @param length    byte buffer length
     * @return read size
     * @throws IOException IO error
     */
    public final int sampling(final long position, final byte[] buf, final int offset, final int length) throws IOException {
        // Reads length bytes at position without moving readPoint; it is refused while a read
        // session is open, with the refusal passed to ExceptionGW.filterMessage and -1 returned if
        // that call returns.
        if (this.mask.isInRead()) {
            // 無効な状態です
            ExceptionGW.filterMessage(1048575, ResourceContext.getBundledMessage("invalid states for append mode sampling", this.mask.toString()));
            return -1;
        }
        synchronized (this.accessFile) {

            // The file pointer is saved so the finally block can restore it, leaving the pointer
            // where it was even if the read throws.
            final long current = this.accessFile.getFilePointer();
            // The whole range must lie below writePoint; e.g. writePoint 100, position 90, length
            // 20 gives 110 > 100, so the call is refused and gives -1.
            if (this.writePoint < position + length) {
                // サイズで取得する事ができません
                ExceptionGW.filterMessage(1048575, ResourceContext.getBundledMessage("invalid.states.for.append.mode.sampling", this.mask.toString(), String.valueOf(this.writePoint), String.valueOf(position),
                    String.valueOf(length)));
                return -1;
            }
            // The count comes from RandomAccessFile.read and can be less than length.
            try {
                // 場所を指定
                this.accessFile.seek(position);

                // 読み込み
                return this.accessFile.read(buf, offset, length);

            } finally {
                //位置を戻す
                this.accessFile.seek(current);
            }

        }
    }

    /**
     * 対象のランダムアクセス位置に書き込みます
     * 
     * @param position start position
     * @param data      data
     * @throws IOException IO error
     */
    public final void writeRandomPosition(final long position, final byte[] data) throws IOException {
        // A null array writes nothing instead of failing.
        if (data == null) {
            return;
        }
        writeRandomPosition(position, data, 0, data.length);
    }

    /**
     * 対象のランダムアクセス位置に書き込みます
     * 
     * @param position start position
     * @param buf       data buffer
     * @param offset    offset
     * @param length    write length
     * @throws IOException IO error
     */
    public final void writeRandomPosition(final long position, final byte[] buf, final int offset, final int length) throws IOException {
        synchronized (this.accessFile) {
            // Only overwrites existing data and never grows the stream: the range must end at or
            // before writePoint, e.g. with writePoint 10, position 6 with 4 bytes is allowed but
            // position 7 is not.
            if (position + length > this.writePoint) {
                throw new IOException(ResourceContext.getBundledMessage("random.write.size.exceed", String.valueOf(position), String.valueOf(length), String.valueOf(this.writePoint)));
            }

            // Saved and restored in finally so the positioned write leaves the file pointer as it
            // found it.
            final long current = this.accessFile.getFilePointer();
            try {
                //位置を設定
                this.accessFile.seek(position);
                //データを書き込む
                this.accessFile.write(buf, offset, length);

            } finally {
                //位置を戻す 
                this.accessFile.seek(current);
            }
        }
    }

    /**
     * 対象のランダムアクセス位置に書き込みます。
     * 
     * @param position start position of write
     * @param value byte
     * @throws IOException IO error
     */
    public final void writeRandomPosition(final long position, final byte value) throws IOException {
        // Forwards to the int overload, whose RandomAccessFile.write(int) stores only the low
        // eight bits.
        writeRandomPosition(position, value & 0xFFFFFFFF);
    }

    /**
     * 対象のランダムアクセス位置に書き込みます。
     * 
     * @param position start position of write
     * @param value int
     * @throws IOException IO error
     */
    public final void writeRandomPosition(final long position, final int value) throws IOException {

        synchronized (this.accessFile) {
            // One byte at position needs position + 1 <= writePoint, so the last writable position
            // is writePoint - 1.
            if (position + 1L > this.writePoint) {
                throw new IOException(ResourceContext.getBundledMessage("random.write.size.exceed", String.valueOf(position), String.valueOf(1), String.valueOf(this.writePoint)));
            }
            final long current = this.accessFile.getFilePointer();
            try {
                //位置を設定
                this.accessFile.seek(position);
                //データを書き込む
                this.accessFile.write(value);

            } finally {
                //位置を戻す 
                this.accessFile.seek(current);
            }
        }
    }

    /**
     * 現在の有効なサイズを書き込みます。
     * ファイルの先頭4バイトにこのファイルの有効サイズを記録します
     * 
     * @throws IOException IO error
     */
    public final void fixActualActiveSize() throws IOException {
        // Held for the whole step so the header write and the pointer restore are not interleaved
        // with other positioned operations.
        synchronized (this.accessFile) {

            // 先頭4バイトのヘッダーを除く
            final int activeSize = getRemain() - 4;

            // 現在の位置を記録
            final long current = this.accessFile.getFilePointer();

            byte[] buffer = null;
            try {
                buffer = ArrayContainer.getByteArray(2);

                //サイズを書き込み
                BitsUtil.putInt(buffer, 0, activeSize);

                // Writes the first four bytes of the buffer at file offset zero, over whatever
                // data is already there; the stored value is remain() minus four, e.g. writePoint
                // 104 and readPoint 0 store 100.
                this.accessFile.seek(0L);
                this.accessFile.write(buffer, 0, 4);

            } finally {
                // The pooled array is handed back and the file pointer restored even if the write
                // throws.
                ArrayContainer.recycleByteArray(buffer);

                //位置を戻す
                this.accessFile.seek(current);
            }
        }
    }

    /**
     * 出力用ストリームを取得します
     * 
     * @return {@link OutputStream}
     * @throws IOException IO error
     */
    public OutputStream getOutputStream() throws IOException {
        // openWrite checks the mask and seeks to writePoint; the same inner stream object is
        // returned on every call.
        openWrite();
        return this.output;
    }

    /**
     * 入力用ストリームを取得します.
     * 
     * @return {@link InputStream}
     * @throws IOException IO error
     */
    public InputStream getInputStream() throws IOException {
        // openRead only changes the mask; the same inner stream object is returned on every call.
        openRead();
        return this.input;
    }

    /**
     * 対象のストアファイルを取得します
     * 
     * @return 保存場所{@linkplain File ファイル}
     */
    public final File getStoreFile() {
        return this.storeFile;
    }

    /**
     * 保存場所のファイルの正式な名称を{@link String 文字列}で取得します
     * 
     * @return 保存場所の名称
     */
    public final String getStoerFileDescription() {
        try {
            return this.storeFile.getCanonicalPath();
        } catch (final IOException e) {
            // Falls back to the absolute path when canonical resolution fails.
            e.printStackTrace();
            return this.storeFile.getAbsolutePath();
        }

    }

    /**
     * 指定ファイルに全ての内容をファイルに保存します
     * 全てのデータを対象とします
     * 
     * @param target 対象のファイル
     * @throws IOException IO error
     */
    public synchronized void dump(final File target) throws IOException {
        // Covers offset zero up to writePoint.
        dump(target, 0L, this.writePoint);
    }

    /**
     * 指定ファイルに全ての内容をファイルに保存します
     * 指定位置からすべてのデータを対象とします
     * 
     * @param target 対象のファイル
     * @param start ダンプを開始する地点
     * @throws IOException IO error
     */
    public synchronized void dump(final File target, final long start) throws IOException {
        dump(target, start, this.writePoint);
    }

    /**
     * 指定ファイルに指定範囲の内容を保存します。
     * 
     * @param target   対象のファイル
     * @param start 開始位置
     * @param end  終了位置
     * @throws IOException IO error
     */
    public synchronized void dump(final File target, final long start, final long end) throws IOException {
        OutputStream output = null;
        try {

            // FileOutputStream truncates an existing target; the stream is closed through
            // ObjectFinalizer in finally even if the copy throws.
            output = new FileOutputStream(target);
            dump(output, start, end);
            output.flush();
        } finally {
            ObjectFinalizer.close(output);
        }

    }

    /**
     * 指定ストリームに全ての内容をファイルに保存します
     * 
     * @param output 対象のストリーム
     * @throws IOException IO error
     */
    public synchronized void dump(final OutputStream output) throws IOException {
        dump(output, 0L, this.writePoint);
    }

    /**
     * 指定ストリームに指定範囲の内容を保存します
     * 
     * @param output 対象のストリーム
     * @param startPoint 開始位置
     * @param endPoint  終了位置
     * @throws IOException IO error
     */
    public synchronized void dump(final OutputStream output, final long startPoint, final long endPoint) throws IOException {

        // Negative bounds are reported and nothing is written.
        if (startPoint < 0L || endPoint < 0L) {
            // startPointとendPointはプラスの値であることが必須です
            ExceptionGW.filterMessage(1048575, ResourceContext.getBundledMessage("dump.start.point.and.end.point.must.be.positive.value", String.valueOf(startPoint), String.valueOf(endPoint)));
            return;
        }

        // A start after the end is reported and nothing is written.
        if (startPoint > endPoint) {
            // 開始位置を終了位置より後に設定できません
            ExceptionGW.filterMessage(1048575, ResourceContext.getBundledMessage("dump.start.point.larger.then.end.point", String.valueOf(startPoint), String.valueOf(endPoint)));
            return;
        }

        synchronized (this.accessFile) {
            // The end is clamped to writePoint; e.g. writePoint 50, start 10, end 80 copies 40
            // bytes, and a start at or past writePoint copies nothing.
            long remain = Math.min(this.writePoint, endPoint) - startPoint;
            if (remain <= 0L) {
                return;
            }

            //現在の位置を記録
            final long current = this.accessFile.getFilePointer();

            byte[] buf = null;
            try {
                //コピー開始位置設定
                this.accessFile.seek(startPoint);

                // バッファを作成
                buf = ArrayContainer.getStreamCopyBuffer();
                final int bufSize = buf.length;

                int readSize;
                while (remain > 0L) {
                    // Each read asks for the smaller of the buffer length and the bytes left,
                    // turned into an int length by BitsUtil.getInteger.
                    readSize = this.accessFile.read(buf, 0, BitsUtil.getInteger(Math.min(bufSize, remain)));
                    // Stops early if the file ends before the counted range does.
                    if (readSize < 0) {
                        break;
                    }
                    output.write(buf, 0, readSize);
                    remain -= readSize;
                }
            } finally {
                // バッファ解放
                ArrayContainer.recycleByteArray(buf);
                // 保存したカレントの位置を設定
                this.accessFile.seek(current);
            }
        }
    }

    /**
     * 指定ファイルをロードします
     * このコールによって、現在のポイントの位置が変更されることがあります
     * 
     * @param input 対象のファイル
     * @throws Exception read error
     */
    public final void load(final File input) throws Exception {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {

            // Appends the file's bytes at writePoint through the inner output stream, which opens
            // a write session; closing it in finally ends that session.
            inputStream = new FileInputStream(input);
            outputStream = getOutputStream();
            IOUtil.copyStream(inputStream, outputStream);

        } finally {
            ObjectFinalizer.close(inputStream);
            ObjectFinalizer.close(outputStream);

        }
    }

    /**
     * リセットします
     * このコールによって、現在のポイントの位置が変更されることがあります
     */
    public void reset() {
        // Closing both inner streams ends any open session before the mask is initialized.
        ObjectFinalizer.close(this.input);
        ObjectFinalizer.close(this.output);
        this.mask.initialize();

        synchronized (this.accessFile) {

            // readPoint is zeroed first because setCurrentWritePoint refuses a write point below
            // readPoint.
            this.readPoint = 0L;
            setCurrentWritePoint(0L);

            if (this.defaultSize > 0L) {
                // ファイルサイズを設定
                try {
                    // Changes only the physical length; writePoint stays zero, so the size still
                    // reads zero. A failure is logged, not thrown.
                    this.accessFile.setLength(this.defaultSize);
                } catch (final Throwable thw) {
                    // アクセスファイルのサイズを変更できません
                    CommonLogGW.error("access.file.size.fix.error", thw);
                }

            }

        }

    }

    /**
     * ストリーム全体のサイズを取得します
     * 
     * @return ストリーム全体のサイズ
     */
    public synchronized long getSize() {
        return this.writePoint;
    }

    /**
     * 現在の読み込み位置を取得します.
     * 
     * @return 読み込み位置
     */
    public final long getCurrentReadPoint() {
        return this.readPoint;
    }

    /**
     * 現在の読み込み位置を設定します.
     * 
     * @param bufferedSize 新しい現在の読み込み位置
     */
    public synchronized void setCurrentReadPoint(final long bufferedSize) {
        // A point past writePoint is reported and not applied.
        if (bufferedSize > this.writePoint) {
            // 新しく設定される位置はwritePointより大きくすることはできません
            ExceptionGW.filterMessage(1048575, ResourceContext.getBundledMessage("new.read.point.cannot.bigger.than.write.point", String.valueOf(this.writePoint), String.valueOf(this.readPoint), String
                .valueOf(bufferedSize)));
            return;
        }
        this.readPoint = bufferedSize;
    }

    /**
     * 現在の書き込み位置を取得します
     * 
     * @return 書き込み位置
     */
    public final long getCurrentWritePoint() {
        return this.writePoint;
    }

    /**
     * 現在の書き込み位置を設定します
     * 
     * @param writePoint 新しい現在の書き込み位置
     */
    public final void setCurrentWritePoint(final long writePoint) {
        // A write point below readPoint is reported and not applied, keeping readPoint <=
        // writePoint.
        if (writePoint < this.readPoint) {
            // 新しく設定される位置はreadPointより小さくすることはできません
            ExceptionGW.filterMessage(1048575, ResourceContext.getBundledMessage("new.write.point.cannot.smaller.than.read.point", String.valueOf(this.writePoint), String.valueOf(this.readPoint), String
                .valueOf(writePoint)));
            return;
        }
        this.writePoint = writePoint;
    }

    /**
     * このインスタンスは、指定位置よりも前のデータを除外するための、再構成をします。<br>
     * 指定位置{@link #getCurrentReadPoint getCurrentReadPoint()}の値がゼロの場合は何もせず返ります。<br>
     * また、読み込み位置（readPoint）はゼロになり、書き込み位置（writePoint）は残りのデータの末尾になります。<br>
     * 
     * @throws IOException IO error
     */
    public final void crop() throws IOException {

        // Nothing has been consumed, so there is nothing to move.
        if (this.readPoint == 0L) {
            return;
        }

        synchronized (this.accessFile) {

            // 残りサイズを求める
            long remain = this.writePoint - this.readPoint;

            // With no unread bytes left, reset gives the same empty state as moving zero bytes.
            if (remain == 0L) {
                reset();
                return;
            }

            //初期化
            this.writePoint = 0L;

            // バッファを作成
            byte[] buf = null;
            try {
                buf = ArrayContainer.getByteArray(12);
                final int bufSize = buf.length;
                int readSize;
                // Each round seeks to readPoint, reads a chunk, records the new read offset, then
                // writes the chunk at writePoint; the source always lies ahead of the destination,
                // so no unread byte is overwritten before it is copied. E.g. readPoint 30 and
                // writePoint 100 move 70 bytes to offsets 0 to 69, then readPoint becomes 0 and
                // the file is truncated to 70.
                while (remain > 0L) {

                    // 読み込む
                    this.accessFile.seek(this.readPoint);

                    // The chunk is the smaller of the buffer length and the bytes still to move.
                    readSize = this.accessFile.read(buf, 0, (int)Math.min(bufSize, remain));
                    // An early end of file is reported and the copy stops.
                    if (readSize < 0) {
                        // ストリームが壊れました。処理を中止します
                        ExceptionGW.filterMessage(1048575, ResourceContext.getBundledMessage("stream crash crop fail"));
                        return;
                    }

                    //読み込み位置を保存
                    this.readPoint = this.accessFile.getFilePointer();

                    // 書き込む位置へ移動
                    this.accessFile.seek(this.writePoint);

                    //書き込み
                    this.accessFile.write(buf, 0, readSize);

                    //書き込み位置を保存
                    this.writePoint = this.accessFile.getFilePointer();

                    //残りのサイズを更新
                    remain -= readSize;
                }

                //読み込み位置をリセット
                this.readPoint = 0L;
                //サイズを変更
                this.accessFile.setLength(this.writePoint);
                // モードを変更
                this.mask.initialize();

            } finally {
                // The pooled buffer is handed back whether the copy finishes or stops early.
                ArrayContainer.recycleByteArray(buf);
            }

        }

    }

    /**
     * 指定データを書き込みます
     * 
     * @param buf    byte
     * @param offset int
     * @param write  size
     * @throws IOException IO error
     */
    public final void writeToFile(final byte[] buf, final int offset, final int write) throws IOException {

        // Appends are refused during a read session and also unless a write session is open, so
        // openWrite or getOutputStream must come first.
        if (this.mask.isInRead()) {
            // 無効な状態です
            ExceptionGW.filterMessage(1048575, ResourceContext.getBundledMessage("invalid states for append mode flush", this.mask.toString()));
            return;
        }

        if (!this.mask.isInWrite()) {
            // 無効な状態です
            ExceptionGW.filterMessage(1048575, ResourceContext.getBundledMessage("invalid states for appending", this.mask.toString()));
            return;
        }

        // The usual OutputStream bounds rule; offset + write < 0 catches int overflow, e.g. offset
        // 10 with write Integer.MAX_VALUE wraps negative.
        if (offset < 0 || offset > buf.length || write < 0 || offset + write > buf.length || offset + write < 0) {
            throw new IndexOutOfBoundsException();
        } else if (write == 0) {
            // A zero-length write returns before any seek.
            return;
        }

        synchronized (this.accessFile) {

            // Seeks to writePoint first because positioned methods may have moved the file
            // pointer.
            this.accessFile.seek(this.writePoint);
            this.accessFile.write(buf, offset, write);
            // writePoint advances to the pointer after the write, e.g. from 100 to 110 for 10
            // bytes.
            setCurrentWritePoint(this.accessFile.getFilePointer());

        }
    }

    /**
     * 指定データを書き込みます
     * 
     * @param write int型
     * @throws IOException IO error
     */
    public final void writeToFile(final int write) throws IOException {

        // Unlike the array overload, only the write session is checked.
        if (!this.mask.isInWrite()) {
            // 無効な状態です
            ExceptionGW.filterMessage(1048575, ResourceContext.getBundledMessage("invalid states for append mode flush", this.mask.toString()));
            return;
        }

        synchronized (this.accessFile) {

            this.accessFile.seek(this.writePoint);
            this.accessFile.write(write);
            setCurrentWritePoint(this.accessFile.getFilePointer());

        }

    }

    /**
     * 指定位置のデータを返します
     * 
     * @param writePoint 対象位置
     * @return byte
     * @throws IOException IO error
     */
    public final int readRandomPosition(final long writePoint) throws IOException {

        // Stays -1 if getFilePointer throws, so the finally block then skips the restore.
        long current = -1L;
        int readSize;
        try {
            synchronized (this.accessFile) {
                //カレントポイントを記録
                current = this.accessFile.getFilePointer();

                //ポイント移動
                if (writePoint != current) {
                    // Seeks only when the pointer is not already at the requested position.
                    this.accessFile.seek(writePoint);
                }

                //読み込み
                readSize = this.accessFile.read();
            }
        } finally {
            if (current >= 0L) {
                //ポイントを戻す
                synchronized (this.accessFile) {
                    this.accessFile.seek(current);
                }
            }
        }
        // The value is 0 to 255 from RandomAccessFile.read, or -1 at the end of the file.
        return readSize;
    }

    /**
     * 一時ファイルから1バイト読み込みます
     * 
     * @return 読み込んだ値
     * @throws IOException IO error
     */
    public final int readFromFile() throws IOException {
        int read = -1;
        synchronized (this.accessFile) {
            // Gives -1 once readPoint reaches writePoint, even if the file holds more bytes beyond
            // it.
            if (remain() <= 0L) {
                return -1;
            }
            //ポイントを設定
            this.accessFile.seek(this.readPoint);

            //読み込み
            read = this.accessFile.read();

            //現在読み込み位置の設定
            this.readPoint = this.accessFile.getFilePointer();
        }
        return read;
    }

    /**
     * 一時ファイルから読み込みます
     * 
     * @param buf    byte
     * @param offset int
     * @param read  size
     * @return 読み込んだサイズ
     * @throws IOException IO error
     */
    public final int readFromFile(final byte[] buf, final int offset, final int read) throws IOException {
        int readSize = -1;
        synchronized (this.accessFile) {
            if (remain() <= 0L) {
                return -1;
            }
            this.accessFile.seek(this.readPoint);
            // The request is capped at remain(), so a read never crosses writePoint; e.g. 10 bytes
            // left and a request for 64 read at most 10.
            readSize = this.accessFile.read(buf, offset, (int) Math.min(read, remain()));

            // readPoint moves to where the read stopped.
            this.readPoint = this.accessFile.getFilePointer();
        }
        return readSize;
    }

    /**
     * 現在の残りサイズをロングで取得します
     * 
     * @return ロングで書かれた現在残りサイズ
     */
    public long remain() {
        return this.writePoint - this.readPoint;
    }

    /**
     * 現在の残りサイズをintで取得します
     * 
     * @return intで表した現在残りサイズ
     */
    public int getRemain() {
        // The cast keeps the low 32 bits of remain().
        return (int)(remain() & 0xFFFFFFFFFFFFFFFFL);
    }

    /**
     * 書き込みストリームを開きます
     * 
     * @throws IOException IO error
     */
    public synchronized void openWrite() throws IOException {
        // Refused while any session is open according to isInTransaction.
        if (this.mask.isInTransaction()) {
            ExceptionGW.filterMessage(1048575, ResourceContext.getBundledMessage("invalid states for write mode open", this.mask.toString()));
            return;
        }
        this.mask.startWrite();

        //ランダムアクセスの位置を最後に設定
        if (this.storeFile != null) {
            synchronized (this.accessFile) {
                this.accessFile.seek(this.writePoint);
            }
        }
    }

    /**
     * 記録用ストリームを閉じます
     * 
     * @throws IOException IO error
     */
    public synchronized void closeWrite() throws IOException {
        // Called by InnerOutputStream.close; it only ends the write session.
        this.mask.endWrite();
    }

    /**
     * 書き込み用のストリーム
     */
    protected class InnerOutputStream extends OutputStream {

        /*
         * (非 Javadoc)
         * 
         * @see java.io.OutputStream#close()
         */
        public void close() throws IOException {
            // Ends only the write session; the file stays open and the same object can be reopened
            // through getOutputStream.
            closeWrite();
        }

        /*
         * (非 Javadoc)
         * 
         * @see java.io.OutputStream#write(byte[], int, int)
         */
        public synchronized void write(final byte[] buf, final int offset, final int write) throws IOException {
            // writeToFile performs the session and bounds checks.
            writeToFile(buf, offset, write);
        }

        /*
         * (非 Javadoc)
         * 
         * @see java.io.OutputStream#write(int)
         */
        public synchronized void write(final int write) throws IOException {
            writeToFile(write);
        }

        /**
         * 書き込み
         * 
         * @param write byte
         * @throws IOException IO error
         */
        public synchronized void write(final byte write) throws IOException {
            // Forwards to write(int), which stores the low eight bits.
            write(write & 0xFFFFFFFF);
        }
    }

    /**
     * 読み込みストリームを開きます
     */
    public synchronized void openRead() {
        // Refused while any session is open according to isInTransaction.
        if (this.mask.isInTransaction()) {
            // 無効な状態です
            ExceptionGW.filterMessage(1048575, ResourceContext.getBundledMessage("invalid states for read mode open", this.mask.toString()));
            return;
        }

        this.mask.startRead();
    }

    /**
     * 読み込みストリームを閉じます
     */
    public synchronized void closeRead() {
        // Called by InnerInputStream.close; it only ends the read session.
        this.mask.endRead();
    }

    /**
     * 読み込み用のストリーム
     */
    protected class InnerInputStream extends InputStream {

        InnerInputStream() {}

        /*
         * (非 Javadoc)
         * 
         * @see java.io.InputStream#close()
         */
        public void close() throws IOException {
            // Ends only the read session; the data and readPoint are kept.
            closeRead();
        }

        /*
         * (非 Javadoc)
         * 
         * @see java.io.InputStream#read()
         */
        public int read() throws IOException {
            return readFromFile();
        }

        /*
         * (非 Javadoc)
         * 
         * @see java.io.InputStream#read(byte[], int, int)
         */
        public int read(final byte[] buf, final int offset, final int read) throws IOException {
            return readFromFile(buf, offset, read);
        }

        /*
         * (非 Javadoc)
         * 
         * @see java.io.InputStream#available()
         */
        public int available() throws IOException {
            // The remaining bytes between readPoint and writePoint, narrowed to int by the cast.
            return (int)(remain() & 0xFFFFFFFFFFFFFFFFL);
        }

        /**
         * マークポイント
         */
        long markPoint = -1L;

        /*
         * (非 Javadoc)
         * 
         * @see java.io.InputStream#mark(int)
         */
        public synchronized void mark(final int marksize) {
            // Records the absolute readPoint; the limit argument is not used.
            this.markPoint = readPoint;

        }

        /*
         * (非 Javadoc)
         * 
         * @see java.io.InputStream#markSupported()
         */
        public boolean markSupported() {
            return true;
        }

        /*
         * (非 Javadoc)
         * 
         * @see java.io.InputStream#reset()
         */
        public synchronized void reset() throws IOException {
            // Goes through setCurrentReadPoint, so a mark beyond the current writePoint is
            // reported instead of applied.
            setCurrentReadPoint(this.markPoint);
        }

        /*
         * (非 Javadoc)
         * 
         * @see java.io.InputStream#skip(long)
         */
        public long skip(final long skip) throws IOException {
            final long remember = readPoint;
            // The target is clamped to writePoint and the distance actually moved is returned;
            // e.g. readPoint 40, writePoint 50 and skip 25 move to 50 and return 10.
            setCurrentReadPoint(Math.min(readPoint + skip, writePoint));
            return readPoint - remember;
        }
    }
}
