/*
 * Converts ISheet tables to and from XML with one rec element per row and one col element per
 * column value. Writing opens the sheet, advances with next, and writes each error row as a
 * status="error" record holding the error text in CDATA; only the first non-error record carries
 * column_name attributes. Reading takes column names from the first non-error record, initialises
 * the sheet from them, appends each record's decoded values and finishes with endAppend. Both
 * directions register the sheet with SerialCycleIndicator, release it in finally, and report other
 * failures as XMLDigestFailException code 4.
 */
package world.dragon.common.digest.xml.primitive;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import world.dragon.common.digest.xml.XMLDigestCodecFactory;
import world.dragon.common.digest.xml.XMLDigestFailException;
import world.dragon.common.digest.xml.XMLSerializerDelegator;
import world.dragon.io.SerialCycleIndicator;
import world.dragon.io.serialize.StreamDigesterObjectFactory;
import world.dragon.lang.Constant;
import world.dragon.lang.ObjectFinalizer;
import world.dragon.lang.ResourceContext;
import world.dragon.util.ISelector;
import world.dragon.util.ISheet;
import world.dragon.util.StringUtils;
import world.dragon.util.xml.XMLUtil;

/**
 * シート型変換クラス。
 */
public final class TableXMLCodec
	extends AbstractStructCodec{
	
	/** 型名指定値。 */
	public static final String TYPE_VALUE = "sheet";
	
	/** レコード要素名。 */
	public static final String RECORD_ELEMENT_NAME = "rec";
	
	/** レコードステータス属性名。 */
	public static final String RECORD_STATUS_NAME = "status";
	
	/** カラム要素名。 */
	public static final String COLUMN_ELEMENT_NAME = "col";
	
	/** カラム名属性名。 */
	public static final String COLUMN_NAME_ATTR_NAME = "column_name";
	
	/**
	 * コンストラクタ。
	 */
	public TableXMLCodec(){
		// Maps the ISheet interface, so implementing classes are matched through the interface
		// table; no alias is given.
		super( TYPE_VALUE, new Class[]{ ISheet.class } );
	}
	
	/** {@inheritDoc} */
	@Override
	protected final boolean isMustConvert( final Node xml ){
		return XMLUtil.getAttribute(
		 xml, TYPE_INDEX, Constant.BLANK_STRING )
		  .equalsIgnoreCase( TYPE_VALUE );
	}
	
	/** {@inheritDoc} */
	@Override
	protected final void append( final Element root, final Object target )
	 throws XMLDigestFailException{
		final ISheet sheet = (ISheet) target;
		boolean create = false;
		// Column names are written only on the first data record; error records leave this flag
		// set.
		boolean appendHead = true;
		final Document document = root.getOwnerDocument();
		try{
			create = SerialCycleIndicator.registIndicator( sheet );
			// open must precede next; an empty sheet returns at once with only the type attribute
			// on root, and finally still calls endRead.
			sheet.open();
			if( sheet.next() == false ){
				return;
			}
			// Header names and count are read once, after the first next, and reused for every
			// row.
			final String[] headerArray = sheet.getParameterList();
			final int headLength = sheet.getParameterLength();
			while( true ){
				final Element record =
				 document.createElement( RECORD_ELEMENT_NAME );
				// A non-null value under ERROR_INDEX marks an error row, whose text replaces the
				// columns.
				final Object errorRecord =
				 sheet.getObject( ISelector.ERROR_INDEX );
				if( errorRecord != null ){
					record.setAttribute( RECORD_STATUS_NAME, "error" );
					record.appendChild(
					 document.createCDATASection( String.valueOf( errorRecord ) ) );
				}else{
					appendRecord( record, sheet, headerArray, headLength, appendHead );
					appendHead = false;
				}
				root.appendChild( record );
				// The first next already placed the cursor on a row, so the loop tests next only
				// after writing.
				if( sheet.next() == false ){
					break;
				}
			}
		}catch( final Throwable thw ){
			// Every Throwable, including an XMLDigestFailException raised while writing a column,
			// is rewrapped with code 4.
			throw new XMLDigestFailException( 4,
			 StringUtils.getSequenceMappedMessage( "table.convert.error" ), thw );
		}finally{
			// endRead runs even when open or next failed.
			sheet.endRead();
			if( create ){
				SerialCycleIndicator.removeStruct( sheet );
			}else{
				SerialCycleIndicator.removeIndicator( sheet );
			}
		}
	}
	
	/**
	 * Reads each column by name in header order, so col elements follow headerArray; column_name
	 * is set only when appendHead is true.
	 */
	private final void appendRecord( final Element record, final ISheet sheet, final String[] headerArray,
	 final int headLength, final boolean appendHead )
	 throws XMLDigestFailException{
		for( int index = 0; index < headLength; ++index ){
			final String columnName = headerArray[ index ];
			final Object value = sheet.getObject( columnName );
			final Element column = XMLSerializerDelegator.appendNamedElement(
			 record, COLUMN_ELEMENT_NAME, SerialCycleIndicator.filterUnknownObject( value ) );
			if( appendHead ){
				column.setAttribute( COLUMN_NAME_ATTR_NAME, columnName );
			}
		}
	}
	
	/** {@inheritDoc} */
	@Override
	protected final Object convert( final List<Element> xml )
	 throws XMLDigestFailException{
		final int length = xml.size();
		ISheet sheet = null;
		List<Element> list = null;
		boolean create = false;
		try{
			// A scratch list from ResourceContext, cleared before each record and handed back in
			// finally.
			list = ResourceContext.getList();
			sheet = StreamDigesterObjectFactory.getSheetInstance();
			create = SerialCycleIndicator.registIndicator( sheet );
			int columnSize = 0;
			boolean headerAppend = false;
			String[] headerArray = null;
			Object[] columns = null;
			for( int index = 0; index < length; ++index ){
				final Element record = xml.get( index );
				final String status = StringUtils.trim(
				 record.getAttribute( RECORD_STATUS_NAME ) );
				// Error records go to appendError with their text and never count as the header
				// record.
				if( status.equalsIgnoreCase( "error" ) ){
					sheet.appendError( XMLUtil.getStringValue( record ) );
					continue;
				}
				list.clear();
				XMLUtil.extractChildElement( record, list );
				// The first non-error record fixes column count and names; later records use the
				// same count, so extra col children are ignored and fewer raise
				// IndexOutOfBoundsException, wrapped with code 4.
				if( ( headerArray == null ) || ( columns == null ) ){
					columnSize = list.size();
					headerArray = new String[ columnSize ];
					columns = new Object[ columnSize ];
					for( int jndex = 0; jndex < columnSize; ++jndex ){
						final Element column = list.get( jndex );
						// Names come from column_name attributes, which append writes only on the
						// first data record.
						headerArray[ jndex ] = column.getAttribute( COLUMN_NAME_ATTR_NAME );
					}
					sheet.initTable( headerArray, columnSize );
					headerAppend = true;
				}
				// The same columns array is refilled for each record and passed to appendRecord
				// with columnSize.
				for( int jndex = 0; jndex < columnSize; ++jndex ){
					final Object column =
					 XMLDigestCodecFactory.getFactory().decode( null, list.get( jndex ) );
					columns[ jndex ] = SerialCycleIndicator.revertUnknownObject( column );
				}
				sheet.appendRecord( columns, columnSize );
			}
			// With no non-error record the sheet is still initialised, through initTable("_").
			if( headerAppend == false ){
				sheet.initTable( "_" );
			}
			sheet.endAppend();
		}catch( final Throwable thw ){
			// On failure the sheet is closed first; an XMLDigestFailException passes through
			// unchanged and anything else is wrapped with code 4.
			ObjectFinalizer.close( sheet );
			if( thw instanceof XMLDigestFailException ){
				throw ( (XMLDigestFailException) thw );
			}else{
				throw new XMLDigestFailException( 4, thw );
			}
		}finally{
			// The scratch list is handed back and the sheet's registration removed on every path.
			ResourceContext.recycleList( list );
			if( create ){
				SerialCycleIndicator.removeStruct( sheet );
			}else{
				SerialCycleIndicator.removeIndicator( sheet );
			}
		}
		return sheet;
	}
}
