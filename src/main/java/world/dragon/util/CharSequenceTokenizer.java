/*
 * Splits text into tokens driven by configured character sets. Blanks are skipped, quotes are read
 * to their closing quote, runs of operator characters join, single characters stand alone, and
 * anything else runs to a terminator. A read of '\0' ends every scanning loop. setExpressionToken
 * needs expressionTerminateChars, which only validateCharSequenceTokenizer builds.
 */
package world.dragon.util;

import java.util.ArrayList;
import java.util.List;

import world.dragon.annotation.MemberField;
import world.dragon.annotation.ValidationMethod;
import world.dragon.lang.ExceptionGW;
import world.dragon.lang.ObjectFinalizer;
import world.dragon.lang.ResourceContext;

public final class CharSequenceTokenizer implements ICharSequenceTokenizer {


	/**
	 * 텍스트를 토큰열로 파싱합니다.
	 */
	public final List<CharSequenceToken> parse(String source) {
		CharSequenceToken token = null;
		StringBuffer buffer = null;
		IRandomCharSequence sequence = null;
		List<CharSequenceToken> list = null;
		
		try {
			buffer = ResourceContext.getAppendable();
			sequence = new IteratableCharSequence(source);
			list = new ArrayList<CharSequenceToken>();

			while ((token = getNextToken(sequence)) != null) {
				list.add(token);
			}

			return list;
		} catch (Throwable thw) {
			ObjectFinalizer.finalizeList(list);
			ExceptionGW.filterThrowable(ResourceContext.getBundledMessage("",
					source.subSequence(0, (source.length() > 30) ? 30 : source.length()).toString()),
					thw);
			return null;
		} finally {
			ResourceContext.recycleAppendable(buffer);
			ObjectFinalizer.close(sequence);
		}
	}

	final void setTokenToLimit(IRandomCharSequence sequence, CharSequenceToken token, char limit) {
		char current = '\0';

		// Reads up to and including the limit character. An escaped character never closes the
		// token, and only t, n and r are translated, so a backslash before a quote adds the quote.
		// Input that ends first leaves the token open without error.
		while ((current = sequence.read()) != '\0') {

			if (current == limit) {
				token.append(current);
				return;
			}

			switch (current) {
				case '\\':
					current = sequence.read();
					switch (current) {
						case 't':
							token.append('\t');
							break;
						case 'n':
							token.append('\n');
							break;
						case 'r':
							token.append('\r');
							break;
						default:
							token.append(current);
							break;
					}
					break;
				default:
					token.append(current);
					break;
			}
		}
	}

	final void setOperatorToken(IRandomCharSequence sequence, CharSequenceToken token) {
		char current = '\0';

		// Extends the run greedily and pushes back the first other character. If the run equals
		// blockCommentStart, that character is kept and the rest is read as a block comment.
		while ((current = sequence.read()) != '\0') {
			if (operaterChars.indexOf(current) >= 0) {
				token.append(current);
				continue;
			}

			if (token.getBody().equals(blockCommentStart)) {
				token.append(current);
				this.setBlockComment(sequence, token);
				return;
			}
			sequence.pushBack();
			return;
		}
	}

	final void setBlockComment(IRandomCharSequence sequence, CharSequenceToken token) {
		char current = '\0';
		int index = 0;

		while ((current = sequence.read()) != '\0') {
			token.append(current);

			if (current == blockCommentEnd.charAt(index++)) {
				if (index == blockCommentEnd.length()) return;
				continue;
			}
			index = (current == blockCommentEnd.charAt(0)) ? 1 : 0;
		}
	}

	final void setExpressionToken(IRandomCharSequence sequence, CharSequenceToken token) {
		char current = '\0';

		while ((current = sequence.read()) != '\0') {
			if (expressionTerminateChars.indexOf(current) >= 0) {
				sequence.pushBack();
				return;
			}
			token.append(current);
		}
	}

	public final CharSequenceToken getNextToken(IRandomCharSequence sequence) {
		char current = '\0';
		// The start index is taken before leading blanks are skipped, so it can point at
		// whitespace.
		CharSequenceToken token = new CharSequenceToken(sequence.getIndex());

		while ((current = sequence.read()) != '\0') {

			if (blankChars.indexOf(current) >= 0) continue;
			
			if (lineCommentCharacters.indexOf(current) >= 0) {
				// A line-comment character counts only when before() returns '\n'. The marker is
				// dropped, and the text through the newline is wrapped in the block comment
				// markers, so callers see a single comment form.
				char lineComp = sequence.before();
				if (lineComp == '\n') {
					this.setTokenToLimit(sequence, token, '\n');
					token.insert(0, blockCommentStart);
					token.append(blockCommentEnd);
					return token;
				}
			}

			token.append(current);
			// Checks run single, quote, operator, then expression, so a character in several sets
			// takes the first match.
			if (singleChars.indexOf(current) >= 0) return token;
			
			if (current == '"' || current == '\'') {
				this.setTokenToLimit(sequence, token, current);
				return token;
			}

			if (operaterChars.indexOf(current) >= 0) {
				this.setOperatorToken(sequence, token);
				return token;
			}
			this.setExpressionToken(sequence, token);
			return token;
		}

		if (token.buffer.length() > 0) return token;

		// With only blanks left, the empty token is closed and null ends parse's loop.
		ObjectFinalizer.close(token);
		return null;
	}

	String expressionTerminateChars	= null;

	@ValidationMethod
	private final void validateCharSequenceTokenizer() {
		StringBuffer buffer = null;

		try {
			buffer = ResourceContext.getAppendable();
			buffer.append(this.blankChars);
			buffer.append(this.operaterChars);
			buffer.append(this.singleChars);
			expressionTerminateChars = buffer.toString();
		} finally {
			ResourceContext.recycleAppendable(buffer);
		}
	}

	@MemberField(elementName="blank-character")
	String			blankChars				= " \r\n\t";
	@MemberField(elementName="operater-character", nullable=false)
	String			operaterChars			= null;
	@MemberField(elementName="line-comment-char")
	String			lineCommentCharacters	= "#`':";
	@MemberField(elementName="single-character", nullable=false)
	String			singleChars				= null;
	@MemberField(elementName="block-comment-start", nullable=false)
	String			blockCommentStart		= null;
	@MemberField(elementName="block-comment-end", nullable=false)
	String			blockCommentEnd			= null;
}
