/*
 * Static helpers that work on a BufferedRandomAccessStream's package fields while holding the
 * stream's monitor, the same lock its synchronized methods take. They read or overwrite bytes at
 * arbitrary positions, bulk-load an InputStream, and read or patch a 4-byte integer. Each file
 * path saves and restores the file pointer around its seek so an open input stream keeps its
 * place; sampling and writeRandomPosition flush staged bytes first.
 */
package world.dragon.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import world.dragon.lang.ExceptionGW;
import world.dragon.lang.ObjectFinalizer;
import world.dragon.lang.ResourceContext;
import world.dragon.util.BitsUtil;

final public class BufferedRandomAccessStreamUtil {

    /**
     * Copies len bytes at position without moving the read position. In memory mode a range not
     * fully written returns 0, e.g. 10 bytes with position 8 and len 4 needs 12. In file mode an
     * out-of-range request returns -1, otherwise the count from RandomAccessFile.read.
     */
    final public static  int sampling(
            BufferedRandomAccessStream stream
            , long position, byte[] b, int off, int len) throws IOException{

        synchronized (stream) {

            if (stream.accessFile == null) {

                int _position = (int) (position & 0xFFFFFFFF);
                if (stream.bufWritePoint < _position + len) {
                    return 0;
                } else {
                    System.arraycopy(stream.buf, _position, b, off, len);
                    return len;
                }
            } else {

                long currentPosition = stream.accessFile.getFilePointer();

                //flush buffer
                if (stream.bufWritePoint > 0) {
                    stream.flushBuffer();
                }

                // Compared after the flush, so writePoint is the full length.
                if (stream.writePoint < position + len) {
                    ExceptionGW.filterMessage("invalid.states.for.append.mode.sampling"
                            , new String[]{stream.mask.toString()
                            , String.valueOf(stream.writePoint)
                            , String.valueOf(position)
                            , String.valueOf(len)});
                    return -1;
                }

                try {
                    stream.accessFile.seek(position);
                    return stream.accessFile.read(b, off, len);
                } finally {
                    stream.accessFile.seek(currentPosition);
                }
            }
        }
    }

    /**
     * Overwrites bytes that already exist; the range must end within getBufferSize, which also
     * flushes in file mode.
     */
    public static void writeRandomPosition(BufferedRandomAccessStream stream
            , long position, byte[] b, int offset, int length) throws IOException {

        synchronized (stream) {

            long bufferSize = stream.getBufferSize();
            if (position + length > bufferSize) {
                ExceptionGW.filterMessage("random.write.size.exceed"
                        , new String[]{String.valueOf(position)
                        , String.valueOf(length)
                        , String.valueOf(bufferSize)});
                return;
            }

            // Memory mode writes into buf directly when the range ends below the array length.
            if (stream.accessFile == null
                    && BitsUtil.getInteger(position) + length < stream.buf.length) {
                System.arraycopy(b, offset, stream.buf, BitsUtil.getInteger(position), length);
            } else {
                //flush buffer
                if (stream.bufWritePoint > 0) {
                    stream.flushBuffer();
                }

                long currentPosition = stream.accessFile.getFilePointer();

                try {
                    stream.accessFile.seek(position);
                    stream.accessFile.write(b, offset, length);
                } finally {
                    stream.accessFile.seek(currentPosition);
                }
            }
        }
    }

    /**
     * Appends everything from in through the stream's output stream, so no other read or write may
     * be open.
     */
    public final static void load(BufferedRandomAccessStream stream
            , InputStream in) throws Exception {
        synchronized (stream) {
            int read = -1;
            byte[] buffer = null;
            OutputStream out = null;
            try {
                buffer = ResourceContext.getByteArray(10);
                out = stream.getOutputStream();
                // Stops when read returns 0 or -1.
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
            } finally {
                ObjectFinalizer.close(out);
            }
        }
    }

    /**
     * Writes the unread byte count minus 4 as an int at offset 0, e.g. 104 unread bytes store 100,
     * written into buf or directly into the file's first 4 bytes.
     */
    public static void fixActualActiveSize(BufferedRandomAccessStream stream) throws IOException {

        synchronized (stream) {
            int actualSize = stream.getRemain() - 4;
            if (stream.accessFile == null) {
                BitsUtil.putInt(stream.buf, 0, actualSize);
            } else {
                long currentPosition = stream.accessFile.getFilePointer();
                byte[] buffer = null;
                try {
                    // Depth 2, the same size getInteger uses for its 4-byte read.
                    buffer = ResourceContext.getByteArray(2);
                    BitsUtil.putInt(buffer, 0, actualSize);
                    stream.accessFile.seek(0);
                    stream.accessFile.write(buffer, 0, 4);
                } finally {
                    ResourceContext.recycleByteArray(buffer);
                    stream.accessFile.seek(currentPosition);
                }
            }
        }
    }

    /**
     * Reads 4 bytes at position through sampling and decodes them with BitsUtil.getInt; an
     * IOException yields -1.
     */
    final public static int getInteger(BufferedRandomAccessStream stream, long position) {

        byte[] buf = null;
        try {
            buf = ResourceContext.getByteArray(2);
            BufferedRandomAccessStreamUtil.sampling(stream, position, buf, 0, 4);
            return BitsUtil.getInt(buf, 0);
        } catch (IOException e) {
            return -1;
        } finally {
            ResourceContext.recycleByteArray(buf);
        }
    }
}
