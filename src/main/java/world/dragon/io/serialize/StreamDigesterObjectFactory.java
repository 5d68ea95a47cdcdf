/*
 * Holds one replaceable factory that every static getter delegates to, so setFactory decides which
 * list, map, sheet and file types the serializers create. The built-in default ignores size hints
 * and returns ArrayList, ArrayMap, FileObject and, unless another type is asked for,
 * MemorySheetObject. convertMapToSheet builds a one-row sheet from a map.
 */
package world.dragon.io.serialize;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import world.dragon.lang.ExceptionGW;
import world.dragon.lang.ObjectFinalizer;
import world.dragon.lang.ResourceContext;
import world.dragon.util.ArrayMap;
import world.dragon.util.IFile;
import world.dragon.util.ISheet;
import world.dragon.util.MapDelegateSelector;
import world.dragon.util.StringUtils;

public abstract class StreamDigesterObjectFactory
{
	private static final StreamDigesterObjectFactory DEFAULT_FACTORY=new StreamDigesterObjectFactory()
	{
		protected List _getListInstance(int size){return new ArrayList();}
		protected Map _getMapInstance(int size){return new ArrayMap();}
		// Type 2 is the default; any other type code gives a SheetObject.
		protected ISheet _getSheetInstance(){return _getSheetInstance((byte)2);}
		protected ISheet _getSheetInstance(byte type)
		{
			switch(type)
			{
				case 2:return new MemorySheetObject();
				default:return new SheetObject();
			}
		}
		protected IFile _getFileInstance(){return new FileObject();}
	};
	private static StreamDigesterObjectFactory factory=DEFAULT_FACTORY;
	public static final void setFactory(StreamDigesterObjectFactory f)
	{factory=f;}
	public static final Map getMapInstance(int size){return factory._getMapInstance(size);}
	public static final List getListInstance(int size){return factory._getListInstance(size);}
	public static final ISheet getSheetInstance(byte type){return factory._getSheetInstance(type);}
	public static final ISheet getSheetInstance(){return factory._getSheetInstance();}
	public static final IFile getFileInstance(){return factory._getFileInstance();}
	/**
	 * If setFile fails, the partly built object is closed and the failure reported, and null is
	 * returned when reporting does not throw.
	 */
	public static final IFile getFileInstance(File target)
	{
		IFile file=null;
		try
		{
			file=factory._getFileInstance();
			file.setFile(target);
			return file;
		}
		catch(Throwable thw)
		{
			ObjectFinalizer.close(file);
			ExceptionGW.filterThrowable(-1,ResourceContext.getBundledMessage("resource.load.error",target.getPath()),thw);
			return null;
		}
	}

	protected abstract Map _getMapInstance(int size);
	protected abstract List _getListInstance(int size);
	protected abstract ISheet _getSheetInstance();
	protected abstract ISheet _getSheetInstance(byte type);
	protected abstract IFile _getFileInstance();
	/**
	 * Makes one column per key, in the order handlerMapHeader returns, and a single record of the
	 * matching values; a null map gives null. On failure the sheet is closed and null is returned
	 * after reporting.
	 */
	public static final ISheet convertMapToSheet(Map map)
	{
		if(map==null){return null;}
		ISheet sheet=null;
		int length=map.size();
		String[] headers=null;
		Object[] values=null;
		try
		{
			sheet=getSheetInstance();
			headers=MapDelegateSelector.handlerMapHeader(map);
			values=new Object[length];
			sheet.initTable(headers,length);
			for(int i=0;i<length;i++){values[i]=map.get(headers[i]);}
			sheet.appendRecord(values,length);
			sheet.endAppend();
			return sheet;
		}
		catch(Throwable thw)
		{
			ObjectFinalizer.close(sheet);
			ExceptionGW.filterThrowable(StringUtils.getSequenceMappedMessage("error.during.converting.map.to.sheet",String.valueOf(map)),thw);
			return null;
		}
	}
}
