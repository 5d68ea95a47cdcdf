package world.dragon.util;

/** A interface for sequence map.
 */
public interface SequenceMap<K,V> extends java.util.Map<K,V>
{
  //__METHODS______________________________________________//ABSTRACT

  /** get key list.
   */
  public java.util.List<K>  getKeyList();

  /** get the values.
   */
  public java.util.List<V>  getValueList();

  /** remove by index.
   */
  public V                removeByIndex( int index );

  /** remove by range.
   */
  public void             removeByRange( int startIndex , int endIndex );

  /** get the value at the index.
   */
  public V                getValueByIndex( int index );

  /** get the key at the index.
   */
  public K                getKeyByIndex( int index );

  /** compare with..
   */
  public boolean          compareTo( SequenceMap<K,V> other );

  /** get index of the key.
   */
  public int              getKeyIndex( K key );

  /** get index of the value.
   */
  public int              getValueIndex( V value );

}
