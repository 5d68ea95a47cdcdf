/*
 * Type-checked casts that return a value only when it is an instance of the requested class, and
 * otherwise null or a default.
 */
package world.dragon.util;

import java.util.Map;

import world.dragon.lang.ExceptionGW;

/**
 * original helper utilities.
 */
public final class Utilities
{
  //__METHODS_________________//static methods

  public static final <T> T  getTypedMapEntry( Map<String,Object> map , String key , Class<T> type )
  {
    return getTypedMapEntry( map , key , type , null );
  }

  public static final <T> T  getTypedMapEntry( Map<String,Object> map , String key , final Class<T> type , T defaultValue )
  {
    // The map must be non-null; a missing key, a null value or a value of another type all give
    // defaultValue.
    Object  obj = map.get( key );
    if ( obj != null && type.isInstance( obj ) ) return (T)obj;
    return defaultValue;
  }

  /** 型が合う場合のみキャストして返します。 */
  public static final <T> T  convert( Object obj , final Class<T> type )
  {
    return convert( obj , type , true );
  }

  /** 型が合う場合のみキャストして返します。robust の場合、合わなければメッセージを通知します。 */
  public static final <T> T  convert( Object obj , final Class<T> type , boolean robust )
  {
    if ( obj == null ) return null;
    else if ( type == null ) return (T)obj;
    else if ( ! type.isInstance( obj ) )
    {
      // On a mismatch the result is null either way; robust only decides whether
      // ExceptionGW.filterMessage also gets the two class names.
      if ( ! robust ) return null;
      ExceptionGW.filterMessage( "cannot.convert.type" , new String[] { obj.getClass().getName() , type.getName() } );
      return null;
    }
    // else
    return (T)obj;
  }

}
