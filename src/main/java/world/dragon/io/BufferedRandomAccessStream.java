/*
 * Holds a byte sequence in a pooled in-memory array and, once an append would not fit, spills it
 * to a temporary RandomAccessFile; after that the array only stages pending appends. Callers get
 * the single InnerOutputStream, or one of two input streams (array-backed before spilling,
 * file-backed after), and TrafficMask decides whether a read or write may open while another is
 * active. Positions are kept as two pairs: bufReadPoint and bufWritePoint inside the array, and
 * readPoint and writePoint in the file, so the total length is writePoint plus bufWritePoint.
 * Random reads, pattern search, dump and crop each pick the array path or the file path depending
 * on whether the swap file or its handle exists.
 */
package world.dragon.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

import world.dragon.lang.CloseAdapter;
import world.dragon.lang.ExceptionGW;
import world.dragon.lang.ObjectFinalizer;
import world.dragon.lang.ResourceContext;
import world.dragon.util.ArrayUtilities;
import world.dragon.util.BitsUtil;

/*
 * Buffered stream that keeps appended data in an in-memory buffer
 * and moves it to a temporary swap file once the buffer is full.
 * The best way to use this class is in the appending mode.
 * It also supports random reads and writes when a swap file is in use.
 */

public final class BufferedRandomAccessStream extends CloseAdapter  {
    public static final int APPEND_MODE_INDEX = 0;
    public static final int READ_MODE_INDEX = 1;
    /**
     * Requested depths above this are clamped to it in the constructor.
     */
    public static final int MAX_DEPTH = 25;

    public static final BufferedRandomAccessStream getInstance(int depth){
        return new BufferedRandomAccessStream(depth);
    }

    /**
     * Builds a new stream of the same depth holding the same bytes and read/write positions. A
     * spilled source is flushed first so its file holds every byte, then exactly writePoint bytes
     * are copied file to file; otherwise only the used prefix of the array is copied.
     */
    public static final BufferedRandomAccessStream getClone(BufferedRandomAccessStream other) throws IOException {
        BufferedRandomAccessStream copy = new BufferedRandomAccessStream(other.depth);
        if (other.swapFile != null) {
            other.flushBuffer();
            // Creates the copy's temp file and opens its RandomAccessFile before the
            // FileOutputStream fills the file, so later access on the copy goes through that
            // handle.
            copy.initFileStream();
            InputStream in = null;
            OutputStream out = null;
            try {
                in = new FileInputStream(other.swapFile);
                out = new FileOutputStream(copy.swapFile);
                IOUtil.copyStreamFixedLength(in, out, other.writePoint);
            } finally {
                ObjectFinalizer.close(in);
                ObjectFinalizer.close(out);
            }
            // The copy's array stays empty here, so the file positions alone describe its content.
            copy.readPoint = other.readPoint;
            copy.writePoint = other.writePoint;
            return copy;
        }
        System.arraycopy(other.buf, 0, copy.buf, 0, other.bufWritePoint);
        copy.bufReadPoint = other.bufReadPoint;
        copy.bufWritePoint = other.bufWritePoint;
        return copy;
    }

    boolean close = false;
    final int depth;
    final int bufLength;
    /**
     * Borrowed from ResourceContext and handed back in innerClose, so it must not be touched after
     * close.
     */
    final protected byte[] buf;
    /**
     * Before spilling these are absolute positions in the data; after spilling bufWritePoint
     * counts staged bytes that belong at writePoint in the file.
     */
    protected int bufReadPoint = 0;
    protected int bufWritePoint = 0;
    /**
     * File read position; only meaningful while accessFile is open.
     */
    private long readPoint = 0l;
    /**
     * Number of bytes flushed to the file, which is also where the next flush appends.
     */
    long writePoint = 0l;
    /**
     * Null until the first spill; its presence switches most methods to file-backed behaviour.
     */
    protected File swapFile;
    protected final InnerArrayInputStream rba = new InnerArrayInputStream();
    protected final InnerInputStream input = new InnerInputStream();
    protected final InnerOutputStream output = new InnerOutputStream();
    protected final TrafficMask mask = TrafficMask.getInstance();
    protected RandomAccessFile accessFile;
    /*
     * Constructor with buffer size 2 powered by depth,
     * capped at MAX_DEPTH.
     */

