/*
 * Function evaluated by ParameterFunctionContext with an argument string or null.
 */
package world.dragon.util.convertor;

public interface ParameterFunction {
  public Object evaluate(final String syntax);
}
