/*
 * Keeps a whole table in memory. initTable fixes the column names, and addRecord and addError
 * append either a padded Object[] row or a String error message to one list. A cursor driven by
 * open, hasNext and next copies the current row into a shared ArrayMap keyed by column name.
 * filterEncode and filterDecode write and read the table as a leading long, the record and column
 * counts, the column names, then for each record a boolean flag followed by the row values or the
 * error text. Java serialization reaches the same format through writeObject and readObject.
 */
package world.dragon.io.serialize;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import world.dragon.io.SerializeCodecs;
import world.dragon.io.StreamSerializable;
import world.dragon.lang.Constant;
import world.dragon.lang.ExceptionGW;
import world.dragon.lang.ObjectFinalizer;
import world.dragon.lang.ThreadAttribute;
import world.dragon.util.AbstractSheet;
import world.dragon.util.ArrayMap;
import world.dragon.util.Descripter;
import world.dragon.util.ISheet;
import world.dragon.util.SequenceMap;
import world.dragon.util.StringUtils;
import world.dragon.util.TypeConvertUtil;

/**
 * 纯内存型table 记录的缓存，不支持超 Integer.MAX_VALUE 条记录的读写操作
 *
 */
@SuppressWarnings("unchecked")
public final class MemorySheetObject extends AbstractSheet implements
		StreamSerializable.FilteredStreamSerializable {

	private static final long serialVersionUID = 8760524176072599012L;

	/**
	 * Number of columns; getRecord, encoding and the cursor read only this many values from each
	 * row, even when a row array is longer.
	 */
	protected int iColumnCount = 0;
	protected int iRecordCount = 0;

	// data-encoding

	protected transient String[] arrayColumnName = null;
	/**
	 * Each element is either an Object[] row or a String error message, and the String type is
	 * what marks an error record everywhere below; being transient, it travels in Java
	 * serialization only through writeObject and readObject.
	 */
	protected transient ArrayList<Object> records = new ArrayList();

	public MemorySheetObject() {
		super(true);
	}

	public boolean equals(Object obj) {
		// Any ISheet that ISheet.SheetComparator ranks as equal counts as equal, not only another
		// MemorySheetObject.
		if (obj instanceof ISheet)
			return ISheet.SheetComparator.compare(this, (ISheet) obj) == 0;
		return false;
	}

	@Override
	public final byte getCacheType() {
		return 2;
	}

	@Override
	public String getTargetClassName() {
		return MemorySheetObject.class.getName();
	}

	public final int getColumnCnt() {
		return iColumnCount;
	}

	public final int getRecordCnt() {
		return records.size();
	}

	@Override
	public final int size() {
		return records.size();
	}

	@Override
	public void initTable(String... header) throws Exception {
		initTable(header, header.length);
	}

	public final void initTable(List<String> header) throws Exception {
		initTable((String[]) header.toArray(new String[header.size()]),
				header.size());
	}

	/**
	 * Sets the column count before copying, and reuses the existing name array when its length
	 * already equals len.
	 */
	public final synchronized void initTable(String[] header, int len)
			throws Exception {
		iColumnCount = len;

		if (arrayColumnName == null || arrayColumnName.length != len) {
			arrayColumnName = new String[len];
		}
		try {
			// If header holds fewer than len entries the copy throws, and the failure goes to
			// ExceptionGW.filterThrowable with a description of the header and the count.
			System.arraycopy(header, 0, arrayColumnName, 0, iColumnCount);
		} catch (Throwable thw) {
			ExceptionGW.filterThrowable(StringUtils.getSequenceMappedMessage(
					"header.copy.fail", Descripter.makeDescription(header),
					String.valueOf(iColumnCount)), thw);
		}
	}

	@Override
	public void openAppend(String... header) throws Exception {
		openAppend(header, header.length);
	}

	@Override
	public void openAppend(String[] header, int len) throws Exception {
		// Appending only checks that the header matches the current columns in count and in order;
		// existing records are kept.
		if (len != iColumnCount) {
			ExceptionGW
					.filterMessage(StringUtils.getSequenceMappedMessage(
							"different.header.size.cannot.append",
							String.valueOf(len), String.valueOf(iColumnCount)));
			return;
		}

		for (int i = 0; i < len; i++) {
			if (!arrayColumnName[i].equals(header[i])) {
				ExceptionGW
						.filterMessage(StringUtils.getSequenceMappedMessage(
								"different.header.index.cannot.append",
								arrayColumnName[i], header[i]));
				return;
			}
		}
	}

	// data write

	public final void appendRecord(Object... record) throws IOException {
		appendRecord(record, record.length);
	}

	@Override
	protected final void addRecord(Object[] record, int len) throws IOException {
		try {
			// The row is at least iColumnCount wide and missing cells become blank strings; e.g.
			// with 3 columns a record of 2 values becomes [v0, v1, BLANK_STRING], while a record
			// of 5 values keeps all 5 but only the first 3 are ever read.
			Object[] cache = new Object[Math.max(len, iColumnCount)];
			System.arraycopy(record, 0, cache, 0, len);
			Arrays.fill(cache, len, cache.length, Constant.BLANK_STRING);
			records.add(cache);
		} finally {
			resetDescription();
		}
	}

	@Override
	protected final void addError(String errorMessage) throws IOException {
		try {
			// An error is stored as a bare String, which readers tell apart from Object[] rows by
			// its type.
			records.add(errorMessage);
		} finally {
			resetDescription();
		}
	}

	@Override
	public synchronized void endAppend() throws Exception {
		// do nothing
	}

	// data read

	/** 查看当前位置记录的索引位置 */
	transient int readIndex = -1;
	/**
	 * One map is shared by the cursor and the key accessors, and next overwrites its column
	 * entries for each row; pass your own map to next to keep a row's values.
	 */
	transient ArrayMap<String, Object> map;

	private final synchronized ArrayMap<String, Object> getMap() {
		if (map == null)
			map = new ArrayMap<String, Object>();
		return map;
	}

	@Override
	public void open() throws IOException {
		rewind();
	}

	@Override
	public void rewind() throws IOException {
		// Index 0 puts the cursor at the first record; -1, set by endRead, means not open and
		// makes hasNext throw.
		readIndex = 0;
	}

	@Override
	public int getParameterLength() {
		return getColumnCnt();
	}

	@Override
	public String[] getParameterList() {
		return arrayColumnName;
	}

	@Override
	public boolean hasNext() throws IOException {
		if (readIndex < 0) {
			// hasNext, and so next, needs open or rewind first.
			throw new RuntimeException("open first");
		}

		return readIndex < records.size();
	}

	@Override
	public SequenceMap<String, Object> getCurrentAsMap() {
		return getMap().getGhostMap();
	}

	@Override
	public void endRead() {
		readIndex = -1;
	}

	@Override
	public boolean containKey(String key) {
		return getMap().containsKey(key);
	}

	@Override
	public final Object getObject(String key, Object initialize_object) {
		Object obj = getMap().get(key);
		// generateRecordDescription stores null cells as blank strings, so the default is returned
		// only for keys absent from the map.
		return obj == null ? initialize_object : obj;
	}

	@Override
	protected final Object removeObjectDel(String key) {
		return getMap().remove(key);
	}

	@Override
	protected void setObjectDel(String key, Object object, boolean flag) {
		// With flag false an existing key keeps its value; with true it is overwritten.
		if (getMap().containsKey(key) && !flag)
			return;
		getMap().put(key, object);
	}

	@Override
	public boolean next(Map _map) throws IOException {
		if (!hasNext())
			return false;

		// Describes the record at readIndex and then advances; e.g. after open, the first next
		// fills the map from record 0 and leaves readIndex at 1.
		generateRecordDescription(readIndex++, getMap());
		if (_map != null)
			_map.putAll(getMap());

		return true;
	}

	public final Object[] getRecord(int idx) {
		// Error records give null instead of an array; a row gives a new array of its first
		// iColumnCount values, so changing it leaves the stored row unchanged.
		Object object = records.get(idx);
		if (object instanceof String) {
			return null;
		}
		Object[] out = new Object[iColumnCount];
		for (int i = 0; i < iColumnCount; i++) {
			out[i] = Array.get(object, i);
		}
		return out;
	}

	public final ArrayList<Object> getRecords() {
		// Returns the live list, so changes by the caller act on the table directly.
		return records;
	}

	public final void truncateRecords() {
		records.clear();
	}

	// / description

	private final void generateRecordDescription(int idx,
			Map<String, Object> cache) {
		if (cache == null)
			throw new RuntimeException("target map is null");

		// An error record clears the map and leaves only ERROR_INDEX; a normal row removes
		// ERROR_INDEX and overwrites each column key, mapping null cells to blank strings, while
		// other keys already in the map stay.
		Object object = records.get(idx);
		if (object instanceof String) {
			cache.clear();
			cache.put(ERROR_INDEX, object.toString());
		} else {
			cache.remove(ERROR_INDEX);
			Object o;
			for (int i = 0; i < iColumnCount; i++) {
				o = Array.get(object, i);
				cache.put(arrayColumnName[i],
						(o == null ? Constant.BLANK_STRING : o));
			}
		}
	}

	@Override
	public final void generateCurrentRecord(int tab, StringBuffer target)
			throws IOException {
		final String[] header = getParameterList();
		final int iLen = getParameterLength();
		Descripter.makeIndent(target, tab);

		target.append("[record:");
		target.append(String.valueOf(readIndex)); // rIndex
		target.append('/');
		target.append(String.valueOf(iRecordCount)); // rCount

		for (int i = 0; i < iLen; i++) {
			target.append(Constant.NEW_LINE_CHARS);
			Descripter.generateMapEntryDescription(target, tab + 1, header[i],
					getObject(header[i]));
		}

		target.append(']');
	}

	@Override
	public final void descript(StringBuffer target, int tab) {

		// Every record is printed only when the thread's description policy attribute is true;
		// otherwise at most DEFAULT_DESCRIPTION_LIMIT records appear.
		boolean doMassive = ThreadAttribute
				.getBooleanAttribute(Descripter.DESCRIPTION_POLICY);

		int loop = Math.min(this.size(),
				doMassive ? Integer.MAX_VALUE
						: Descripter.DEFAULT_DESCRIPTION_LIMIT);

		int col = iColumnCount;

		if (tab > 0) {
			target.append(Constant.NEW_LINE_CHARS);
			Descripter.makeIndent(target, tab);
		}

		target.append("[MemorySheet");
		target.append(':');
		target.append(String.valueOf(this.size()));
		target.append(']');

		try {
			// A fresh map leaves the cursor's shared map untouched while describing.
			ArrayMap<String, Object> nmap = new ArrayMap<String, Object>();
			String k;
			Object o;
			for (int j = 0; j < loop;) {
				target.append(Constant.NEW_LINE_CHARS);
				generateRecordDescription(j++, nmap);
				Descripter.makeIndent(target, tab);

				target.append("record:");

				// j was already incremented, so records are numbered from 1.
				target.append(String.valueOf(j));

				// A row has no ERROR_INDEX entry; an error record has only that entry, which is
				// printed by itself.
				if ((o = nmap.get(ERROR_INDEX)) == null) {
					// not exception
					for (int i = 0; i < col; i++) {
						target.append(Constant.NEW_LINE_CHARS);
						k = arrayColumnName[i];
						o = nmap.get(k);
						Descripter.generateMapEntryDescription(target, tab + 1,
								k, o);
					}
				} else {
					target.append(Constant.NEW_LINE_CHARS);
					Descripter.generateDescription(target, tab + 1, o);
				}
			}
		} catch (Throwable thw) {
			// Any failure while describing is appended to the output instead of propagating.
			target.append(Constant.NEW_LINE_CHARS);
			Descripter.generateDescription(target, tab + 1, thw);

		}
	}

	@Override
	protected final void innerClose() {
		endRead();
		ObjectFinalizer.finalizeMap(map);
		map = null;

		ObjectFinalizer._finalize(records);
	}


	@Override
	public final void filterEncode(OutputStream out) throws IOException {

		// A leading long 0 that filterDecode reads and discards; both methods must keep it for
		// their layouts to line up.
		SerializeCodecs.encodeLong(0, out);

		final StreamSerializer serializer = StreamSerializer.getSerializer();

		// Example layout for columns a and b, one row [1, "y"] and one error "x": long 0, int 2,
		// int 2, "a", "b", true, 1, "y", false, "x".
		int len = records.size();
		SerializeCodecs.encodeInteger(len, out);

		int colsize = iColumnCount;
		SerializeCodecs.encodeInteger(colsize, out);

		// 1.write columns
		for (int i = 0; i < colsize; i++) {
			// Column names and cell values go through the StreamSerializer; only the leading long
			// and the two counts are written with raw codecs.
			serializer.encode(out, arrayColumnName[i]);
		}

		// 2.write-records
		Object o;
		Object column;
		for (int i = 0; i < len; i++) {
			o = records.get(i);
			if (o instanceof String) {
				// not normalRecord

				serializer.encode(out, false); // error-record flag

				serializer.encode(out, o.toString());
			} else {

				serializer.encode(out, true); // normal-record flag

				for (int j = 0; j < colsize; j++) {
					column = Array.get(o, j);
					serializer.encode(out, column);
				}

			}
		}
	}

	@Override
	public void serialize(OutputStream out) throws IOException {
		filterEncode(out);
	}

	@Override
	public final void filterDecode(InputStream in) throws IOException {
		final StreamSerializer serializer = StreamSerializer.getSerializer();

		// Reads and discards the leading long written by filterEncode.
		SerializeCodecs.decodeLong(in);

		int len = SerializeCodecs.decodeInteger(in);
		int colsize = SerializeCodecs.decodeInteger(in);

		// Replaces the column names; String.valueOf turns a decoded null name into the text
		// "null".
		arrayColumnName = new String[colsize];

		// 1.decode-columns
		for (int i = 0; i < colsize; i++) {
			arrayColumnName[i] = String.valueOf(serializer.decode(in));
		}
		this.iColumnCount = colsize;

		// records is transient, so it is null when this runs from readObject and must be created
		// here; otherwise decoded records are appended after any already held.
		if (records == null) {
			records = new ArrayList<Object>();
		}

		Object o;
		Object[] m;
		Boolean bl;
		String er;
		for (int i = 0; i < len; i++) {
			// The flag is unboxed in the test below; true reads colsize values into a new row,
			// false reads one error message.
			bl = TypeConvertUtil.getBoolean(serializer.decode(in));

			if (bl) {
				m = new Object[colsize];
				for (int j = 0; j < colsize; j++) {
					o = serializer.decode(in);
					m[j] = o;
				}
				records.add(m);
			} else {
				er = String.valueOf(serializer.decode(in));
				records.add(er);
			}
		}
	}

	@Override
	public final void deserialize(InputStream in) throws IOException {
		filterDecode(in);
	}


	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		// After the default fields, the transient names and records are written through
		// StreamSerializable.GZIP, which readObject reads back the same way.
		StreamSerializable.GZIP.serialize(this, out);
		// 单次序列化
		checkFinalize = false;
	}

	private void readObject(ObjectInputStream in) throws IOException,
			ClassNotFoundException {
		in.defaultReadObject();
		StreamSerializable.GZIP.deserialize(this, in);
		// Runs only after the GZIP data is read, so the table is complete when initialize is
		// called.
		initialize(true);
	}
}
