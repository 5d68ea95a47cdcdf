/*
 * Writes a directory tree into a ZIP file. createZipFile fixes a slash-terminated canonical base
 * path, and appendZipFile walks the tree recursively through the filter. appendFileStream then
 * names each entry by its path relative to that base and copies the bytes.
 */
package world.dragon.io;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import world.dragon.lang.ObjectFinalizer;

/**
 *
 * <B>○ 概要 (日本語)</B> <BR>
 * 各種アーカイブ形式に対応した圧縮を管理します。<BR>
 *
 */
public final class CompressDelegator {

    /**
     * ZIPファイルを生成します。
     * @param zipFile
     * @param fromDir
     * @param filter
     * @throws IOException
     */
    public static final void createZipFile(final File zipFile, final File fromDir, final FileFilter filter) throws IOException {

        ZipOutputStream out = null;
        try {
            out = new ZipOutputStream(new FileOutputStream(zipFile));

            // Backslashes become slashes and a trailing slash is added when missing. So "/data/in"
            // yields "/data/in/", and entry names cut from it carry no leading slash.
            final String canonicalFrom = fromDir.getCanonicalPath().replace('\\', '/').endsWith("/") ? fromDir.getCanonicalPath().replace('\\', '/') : fromDir.getCanonicalPath().replace('\\', '/').concat("/");
            appendZipFile(out, canonicalFrom, fromDir, filter);

            // 終了
            out.finish();
            out.flush();

        } finally {
            // Runs even when the walk fails, so the output file is released; the IOException still
            // reaches the caller.
            ObjectFinalizer.close(out);
        }
    }

    /**
     * zipで扱いたいファイルから、zipファイル作成のためデータを加える
     * @param out
     * @param canonicalFrom
     * @param fromDir
     * @param filter
     * @throws IOException
     */
    private static final void appendZipFile(final ZipOutputStream out, final String canonicalFrom, final File fromDir, final FileFilter filter) throws IOException {

        // The filter also screens subdirectories, so a directory it rejects is not descended into.
        final File[] files = filter == null ? fromDir.listFiles() : fromDir.listFiles(filter);

        for (final File file : files) {

            if (file.isDirectory()) {
                // Only directories whose names start with a dot are skipped with everything
                // beneath them; files starting with a dot are still added.
                if (!file.getName().startsWith(".")) {
                    // 隠しディレクトはツリーに含めない
                    appendZipFile(out, canonicalFrom, file, filter);
                }
            } else {
                appendFileStream(out, canonicalFrom, file);
            }
        }
    }

    /**
     * 子のストリーム追加処理を実行
     * @param out
     * @param baseName
     * @param file
     * @throws IOException
     */
    private static final void appendFileStream(final ZipOutputStream out, final String baseName, final File file) throws IOException {

        final String cname = file.getCanonicalPath().replace('\\', '/');
        // A file whose canonical path lies outside the base, as when a link resolves elsewhere, is
        // left out of the archive.
        if (!cname.startsWith(baseName)) {
            return;
        }

        // Base "/data/in/" and file "/data/in/a/b.txt" give the entry name "a/b.txt".
        final String entryName = cname.substring(baseName.length());
        if (entryName.length() == 0) {
            return;
        }

        final ZipEntry entry = new ZipEntry(entryName);
        out.putNextEntry(entry);

        // Bytes are copied only for regular files; any other path yields an empty entry.
        if (file.isFile()) {
            IOUtil.transferFileToStream(file, out);
        }

        out.closeEntry();
        out.flush();
    }
}
