/*
 * Dispatches values to the matching PrimitiveCodecSupport through one shared instance.
 * Construction registers each codec into three tables: concrete classes, interface or abstract
 * types, and type names with their aliases. Writing looks up the value's runtime class, using
 * Void.class for null, and falls back to the first assignable interface entry, caching that hit in
 * the class table. Reading declines elements with a clazz attribute or an aliased tag name, then
 * picks a codec by the type attribute or by whether the element has child elements. write returns
 * false and read returns null when no codec applies.
 */
package world.dragon.common.digest.xml.primitive;

import java.lang.reflect.Modifier;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import world.dragon.common.digest.xml.XMLDigestCodec;
import world.dragon.common.digest.xml.XMLDigestConstants;
import world.dragon.common.digest.xml.XMLDigestFailException;
import world.dragon.lang.ResourceContext;
import world.dragon.lang.ThreadAttribute;
import world.dragon.logging.CommonLogGW;
import world.dragon.util.ArrayMap;
import world.dragon.util.xml.XMLUtil;

/**
 * 基本型XML変換クラス。
 * 
 * 書き込み時は対象のクラスから登録済みのコーデックを検索する。
 * 読み込み時はtype属性の値からコーデックを検索する。
 * type属性が無い場合、子要素があればlist、無ければstringとして扱う。
 * clazz属性を持つ要素、及び別名登録された要素名は対象外とする。
 */
public final class PrimitiveMasterXMLCodec extends XMLDigestCodec{
	
	/**
	 * Built eagerly, so every built-in codec is registered before getCodec can return it.
	 */
	private static final PrimitiveMasterXMLCodec codec =
	 new PrimitiveMasterXMLCodec();
	
	/**
	 * コーデックを取得する。
	 * 
	 * @return 標準コーデック。
	 */
	public static final PrimitiveMasterXMLCodec getCodec(){
		return codec;
	}
	
	/**
	 * Exact class to codec; also filled lazily by lookupInterfaceCodec with classes resolved
	 * through mapInterface.
	 */
	private final ArrayMap<Class<?>,PrimitiveCodecSupport> mapClass =
	 new ArrayMap<Class<?>,PrimitiveCodecSupport>();
	
	/**
	 * Interface and abstract types, scanned by index with isAssignableFrom when a class has no
	 * exact entry.
	 */
	private final ArrayMap<Class<?>,PrimitiveCodecSupport> mapInterface =
	 new ArrayMap<Class<?>,PrimitiveCodecSupport>();
	
	/**
	 * Type attribute value or alias to codec, used only when reading.
	 */
	private final ArrayMap<String,PrimitiveCodecSupport> mapType =
	 new ArrayMap<String,PrimitiveCodecSupport>();
	
	/**
	 * A later registration of the same class, type name or alias replaces the earlier one, so the
	 * order of these calls decides the winner.
	 */
	private PrimitiveMasterXMLCodec(){
		regist( new BooleanXMLCodec() );
		regist( new ByteArrayXMLCodec() );
		regist( new ByteXMLCodec() );
		regist( new ShortXMLCodec() );
		regist( new IntegerXMLCodec() );
		regist( new LongXMLCodec() );
		regist( new DoubleXMLCodec() );
		regist( new FloatXMLCodec() );
		regist( new SerialCycleIndicatorXMLCodec() );
		regist( new StringXMLCodec() );
		regist( new NullXMLCodec() );
		regist( new CollectionXMLDecoder() );
		regist( new MapXMLDecoder() );
		regist( new TableXMLCodec() );
	}
	
	@Override
	public int getPriority(){
		// Reports a priority one higher than the inherited value.
		return super.getPriority() + 1;
	}
	
