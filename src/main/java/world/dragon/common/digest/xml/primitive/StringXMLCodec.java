/*
 * Handles String values under type "string", which reading also picks for untyped childless
 * elements; text containing a line feed is written as a CDATA section, otherwise as a plain text
 * node.
 */
package world.dragon.common.digest.xml.primitive;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class StringXMLCodec
 extends AbstractSingleCodec{
	
	public StringXMLCodec(){
		super( "string", new Class[]{ String.class } );
	}
	
	@Override
	protected final Object convertDecode( final String xml ){
		return xml;
	}
	
	/**
	 * 改行を含む場合はCDATAセクションとして出力する。
	 */
	@Override
	protected final Node convertEncode( final Element element, final Object target ){
		final String value = String.valueOf( target );
		return ( value.indexOf( '\n' ) < 0 ) ?
		 element.getOwnerDocument().createTextNode( value ) :
		  element.getOwnerDocument().createCDATASection( value );
	}
}
