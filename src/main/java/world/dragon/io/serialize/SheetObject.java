/*
 * Stores a table in a buffered random-access stream and replays it row by row. Writing starts with
 * initTable, or openAppend on a matching header, which lays down a placeholder record count, the
 * column count and the column names. Each record is then a TRUE marker plus one value per column,
 * or a FALSE marker plus an error message, and endAppend writes the real count at offset 0.
 * Reading starts with open or rewind, which parse that header, after which hasNext and next fill
 * the shared row map. serialize and deserialize move the whole buffer as one length-prefixed
 * block.
 */
package world.dragon.io.serialize;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import world.dragon.io.BufferedRandomAccessStream;
import world.dragon.io.BufferedRandomAccessStreamUtil;
import world.dragon.io.IOUtil;
import world.dragon.io.SerializeCodecs;
import world.dragon.lang.Constant;
import world.dragon.lang.DebugStack;
import world.dragon.lang.ExceptionGW;
import world.dragon.lang.ObjectFinalizer;
import world.dragon.lang.ResourceContext;
import world.dragon.lang.ThreadAttribute;
import world.dragon.logging.CommonLogGW;
import world.dragon.util.AbstractSheet;
import world.dragon.util.ArrayMap;
import world.dragon.util.BitsUtil;
import world.dragon.util.CommonConfigure;
import world.dragon.util.Descripter;
import world.dragon.util.ISheet;
import world.dragon.util.SequenceMap;
import world.dragon.util.StringUtils;

public final class SheetObject extends AbstractSheet
{
	private static final long serialVersionUID=-616316155853404203L;
	private static final boolean INNER_DEBUG=false;
	public static final int DEFAULT_DEPTH=4;
	/**
	 * Holds the whole encoded table, with out and in as its write and read views; the null checks
	 * in initTable, openAppend and rewind refuse a second writer or reader.
	 */
	transient BufferedRandomAccessStream stream=null;
	transient OutputStream out=null;
	transient InputStream in=null;
	protected int iColumnCount=0;
	protected int iRecordCount=0;
	/**
	 * Column names in header order; next stores each value under the name at the same index.
	 */
	transient String[] arrayColumnName=null;
	transient ArrayMap<String,Object> map;

	public boolean equals(Object obj)
	{
		if(obj instanceof ISheet){ return ISheet.SheetComparator.compare(this,(ISheet)obj)==0;}
		else{return false;}
	}
	public final byte getCacheType(){return 1;}

	/**
	 * Called by the constructor and again by readObject, because both transient fields come back
	 * null after Java deserialization.
	 */
	private final void initializeResource()
	{
		map=new ArrayMap<String,Object>();
		ObjectFinalizer.close(stream);
		stream=BufferedRandomAccessStream.getInstance(CommonConfigure.getInteger("sheet.object.default.limit"));
	}

	public String getTargetClassName(){return SheetObject.class.getName();}

	public SheetObject(){super(true);initializeResource();}

	public final int getColumnCnt()
	{
		return iColumnCount;
	}
	public final int getRecordCnt(){return iRecordCount;}
	public final int size(){return iRecordCount;}

