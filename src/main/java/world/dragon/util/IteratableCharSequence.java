/*
 * Tracks a read position over a CharSequence it holds by reference, with length fixed at
 * construction; any index outside 0 to length-1 reads as EOF instead of throwing.
 */
package world.dragon.util;

import java.io.IOException;

/** 外部のCharSequenceインスタンスを参照しながら管理状態だけを持つクラスです。
 *
 */
public final class IteratableCharSequence implements IRandomCharSequence{
	int index;
	final CharSequence sequence;
	final int length;
	/** インデックスが0の状態からスタートします。
	 * @param sequence
	 */
	public IteratableCharSequence(final CharSequence sequence){
		this.sequence = sequence;
		this.length = this.sequence.length();
		this.index = 0;
	}
	public synchronized char read(){
		return (this.index < this.length ? charAt(this.index++) : EOF);
	}
	/**
	 * read has already stepped past the last character, so the one before it sits at index-2:
	 * after reading all of "abc" the index is 3 and before returns 'b'.
	 */
	public char before(){ return charAt(this.index - 2); }
	public synchronized char pick(final int offset){ return charAt(this.index + offset); }
	/**
	 * On success the index is left just after the matching character.
	 */
	public synchronized boolean skip(final char limit){
		final int currentIndex = this.index;
		char next = EOF;
		while((next = read()) != EOF){
			if(next == limit)return true;
		}
		rewind(currentIndex);
		return false;
	}
	public synchronized void rewind(final int idx){this.index = idx;}
	public synchronized int pushBack(){return --this.index;}
	public synchronized char charAt(final int index){
		return (index < 0 ? EOF : (index < this.length ? this.sequence.charAt(index) : EOF));
	}
	public final int getIndex(){return this.index;}
	public int length(){return this.length;}
	public synchronized CharSequence subSequence(final int start,final int end){return this.sequence.subSequence(start, end);}
	public void close() throws IOException{
	}
	public String toString(){
		// Shows at most 10 characters on each side of the position.
		final int start = Math.max(0, this.index - 10);
		final int end = Math.min(this.length, this.index + 10);
		return this.sequence.subSequence(start, end).toString();
	}
}
