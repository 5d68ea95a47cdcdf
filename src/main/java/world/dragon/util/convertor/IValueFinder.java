package world.dragon.util.convertor;

/**
 * パラメータなどの要素からその属性値を引き出す。
 * 
 * @param <T>
 */
public interface IValueFinder<T> {
  public T extract(String value);
}