	public void initTable(String ...header)throws Exception{initTable(header,header.length);}
	public final void initTable(List<String> header)throws Exception
	{initTable((String[])header.toArray(new String [header.size()]),header.size());}
	public final synchronized void initTable(String[] header,int length)throws Exception
	{
		StreamSerializer serializer=StreamSerializer.getSerializer();
		if(out!=null)
		{ExceptionGW.filterMessage(StringUtils.getSequenceMappedMessage("already.open.write.mode"));return;}
		// Resetting discards any earlier table, so the header always starts at offset 0, where
		// endAppend later writes the count.
		stream.reset();
		out=stream.getOutputStream();
		iColumnCount=length;
		if(arrayColumnName==null|| arrayColumnName.length!=length)
		{arrayColumnName=new String[length];}
		try{System.arraycopy(header,0,arrayColumnName,0,iColumnCount);}
		catch(Throwable thw){ExceptionGW.filterThrowable(StringUtils.getSequenceMappedMessage("header.copy.fail",Descripter.makeDescription(header),String.valueOf(iColumnCount)),thw);}
		SerializeCodecs.encodeInteger(-1,out);
		SerializeCodecs.encodeInteger(iColumnCount,out);
		for(int i=0;i<iColumnCount;i++){serializer.encode(out,arrayColumnName[i]);}
		// Records begin at this offset; descript reads from it without using the reader.
		bodyStartPoint=stream.getCurrentWritePoint();
		// Errors added while no writer was open are written here as error records, right after the
		// header.
		if(errorStack.size()>0)
		{
			for(String message:errorStack){appendError(message);}
			errorStack.clear();
		}
	}

	public void openAppend(String ...header)throws Exception{openAppend(header,header.length);}
	/**
	 * Reopens writing without resetting the buffer or rewriting the header, but only when the
	 * names match the stored ones in count and order.
	 */
	public void openAppend(String[] header,int length)throws Exception
	{
		if(out!=null)
		{ExceptionGW.filterMessage(StringUtils.getSequenceMappedMessage("already.open.write.mode"));return;}
		if(length!=iColumnCount)
		{
			ExceptionGW.filterMessage(StringUtils.getSequenceMappedMessage("different.header.size.cannot.append",String.valueOf(length),String.valueOf(iColumnCount)));
			return;
		}
		for(int i=0;i<length;i++)
		{
			if(!arrayColumnName[i].equals(header[i]))
			{
				ExceptionGW.filterMessage(StringUtils.getSequenceMappedMessage("different.header.index.cannot.append",arrayColumnName[i],header[i]));
				return;
			}
		}
		out=stream.getOutputStream();
	}
	public final void appendRecord(Object... record)throws IOException{appendRecord(record,record.length);}
	/**
	 * Writes TRUE and then exactly iColumnCount values; missing or null entries become
	 * Constant.BLANK_STRING and extras are ignored, so with three columns and {a, null} it writes
	 * TRUE, a, blank, blank.
	 */
	protected final void addRecord(Object[] record,int count)throws IOException
	{
		int i;
		if(out==null){ExceptionGW.filterMessage(StringUtils.getSequenceMappedMessage("init.table.first"));return;}
		Object value;
		StreamSerializer serializer=StreamSerializer.getSerializer();
		try
		{
			serializer.encode(out,Boolean.TRUE);
			for(i=0;i<iColumnCount;i++)
			{
				value=(i<count &&record[i]!=null)?record[i]:Constant.BLANK_STRING;
				serializer.encode(out,value);
				ObjectFinalizer._finalize(value);
			}
		}
		catch(Exception e){ExceptionGW.filterThrowable(StringUtils.getSequenceMappedMessage("append.recored.error"),e);return;}
		// The count only grows when every column was written without an exception.
		iRecordCount++;
	}

	final ArrayList<String> errorStack=new ArrayList<String>();
	/**
	 * An error record is a FALSE marker plus the message and counts as a record; with no writer
	 * open, the message is queued in errorStack instead.
	 */
	protected final void addError(String message)throws IOException
	{
		if(out==null){ errorStack.add(message);return;}
		StreamSerializer serializer=StreamSerializer.getSerializer();
		try
		{
			serializer.encode(out,Boolean.FALSE);
			serializer.encode(out,message);
		}
		catch(Exception e){ExceptionGW.filterThrowable(StringUtils.getSequenceMappedMessage("append.recored.error"),e);return;}
		iRecordCount++;
	}
	public synchronized void endAppend()throws Exception
	{
		// Pending errors make a one-column "error" table, and initTable then writes them out.
		if(errorStack.size()>0){initTable("error");}
		if(out==null){ExceptionGW.filterMessage(StringUtils.getSequenceMappedMessage("init.table.first"));return;}
		byte[] b=null;
		// The writer is closed and cleared even on failure, so initTable or openAppend can open it
		// again.
		try
		{
			b=ResourceContext.getByteArray(2);
			// Overwrites four bytes at offset 0 with the final count, replacing the -1 written by
			// initTable.
			BitsUtil.putInt(b,0,iRecordCount);
			BufferedRandomAccessStreamUtil.writeRandomPosition(stream,0L,b,0,4);
		}
		finally{ResourceContext.recycleByteArray(b);ObjectFinalizer.close(out);out=null;}
	}

