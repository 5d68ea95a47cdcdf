/*
 * Shared markup constants for the tag scanner, the tree builder and the attribute reader, which
 * implement this interface to use them unqualified.
 */
package world.dragon.common.html;

public
interface HtmlNotationDef
{
	/**
	 * Each length is derived from its marker so index arithmetic follows the string; e.g.
	 * COMMENT_START_LENGTH is 4 and SCRIPT_END_LENGTH is 9.
	 */
	public static final String ELEMENT_START         = "<";
	public static final int ELEMENT_START_LENGTH = 
			ELEMENT_START.length();
	public static final String ELEMENT_END           = ">";
	public static final int ELEMENT_END_LENGTH   = 
			ELEMENT_END.length();
	public static final String COMMENT_START         = "<!--";
	public static final int COMMENT_START_LENGTH = 
			COMMENT_START.length();
	public static final String COMMENT_END           = "-->";
	public static final int COMMENT_END_LENGTH   = 
			COMMENT_END.length();
	/**
	 * Matched as a prefix with no '>', so an opening script tag with attributes is still
	 * recognised.
	 */
	public static final String SCRIPT_START         = "<script";
	public static final int SCRIPT_START_LENGTH = 
			SCRIPT_START.length();
	public static final String SCRIPT_END           = "</script>";
	public static final int SCRIPT_END_LENGTH   = 
			SCRIPT_END.length();
	
	static final String TAG_HTML   = "html";
	static final String TAG_SELECT = "select";
	static final String TAG_OPTION = "option";
	static final String TAG_SCRIPT = "script";
	static final String TAG_IFRAME = "iframe";
	static final String TAG_ANCHOR = "a";
	static final String TAG_TD = "td";
	static final String TAG_TH = "th";
	
	static final String[] TAG_SINGLES = 
	{
		"meta",
		"link",
		"img",
		"input",
		"br",
		"b",
		"p",
		"area",
	};
	
	/**
	 * Checked by parseHtmlTag; a name missing here only produces a debug log.
	 */
	public static final String[] TAG_LIST =
	{
		"sub", "sup", "span", "bdo", "basefont", "font", "br", 
		"body", "address", "div", "center", "a", "map", "area", 
		"link", "img", "object", "param", "applet", "hr", "p", "pre", "q",
		"blockquote", "ins", "del", "dl", "dt", "dd", "ol", "ul", "dir", "menu",
		"li", "form", "label", "input", "select", "optgroup", 
		"option", "textarea", "fieldset", "legend", "button", "table", "caption", 
		"thead", "tfoot", "tbody", "colgroup", "col", "tr", "th", "td",  "frameset",
		"frame", "iframe", "noframes", "head", "title", "isindex", "base", "meta", 
		"style", "script", "noscript", "html", "span", 
		
		"code", "strong", "b", "h3", "nobr",
		
		"embed", 
	};
	
	static final String CLOSE_TAG_PREFIX = "</";
	/**
	 * A start tag ending in this is attached but not pushed as an open tag.
	 */
	static final String ENCLOSE_TAG_SURFIX = "/>";
	
	/**
	 * Codes returned by each node's getType and switched on in fireElement.
	 */
	static final int TYPE_PLANE = 0;
	static final int TYPE_ELEMENT = 1;
	static final int TYPE_COMMENT = 2;
	static final int TYPE_SCRIPT = 3;
}
