/*
 * Thrown by JSONSerializer.encode when no registered codec accepts the object. The message is
 * bundled text that includes a description of that object.
 */
package world.dragon.util.json.serialize;

import world.dragon.lang.ResourceContext;
import world.dragon.util.Descripter;

public final class JSONCodecNotFoundException extends RuntimeException {
	private static final long serialVersionUID = 6823397464881714269L;

	public JSONCodecNotFoundException(Object o) {
		super(ResourceContext.getBundledMessage("cannot.find.valid.json.codec",Descripter.makeDescription(o)));
	}

}