	private long bodyStartPoint=-1L;
	private int iRecordIndex=0;

	public void open()throws IOException{rewind();}
	String rewindStack=null;
	static
	{
		// Registers the buffer limit setting that initializeResource reads, with a default of 25.
		CommonConfigure.regist("sheet.object.default.limit","25","sheet.object.default.limit.desc");
	}
	/**
	 * Reloads the record count, column count and names from offset 0, so these fields reflect the
	 * stored header. A call while reading is still open is reported and ignored.
	 */
	public void rewind()throws IOException
	{
		if(in!=null){ExceptionGW.filterMessage(StringUtils.getSequenceMappedMessage("already.open.read.mode",rewindStack));return;}
		StreamSerializer serializer=StreamSerializer.getSerializer();
		ObjectFinalizer.finalizeMap(map);
		stream.setReadPoint(0L);
		in=stream.getInputStream();
		iRecordCount=SerializeCodecs.decodeInteger(in);
		// A negative count means endAppend never replaced the placeholder, so reading does not
		// start.
		if(iRecordCount<0){ExceptionGW.filterMessage(StringUtils.getSequenceMappedMessage("negative.column.count",String.valueOf(iRecordCount)));return;}
		iColumnCount=SerializeCodecs.decodeInteger(in);
		if(arrayColumnName==null|| arrayColumnName.length!=iColumnCount)
		{arrayColumnName=new String[iColumnCount];}
		for(int i=0;i<iColumnCount;i++){arrayColumnName[i]=(String)serializer.decode(in);}
		bodyStartPoint=stream.getCurrentReadPoint();
		iRecordIndex=0;
	}
	public int getParameterLength(){return getColumnCnt();}
	public String[] getParameterList(){return arrayColumnName;}
	public boolean hasNext()throws IOException
	{ 
		if(in==null){ return false;}
		// Running out of bytes closes the reader, so a later rewind works without an explicit
		// endRead.
		if(in.available()<1){endRead();return false;}
		return true;
	}
	/**
	 * A data record stores each column under its name, with null turned into
	 * Constant.BLANK_STRING, and removes ERROR_INDEX. An error record stores the message under
	 * ERROR_INDEX. The caller's map, if not null, gets the same entries.
	 */
	public boolean next(Map _map)throws IOException
	{
		if(!hasNext()){return false;}
		StreamSerializer serializer=StreamSerializer.getSerializer();
		Object obj=serializer.decode(in);
		// Every record must start with a Boolean marker; anything else means the reader is out of
		// step with the layout.
		if(!(obj instanceof Boolean))
		{ExceptionGW.filterMessage(StringUtils.getSequenceMappedMessage("protocol.broken.unexpected.object.return",obj.getClass().getName()));return false;}
		ObjectFinalizer.finalizeMap(map);
		Boolean bool=(Boolean)obj;
		if(bool)
		{
			map.remove(ERROR_INDEX);
			if(_map!=null){_map.remove(ERROR_INDEX);}
			for(int i=0;i<iColumnCount;i++)
			{
				obj=serializer.decode(in);
				map.put(arrayColumnName[i],obj==null?Constant.BLANK_STRING:obj);
				if(_map!=null){_map.put(arrayColumnName[i],obj==null?Constant.BLANK_STRING:obj);}
			}
		}
		else
		{
			obj=serializer.decode(in);
			map.put(ERROR_INDEX,obj);
			if(_map!=null){_map.put(ERROR_INDEX,obj);}
		}
		iRecordIndex++;
		return true;
	}
	public SequenceMap<String,Object> getCurrentAsMap(){return map.getGhostMap();}
	public void endRead(){ObjectFinalizer.close(in);in=null;}