    private BufferedRandomAccessStream(int bufferDepth) {
        super(true);
        // For example, depth 30 becomes 25, while depth 12 is kept.
        this.depth = bufferDepth < MAX_DEPTH ? bufferDepth : MAX_DEPTH;
        this.buf = ResourceContext.getByteArray(depth);
        this.bufLength = buf.length;
    }

    final public int getBufferDepth() {
        return this.depth;
    }

    public final int getBufferLength(){
        return bufLength;
    }

    @Override
    protected void innerClose() {
        reset();
        ObjectFinalizer.close(mask);
        ResourceContext.recycleByteArray(buf);
    }

    /**
     * In memory mode the position may reach bufWritePoint but not pass it: with 10 bytes written,
     * 10 is accepted as end of data and 11 is reported and ignored. In file mode the value is not
     * bounded and the file is sought there so the file input stream continues from it.
     */
    final synchronized public void setReadPoint(long readPosition) throws IOException {
        if (accessFile == null){
            if(readPosition > bufWritePoint){
                ExceptionGW.filterMessage("invalid.read.point"
                        , new String[]{String.valueOf(bufWritePoint), String.valueOf(readPosition)});
                return;
            }
            this.bufReadPoint = BitsUtil.getInteger(readPosition);
        }else{
            this.readPoint = readPosition;
            accessFile.seek(this.readPoint);
        }
    }

    /**
     * Returns the absolute offset of the first occurrence of pattern at or after position, or -1.
     * The file path reads through getInputStream, so it needs no other stream open, and it uses
     * buf as scratch, which is free because getInputStream flushes staged bytes.
     */
    final synchronized public int findPattern(int position, byte[] pattern) throws IOException {

        if (position < 0) {
            ExceptionGW.filterMessage("search.start.position.is.negative"
                    , new String[]{String.valueOf(position)});
            return -1;
        }

        if (pattern == null) {
            ExceptionGW.filterMessage("search pattern is null");
            return -1;
        }

        if (this.accessFile == null) {

            // Count of candidate start offsets: with 10 bytes, position 2 and a 3-byte pattern,
            // starts 2 to 7 give 6.
            int length = (bufWritePoint - position - pattern.length + 1);

            if (length < 0) {
                return -1;
            } else {
                return ArrayUtilities.indexOf(buf, position, pattern, length);
            }
        } else {
            InputStream in = null;
            int readSize = -1;
            int off = 0;
            int index = 0;
            long currentReadPoint = -1l;
            try {
                currentReadPoint = getCurrentReadPoint();
                // Set so that InputStream.open seeks the file to the search start.
                readPoint = position;
                in = getInputStream();

                off = pattern.length;

                /*
                 * place dummy sample in the front of collection buffer.
                 */
                
                for (int i = 0; i < off; i++) {
                    // Each prefix byte differs from the pattern byte at the same index, so the
                    // prefix cannot match on the first chunk; later this area holds the previous
                    // chunk's tail so matches that straddle chunks are found.
                    this.buf[i] = (byte) (pattern[i] + 1);
                }

                // Each chunk lands right after the off-byte prefix.
                while ((readSize = in.read(buf, off, bufLength - off)) > 0 && readSize >= 0) {

                    // The first chunk skips the dummy prefix; later chunks start at 0 to include
                    // the carried tail.
                    int from = index == 0 ? off : 0;
                    // Window size equals the number of candidate starts: readSize - off + 1 for
                    // the first chunk, readSize + 1 when the off-byte tail precedes the data.
                    int idx = ArrayUtilities.indexOf(buf, from, pattern, readSize + 1 - from);
                    if (idx >= 0) {

                        // buf[off] corresponds to absolute position + index, so subtracting off
                        // converts the buffer index; e.g. a first-chunk match at idx 5 with a
                        // 3-byte pattern is position + 2.
                        return position + index + idx - off;
                    } else {
                        index += readSize;
                        /*
                         * displace tail pattern signature to front
                         */
                        System.arraycopy(buf, readSize, buf, 0, off);
                    }

                }

                return -1;

            } finally {
                ObjectFinalizer.close(in);
                // Restores the caller's read position whether the search matched, missed or threw.
                setReadPoint(currentReadPoint);
            }
        }
    }

