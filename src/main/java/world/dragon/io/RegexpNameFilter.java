/*
 * Accepts a file name when the whole name, not the directory, matches a regular expression
 * compiled once.
 */
package world.dragon.io;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Pattern;

/**
 * 正規表現で、ファイルをフィルタするクラスです。
 * 
 */
public final class RegexpNameFilter implements FilenameFilter {
    /**
     * マッチするパターン
     */
    final Pattern pattern;

    /**
     * コンストラクタ
     * 
     * @param regex 正規表現
     */
    public RegexpNameFilter(final String regex) {
        // An invalid expression throws PatternSyntaxException here.
        this.pattern = Pattern.compile(regex);
    }

    /*
     * (非 Javadoc)
     * 
     * @see java.io.FilenameFilter#accept(java.io.File, java.lang.String)
     */
    public final boolean accept(final File dir, final String name) {
        // matches() needs the entire name to match, so the pattern "txt" does not accept "a.txt".
        return this.pattern.matcher(name).matches();
    }

}
