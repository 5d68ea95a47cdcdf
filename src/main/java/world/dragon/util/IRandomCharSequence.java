package world.dragon.util;

import java.io.Closeable;

/** CharSequenceにシーク状態などの状態マネージャーを加えたものです。
 *
 */
public interface IRandomCharSequence extends CharSequence,Closeable{
	char EOF = '\0';
	/** 直前に読み出した文字の一つ前の文字、無ければEOFを返します。
	 * @return char
	 */
	char before();
	/** 現在位置の文字を読みます（次へ進める）
	 * @return char
	 */
	char read();
	/** 現在位置からの相対位置の文字を読みます（次へは進めない）
	 * @param max (index+max)に対して読み出しを行います。つまり、max == 0 は次の文字を読むことになります。
	 * @return char
	 */
	char pick(final int max);
	/** カレントインデックスを設定します。次の読み出しは設定先インデックスからです。
	 * @param index
	 */
	void rewind(final int index);
	/** 1文字戻す、次のread()は１つ前の文字から始まります、
	 * @return int 戻した後のカレントインデックス
	 */
	int pushBack();

	/** 指定文字までを無視します。見つからなかった場合はfalse、元のインデックスに戻ります。
	 * @param limit
	 * @return boolean
	 */
	boolean skip(final char limit);
	/** カレントインデックスを返します。
	 * @return int
	 */
	int getIndex();
}