    /**
     * Always the same instance; open reports and ignores the request while another read or write
     * is open.
     */
    public OutputStream getOutputStream() throws IOException {
        this.output.open();
        return output;
    }

    /**
     * Staged bytes are flushed first so the file input stream sees every byte.
     */
    public InputStream getInputStream() throws IOException {
        if (this.swapFile != null) {
            if (bufWritePoint > 0) {
                flushBuffer(null, 0, 0);
            }
            this.input.open();
            return input;
        } else {
            this.rba.open();
            return rba;
        }
    }

    synchronized final public void dump(OutputStream out) throws IOException {
        dump(out, 0, length());
    }

    /**
     * end is exclusive. In memory mode both ends are clamped to bufWritePoint, so with 10 bytes
     * dump(out, 4, 20) writes bytes 4 to 9.
     */
    synchronized final public void dump(OutputStream out, long start, long end) throws IOException {

        if (start < 0 || end < 0) {
            ExceptionGW.filterMessage("dump.start.point.and.end.point.must.be.positive.value"
                    , new String[]{String.valueOf(start), String.valueOf(end)});
            return;
        }

        if (start > end) {
            ExceptionGW.filterMessage("dump.start.point.larger.then.end.point"
                    , new String[]{String.valueOf(start), String.valueOf(end)});
            return;
        }

        if (this.swapFile == null) {
            int iStart = Math.min(this.bufWritePoint, BitsUtil.getInteger(start));
            int iEnd = Math.min(this.bufWritePoint, BitsUtil.getInteger(end));
            out.write(buf, iStart, iEnd - iStart);
        } else {

            // Moves staged bytes into the file so writePoint covers all data.
            flushBuffer();

            // For example, writePoint 100, start 40 and end 200 give 60 bytes.
            long remain = Math.min(writePoint, end) - start;
            if (remain <= 0) {
                return;
            }

            int readSize = -1;
            // Saved and restored so a file input stream already open keeps its position.
            long currentPosition = accessFile.getFilePointer();
            byte[] buffer = null;
            try {
                accessFile.seek(start);
                buffer = ResourceContext.getStreamCopyBuffer();
                int length = buffer.length;
                while (remain > 0
                        && (readSize = accessFile.read(buffer, 0, BitsUtil.getInteger(Math.min(length, remain)))) >= 0) {

                    out.write(buffer, 0, readSize);
                    remain -= readSize;
                }

                if (remain < 0) {
                    ExceptionGW.filterMessage("after.dump.remain.is.minus"
                            , new String[]{String.valueOf(start), String.valueOf(end)
                            , String.valueOf(remain)});
                }
            } finally {
                ResourceContext.recycleByteArray(buffer);
                accessFile.seek(currentPosition);
            }
        }
    }

    /**
     * Returns the stream to empty memory mode while keeping buf for reuse; the TrafficMask is
     * reinitialised so new streams can open.
     */
    public void reset() {

        ObjectFinalizer.close(this.accessFile);
        this.accessFile = null;

        ObjectFinalizer.close(this.rba);
        ObjectFinalizer.close(this.input);
        ObjectFinalizer.close(this.output);
        if (this.swapFile != null && swapFile.exists()) {
            swapFile.delete();
        }
        this.swapFile = null;
        mask.initialize();
        this.bufWritePoint = 0;
        this.bufReadPoint = 0;
        this.readPoint = 0l;
        this.writePoint = 0l;
    }

    /**
     * In file mode flushing makes writePoint the full length; a flush error is reported and
     * writePoint is still returned.
     */
    synchronized public long getBufferSize() {
        if (accessFile == null) {
            return bufWritePoint; //always int
        }  else {
            try {
                flushBuffer();
            } catch (IOException thw) {
                ExceptionGW.filterThrowable("flush buffer error", thw);
            }
            return writePoint;
        }
    }