	/**
	 * コーデックを登録する。
	 * 
	 * @param primitive プリミティブ型コーデック。
	 */
	protected final synchronized void regist( final PrimitiveCodecSupport primitive ){
		// Each type goes to mapInterface if it is an interface or abstract, otherwise to mapClass;
		// primitive and array classes report abstract in getModifiers, so Short.TYPE and byte[]
		// also land in mapInterface.
		final Class[] ary = primitive.getTypeArray();
		final int length = ary.length;
		for( int index = 0; index < length; ++index ){
			final Class clazz = ary[ index ];
			final int mod = clazz.getModifiers();
			PrimitiveCodecSupport replaced = null;
			if( Modifier.isInterface( mod ) || Modifier.isAbstract( mod ) ){
				replaced = mapInterface.put( clazz, primitive );
			}else{
				replaced = mapClass.put( clazz, primitive );
			}
			// Only class and interface table replacements are logged; a type name or alias taken
			// over later is replaced silently.
			if( replaced != null ){
				CommonLogGW.warn(
				 ResourceContext.getBundledMessage(
				  "primitive.type.support.changed", clazz.getName(),
				  replaced.toString(), primitive.toString() ) );
			}
		}
		mapType.put( primitive.getTypeValue(), primitive );
		final String[] aliase = primitive.getTypeAliase();
		if( aliase != null ){
			final int size = aliase.length;
			for( int index = 0; index < size; ++index ){
				mapType.put( aliase[ index ], primitive );
			}
		}
	}
	
	/** {@inheritDoc} */
	@Override
	protected final boolean write( final Element element, final Object target )
	 throws XMLDigestFailException{
		// null has no class, so it is looked up as Void.class, which NullXMLCodec claims.
		final PrimitiveCodecSupport codec =
		 lookupInterfaceCodec( target == null ? Void.class : target.getClass() );
		if( codec == null ){
			return false;
		}
		codec.encode( element, target );
		return true;
	}
	
	/**
	 * {@inheritDoc}
	 * */
	@Override
	protected final Object read( final Object target, final Node node )
	 throws XMLDigestFailException{
		// Elements naming a class in a clazz attribute are declined by returning null.
		final String nodeName =
		 XMLUtil.getAttribute( node, "clazz" );
		if( nodeName != null ){
			return null;
		}
		// The alias map is read per thread; a node whose tag name is a registered alias is
		// declined even without a clazz attribute.
		final Map<String,Class> aliasMap =
		 ThreadAttribute.getTypedAttribute(
		  XMLDigestConstants.THREAD_KEY_ALIAS_MAP, Map.class );
		if( aliasMap != null ){
			if( aliasMap.get( node.getNodeName() ) != null ){
				return null;
			}
		}
		// The node is cast to Element here, so read expects element nodes.
		final String typeValue = analizeAnonimousNode( (Element) node );
		if( typeValue == null ){
			return null;
		}
		final PrimitiveCodecSupport codec =
		 mapType.get( typeValue );
		// An unknown type name declines with null rather than failing.
		if( codec == null ){
			return null;
		}
		return codec.decode( (Element) node );
	}
	
	/**
	 * An explicit type attribute wins; otherwise any child element means "list" and none means
	 * "string", so <a><b/></a> is a list and <a>x</a> a string.
	 */
	private final String analizeAnonimousNode( final Element element ){
		final String type =
		 XMLUtil.getAttribute( element, PrimitiveCodecSupport.TYPE_INDEX );
		if( type != null ){
			return type;
		}
		final Element valueElement =
		 XMLUtil.extractChildElement( element, null );
		if( valueElement == null ){
			return "string";
		}else{
			return "list";
		}
	}
	
	/**
	 * Synchronized because a successful interface match writes into mapClass; the first assignable
	 * entry by index wins and later calls for that class hit mapClass directly, while misses are
	 * not cached and rescan every time.
	 */
	private final synchronized PrimitiveCodecSupport lookupInterfaceCodec( final Class target ){
		PrimitiveCodecSupport codec = mapClass.get( target );
		if( codec != null ){
			return codec;
		}
		final ArrayMap<Class<?>,PrimitiveCodecSupport> tmap = mapInterface;
		final int length = tmap.size();
		for( int index = 0; index < length; ++index ){
			final Class iclazz = tmap.getKeyByIndex( index );
			if( iclazz.isAssignableFrom( target ) ){
				codec = tmap.getValueByIndex( index );
				mapClass.put( target, codec );
				return codec;
			}
		}
		return null;
	}
}
