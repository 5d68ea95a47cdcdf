/*
 * Parses the string as a base-10 int; bad input throws NumberFormatException.
 */
package world.dragon.util.convertor;

public class IntegerConvert implements IValueFinder<Integer> {
  public Integer extract(final String value) {
    return Integer.parseInt(value, 10);
  }
}
