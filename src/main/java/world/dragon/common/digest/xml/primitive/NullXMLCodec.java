/*
 * Codec for null values under the type name "nill": encoding adds no content node, and decoding
 * always returns Constant.NULL whatever the text.
 */
package world.dragon.common.digest.xml.primitive;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import world.dragon.lang.Constant;

/**
 * Null変換クラス。
 */
public final class NullXMLCodec extends AbstractSingleCodec{
	
	/**
	 * null型マッピングのみ。
	 * Void.classは実際の値は持たない。
	 */
	public NullXMLCodec(){
		super( "nill", new Class[]{ Void.class } );
	}
	
	/** {@inheritDoc} */
	@Override
	protected final Object convertDecode( final String xml ){
		return Constant.NULL;
	}
	
	/**
	 * 値としてのXMLは持たない。
	 */
	@Override
	protected final Node convertEncode( final Element element, final Object target ){
		return null;
	}
}
