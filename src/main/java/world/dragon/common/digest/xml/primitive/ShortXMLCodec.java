/*
 * Handles short values under type "short" for both Short and the primitive type; missing text
 * decodes to 0.
 */
package world.dragon.common.digest.xml.primitive;

public final class ShortXMLCodec extends AbstractSingleCodec{
	
	public ShortXMLCodec(){
		super( "short", new Class[]{ Short.class, Short.TYPE } );
	}
	
	/** {@inheritDoc} */
	@Override
	protected final Object convertDecode( final String xml ){
		return ( xml == null ) ? 0 : Short.parseShort( xml );
	}
}
