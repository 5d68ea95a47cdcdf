/*
 * Extends ISelector with a serializable table of named columns and appended records, declaring
 * building methods (initTable, openAppend, appendRecord, appendError, endAppend), record and
 * column counts, and a cache type getter next to the STREAM_CACHE and MEMORY_CACHE codes.
 */
package world.dragon.util;

import java.io.IOException;
import java.io.Serializable;
import java.util.Comparator;
import java.util.List;

import world.dragon.io.StreamSerializable;

/** ISheetはTableに似た機能を持つがStreamSerializableである点と異なる。
 */
public interface ISheet extends StreamSerializable,Serializable,ISelector{
	byte STREAM_CACHE = 1;
	byte MEMORY_CACHE = 2;

	/**
	 * Orders by column count, then record count, then column names by position with null first,
	 * then contents: both sheets are opened and read in step and the first unequal value decides
	 * by its toString order. A 2-column sheet sorts before any 3-column one; equal sheets give 0
	 * and any exception gives -1.
	 */
	Comparator<ISheet> SheetComparator = new Comparator<ISheet>(){
		public int compare(final ISheet source,final ISheet target){
			final int sLength = source.getColumnCnt();
			final int tLength = target.getColumnCnt();
			if(sLength != tLength)return sLength < tLength ? -1 : 1;
			final int sSize = source.getRecordCnt();
			final int tSize = target.getRecordCnt();
			if(sSize != tSize)return sSize < tSize ? -1 : 1;
			final String[] sNames = source.getParameterList();
			final String[] tNames = target.getParameterList();
			for(int i=0;i<sLength;i++){
				final String sName = sNames[i];
				final String tName = tNames[i];
				if(sName == null && tName == null)continue;
				if(sName == null || tName == null)return sName == null ? -1 : 1;
				if(!sName.equals(tName))return sName.compareTo(tName) < 0 ? -1 : 1;
			}
			try{
				// Opening changes each sheet's read state, so comparing is not free of side
				// effects.
				source.open();
				target.open();
				while(source.next() && target.next()){
					for(int i=0;i<sLength;i++){
						final String sName = sNames[i];
						final Object sObj = source.getObject(sName);
						// The source's names serve for both sheets, since the name check above
						// made them equal.
						final Object tObj = target.getObject(sName);
						if(sObj == null && tObj == null)continue;
						if(sObj == null || tObj == null)return sObj == null ? -1 : 1;
						if(!sObj.equals(tObj))return sObj.toString().compareTo(tObj.toString()) > 0 ? 1 : -1;
					}
				}
				return 0;
			}catch(final Throwable thw){
				return -1;
			}
		}
	};

	byte getCacheType();
	void initTable(final String ... columnNames) throws Exception;
	void initTable(final String[] columnNames,final int count) throws Exception;
	void initTable(final List<String> columnNames) throws Exception;
	/** 既に存在する場合は追加モードで開く、無ければ新規そして開きます。同じカラムを指定しなければならないのは当然です。
	 * @param columnNames
	 * @exception Exception
	 */
	void openAppend(final String ... columnNames) throws Exception;
	void openAppend(final String[] columnNames,final int count) throws Exception;
	void appendRecord(final Object ... values) throws IOException;
	void appendRecord(final Object[] values,final int count) throws IOException;
	void appendError(final String message) throws IOException;
	void endAppend() throws Exception;
	int getRecordCnt();
	int getColumnCnt();
}