    final public long getCurrentReadPoint(){
        return accessFile == null ? bufReadPoint : readPoint;
    }

    /**
     * writePoint stays 0 until the first flush, so in memory mode this equals bufWritePoint.
     */
    final public long getCurrentWritePoint(){
        return writePoint + bufWritePoint;
    }

    /**
     * Discards the bytes before the read position and moves the unread rest to offset 0. In memory
     * mode with 3 of 10 bytes read, 7 bytes move down, leaving bufWritePoint 7 and bufReadPoint 0.
     */
    synchronized final public void crop() throws IOException {

        if (this.swapFile == null) {
            System.arraycopy(this.buf, this.bufReadPoint, this.buf, 0, this.bufWritePoint - this.bufReadPoint);
            this.bufWritePoint -= this.bufReadPoint;
            this.bufReadPoint = 0;
        } else {
            // Nothing has been consumed, so there is nothing to drop.
            if (this.readPoint == 0) {
                return;
            }

            if (bufWritePoint > 0) {
                flushBuffer();
            }

            // Everything was read, so resetting drops the swap file and returns to memory mode.
            long remain = writePoint - readPoint;
            if (remain == 0) {
                reset();
                return;
            }

            // Copying proceeds toward the start of the same file; because readPoint starts above 0
            // and stays ahead of writePoint, no chunk is overwritten before it is read.
            writePoint = 0;

            while (remain > 0) {

                accessFile.seek(this.readPoint);

                // buf is free as scratch since its staged bytes were flushed above.
                int readSize = this.accessFile.read(this.buf, 0, Math.min(bufLength, (int) remain));

                if (readSize < 0) {
                    ExceptionGW.filterMessage("stream crash crop fail");
                    return;
                }

                this.readPoint = this.accessFile.getFilePointer();

                accessFile.seek(this.writePoint);
                accessFile.write(this.buf, 0, readSize);
                this.writePoint = this.accessFile.getFilePointer();

                remain -= (long) readSize;
            }

            readPoint = 0;
            // Truncates the file to the bytes that survived.
            accessFile.setLength(writePoint);
            bufWritePoint = 0;
            mask.initialize();
        }
    }

    /**
     * Flushes when len more bytes would not fit: with a 1024-byte array already full, adding 1
     * gives 1025 and forces a flush.
     */
    private void check(int len) throws IOException {

        int newLength = bufWritePoint + len;

        if (newLength <= this.buf.length) {
            return;
        }

        flushBuffer(null, 0, 0);
    }

    /**
     * Only flushes when the array holds bytes between the read and write points.
     */
    void flushBuffer() throws IOException {

        int length = this.bufWritePoint - this.bufReadPoint;

        if (length == 0) {
            return;
        }

        flushBuffer(null, 0, 0);
    }

    /**
     * Appends the staged bytes and then the optional extra range at writePoint, creating the swap
     * file on first use; refused while a read stream is open.
     */
    private void flushBuffer(byte[] dummy, int off, int len) throws IOException {

        if (mask.isInRead()) {
            ExceptionGW.filterMessage("invalid states for append mode flush", new String[]{mask.toString()});
            return;
        }

        int length = this.bufWritePoint;

        try {
            // With nothing staged and no extra bytes there is no write, but the finally block
            // still empties the array.
            if (length < 1 && dummy == null) {
                return;
            }

            initFileStream();

            synchronized (accessFile) {
                accessFile.seek(writePoint);
                if (length > 0) {
                    accessFile.write(buf, 0, length);
                }
                // Bytes already consumed from the array carry over to the file read position;
                // spilling with 4 of 10 bytes read gives readPoint 4.
                readPoint += this.bufReadPoint;
                if (dummy != null) {
                    accessFile.write(dummy, off, len);
                }
                // Taken from the file pointer so it accounts for both writes.
                writePoint = accessFile.getFilePointer();
            }
        } finally {
            // The array is emptied even when a write throws.
            this.bufReadPoint = 0;
            this.bufWritePoint = 0;
        }
    }

