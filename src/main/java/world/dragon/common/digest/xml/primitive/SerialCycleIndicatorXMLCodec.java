/*
 * Encodes a SerialCycleIndicator as the text of its getDistance value under type "cycle-idc", and
 * decodes by passing the element text to the SerialCycleIndicator string constructor.
 */
package world.dragon.common.digest.xml.primitive;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import world.dragon.io.SerialCycleIndicator;

public final class SerialCycleIndicatorXMLCodec extends AbstractSingleCodec{
	
	public SerialCycleIndicatorXMLCodec(){
		super( "cycle-idc", new Class[]{ SerialCycleIndicator.class } );
	}
	
	/** {@inheritDoc} */
	@Override
	protected final Node convertEncode( final Element element, final Object target ){
		return super.convertEncode( element,
		 String.valueOf( ( (SerialCycleIndicator) target ).getDistance() ) );
	}
	
	/** {@inheritDoc} */
	@Override
	protected final Object convertDecode( final String xml ){
		return new SerialCycleIndicator( xml );
	}
}
