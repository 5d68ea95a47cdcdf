/*
 * Parses HTML-like markup as a table-driven state machine. The constructor sorts characters into
 * byte classes and fills a table that maps each state and class to a next state plus commands, and
 * handleCommand carries out those commands on a MarkupContext. Characters reach the context's
 * buffer through occur only while its skip flag is false. Name, value, comment and text boundaries
 * pop that buffer and pass the text to the context's abstract raise methods, as far as the policy
 * bits allow. After the '>' of an opening tag listed in blockTags, handleCommand returns a
 * BlockSkipCommand that takes over reading the body.
 */
package world.dragon.parser.html;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;

import world.dragon.lang.Constant;
import world.dragon.parser.Handler;
import world.dragon.parser.ParserContext;
import world.dragon.parser.ParserUtil;

@Deprecated
public abstract class MarkUpHandlerAdapter extends Handler implements MarkupConstant {

	/**
	 * Per-parse state that handleCommand reads and writes; subclasses implement the raise methods
	 * that receive the parsed pieces.
	 */
	abstract static class MarkupContext extends ParserContext {
		/**
		 * Attribute name waiting for its value, or waiting to be raised without one when the next
		 * attribute or the tag's '>' arrives; null when none is pending.
		 */
		String currentAttrName;

		/**
		 * Set from the buffer when a tag name ends and cleared at each '<', so raiseTagEnd after a
		 * comment receives null.
		 */
		String currentTagName = null;

		/**
		 * True from the '/' of "</" until the next '<'; it is passed to raiseTag and keeps a
		 * closing block tag from starting a body read.
		 */
		boolean isCloseTag;

		public MarkupContext(Reader reader, boolean recordCommand) {
			super(reader, recordCommand);
			// Cleared so characters are collected from the first one, before any command has set
			// the flag.
			skip = false;
		}

		public final void tagNameEnd() {

		}

		protected abstract void raisePlaneText(String content);

		/**
		 * close is true for "</name>" and for the close event raised after a block tag's body.
		 */
		protected abstract void raiseTag(String tag, boolean close);

		/**
		 * Also called at the '>' that ends a "<!--...-->" comment, where tag is null.
		 */
		protected abstract void raiseTagEnd(String tag);

		protected abstract void raiseAttribute(String name, String value);

		protected abstract void raiseBlankAttribute(String name);

		protected abstract void raiseBlockTagBody(String body);

		protected abstract void raiseComment(String content);
	}

	/**
	 * Lower-case names of tags whose body is handed to a BlockSkipCommand instead of being parsed;
	 * starts with script and style.
	 */
	final ArrayList<String> blockTags = new ArrayList<>();