	public boolean containKey(String key){return map.containsKey(key);}

	public final Object getObject(String key,Object dfault)
	{Object tmp=map.get(key);return tmp==null?dfault:tmp;}

	protected final Object removeObjectDel(String key){return map.remove(key);}
	protected void setObjectDel(String key,Object value,boolean dupe)
	{
		// Existing keys are kept unless dupe is true.
		if(map.containsKey(key)&& !dupe){return;}
		map.put(key,value);
	}
	/**
	 * Example: after two next calls on a five-record sheet this starts with "[record:2/5".
	 */
	public final void generateCurrentRecord(int indent,StringBuffer buffer)
	throws IOException
	{
		String[] names=getParameterList();
		int length=getParameterLength();
		Descripter.makeIndent(buffer,indent);
		buffer.append("[record:");
		buffer.append(String.valueOf(iRecordIndex));
		buffer.append('/');
		buffer.append(String.valueOf(iRecordCount));
		for(int i=0;i<length;i++)
		{
			buffer.append(Constant.NEW_LINE_SEQUENCE);
			Descripter.generateMapEntryDescription(buffer,indent+1,names[i],getObject(names[i]));
		}
		buffer.append(']');
	}
	/**
	 * Decodes records straight from the buffer through a DummyInputStream starting at
	 * bodyStartPoint, leaving the reader and the row map untouched. Output stops at
	 * DEFAULT_DESCRIPTION_LIMIT records unless the thread's DESCRIPTION_POLICY attribute is set.
	 */
	public final void descript(StringBuffer buffer,int depth)
	{
		boolean pathFlag=ThreadAttribute.getBooleanAttribute(Descripter.DESCRIPTION_POLICY);
		int patchCount=Math.min(size(),pathFlag?Integer.MAX_VALUE:Descripter.DEFAULT_DESCRIPTION_LIMIT);
		int columnCount=iColumnCount;
		Descripter.makeIndent(buffer,depth);buffer.append("[Sheet");
		buffer.append(':');buffer.append(String.valueOf(size()));
		buffer.append(']');
		StreamSerializer serializer=StreamSerializer.getSerializer();
		if(stream!=null)
		{
			DummyInputStream dummy=null;
			try
			{
				dummy=new DummyInputStream(stream,bodyStartPoint);
				Object obj=null;
				int i=0;
				Boolean bool=null;
				record:
				while(i<patchCount)
				{
					buffer.append(Constant.NEW_LINE_SEQUENCE);
					Descripter.makeIndent(buffer,depth);buffer.append("record:");
					buffer.append(String.valueOf(i));
					obj=serializer.decode(dummy);
					if(obj instanceof Boolean)
					{
						bool=(Boolean)obj;
						if(bool)
						{
							for(int j=0;j<columnCount;j++)
							{
								buffer.append(Constant.NEW_LINE_SEQUENCE);
								obj=null;
								try
								{
									obj=serializer.decode(dummy);
									Descripter.generateMapEntryDescription(buffer,depth+1,arrayColumnName[j],obj);
								}
								finally{ObjectFinalizer._finalize(obj);}
							}
						}
						else
						{
							buffer.append(Constant.NEW_LINE_SEQUENCE);
							obj=null;
							try
							{
								obj=serializer.decode(dummy);
								Descripter.generateDescription(buffer,depth+1,obj);
							}
							finally{ObjectFinalizer._finalize(obj);}
						}
					}
					else if(obj==null)
					{
						// A broken marker leaves later bytes unaligned, so the message is appended
						// and the loop stops.
						buffer.append(StringUtils.getSequenceMappedMessage("protocol.broken.null.object.return",DebugStack.make("invalid header")));
						break record;
					}
					else
					{
						buffer.append(StringUtils.getSequenceMappedMessage("protocol.broken.unexpected.object.return",obj.getClass().getName(),DebugStack.make("invalid header")));
						break record;
					}
					i++;
				}
				return;
			}
			catch(Throwable thw)
			{
				buffer.append(Constant.NEW_LINE_SEQUENCE);
				Descripter.generateDescription(buffer,depth+1,thw);
				return;
			}
			finally{ObjectFinalizer.close(dummy);}
		}
		else
		{
			buffer.append("WARN stream is null");
		}
	}

