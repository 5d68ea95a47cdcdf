/*
 * Two static scanners that report what they find through listener callbacks. parse splits a
 * document into text runs and markup. It calls fireStart, then alternates firePlane and
 * fireElement, then sends the tail to firePlane and calls fireFinish(null); a caught Throwable
 * goes to fireFinish instead. parse searches a lower-cased copy but slices the original, so markup
 * is matched regardless of case while the delivered text keeps its case. parseProperty is a
 * character-by-character state machine over the attribute span of one start tag, reporting each
 * pair through fireAttr and ending with one of the fireFinish variants.
 */
package world.dragon.common.html;

import world.dragon.lang.ResourceContext;
import world.dragon.util.StringUtils;

/**
 * parse html tag element if given string has correct direction of parsing.
 *
 */
public final class HtmlTokenUtil
implements HtmlNotationDef
{
	
	/**
	 * Attribute-reader states: START before anything, KEY_START inside a key, KEY_END_WITH_BLANK
	 * after a key and whitespace, KEY_END_WITH_EQUAL after '=', the three value states inside
	 * single-quoted, double-quoted and unquoted values, and VALUE_END after a value is reported.
	 */
	static final int STATE_START = 0;
	static final int STATE_KEY_START = 10;
	static final int STATE_KEY_END_WITH_BLANK = 18;
	static final int STATE_KEY_END_WITH_EQUAL = 19;
	static final int STATE_SINGLE_START = 20;
	static final int STATE_DOUBLE_START = 21;
	static final int STATE_NO_QUTO_START = 22;
	static final int STATE_VALUE_END = 29;
	
	/**
	 * Key given to a value that has no name before it, as in ="x".
	 */
	public static final String BLANK_KEY_PREFIX = "~b~";
	
	public static final void parse(
		String source, 
		HtmlTokenListener listener)
	{
		try
		{
			final String lowerCase = source.toLowerCase();
			listener.fireStart();

			int idx1 = 0;
			int idx2 = 0;
			int delta = 0;
			
			while( true )
			{
				idx1 = lowerCase.indexOf(ELEMENT_START, idx2);    // <
				if( idx1 < 0 )
				{
					break;
				}

				listener.firePlane(source.substring(idx2, idx1));
				// Up to 20 characters are enough to test for "<!--" and "<script".
				final String sample = lowerCase.substring(idx1, Math.min(idx1 + 20 , source.length() -1));
				if( sample.startsWith(COMMENT_START) ) 
				{
					// Comments and scripts run to their own end marker, so a '>' inside them does
					// not end the element; delta then adds that marker's length, e.g. 3 for "-->".
					idx2 = lowerCase.indexOf(COMMENT_END, idx1 + ELEMENT_START_LENGTH);
					delta = COMMENT_END_LENGTH;
				}
				else if( sample.startsWith(SCRIPT_START) )
				{
					idx2 = lowerCase.indexOf(SCRIPT_END, idx1 + ELEMENT_START_LENGTH);
					delta = SCRIPT_END_LENGTH;
				}
				else
				{
					idx2 = lowerCase.indexOf(ELEMENT_END, idx1 + ELEMENT_START_LENGTH);
					delta = ELEMENT_END_LENGTH;
				}
				
				if( idx2 < 0 )
				{
					// An element with no end is left for the tail: idx2 goes back to the '<' so
					// the final firePlane carries it as text.
					idx2 = idx1;
					break;
				}
				
				idx2 += delta;

				listener.fireElement(source.substring(idx1, idx2));
			}

			listener.firePlane(source.substring(idx2));
			listener.fireFinish(null);
		}
		catch( Throwable thw )
		{
			listener.fireFinish(thw);
		}
	}
	
	public static final void parseProperty(
		String src, int from, int to,
		HtmlTagAttrListener listener)
	{
		int index = from;
		char current = 0 ;
		
		// Worked example: for ' class="a b" checked' the blank is skipped and "class" becomes the
		// key at '='. The double-quoted "a b" keeps its inner space and is fired at the closing
		// quote. "checked" is left in KEY_START and fired as checked=checked after the loop.
		int state = STATE_START;
		
		String key = null;
		
		StringBuffer buffer = null;
	
		try
		{
			listener.fireStart();
			
			// Pooled buffer, returned in the finally block on every exit, including the early
			// returns.
			buffer = ResourceContext.getAppendable();
			while(index < to)
			{
				current = src.charAt(index++);
				
				switch(current)
				{
				case ' ' :
				case '\r' :
				case '\n' :
				case '\t' :
				{
					switch( state )
					{
					case STATE_START :
					case STATE_KEY_END_WITH_BLANK : 
						// skip it.
					case STATE_KEY_END_WITH_EQUAL:
					case STATE_VALUE_END:
						// ignore it
						break;
					case STATE_KEY_START :
					{
						// Whitespace after a key holds it pending; a following '=' still binds it,
						// as in a = "b".
						key = buffer.toString();
						buffer.setLength(0);
						state = STATE_KEY_END_WITH_BLANK;
						break;
					}
					case STATE_SINGLE_START :
					case STATE_DOUBLE_START :
					{
						buffer.append(current);
						break;
					}
					case STATE_NO_QUTO_START :
					{
						// Whitespace ends an unquoted value.
						listener.fireAttr(key, buffer.toString());
						key = null;
						buffer.setLength(0);
						state = STATE_VALUE_END;
						
						break;
					}
					default :
					{
						// An unknown state is reported through fireFinish(String) and stops the
						// scan without the no-argument fireFinish.
						listener.fireFinish(StringUtils.getSequenceMappedMessage(
								"invalid.state", String.valueOf(state)));
						return;
					}
					}
					
					break;
				}
				case '=' :
				{
					switch( state )
					{
					case STATE_START :
					case STATE_VALUE_END :
					{
						key = BLANK_KEY_PREFIX;
						state = STATE_KEY_END_WITH_EQUAL;
						buffer.setLength(0);
						break;
					}
					
					case STATE_KEY_START :
						state = STATE_KEY_END_WITH_EQUAL;
						key = buffer.toString();
						buffer.setLength(0);
						break;
					case STATE_KEY_END_WITH_BLANK : 
					case STATE_KEY_END_WITH_EQUAL:
					{
						state = STATE_KEY_END_WITH_EQUAL;
						break;
					}
					case STATE_SINGLE_START :
					case STATE_DOUBLE_START :
					{
						buffer.append(current);
						break;
					}
					case STATE_NO_QUTO_START :
					{
						// A second '=' inside an unquoted value is warned about and kept as a
						// character.
						listener.fireWarn(StringUtils.getSequenceMappedMessage(
								"violate.twice.equal.sign", String.valueOf(index)));
						buffer.append(current);
						break;
					}
					default :
					{
						listener.fireFinish(StringUtils.getSequenceMappedMessage(
								"invalid.state", String.valueOf(state)));
						return;
					}
					}
					
					break;
				}
				case '\'' :
				{
					switch( state )
					{
					case STATE_START :
					case STATE_VALUE_END :
						key = buffer.length() > 0 ? buffer.toString() : BLANK_KEY_PREFIX;
						buffer.setLength(0);
						state = STATE_SINGLE_START;
						break;
					case STATE_KEY_START :
						// broken.
						key = buffer.length() > 0 ? buffer.toString() : BLANK_KEY_PREFIX;
						buffer.setLength(0);
						state = STATE_SINGLE_START;
						break;
					case STATE_KEY_END_WITH_BLANK : 
					{
						// the pending key is taken as a flag, the quoted value gets a blank key.
						listener.fireAttr(key, key);
						buffer.setLength(0);
						key = BLANK_KEY_PREFIX;
						state = STATE_SINGLE_START;
						break;
					}
					case STATE_KEY_END_WITH_EQUAL:
						// to start the element, 
						state = STATE_SINGLE_START;
						break;
					case STATE_SINGLE_START :
					{
						listener.fireAttr(key, buffer.toString());
						key = null;
						buffer.setLength(0);
						state = STATE_VALUE_END;
						break;
					}
					case STATE_DOUBLE_START :
					{
						buffer.append(current);
						break;
					}
					case STATE_NO_QUTO_START :
					{
						listener.fireWarn(StringUtils.getSequenceMappedMessage(
								"violate.twice.equal.sign", String.valueOf(index)));
						buffer.append(current);
						break;
					}
					default :
					{
						listener.fireFinish(StringUtils.getSequenceMappedMessage(
								"invalid.state", String.valueOf(state)));
						return;
					}
					}
					
					break;
				}
				case '\"' :
				{
					switch( state )
					{
					case STATE_START :
					case STATE_VALUE_END :
						key = buffer.length() > 0 ? buffer.toString() : BLANK_KEY_PREFIX;
						buffer.setLength(0);
						state = STATE_DOUBLE_START;
						break;
					case STATE_KEY_START :
						// broken.
						key = buffer.length() > 0 ? buffer.toString() : BLANK_KEY_PREFIX;
						buffer.setLength(0);
						state = STATE_DOUBLE_START;
						break;
					case STATE_KEY_END_WITH_BLANK : 
					{
						// the pending key is taken as a flag, the quoted value gets a blank key.
						listener.fireAttr(key, key);
						buffer.setLength(0);
						key = BLANK_KEY_PREFIX;
						state = STATE_DOUBLE_START;
						break;
					}
					case STATE_KEY_END_WITH_EQUAL:
					{
						// to skip returning quto, to start the element, 
						state = STATE_DOUBLE_START;
						break;
					}
					case STATE_SINGLE_START :
					{
						buffer.append(current);
						break;
					}
					case STATE_DOUBLE_START :
					{
						listener.fireAttr(key, buffer.toString());
						key = null;
						buffer.setLength(0);
						state = STATE_VALUE_END;
						break;
					}
					case STATE_NO_QUTO_START :
					{
						listener.fireWarn(StringUtils.getSequenceMappedMessage(
								"violate.twice.equal.sign", String.valueOf(index)));
						buffer.append(current);
						break;
					}
					default :
					{
						listener.fireFinish(StringUtils.getSequenceMappedMessage(
								"invalid.state", String.valueOf(state)));
						return;
					}
					}
					
					break;
				}
				default :
				{
					switch( state )
					{
					case STATE_START :
					case STATE_VALUE_END :
					{
						buffer.append(current);
						state = STATE_KEY_START;
						break;
					}
					case STATE_KEY_START :
					{
						buffer.append(current);
						break;
					}
					case STATE_KEY_END_WITH_BLANK : 
					{
						// A new key after a pending one reports the pending key as a flag,
						// key=key.
						listener.fireAttr(key, key);
						key = null;
						buffer.setLength(0);
						buffer.append(current);
						state = STATE_KEY_START;
						break;
					}
					case STATE_KEY_END_WITH_EQUAL:
					{
						// Any other character after '=' starts an unquoted value.
						buffer.append(current);
						state = STATE_NO_QUTO_START;
						break;
					}
					case STATE_SINGLE_START :
					case STATE_DOUBLE_START :
					case STATE_NO_QUTO_START :
					{
						buffer.append(current);
						break;
					}
					default :
					{
						listener.fireFinish(StringUtils.getSequenceMappedMessage(
								"invalid.state", String.valueOf(state)));
						return;
					}
					}
				}
				}
			}
			
			// After the last character, an unfinished value or a pending key is still reported
			// with what the buffer holds, and a bare key in KEY_START becomes key=key.
			switch( state )
			{
			case STATE_START :
				// ignore it.
			case STATE_VALUE_END :
				break;
			case STATE_NO_QUTO_START :
			case STATE_SINGLE_START :
			case STATE_DOUBLE_START :
			case STATE_KEY_END_WITH_BLANK : 
			{
				listener.fireAttr(key, buffer.toString());
				break;
			}
			case STATE_KEY_START :
			{
				key = buffer.toString();
				listener.fireAttr(key, key);
				break;
			}
			case STATE_KEY_END_WITH_EQUAL:
			{
				buffer.append(current);
				state = STATE_NO_QUTO_START;
				break;
			}
			default:
			{
				listener.fireFinish(StringUtils.getSequenceMappedMessage(
						"invalid.state", String.valueOf(state)));
				return;
			}
			}
			
			// Reached only when the scan ends normally; a Throwable goes to fireFinish(Throwable)
			// instead.
			listener.fireFinish();
		}
		catch( Throwable thw )
		{
			listener.fireFinish(thw);
		}
		finally
		{
			ResourceContext.recycleAppendable(buffer);
		}
	}
	
	/**
	 * Callbacks from parse: fireStart, any number of firePlane and fireElement, then
	 * fireFinish(null) after a full scan or fireFinish(Throwable) when one is caught.
	 */
	public static interface HtmlTokenListener
	{
		public void fireStart();
		public void firePlane(String elm);
		public void fireElement(String elm);
		public void fireFinish(Throwable remark);
	}
	
	/**
	 * Callbacks from parseProperty: fireStart once, fireAttr per pair and fireWarn for odd
	 * characters. It then ends with the no-argument fireFinish on success, the String form on an
	 * unknown state, or the Throwable form on an exception.
	 */
	public static interface HtmlTagAttrListener 
	{
		public void fireStart();
		public void fireAttr(String key, String value);
		public void fireWarn(String message);
		public void fireFinish();
		public void fireFinish(Throwable remark);
		public void fireFinish(String message);
	}
}
