/*
 * Declares a parser that turns a string into a list of CharSequenceToken values.
 */
package world.dragon.util;

import java.util.List;

public interface ICharSequenceTokenizer {

	List<CharSequenceToken> parse(String name);
}