	/**
	 * policy is a bit set of the POLICY_ constants and is passed to the base class along with
	 * S_ERROR and S_IN_TEXT. The calls below first sort characters into classes (32, 13, 10 and 9
	 * are space, carriage return, line feed and tab), then build the transitions.
	 */
	protected MarkUpHandlerAdapter(int policy) {
		super(policy, S_ERROR, S_IN_TEXT);

		blockTags.add("script");
		blockTags.add("style");

		addByteCode((char) 32, B_SPACE_CR_LF_TAB);
		addByteCode((char) 13, B_SPACE_CR_LF_TAB);
		addByteCode((char) 10, B_SPACE_CR_LF_TAB);
		addByteCode((char) 9, B_SPACE_CR_LF_TAB);
		addByteCode('!', B_EMPRESS);
		addByteCode('"', B_DOUBLE_QUTOA);
		addByteCode('\'', B_SINGLE_QUTOA);
		addByteCode('/', B_SLASH);
		addByteCode('<', B_TAG_START);
		addByteCode('=', B_EQUAL);
		addByteCode('>', B_TAG_END);
		addByteCode('-', B_MINUS);

		// Each action array is { next state, commands... }

		// default: ERROR
		addTypeCode((byte) -128, (byte) 127, new byte[] { S_ERROR });

		// after '<'
		addTypeCode(S_TAG_START, new byte[] { B_COMMON, B_MINUS },
				new byte[] { S_IN_TAG_NAME, C_TAG_NAME_START, C_ADD });
		// "<!" leads to the declaration states; C_EMPRESS_TAG_START itself does nothing in
		// handleCommand.
		addTypeCode(S_TAG_START, B_EMPRESS, new byte[] { S_EMPRESS_TAG_START, C_EMPRESS_TAG_START });
		// "</" marks a close tag; its name is read in the close-tag states, which accept no
		// attributes.
		addTypeCode(S_TAG_START, B_SLASH, new byte[] { S_AFTER_CLOSE_TAG, C_CLOSE_TAG });
		addTypeCode(S_TAG_START, new byte[] { B_TAG_START, B_TAG_END, B_SINGLE_QUTOA, B_DOUBLE_QUTOA,
				B_SPACE_CR_LF_TAB, B_EQUAL }, new byte[] { S_ERROR });

		// in tag name
		addTypeCode(S_IN_TAG_NAME, new byte[] { B_COMMON, B_MINUS }, new byte[] { S_IN_TAG_NAME, C_ADD });
		// '>' right after the name ends both the name, raising the tag, and the tag, as in "<br>".
		addTypeCode(S_IN_TAG_NAME, B_TAG_END, new byte[] { S_TAG_END, C_TAG_NAME_END, C_TAG_END });
		addTypeCode(S_IN_TAG_NAME, B_SPACE_CR_LF_TAB, new byte[] { S_AFTER_TAG_NAME, C_TAG_NAME_END });
		// '/' right after the name, as in "<br/>", ends the name; after it only whitespace and '>'
		// are accepted.
		addTypeCode(S_IN_TAG_NAME, B_SLASH, new byte[] { S_AFTER_TAG_SELF_END, C_TAG_NAME_END });
		addTypeCode(S_IN_TAG_NAME, new byte[] { B_TAG_START, B_SINGLE_QUTOA, B_DOUBLE_QUTOA, B_EMPRESS, B_EQUAL },
				new byte[] { S_ERROR });

		// after tag name
		addTypeCode(S_AFTER_TAG_NAME, new byte[] { B_COMMON, B_MINUS },
				new byte[] { S_IN_ATT_NAME, C_ATTR_NAME_START, C_ADD });
		addTypeCode(S_AFTER_TAG_NAME, B_TAG_END, new byte[] { S_TAG_END, C_TAG_END });
		addTypeCode(S_AFTER_TAG_NAME, B_SPACE_CR_LF_TAB, new byte[] { S_AFTER_TAG_NAME });
		addTypeCode(S_AFTER_TAG_NAME, B_SLASH, new byte[] { S_AFTER_TAG_SELF_END });
		addTypeCode(S_AFTER_TAG_NAME, new byte[] { B_TAG_START, B_SINGLE_QUTOA, B_DOUBLE_QUTOA, B_EMPRESS, B_EQUAL },
				new byte[] { S_ERROR });

		// in attribute name
		addTypeCode(S_IN_ATT_NAME, new byte[] { B_COMMON, B_MINUS }, new byte[] { S_IN_ATT_NAME, C_ADD });
		// A valueless last attribute, as in "<input checked>": the name is stored, then C_TAG_END
		// raises it with Constant.BLANK_STRING.
		addTypeCode(S_IN_ATT_NAME, B_TAG_END, new byte[] { S_TAG_END, C_ATTR_NAME_END, C_TAG_END });
		addTypeCode(S_IN_ATT_NAME, B_SPACE_CR_LF_TAB, new byte[] { S_AFTER_ATT_NAME, C_ATTR_NAME_END });
		addTypeCode(S_IN_ATT_NAME, B_SLASH, new byte[] { S_AFTER_TAG_SELF_END, C_ATTR_NAME_END });
		// '=' stores the name; C_ATTR_VALUE_START then decides whether the value is collected.
		addTypeCode(S_IN_ATT_NAME, B_EQUAL, new byte[] { S_AFTER_SET_VAL, C_ATTR_NAME_END });
		addTypeCode(S_IN_ATT_NAME, new byte[] { B_TAG_START, B_EMPRESS, B_DOUBLE_QUTOA, B_SINGLE_QUTOA },
				new byte[] { S_ERROR });

		// after attribute name
		addTypeCode(S_AFTER_ATT_NAME, new byte[] { B_COMMON, B_MINUS },
				new byte[] { S_IN_ATT_NAME, C_ATTR_NAME_START, C_ADD });
		addTypeCode(S_AFTER_ATT_NAME, B_TAG_END, new byte[] { S_TAG_END, C_TAG_END });
		addTypeCode(S_AFTER_ATT_NAME, B_SPACE_CR_LF_TAB, new byte[] { S_AFTER_ATT_NAME });
		addTypeCode(S_AFTER_ATT_NAME, B_SLASH, new byte[] { S_AFTER_TAG_SELF_END });
		addTypeCode(S_AFTER_ATT_NAME, B_EQUAL, new byte[] { S_AFTER_SET_VAL });
		addTypeCode(S_AFTER_ATT_NAME, new byte[] { B_TAG_START, B_EMPRESS, B_DOUBLE_QUTOA, B_SINGLE_QUTOA },
				new byte[] { S_ERROR });

		// after '='
		addTypeCode(S_AFTER_SET_VAL, new byte[] { B_COMMON, B_MINUS },
				new byte[] { S_IN_ATT_VAL_NQ, C_ATTR_VALUE_START, C_ADD });
		// "name=>" ends the tag and raises that attribute with an empty value.
		addTypeCode(S_AFTER_SET_VAL, B_TAG_END, new byte[] { S_TAG_END, C_EMTPY_ATTRIBUTE_FOUND, C_TAG_END });
		addTypeCode(S_AFTER_SET_VAL, B_SINGLE_QUTOA, new byte[] { S_IN_ATT_VAL_SQ, C_ATTR_VALUE_START });
		addTypeCode(S_AFTER_SET_VAL, B_DOUBLE_QUTOA, new byte[] { S_IN_ATT_VAL_DQ, C_ATTR_VALUE_START });
		addTypeCode(S_AFTER_SET_VAL, B_SPACE_CR_LF_TAB, new byte[] { S_AFTER_SET_VAL });
		// A value may start with '/', as in href=/path; the slash is kept as its first character.
		addTypeCode(S_AFTER_SET_VAL, B_SLASH, new byte[] { S_IN_ATT_VAL_NQ, C_ATTR_VALUE_START, C_ADD });
		addTypeCode(S_AFTER_SET_VAL, new byte[] { B_TAG_START, B_EQUAL, B_EMPRESS }, new byte[] { S_ERROR });

		// in unquoted attribute value
		addTypeCode(S_IN_ATT_VAL_NQ, new byte[] { B_COMMON, B_SINGLE_QUTOA, B_DOUBLE_QUTOA, B_EMPRESS, B_SLASH,
				B_EQUAL, B_MINUS }, new byte[] { S_IN_ATT_VAL_NQ, C_ADD });
		// '>' ends the unquoted value and the tag together, whitespace ends only the value, and
		// quotes or '=' inside it are kept as ordinary characters.
		addTypeCode(S_IN_ATT_VAL_NQ, B_TAG_END, new byte[] { S_TAG_END, C_ATTR_VALUE_END, C_TAG_END });
		addTypeCode(S_IN_ATT_VAL_NQ, B_SPACE_CR_LF_TAB, new byte[] { S_AFTER_ATT_VAL, C_ATTR_VALUE_END });
		addTypeCode(S_IN_ATT_VAL_NQ, B_TAG_START, new byte[] { S_ERROR });

		// in single quoted attribute value
		addTypeCode(S_IN_ATT_VAL_SQ, new byte[] { B_COMMON, B_TAG_START, B_TAG_END, B_DOUBLE_QUTOA, B_EMPRESS,
				B_SPACE_CR_LF_TAB, B_SLASH, B_EQUAL, B_MINUS }, new byte[] { S_IN_ATT_VAL_SQ, C_ADD });
		// Inside quotes every class but the matching quote is value text, so '<', '>' and
		// whitespace are kept; the quotes themselves are never added.
		addTypeCode(S_IN_ATT_VAL_SQ, B_SINGLE_QUTOA, new byte[] { S_AFTER_ATT_VAL, C_ATTR_VALUE_END });

		// in double quoted attribute value
		addTypeCode(S_IN_ATT_VAL_DQ, new byte[] { B_COMMON, B_TAG_START, B_TAG_END, B_SINGLE_QUTOA, B_EMPRESS,
				B_SPACE_CR_LF_TAB, B_SLASH, B_EQUAL, B_MINUS }, new byte[] { S_IN_ATT_VAL_DQ, C_ADD });
		addTypeCode(S_IN_ATT_VAL_DQ, B_DOUBLE_QUTOA, new byte[] { S_AFTER_ATT_VAL, C_ATTR_VALUE_END });

		// after attribute value
		addTypeCode(S_AFTER_ATT_VAL, new byte[] { B_COMMON, B_MINUS },
				new byte[] { S_IN_ATT_NAME, C_ATTR_NAME_START, C_ADD });
		addTypeCode(S_AFTER_ATT_VAL, B_TAG_END, new byte[] { S_TAG_END, C_TAG_END });
		addTypeCode(S_AFTER_ATT_VAL, B_SPACE_CR_LF_TAB, new byte[] { S_AFTER_ATT_VAL });
		addTypeCode(S_AFTER_ATT_VAL, B_SLASH, new byte[] { S_AFTER_TAG_SELF_END });
		addTypeCode(S_AFTER_ATT_VAL, new byte[] { B_TAG_START, B_EQUAL, B_EMPRESS, B_DOUBLE_QUTOA, B_SINGLE_QUTOA },
				new byte[] { S_ERROR });

		// after '>'
		addTypeCode(S_TAG_END, new byte[] { B_COMMON, B_TAG_END, B_SINGLE_QUTOA, B_DOUBLE_QUTOA, B_EMPRESS,
				B_SPACE_CR_LF_TAB, B_SLASH, B_EQUAL, B_MINUS }, new byte[] { S_IN_TEXT, C_ADD });
		// After '>', a '<' starts the next tag and any other character opens a text run.
		addTypeCode(S_TAG_END, B_TAG_START, new byte[] { S_TAG_START, C_TAG_START });

		// in text
		addTypeCode(S_IN_TEXT, B_TAG_START, new byte[] { S_TAG_START, C_TAG_START });
		addTypeCode(S_IN_TEXT, new byte[] { B_COMMON, B_TAG_END, B_SINGLE_QUTOA, B_DOUBLE_QUTOA, 19, B_EMPRESS,
				B_SPACE_CR_LF_TAB, B_SLASH, B_EQUAL, B_MINUS }, new byte[] { S_IN_TEXT, C_ADD });

		// in comment
		addTypeCode(S_IN_COMMENT, new byte[] { B_COMMON, B_TAG_START, B_SINGLE_QUTOA, B_DOUBLE_QUTOA, B_EMPRESS,
				B_SPACE_CR_LF_TAB, B_SLASH, B_EQUAL, B_MINUS }, new byte[] { S_IN_COMMENT, C_ADD });
		addTypeCode(S_IN_COMMENT, B_TAG_END, new byte[] { S_COMMENT_END, C_COMMENT_END, C_TAG_END });

		// after "</"
		addTypeCode(S_AFTER_CLOSE_TAG, new byte[] { B_COMMON, B_MINUS },
				new byte[] { S_IN_CLOSE_TAG_NAME, C_TAG_NAME_START, C_ADD });
		addTypeCode(S_AFTER_CLOSE_TAG, B_SPACE_CR_LF_TAB, new byte[] { S_AFTER_CLOSE_TAG });
		addTypeCode(S_AFTER_CLOSE_TAG, new byte[] { B_TAG_START, B_EQUAL, B_SLASH, B_EMPRESS, B_DOUBLE_QUTOA,
				B_SINGLE_QUTOA, B_TAG_END }, new byte[] { S_ERROR });

		// in close tag name
		addTypeCode(S_IN_CLOSE_TAG_NAME, new byte[] { B_COMMON, B_MINUS }, new byte[] { S_IN_CLOSE_TAG_NAME, C_ADD });
		// '>' after the close-tag name raises raiseTag(name, true) through C_TAG_NAME_END before
		// C_TAG_END raises its end.
		addTypeCode(S_IN_CLOSE_TAG_NAME, B_TAG_END, new byte[] { S_CLOSE_TAG_END, C_TAG_NAME_END, C_TAG_END });
		addTypeCode(S_IN_CLOSE_TAG_NAME, B_SPACE_CR_LF_TAB, new byte[] { S_AFTER_CLOSE_TAG_NAME, C_TAG_NAME_END });
		addTypeCode(S_IN_CLOSE_TAG_NAME, new byte[] { B_TAG_START, B_EQUAL, B_SLASH, B_EMPRESS, B_DOUBLE_QUTOA,
				B_SINGLE_QUTOA }, new byte[] { S_ERROR });

		// after close tag name
		addTypeCode(S_AFTER_CLOSE_TAG_NAME, new byte[] { B_COMMON, B_TAG_START, B_SINGLE_QUTOA, B_DOUBLE_QUTOA,
				B_EMPRESS, B_SLASH, B_EQUAL, B_MINUS }, new byte[] { S_ERROR });
		addTypeCode(S_AFTER_CLOSE_TAG_NAME, B_TAG_END, new byte[] { S_CLOSE_TAG_END, C_TAG_END });
		addTypeCode(S_AFTER_CLOSE_TAG_NAME, B_SPACE_CR_LF_TAB, new byte[] { S_AFTER_CLOSE_TAG_NAME });

		// after close tag '>'
		addTypeCode(S_CLOSE_TAG_END, new byte[] { B_COMMON, B_TAG_END, B_SINGLE_QUTOA, B_DOUBLE_QUTOA, B_EMPRESS,
				B_SPACE_CR_LF_TAB, B_SLASH, B_EQUAL, B_MINUS }, new byte[] { S_IN_TEXT, C_ADD });
		addTypeCode(S_CLOSE_TAG_END, B_TAG_START, new byte[] { S_TAG_START, C_TAG_START });

		// after comment end
		addTypeCode(S_COMMENT_END, new byte[] { B_COMMON, B_TAG_END, B_SINGLE_QUTOA, B_DOUBLE_QUTOA, B_EMPRESS,
				B_SPACE_CR_LF_TAB, B_SLASH, B_EQUAL, B_MINUS }, new byte[] { S_IN_TEXT, C_ADD });
		addTypeCode(S_COMMENT_END, B_TAG_START, new byte[] { S_TAG_START, C_TAG_START });

		// after '/' of a self-closing tag
		addTypeCode(S_AFTER_TAG_SELF_END, new byte[] { B_COMMON, B_TAG_START, B_SINGLE_QUTOA, B_DOUBLE_QUTOA,
				B_EMPRESS, B_SLASH, B_EQUAL, B_MINUS }, new byte[] { S_ERROR });
		addTypeCode(S_AFTER_TAG_SELF_END, B_SPACE_CR_LF_TAB, new byte[] { S_AFTER_TAG_SELF_END });
		addTypeCode(S_AFTER_TAG_SELF_END, B_TAG_END, new byte[] { S_TAG_END, C_TAG_END });

		// after "<!"
		addTypeCode(S_EMPRESS_TAG_START, B_MINUS, new byte[] { S_EMPRESS_COMMENT_FIRST, C_ADD });
		// "<!>" is dropped: the buffer is popped and no tag event is raised.
		addTypeCode(S_EMPRESS_TAG_START, B_TAG_END, new byte[] { S_TAG_END, C_EMPRESS_TAG_END });
		// Any other character after "<!" begins a declaration such as a doctype; only this first
		// character is added, and it is discarded when '>' pops the buffer.
		addTypeCode(S_EMPRESS_TAG_START, new byte[] { B_COMMON, B_DOUBLE_QUTOA, B_EMPRESS, B_EQUAL, B_SINGLE_QUTOA,
				B_SLASH, B_SPACE_CR_LF_TAB, B_TAG_START },
				new byte[] { S_IN_EMPRESS_OTHER, C_EMPRESS_OTHER_START, C_ADD });

		// after "<!-"
		addTypeCode(S_EMPRESS_COMMENT_FIRST, B_MINUS, new byte[] { S_IN_EMPRESS_COMMENT, C_COMMENT_START });
		// "<!->" is dropped like "<!>", though C_TAG_END still raises a tag end with a null name.
		addTypeCode(S_EMPRESS_COMMENT_FIRST, B_TAG_END, new byte[] { S_TAG_END, C_EMPRESS_TAG_END, C_TAG_END });
		addTypeCode(S_EMPRESS_COMMENT_FIRST, new byte[] { B_COMMON, B_DOUBLE_QUTOA, B_EMPRESS, B_EQUAL,
				B_SINGLE_QUTOA, B_SLASH, B_SPACE_CR_LF_TAB, B_TAG_START },
				new byte[] { S_IN_EMPRESS_OTHER, C_EMPRESS_OTHER_START, C_ADD });

		// in "<!--" comment
		addTypeCode(S_IN_EMPRESS_COMMENT, B_MINUS, new byte[] { S_EMPRESS_COMMENT_CLOSE_FIRST, C_ADD });
		// Comment text, '<' and '>' included, is added as far as C_COMMENT_START's skip choice
		// allows; each '-' is added too, so the closing dashes end up in the buffer.
		addTypeCode(S_IN_EMPRESS_COMMENT, new byte[] { B_COMMON, B_DOUBLE_QUTOA, B_EMPRESS, B_EQUAL, B_SINGLE_QUTOA,
				B_SLASH, B_SPACE_CR_LF_TAB, B_TAG_END, B_TAG_START }, new byte[] { S_IN_EMPRESS_COMMENT, C_ADD });

		// first '-' of the closing "--"
		addTypeCode(S_EMPRESS_COMMENT_CLOSE_FIRST, B_MINUS, new byte[] { S_EMPRESS_COMMENT_CLOSE_SECOND, C_ADD });
		addTypeCode(S_EMPRESS_COMMENT_CLOSE_FIRST, new byte[] { B_COMMON, B_DOUBLE_QUTOA, B_EMPRESS, B_EQUAL,
				B_SINGLE_QUTOA, B_SLASH, B_SPACE_CR_LF_TAB, B_TAG_END, B_TAG_START },
				new byte[] { S_IN_EMPRESS_COMMENT, C_ADD });

		// closing "--" read
		addTypeCode(S_EMPRESS_COMMENT_CLOSE_SECOND, B_MINUS, new byte[] { S_EMPRESS_COMMENT_CLOSE_SECOND, C_ADD });
		// For "<!--ab-->" the buffer holds "ab--" here and C_COMMENT_END trims two dashes; extra
		// dashes loop in this state, so "<!--ab--->" yields "ab-".
		addTypeCode(S_EMPRESS_COMMENT_CLOSE_SECOND, B_TAG_END, new byte[] { S_TAG_END, C_COMMENT_END, C_TAG_END });
		// A non-dash after "--" returns to the comment body, so "--" alone does not end the
		// comment.
		addTypeCode(S_EMPRESS_COMMENT_CLOSE_SECOND, new byte[] { B_COMMON, B_DOUBLE_QUTOA, B_EMPRESS, B_EQUAL,
				B_SINGLE_QUTOA, B_SLASH, B_SPACE_CR_LF_TAB, B_TAG_START }, new byte[] { S_IN_EMPRESS_COMMENT, C_ADD });

		// other "<!" declarations
		addTypeCode(S_IN_EMPRESS_OTHER, B_TAG_END, new byte[] { S_TAG_END, C_EMPRESS_TAG_END, C_EMPRESS_OTHER_START });
		// Declaration characters after the first carry no command and never reach the buffer.
		addTypeCode(S_IN_EMPRESS_OTHER, new byte[] { B_COMMON, B_DOUBLE_QUTOA, B_EMPRESS, B_EQUAL, B_MINUS,
				B_SINGLE_QUTOA, B_SLASH, B_SPACE_CR_LF_TAB, B_TAG_START },
				new byte[] { S_IN_EMPRESS_OTHER });

	}

