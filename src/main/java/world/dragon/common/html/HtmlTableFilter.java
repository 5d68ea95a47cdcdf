/*
 * Reformats markup by putting each tag on its own line with tab indentation and trimming the text
 * between tags. parse finds tags in a lower-cased copy but copies text from the original. Tags
 * matched by INDEX_PLUS deepen the indent and those in INDEX_MINUS undo it. As a side effect,
 * isPlus and isMinus record the last open and close prefixes, which lets a "<td>...</td>" pair
 * stay on one line.
 */
package world.dragon.common.html;

import world.dragon.lang.ResourceContext;

public class HtmlTableFilter
{
	public static final String[] INDEX_PLUS =
	{
		"<table", "<tr", "<td", "<body",
	};
	public static final String[] INDEX_MINUS =
	{
		"</table", "</tr", "</td", "</body",
	};
	
	public final static String[] INDEX_NO_INDENT =
	{
		"<if", "<list", "</if", "</list", "<comment", "<compress", "</compress",
	};
	
	public static final String Start = "<";
	public static final int len_Start = Start.length();
	public static final String End   = ">";
	public static final int len_End  = End.length();

	/**
	 * Per-call state, reset at the top of parse; parse is synchronized because of these fields.
	 */
	private int indent_idx = 0;

	private String original = null;
	private String convert = null;

	private String open_tag = null;
	private String close_tag = null;
	
	//collect plus and minus tag and find parent-chile relation.
	public synchronized String parse(String src)
	{
		this.indent_idx = 0;
		this.open_tag = null;
		this.close_tag = null;
		
		this.original = src;
		this.convert = src.toLowerCase();

		StringBuffer tmpBuffer = null;
		int idx1 = 0;
		int idx2 = 0;
		
		this.indent_idx = 0;
		
		try
		{
			tmpBuffer = ResourceContext.getAppendable();
			while( true )
			{
				idx1 = this.convert.indexOf(Start, idx2);
				if( idx1 < 0 ) break;

				tmpBuffer.append(this.original.substring(idx2, idx1).trim());
				idx2 = this.convert.indexOf(End, idx1 + len_Start);
				if( idx2 < 0 ) break;

				idx2 += len_End;
				final String tag = this.convert.substring(idx1, idx2);

				// Example: "<tr><td>a</td></tr>" becomes CRLF, "<tr>", CRLF, tab, "<td>a</td>",
				// CRLF, "</tr>".
				if( isPlus(tag) )
				{
					tmpBuffer.append("\r\n");
					for( int i=0 ; i<this.indent_idx ; i++ ) tmpBuffer.append("\t");
					this.indent_idx ++;
				}
				else if( isMinus(tag) )
				{
					this.indent_idx --;
					// The line break is skipped only when the last opener was "<td" and this
					// closer is "</td"; after any closer open_tag becomes "none", so the next
					// closer breaks again.
					if( !"<td".equals(this.open_tag) || !this.close_tag.equals("</td") )
					{
						//BR before MINUS TAG.
						tmpBuffer.append("\r\n");
						for( int i=0 ; i<this.indent_idx ; i++ ) tmpBuffer.append("\t");
					}

					this.open_tag = "none";
				}
				else
				{
					// Tags in INDEX_NO_INDENT start a new line at column 0; other tags get the
					// current indent.
					if( isIndent(tag) )
					{
						//Only BR.
						tmpBuffer.append("\r\n");
					}
					else
					{
						//BR and Indent.
						tmpBuffer.append("\r\n");
						for( int i=0 ; i<this.indent_idx ; i++ ) tmpBuffer.append("\t");
					}
				}

				tmpBuffer.append(this.original.substring(idx1, idx2));
			}

			// With no further '<', the rest is copied untrimmed from idx2; a '<' with no '>' is
			// copied from idx1 onward.
			if( idx1 < 0 )
				tmpBuffer.append(this.original.substring(idx2));
			else
				tmpBuffer.append(this.original.substring(idx1));

			return tmpBuffer.toString();
		}
		finally
		{
			ResourceContext.recycleAppendable(tmpBuffer);
		}
	}

	private boolean isPlus(String src)
	{
		if( src == null ) return false;

		for( int i=0 ; i<INDEX_PLUS.length ; i++ )
		{
			// Prefix match, so "<tr class=x>" counts as "<tr"; the match is remembered in
			// open_tag.
			if( src.startsWith(INDEX_PLUS[i]) )
			{
				this.open_tag = INDEX_PLUS[i];
				return true;
			}
		}

		return false;
	}

	private boolean isMinus(String src)
	{
		if( src == null ) return false;

		for( int i=0 ; i<INDEX_MINUS.length ; i++ )
		{
			if( src.startsWith(INDEX_MINUS[i]) )
			{
				this.close_tag = INDEX_MINUS[i];
				return true;
			}
		}

		return false;
	}

	private boolean isIndent(String src)
	{
		if( src == null ) return false;

		for( int i=0 ; i<INDEX_NO_INDENT.length ; i++ )
		{
			if( src.startsWith(INDEX_NO_INDENT[i]) ) return true;
		}

		return false;
	}
}
