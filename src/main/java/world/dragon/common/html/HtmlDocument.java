/*
 * Builds a node tree from the callbacks of HtmlTokenUtil.parse. The chain list is a stack of open
 * tags that sits on top of the reused root tag. Text, comments and scripts attach to the top of
 * the stack. Start tags attach there too and are pushed unless they end in "/>", and end tags cut
 * the stack back to the matching open tag. Attributes of a start tag are filled in by
 * HtmlTokenUtil.parseProperty through HtmlTag's listener methods, and fireStart must run first
 * because it seeds the chain.
 */
package world.dragon.common.html;

import java.util.ArrayList;

import world.dragon.lang.ExceptionGW;
import world.dragon.lang.ResourceContext;
import world.dragon.logging.CommonLogGW;
import world.dragon.util.ArrayMap;
import world.dragon.util.ArrayUtilities;

/**
 * <p>HtmlDocument is html parser helping hierarial data
 *
 */
public final class HtmlDocument
implements HtmlTokenUtil.HtmlTokenListener, HtmlNotationDef
{
	/**
	 * Reused for every parse; fireStart clears its attributes and children instead of replacing
	 * it.
	 */
	final HtmlTag root = new HtmlTag("document", true);
	/**
	 * Stack of open tags, innermost last; index 0 holds root, which end tags cannot remove because
	 * the search in findTargetIndex stops above it.
	 */
	final ArrayList<HtmlTag> chain = new ArrayList<HtmlTag>();
	
	//==========================================================================
	// Find the top modal position from the targeted html tag name.
	private final int findTargetIndex(String tagName)
	{
		final ArrayList<HtmlTag> list = this.chain;
		final int length = list.size();
		
		if( tagName == null )
		{
			// null is recognized as the last tag in the chain.
			return (length - 1); 
		}
		
		// Scanning from the top returns the innermost open tag with that name, compared ignoring
		// case; e.g. chain [document, div, div] and "div" gives 2. Returns -1 when nothing above
		// root matches.
		for( int i = length - 1 ; i > 0 ; i-- )
		{
			final HtmlTag tag = list.get(i);
			
			if( tag.isMatchedName(tagName) )
			{
				return i;
			}
		}
		
		return -1;
	}
	
	// Find a tag-modal relative to the end of the chain.
	private final HtmlTag getCurrentTag()
	{
		return chain.get(chain.size()-1);
	}

	// HtmlTokenListener -------------------------------------------------------
	
	@Override
	public void fireStart()
	{
		// Clearing before pushing root leaves a one-entry chain, so a second parse keeps no nodes
		// from the first.
		this.root.clear();
		this.chain.clear();
		this.chain.add(root);
	}

	@Override
	public void firePlane(String elm)
	{
		// Called for every text run, including the empty ones between adjacent tags, so empty
		// plain nodes can appear.
		final HtmlPlain plain = new HtmlPlain(elm);
		final HtmlTag parent = this.getCurrentTag();
		parent.appendChild(plain);
	}

	@Override
	public void fireElement(String elm)
	{
		// parse start/end tag name and property 
		final HtmlElement elm_tag = this.parseHtmlTag(elm);
		
		switch( elm_tag.getType() )
		{
		case TYPE_ELEMENT : break;
		case TYPE_COMMENT :
		// Comments and scripts are leaves: attached to the current tag but never pushed.
		case TYPE_SCRIPT : 
		{
			// comment and script which is once parsed, are added to the parent of 
			// modal position, remain in that position.
			final HtmlTag parent = this.getCurrentTag();
			parent.appendChild(elm_tag);
			return;
		}
		default :
		{
			ExceptionGW.filterMessage(-1, "unsupport.element.type", new String[]{elm});
		}
		}
		
		final HtmlTag tag = (HtmlTag)elm_tag;
		if( tag.isStart() )
		{
			// to add the child to the parent, to be elevated as a new modal
			// position.
			final HtmlTag parent = this.getCurrentTag();
			parent.appendChild(tag);
			// A self-closed tag such as "<br/>" is attached but not pushed; written as "<br>" it
			// stays open until its own end tag or an outer end tag cuts it off.
			if( !elm.endsWith(ENCLOSE_TAG_SURFIX) )
				this.chain.add(tag);
		}
		else
		{
			// to seek unclosed tag to find out corresponding start tag.
			// the chain are cut out at the found position.
			final int index = this.findTargetIndex(tag.name);
			// An end tag with no open match is logged and ignored, leaving the chain as it was.
			if( index < 0 )
			{
				CommonLogGW.warn(
					ResourceContext.getBundledMessage(
						"unregist.close.tag", elm, tag.name));
				
				return;
			}
			
			final ArrayList<HtmlTag> list = this.chain;
			final int length = list.size();
			// Removing at the same position length-index times truncates the chain there; with
			// [document, div, span] and "</div>", index is 1 and two removals leave [document], so
			// unclosed inner tags close too.
			for( int i = length-1 ; i >= index ; i-- )
			{
				this.chain.remove(index);
			}
		}
	}

	@Override
	public void fireFinish(Throwable thw)
	{
		// to show unclosed tag remained in the chain.
		if( thw != null )
		{
			ExceptionGW.filterThrowable(-1, "", thw);
			return;
		}
		
		// More than root left means open tags; only the innermost one is named in the log.
		if( this.chain.size() > 1 )
		{
			// there remains some unclosed tag
			CommonLogGW.error(
				ResourceContext.getBundledMessage(
					"finish.unclosed.element.remain",
					String.valueOf(this.chain.get(this.chain.size()-1))));
			
			return;
		}
	}
	
	// ==========================================================================
	
	final HtmlElement parseHtmlTag(String tag)
	{
		if( tag.startsWith(CLOSE_TAG_PREFIX) )
		{
			// end tag
			final String name = tag.substring(2, tag.length()-1);
			return new HtmlTag(name, false);
		}
		
		// start tag
		final int indexBlank = tag.indexOf(' ');
		// The head ends before "/>" or ">", or at the first blank: for "<br/>" end is 3 and head
		// is "<br"; for "<div id=a>" the blank at 4 gives "<div".
		final int end = tag.length() - (tag.endsWith(ENCLOSE_TAG_SURFIX) ? ENCLOSE_TAG_SURFIX.length() : ELEMENT_END_LENGTH);
		final String head = tag.substring(0, 
					(indexBlank<0?end:indexBlank));
		
		if( head.startsWith(COMMENT_START) )
		{
			// The body excludes both markers: "<!-- x -->" gives " x ".
			return new HtmlComment(
					tag.substring(COMMENT_START_LENGTH, 
							tag.length() - COMMENT_END_LENGTH));
		}
		
		if( head.startsWith(SCRIPT_START) )
		{
			// HtmlTokenUtil delivers a script with its end tag included, so the body runs from the
			// first '>' to before "</script>": "<script>f()</script>" gives "f()".
			return new HtmlScript(
					tag.substring(tag.indexOf(ELEMENT_END) + ELEMENT_END_LENGTH, 
							tag.length() - SCRIPT_END_LENGTH));
		}
		
		final String name = head.substring(1);

		// Names outside TAG_LIST are only logged at debug level; the tag is built anyway.
		if( ArrayUtilities.findArrayIndex(TAG_LIST, name, false) < 0 )
		{
			CommonLogGW.debug(
				ResourceContext.getBundledMessage(
				"unsupport.tag.name.found", name));
		}
				
		final HtmlTag instance = new HtmlTag(name, true);
		// A blank after the name means attributes; they are read from the blank up to, not
		// including, the final character.
		if( indexBlank > 0 )
		{
			HtmlTokenUtil.parseProperty(tag, indexBlank, tag.length()-1, instance);
		}
		
		return instance;
	}
	
	// ==========================================================================
	
	abstract
	public class HtmlElement
	{
		HtmlTag parent = null;
		
		public abstract int getType();
		
	}
	
	// ==========================================================================
	
	public final class HtmlPlain
	extends HtmlElement
	{
		// use for plane text
		final String body;

		HtmlPlain(String body)
		{
			this.body = body;
		}
		
		public int getType(){
			return TYPE_PLANE;
		}
		
	}
	
	// ==========================================================================
	
	public final class HtmlComment
	extends HtmlElement
	{
		// use for comment text
		final String body;

		HtmlComment(String body)
		{
			this.body = body;
		}

		public int getType(){
			return TYPE_COMMENT;
		}
		
	}
	
	// ==========================================================================
	
	public final class HtmlScript
	extends HtmlElement
	{
		// use for script text
		final String body;

		HtmlScript(String body)
		{
			this.body = body;
		}
		
		public int getType(){
			return TYPE_SCRIPT;
		}
		
	}
	
	// ==========================================================================
	
	public final class HtmlTag
	extends HtmlElement
	implements HtmlTokenUtil.HtmlTagAttrListener
	{
		final String name;
		@Override
		public int getType(){
			return TYPE_ELEMENT;
		}
		
		private final ArrayMap<String, String> attr = new ArrayMap<String, String>();
		private ArrayList<HtmlElement> child = null;
		/**
		 * False for end-tag nodes, which fireElement only uses to look up a name and never
		 * attaches.
		 */
		private final boolean start;
		
		public HtmlTag(String name, boolean flag)
		{
			this.name = name;
			start = flag;
		}
		
		//======================================================================

		public final boolean isStart()
		{
			return this.start;
		}
		
		//======================================================================
		
		final boolean isMatchedName(String name)
		{
			return this.name.equalsIgnoreCase(name);
		}
		
		//======================================================================
		
		final void clear()
		{
			this.attr.clear();
			if( this.child == null )
			{
				return;
			}
			
			this.child.clear();
		}
		
		final void appendChild(HtmlElement tag)
		{
			if( this.child == null )
			{
				this.child = new ArrayList<HtmlElement>();
			}
			
			this.child.add(tag);
			tag.parent = this;
		}
		
		final HtmlTag getParent()
		{
			return this.parent;
		}
		
		final void setParent(HtmlTag parent)
		{
			this.parent = parent;
		}
		
		//======================================================================
		
		public final void fireStart()
		{
			this.attr.clear();
		}

		public final void fireAttr(String key, String value)
		{
			this.attr.put(key, value);
		}

		public final void fireWarn(String message)
		{
			CommonLogGW.warn(message);
		}

		public final void fireFinish()
		{
			// nop
		}

		public final void fireFinish(Throwable thw)
		{
			ExceptionGW.filterThrowable(-1, "attr.parse.error", thw);
		}

		public final void fireFinish(String msg)
		{
			ExceptionGW.filterMessage(-1, msg);
		}
	}
	
}