	/**
	 * Lower-cases the name to match the lower-cased lookup in C_TAG_END; a name already present is
	 * ignored.
	 */
	protected final void addBlockTags(String tag) {
		String elm;
		elm = tag.toLowerCase();
		if (blockTags.contains(elm)) {
			return;
		}
		blockTags.add(elm);
	}

	/**
	 * Runs one command from a transition's action list for the character just read. The skip flag
	 * it sets decides what occur keeps until a later command changes it. It returns null except at
	 * the '>' of an opening block tag.
	 */
	@Override
	protected ParserContext.Command handleCommand(final ParserContext context, final char readChar, final byte currentState, final byte command) throws IOException {
		MarkupContext ctx = (MarkupContext) context;
		switch (command) {

			case C_SKIP:
				break;

			case C_ADD:
				occur(context, readChar);
				break;

			// The buffer holds the attribute name; skip stays set through the value unless
			// C_ATTR_VALUE_START clears it.
			case C_ATTR_NAME_END: {
				// get buffer
				String value = context.popupBuffer();

				if ((policy & POLICY_PARSE_ATTRIBUTE) != 0) {
					ctx.currentAttrName = value;
				}
				ctx.skip = true;
			}
			break;

			// A name still pending here had no value: in "<input disabled checked>", reading 'c'
			// raises ("disabled", null). Clearing skip lets the new name be collected.
			case C_ATTR_NAME_START: {
				context.popupBuffer();
				// raise the pending attribute without a value
				if ((policy & POLICY_PARSE_ATTRIBUTE) != 0) {
					if (ctx.currentAttrName != null) {
						ctx.raiseAttribute(ctx.currentAttrName, null);
					}
				}
				ctx.currentAttrName = null;
				ctx.skip = false;
			}
			break;

			// For <a href="x"> this raises ("href", "x") and sets skip so nothing more is
			// collected until the next start command.
			case C_ATTR_VALUE_END: {
				String value = context.popupBuffer();

				if ((policy & POLICY_PARSE_ATTRIBUTE) != 0) {
					ctx.raiseAttribute(ctx.currentAttrName, value);
				}

				ctx.currentAttrName = null;
				ctx.skip = true;

			}
			break;

			// The pop drops anything buffered before the value; skip is still set from
			// C_ATTR_NAME_END, so without the attribute policy the value is never collected.
			case C_ATTR_VALUE_START: {
				context.popupBuffer();

				// collect the value only when attributes are parsed
				if ((policy & POLICY_PARSE_ATTRIBUTE) != 0) {
					ctx.skip = false;
				}

			}
			break;

			// The buffer ends with the two dashes of "-->", which substring removes.
			case C_COMMENT_END: {

				String value = context.popupBuffer();

				if ((policy & POLICY_PARSE_COMMENT) != 0) {
					ctx.raiseComment(value.substring(0, value.length() - 2));
				}
				ctx.skip = true;
			}
			break;

			// The pop drops the '-' added after "<!"; comment text is collected only under the
			// comment policy.
			case C_COMMENT_START: {
				context.popupBuffer();

				ctx.skip = ((policy & POLICY_PARSE_COMMENT) == 0);

			}
			break;

			case C_CLOSE_TAG:
				ctx.isCloseTag = true;
				break;

			// The buffer holds the text since the previous tag, possibly empty, as between
			// "<a><b>". Clearing skip lets the tag name be collected.
			case C_TAG_START: {

				// get buffer
				String value = context.popupBuffer();

				// finalize.
				ctx.isCloseTag = false;
				ctx.currentTagName = null;

				if (((policy) & (POLICY_PARSE_PLANE_TEXT)) != 0) {
					ctx.raisePlaneText(value);
				}
				ctx.skip = false;
			}
			break;

			// Following text is collected only under the plain-text policy. A name still pending
			// had no value and gets Constant.BLANK_STRING; the finally block clears it and raises
			// the tag end even if raiseAttribute throws.
			case C_TAG_END: {
				ctx.skip = ((policy) & POLICY_PARSE_PLANE_TEXT) == 0;

				try {
					if ((policy & POLICY_PARSE_ATTRIBUTE) != 0 && ctx.currentAttrName != null) {
						ctx.raiseAttribute(ctx.currentAttrName, Constant.BLANK_STRING);
					}
				} finally {
					ctx.currentAttrName = null;
					ctx.raiseTagEnd(ctx.currentTagName);
				}

				// the body of an opening block tag is read up to its close tag
				final boolean isBlockTag = ctx.currentTagName != null && blockTags.contains(ctx.currentTagName.toLowerCase()) && !ctx.isCloseTag;

				// For "<SCRIPT>" the lower-cased name matches "script"; the returned command gets
				// the expression from ParserUtil.getCloseTagExpression and '>'.
				if (isBlockTag) {
					return new ParserContext.BlockSkipCommand(ParserUtil.getCloseTagExpression(ctx.currentTagName), '>') {

						@Override
						protected void handleContent(String content) {
							if ((MarkUpHandlerAdapter.this.policy & POLICY_PARSE_BLOCK_TAG_BODY) != 0) {
								ctx.raiseBlockTagBody(content);
							}

							ctx.isCloseTag = true;
							ctx.raiseTag(ctx.currentTagName, true);
							ctx.raiseTagEnd(ctx.currentTagName);
						}

					};
				}
			}
			break;

			// The tag is raised as soon as its name ends, before any of its attributes; skip stays
			// set until the next name or value start clears it.
			case C_TAG_NAME_END: {

				// the buffer holds the tag name
				String value = context.popupBuffer();

				ctx.skip = true;
				ctx.currentTagName = value;
				ctx.raiseTag(ctx.currentTagName, ctx.isCloseTag);

			}
			break;

			// Clearing skip lets the first name character, added next by C_ADD, be kept.
			case C_TAG_NAME_START: {
				context.popupBuffer();
				ctx.currentTagName = null;
				ctx.skip = false;
			}
			break;

			// Drops what a declaration left in the buffer, such as the 'D' of "<!DOCTYPE html>";
			// no tag events are raised for it.
			case C_EMPRESS_TAG_END:
				context.popupBuffer();
				break;
			case C_EMPRESS_TAG_START:
			case C_EMPRESS_OTHER_START:
				break;
			// Reached for "name=>"; a pending name is raised with Constant.BLANK_STRING.
			case C_EMTPY_ATTRIBUTE_FOUND:
				if ((policy & POLICY_PARSE_ATTRIBUTE) != 0 && ctx.currentAttrName != null) {
					ctx.raiseAttribute(ctx.currentAttrName, Constant.BLANK_STRING);
				}
				break;
			// An unknown command is reported by its constant name from MarkupUtil.
			default:
				throw new IllegalStateException(MarkupUtil.getCaseName(command));
		}
		return null;
	}