    /**
     * Creates the temp file and its read-write handle only when each is missing, so repeat calls
     * are harmless.
     */
    private void initFileStream() throws IOException {

        if (this.swapFile == null) {
            this.swapFile = IOUtil.getTempFile();
        }

        if (accessFile == null) {
            this.accessFile = new RandomAccessFile(swapFile, "rw");
        }
    }

    final public long length() {
        return this.swapFile == null ? this.bufWritePoint
                : this.writePoint + this.bufWritePoint;
    }

    /**
     * Unread bytes: with 100 bytes in the file, readPoint 30 and 5 staged, the result is 75.
     */
    public long remain() {
        return this.swapFile == null ? this.bufWritePoint - this.bufReadPoint
                : this.writePoint - this.readPoint + this.bufWritePoint;
    }

    /**
     * Plain int cast of remain().
     */
    public int getRemain() {
        return (int) (remain() & 0xFFFFFFFF);
    }

    protected class InnerOutputStream extends OutputStream {

        /**
         * Refused while any read or write is open; in file mode it seeks to writePoint so appends
         * continue at the end.
         */
        synchronized void open() throws IOException {
            if (mask.isInTransaction()) {
                ExceptionGW.filterMessage("invalid states for write mode open"
                        , new String[]{mask.toString()});
                return;
            }
            mask.startWrite();
            if (swapFile != null) {
                accessFile.seek(writePoint);
            }
        }

        @Override
        public void close() throws IOException {
            if (accessFile != null && bufWritePoint > 0) {
                flushBuffer();
            }
            mask.endWrite();
        }

        @Override
        synchronized public void write(byte[] b, int off, int len) throws IOException {

            if (!mask.isInWrite()) {
                ExceptionGW.filterMessage("invalid states for appending"
                        , new String[]{mask.toString()});
                return;
            }

            // The off + len < 0 test catches int overflow of the sum.
            if (off < 0 || off > b.length || len < 0
                    || off + len > b.length || off + len < 0) {
                ExceptionGW.filterMessage("invalid.index.bound"
                        , new String[]{"off", String.valueOf(off)
                        , "len", String.valueOf(len)
                        , "length", String.valueOf(b.length)});
                return;
            }

            if (len == 0) {
                return;
            }
            // Only a strict fit is staged; with 1024 bytes of room, 1000 staged and 24 more, both
            // the staged bytes and b go to the file in one flush.
            if (bufWritePoint + len < bufLength) {
                System.arraycopy(b, off, buf, bufWritePoint, len);
                bufWritePoint += len;
            } else {
                flushBuffer(b, off, len);
            }
        }

        @Override
        synchronized public void write(int b) throws IOException {
            // Keeps only the low 8 bits, as OutputStream.write(int) requires.
            write((byte) (b & 0xFF));
        }

        synchronized public void write(byte b) throws IOException {

            if (!mask.isInWrite()) {
                ExceptionGW.filterMessage("invalid states for appending"
                        , new String[]{mask.toString()});
                return;
            }

            // May flush first so the next slot in buf is free.
            check(1);
            buf[bufWritePoint++] = b;
        }
    }

    /**
     * Reads straight from buf between bufReadPoint and bufWritePoint, moving the outer stream's
     * own read position.
     */
    protected class InnerArrayInputStream extends InputStream {

        int mark;

        InnerArrayInputStream() {
        }

        /**
         * Valid only before spilling; after that getInputStream hands out the file-backed stream
         * instead.
         */
        synchronized void open() {

            if (swapFile != null) {
                ExceptionGW.filterMessage("invalid states for array input stream swap file is not null");
                return;
            }

            if (mask.isInTransaction()) {
                ExceptionGW.filterMessage("invalid states for read mode open"
                        , new String[]{mask.toString()});
                return;
            }
            mask.startRead();
        }

        @Override
        public void close() throws IOException {
            mask.endRead();
            // -1 makes a reset after close a no-op.
            mark = -1;
        }

