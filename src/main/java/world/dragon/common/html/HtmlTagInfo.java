/*
 * Reads a tag's name and attributes by splitting the tag on single spaces and storing each token
 * in prop. Quotes are stripped from values, and a token without '=' is stored with the value
 * "set".
 */
package world.dragon.common.html;

import world.dragon.lang.Constant;
import world.dragon.util.ArrayMap;

public final class HtmlTagInfo
{
	final String name;
	public ArrayMap<String, String> prop = new ArrayMap<String, String>();
	
	HtmlTagInfo(String tag) 
	{
		String[] elms = tag.split(" ");
		if( elms.length < 1 )
		{
			throw new RuntimeException("blank:"+tag);
		}
		
		this.name = trip(elms[0].substring(1).trim());
		
		// Starting at 0 also stores the first token: "<img src='a'>" gives prop "<img"="set" and
		// "src"="a".
		for( int i=0 ; i<elms.length ; i++ )
		{
			final String string = trip(elms[i].trim());
			
			int index = string.indexOf('=');
			if( index < 0 )
			{
				this.prop.put(string, "set");
			}
			else
			{
				this.prop.put(
					string.substring(0,index).trim(),
					extractValue(string.substring(index + 1).trim()));
			}
		}
	}
	
	private final static String trip(String src)
	{
		if( src.endsWith("/>") )
		{
			return src.substring(0, src.length()-2).trim();
		}
		
		if( src.endsWith(">") )
		{
			return src.substring(0, src.length()-1).trim();
		}
		
		return src;
	}
	
	private final static String extractValue(String src)
	{
		try
		{
			if( (src.startsWith("\"") && src.endsWith("\"")) ||
				(src.startsWith("'") && src.endsWith("'")) )
			{
				// A value made of only the two quotes gives the blank constant.
				return src.length() < 3 ? Constant.BLANK_STRING : src.substring(1, src.length() - 1);
			}
			
			return src;
		}
		catch( Throwable thw )
		{
			throw new RuntimeException("value extract error:" + src);
		}
	}
}
