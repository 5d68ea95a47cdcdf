/*
 * Gives each listener callback an empty body so a subclass overrides only what it needs;
 * INIParseInfo uses an anonymous one when no listener is given.
 */
package world.dragon.util;

public abstract class INIParseEventListenerAdapter implements INIParseEventListener{

	public void eventAttr(final String prop){}
	public void eventComment(final String comment){}
	public void eventConstant(final String prop){}
	public void eventEnd(){}
	public void eventParseError(final Throwable thw){}
	public void eventStart(){}
	public void eventStartModule(final String module){}
	public void warn(final int type,final String line){}
}