	/**
	 * Reads the buffer by sampling at its own absolute position, which it advances by the number
	 * of bytes returned.
	 */
	private static class DummyInputStream extends InputStream
	{
		final BufferedRandomAccessStream source;
		final byte[] single=new byte[1];
		long currentPoint=-1L;
		DummyInputStream(BufferedRandomAccessStream sourceStream,long startPoint){source=sourceStream;currentPoint=startPoint;}
		public int read()throws IOException
		{
			BufferedRandomAccessStreamUtil.sampling(source,currentPoint,single,0,1);
			currentPoint+=1;
			return single[0]&0xFF;
		}
		public int read(byte[] b,int off,int len)throws IOException
		{
			int size=BufferedRandomAccessStreamUtil.sampling(source,currentPoint,b,off,len);
			currentPoint+=size;
			return size;
		}
	}
	protected final void innerClose(){endRead();ObjectFinalizer.close(stream);stream=null;ObjectFinalizer.finalizeMap(map);map=null;}
	/**
	 * Expects the format serialize writes: a long size, then exactly that many bytes copied into
	 * the reset buffer. A size of zero gives an empty sheet. open then parses the header and
	 * endRead closes it again, so the names and counts are loaded but no row is read.
	 */
	public void deserialize(InputStream inStream)throws IOException
	{
		long totalSize=SerializeCodecs.decodeLong(inStream);
		if(totalSize==0)
		{
			iColumnCount=0;iRecordCount=0;arrayColumnName=new String[0];
			return;
		}
		try{stream.reset();out=stream.getOutputStream();IOUtil.copyStreamFixedLength(inStream,out,totalSize);}
		finally{ObjectFinalizer.close(out);out=null;}
		try{open();}
		finally{endRead();}
	}
	/**
	 * Writes the buffer size as a long, then the raw bytes; an empty buffer writes only 0. The
	 * read point is restored afterwards, and a reader is opened and closed here only if none was
	 * open.
	 */
	public void serialize(OutputStream outStream)throws IOException
	{
		boolean openStream=false;
		long beforeReadPoint=-1L;
		try
		{
			long length=stream.getBufferSize();
			SerializeCodecs.encodeLong(length,outStream);
			if(length==0){CommonLogGW.warn(ResourceContext.getBundledMessage("empty.sheet.serialize.detected"));return;}
			beforeReadPoint=stream.getCurrentReadPoint();
			stream.setReadPoint(0L);
			if(in==null){openStream=true;in=stream.getInputStream();}
			IOUtil.copyStreamFixedLength(in,outStream,length);
		}
		finally{stream.setReadPoint(beforeReadPoint);if(openStream){ObjectFinalizer.close(in);in=null;}}
	}
	private void writeObject(ObjectOutputStream s)throws IOException
	{s.defaultWriteObject();serialize(s);checkFinalize=false;}
	/**
	 * The map and buffer must be rebuilt before deserialize can copy the bytes into them.
	 */
	private void readObject(ObjectInputStream s)
			throws IOException, ClassNotFoundException
	{
		s.defaultReadObject();
		initializeResource();
		deserialize(s);
	}
}
