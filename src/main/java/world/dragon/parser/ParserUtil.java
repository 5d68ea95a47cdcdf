package world.dragon.parser;

import java.io.IOException;
import java.io.Reader;
import java.util.regex.Pattern;

import world.dragon.lang.ResourceContext;
import world.dragon.util.RegexpUtil;

/**
 * パーサ用ユーティリティ提供。
 *
 */
@Deprecated
public final class ParserUtil {

    /**
     * 終了タグの正規表現文字列を取得する。
     * @param name タグ名。
     * @return タグ名が {tag_name} の場合、
     *         &lt;/{tag_name}[ ]*&gt; が返る。
     */
    public final static String getCloseTagExpression(final String name) {
        StringBuffer buffer = null;
        try {
            buffer = ResourceContext.getAppendable();
            // name goes into the regex unescaped: "script" gives "</script[ ]*>".
            buffer.append('<').append('/').append(name).append("[ ]*>");
            return buffer.toString();
        } finally {
            ResourceContext.recycleAppendable(buffer);
        }
    }

    /**
     * 指定された文字列の検索を実行する。
     * 対象文字列は正規表現。
     * @param reader 検索を行う対象のReader。
     * @param exp 正規表現
     * @param expFlag 正規表現フラグ。
     * @param indicator 開始文字。
     * @param listener 検索リスナ
     */
    public final static void findPattern(final Reader reader, final String exp, final int expFlag, final char indicator, final FindPatternListener listener)
    {
        final Pattern pattern = Pattern.compile(exp, expFlag);
        final char[] buffer = new char[1];
        StringBuffer buf = null;
        try {
            buf = new StringBuffer();
            // One char at a time, so nothing past the match is consumed. raise sees every char,
            // including those of the delimiter.
            while(reader.read(buffer) == 1) {
                final char b = buffer[0];
                listener.raise(b);
                buf.append(b);
                /// if match then read all
                if (b == indicator) {
                    // Matching is tried only when indicator arrives, so it should be the char a
                    // match ends with, such as '>' for a close tag. The whole text read so far is
                    // searched each time.
                    final RegexpUtil.MatchInfo info = RegexpUtil.findMatchInfo(pattern, buf, false);
                    if (info != null) {
                        // If find returns false the search goes on. At end of input without a
                        // match, find is never called.
                        if (listener.find(buf.substring(0, info.start))) {
                            break;
                        }
                    }
                }
            }
        } catch (IOException e) {
            // Wrapped as unchecked, since the signature declares no IOException.
            throw new RuntimeException(e);
        }
    }

    public static abstract class FindPatternListener {

        ///called once read-char
        abstract void raise(final char readChar);

        ///called once all content loaded
        abstract boolean find(final String content);

    }

}