        @Override
        public int read() throws IOException {
            // Masking gives 0 to 255 so a byte value is never confused with -1.
            return bufReadPoint < bufWritePoint ? buf[bufReadPoint++] & 0xFF : -1;
        }

        @Override
        synchronized public int read(byte b[], int off, int len) {

            if (b == null) {
                throw new NullPointerException();
            }
            if (off < 0 || off > b.length || len < 0
                    || off + len > b.length || off + len < 0) {
                throw new IndexOutOfBoundsException();
            }

            if (bufReadPoint >= bufWritePoint) {
                return -1;
            }

            // Clamps to the bytes still unread.
            if (bufReadPoint + len > bufWritePoint) {
                len = bufWritePoint - bufReadPoint;
            }
            if (len <= 0) {
                return 0;
            }
            System.arraycopy(buf, bufReadPoint, b, off, len);
            bufReadPoint += len;
            return len;
        }

        @Override
        synchronized public long skip(long n) {
            // Clamped to the unread bytes; a negative n returns 0 without moving.
            if (bufReadPoint + n > bufWritePoint) {
                n = bufWritePoint - bufReadPoint;
            }
            if (n < 0) {
                return 0;
            }
            bufReadPoint += n;
            return n;
        }

        @Override
        public int available() throws IOException {
            return (int) (remain() & 0xFFFFFFFF);
        }

        @Override
        public boolean markSupported() {
            return true;
        }

        @Override
        public void mark(int readAheadLimit) {
            // readAheadLimit is ignored since all data stays in buf.
            mark = bufReadPoint;
        }

        @Override
        synchronized public void reset() {
            // Before any mark or close, mark is 0, so reset rewinds to the start.
            if (mark < 0) {
                return;
            }
            bufReadPoint = mark;
        }
    } /*
     * End Of Array input Stream 
     */

    protected class InnerInputStream extends InputStream {

        InnerInputStream() {
        }

        /**
         * Copies the file pointer into readPoint so getCurrentReadPoint, crop and remain see reads
         * done through this stream.
         */
        synchronized void syncPosition() throws IOException {
            readPoint = accessFile.getFilePointer();
        }

        synchronized void open() throws IOException {
            if (mask.isInTransaction()) {
                ExceptionGW.filterMessage("invalid states for read mode open"
                        , new String[]{mask.toString()});
                return;
            }
            mask.startRead();
            // Resumes at the stream's saved read position.
            accessFile.seek(readPoint);
        }

        @Override
        public void close() throws IOException {
            mask.endRead();
        }

        @Override
        public int read() throws IOException {
            try {
                return accessFile.read();
            } finally {
                syncPosition();
            }
        }

        @Override
        public int read(byte b[], int off, int len) throws IOException {
            try {
                return accessFile.read(b, off, len);
            } finally {
                syncPosition();
            }
        }

        @Override
        public int available() throws IOException {
            return (int) (remain() & 0xFFFFFFFF);
        }
        /**
         * -1 until mark is called.
         */
        long markPoint = -1;

        @Override
        public synchronized void mark(int readlimit) {
            markPoint = readPoint;
        }

        @Override
        public boolean markSupported() {
            return true;
        }

        @Override
        public long skip(long n) throws IOException {

            // Clamped to the file length; activeSkip is the distance actually moved.
            long position = Math.min(accessFile.getFilePointer() + n, accessFile.length());
            long activeSkip = position - accessFile.getFilePointer();

            try {
                accessFile.seek(position);
            } catch (IOException e) {
                ExceptionGW.filterThrowable("file.seek.error", e);
                // Returns -1 when the seek fails.
                return -1;
            } finally {
                syncPosition();
            }
            return activeSkip;
        }

        @Override
        synchronized public void reset() throws IOException {

            try {
                // Before any mark the seek to -1 throws, which is reported through ExceptionGW.
                accessFile.seek(this.markPoint);
            } catch (IOException e) {
                ExceptionGW.filterThrowable("file.seek.error", e);
            } finally {
                syncPosition();
            }
        }
    }
}
