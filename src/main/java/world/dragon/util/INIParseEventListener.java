/*
 * Callbacks for an INI parse: eventStart and eventEnd bracket it, lines arrive as comment, module,
 * attribute or constant events, and warn takes a code such as the two constants.
 */
package world.dragon.util;

/** ini 解析イベントを受け取るリスナです。
 *
 */
public interface INIParseEventListener{
	int WARN_CONSTANT_LOCATION_VIOLATION = 1;
	int WARN_MODULE_ATTRIBUTE_LOCATION_VIOLATION = 2;
	void eventStart();
	void eventEnd();
	void eventComment(final String comment);
	void eventStartModule(final String module);
	void eventAttr(final String prop);
	void eventConstant(final String prop);
	void eventParseError(final Throwable thw);
	void warn(final int type,final String line);
}