	/**
	 * This and the next two lookups map codes back to MarkupConstant names through MarkupUtil.
	 */
	@Override
	public String getCommandName(byte command) {
		return MarkupUtil.getCaseName(command);
	}

	@Override
	public String getStateName(byte command) {
		return MarkupUtil.getStateName(command);
	}

	@Override
	public String getByteName(byte byteCode) {
		return MarkupUtil.getByteName(byteCode);
	}

	/**
	 * Only S_ERROR counts as an error state.
	 */
	@Override
	public boolean isErrorState(byte state) {
		return state == S_ERROR;
	}

	/**
	 * Appends the character unless the context's skip flag is set; each overload makes the same
	 * check.
	 */
	public final void occur(ParserContext context, char elm) throws IOException {
		if (context.skip) {
			return;
		}
		context.appendBuffer(elm);
	}

	/**
	 * A null array adds nothing.
	 */
	public final void occur(ParserContext context, char[] elm) throws IOException {
		if (elm == null) {
			return;
		}
		occur(context, elm, 0, elm.length);
	}

	public final void occur(ParserContext context, char[] elm, int offset, int length) throws IOException {
		if (context.skip) {
			return;
		}
		context.appendBuffer(elm, offset, length);
	}

	public final void occur(ParserContext context, String elm) {
		if (context.skip) {
			return;
		}
		context.appendBuffer(elm);
	}

}
