/*
 * Converts Map values to and from XML where each entry becomes an entry element holding a key
 * child and a value child. Writing walks a SequenceMap by index, or any other Map through its
 * entry set, and hands each key and value to XMLSerializerDelegator. Reading builds an ArrayMap
 * from a list of entry elements, decoding keys and values through the codec factory. Both
 * directions register the map with SerialCycleIndicator before recursing and undo that
 * registration in a finally block however the walk ends.
 */
package world.dragon.common.digest.xml.primitive;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import world.dragon.common.digest.xml.XMLDigestCodecFactory;
import world.dragon.common.digest.xml.XMLDigestFailException;
import world.dragon.common.digest.xml.XMLSerializerDelegator;
import world.dragon.io.SerialCycleIndicator;
import world.dragon.lang.Constant;
import world.dragon.util.ArrayMap;
import world.dragon.util.SequenceMap;
import world.dragon.util.xml.XMLUtil;

/**
 * Map型変換クラス。
 */
public final class MapXMLDecoder extends AbstractStructCodec{
	
	/** 型名指定値。 */
	public static final String TYPE_VALUE = "map";
	
	/** エントリ要素名。 */
	public static final String ENTRY_ELEMENT_NAME = "entry";
	
	/** キー要素名。 */
	public static final String KEY_ELEMENT_NAME = "key";
	
	/** バリュー要素名。 */
	public static final String VALUE_ELEMENT_NAME = "value";
	
	/**
	 * コンストラクタ。
	 */
	public MapXMLDecoder(){
		// Accepts "seq-map" as an alias of "map" when reading; Map.class is an interface, so
		// PrimitiveMasterXMLCodec files it in its interface table.
		super( TYPE_VALUE, new String[]{ "seq-map" },
		new Class[]{ Map.class } );
	}
	
	/**
	 * type属性がmapの場合に変換対象とする。
	 */
	@Override
	protected final boolean isMustConvert( final Node xml ){
		// A missing type attribute gives the supplied default instead of null, so equalsIgnoreCase
		// can be called; case is ignored, so "Map" matches too.
		return XMLUtil.getAttribute( xml, TYPE_INDEX, Constant.BLANK_STRING )
		.equalsIgnoreCase( TYPE_VALUE );
	}
	
	/** {@inheritDoc} */
	@Override
	protected void append( final Element parent, final Object target )
	 throws XMLDigestFailException{
		// Records whether registIndicator reported a new registration; the finally block uses it
		// to choose removeStruct or removeIndicator, and it stays false if registration itself
		// throws.
		boolean create = false;
		try{
			create = SerialCycleIndicator.registIndicator( target );
			// SequenceMap is checked first, so its entries are written by index from 0 to size-1.
			if( target instanceof SequenceMap<?,?> ){
				final SequenceMap<Object,Object> seq =
				 (SequenceMap<Object,Object>) target;
				final int length = seq.size();
				for( int index = 0; index < length; ++index ){
					final Object key = seq.getKeyByIndex( index );
					final Object value = seq.getValueByIndex( index );
					append( parent, key, value );
				}
				return;
			}
			// Anything that is neither a SequenceMap nor a Map writes no entries, leaving only the
			// type attribute that encode set.
			if( !( target instanceof Map ) ){
				return;
			}
			final Map<Object ,Object> seq = (Map<Object,Object>) target;
			final Iterator<Map.Entry<Object,Object>> ite = seq.entrySet().iterator();
			while( ite.hasNext() ){
				final Map.Entry<Object,Object> entry = ite.next();
				final Object key = entry.getKey();
				final Object value = entry.getValue();
				append( parent, key, value );
			}
		}finally{
			if( create ){
				SerialCycleIndicator.removeStruct( target );
			}else{
				SerialCycleIndicator.removeIndicator( target );
			}
		}
	}
	/**
	 * Builds one entry element whose key and value children come from XMLSerializerDelegator after
	 * filterUnknownObject; the entry is attached to parent only after both children are built, so
	 * a failure leaves parent unchanged.
	 */
	private final void append( final Element parent, final Object key, final Object value )
	 throws XMLDigestFailException{
		final Document document = parent.getOwnerDocument();
		final Element elmEntry = document.createElement( ENTRY_ELEMENT_NAME );
		XMLSerializerDelegator.appendNamedElement(
		 elmEntry, KEY_ELEMENT_NAME,
		 SerialCycleIndicator.filterUnknownObject( key ) );
		XMLSerializerDelegator.appendNamedElement(
		 elmEntry, VALUE_ELEMENT_NAME,
		 SerialCycleIndicator.filterUnknownObject( value ) );
		parent.appendChild( elmEntry );
	}
	
	/** {@inheritDoc} */
	@Override
	protected final Object convert( final List<Element> xml )
	 throws XMLDigestFailException{
		// The result is always an ArrayMap, whatever Map type was written.
		final ArrayMap<Object,Object> map = new ArrayMap<Object,Object>();
		final int length = xml.size();
		boolean create = false;
		try{
			create = SerialCycleIndicator.registIndicator( map );
			for( int index = 0; index < length; ++index ){
				final Element entry = xml.get( index );
				// When an entry has no value child, the entry element itself is decoded as the
				// value.
				Element valueElement = XMLUtil.getFirstNamedElement( entry,
				 VALUE_ELEMENT_NAME );
				final Object keyObject = extractKeyObject( entry );
				final Object valueObject =
				 XMLDigestCodecFactory.getFactory().decode( null,
				 ( valueElement == null) ? entry : valueElement );
				// revertUnknownObject is applied to both key and value, the counterpart of the
				// filterUnknownObject call used when writing.
				map.put( SerialCycleIndicator.revertUnknownObject( keyObject ),
				 SerialCycleIndicator.revertUnknownObject( valueObject ) );
			}
		}finally{
			if( create ){
				SerialCycleIndicator.removeStruct( map );
			}else{
				SerialCycleIndicator.removeIndicator( map );
			}
		}
		return map;
	}
	/**
	 * Key lookup order is a key child element decoded through the codec factory, else a key
	 * attribute taken as a plain string, else the entry's own tag name; for example <entry
	 * key="id"> yields "id".
	 */
	private final static Object extractKeyObject( final Element entry )
	 throws XMLDigestFailException{
		final Element keyElement =
		 XMLUtil.getFirstNamedElement( entry, KEY_ELEMENT_NAME );
		if( keyElement != null ){
			return XMLDigestCodecFactory.getFactory().decode( null, keyElement );
		}else{
			final String keyAttribute =
			 XMLUtil.getAttribute( entry, KEY_ELEMENT_NAME );
			if( keyAttribute != null ){
				return keyAttribute;
			}else{
				return entry.getNodeName();
			}
		}
	}
}
