/*
 * Declares a cursor over records whose named values are read as String parameters or Objects, with
 * open, hasNext, next, rewind and endRead for iteration plus description output; ISheet's
 * comparator shows the use: open, then next, then reads by name. NULL_SELECTOR is a shared
 * implementation that holds no records.
 */
package world.dragon.util;

import java.io.Closeable;
import java.io.IOException;
import java.util.Map;

public interface ISelector extends Closeable,Descriptable{
	/**
	 * Key formed from this interface's fully qualified name and ".index.error".
	 */
	String ERROR_INDEX = ISelector.class.getName() + ".index.error";
	/**
	 * Getters return null or the given default, setters and remove do nothing, hasNext and next
	 * return false, size is 0, getCurrentAsMap is null and the description methods write "NULL".
	 */
	ISelector NULL_SELECTOR = new ISelector(){
		public boolean containKey(final String key){return false;}
		public Object getObject(final String key,final Object defaultValue){return defaultValue;}
		public Object getObject(final String key){return null;}
		public Object removeObject(final String key){return null;}
		public String getParameter(final String key,final String defaultValue){return defaultValue;}
		public String getParameter(final String key){return null;}
		// Reports one parameter named "NULL" although size is 0, so a loop over the parameter list
		// sees one name whose value always reads as null.
		public int getParameterLength(){return 1;}
		public String[] getParameterList(){return new String[]{"NULL"};}
		public boolean hasNext() throws IOException{return false;}
		public boolean next() throws IOException{return false;}
		public boolean next(final Map map) throws IOException{return false;}
		public void open() throws IOException{}
		public void rewind() throws IOException{}
		public void setObject(final String key,final Object value,final boolean force){}
		public void setObject(final String key,final Object value){}
		public void setParameter(final String key,final String value,final boolean force){}
		public void setParameter(final String key,final String value){}
		public int size(){return 0;}
		public void close(){}
		public void endRead(){}
		// indent is ignored here; only descript indents, through Descripter.makeIndent.
		public void generateCurrentRecord(final int indent,final StringBuffer buffer) throws IOException{generateDescription(indent, buffer);}
		public String getCurrentRecordInfo(){return getDescription();}
		public void generateDescription(final int indent,final StringBuffer buffer){
			buffer.append("NULL");
		}
		public String getDescription(){return "NULL";}
		public void descript(final StringBuffer buffer, final int depth) {
			Descripter.makeIndent(buffer, depth);buffer.append(getDescription());
		}
		public SequenceMap<String,Object> getCurrentAsMap(){return null;}
		public void remove(String key){}
	};
	String getParameter(final String key);
	String getParameter(final String key,final String defaultValue);
	Object getObject(final String key);
	Object removeObject(final String key);
	void remove(final String key);
	Object getObject(final String key,final Object defaultValue);
	boolean containKey(final String key);
	void setParameter(final String key,final String value);
	void setParameter(final String key,final String value,final boolean force);
	void setObject(final String key,final Object value,final boolean force);
	void setObject(final String key,final Object value);
	int getParameterLength();
	String[] getParameterList();
	void open() throws IOException;
	boolean hasNext() throws IOException;
	boolean next() throws IOException;
	boolean next(final Map<String,Object> queueMap) throws IOException;
	SequenceMap<String,Object> getCurrentAsMap();
	/** 再読み込みを行います。現在読み出し中のデータはクローズされます。
	 * @throws IOException
	 */
	void rewind() throws IOException;
	/** 読み出し状態をクローズします。
	 */
	void endRead();
	/** 読み込むレコード数、不確定な場合、ファイルからの読み出し等は負数を返します。
	 * @return int
	 */
	int size();
	String getCurrentRecordInfo() throws IOException;

	/** 現在位置でのレコード情報を与えられたバッファに出力します。
	 * @param indent
	 * @param buffer
	 * @throws IOException
	 */
	void generateCurrentRecord(final int indent,final StringBuffer buffer)
	throws IOException;
}
