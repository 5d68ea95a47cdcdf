package world.dragon.util;

import java.util.HashMap;
import java.util.Map;

import world.dragon.lang.Constant;
import world.dragon.lang.ObjectFinalizer;
import world.dragon.lang.ResourceContext;
import world.dragon.logging.CommonLogGW;
import world.dragon.util.param.CommonDataSheet;
import world.dragon.util.param.CommonDataSheetSelector;
import world.dragon.util.param.CommonResponse;

/** A delegator class for selector wrapping.
 */
public final class SelectorWrapper
{
  //__METHODS_______________________//

  /** wrap the first record of an object as a map.
   * @param object an object to wrap.
   */
  public static final Map<String,Object> wrapSingleRecord( Object object )
  {
    // A Map input is returned as the same instance without being read as a selector, so callers
    // may get a live map rather than a copy.
    if ( object instanceof Map ) return (Map)object;
    // else
    ISelector  parser = null;
    try
    {
      // The one-argument wrap passes asNew true.
      parser = wrap( object );
      parser.open();
      // Only the first record is read, and a source with no records gives null.
      if ( ! parser.next() ) return null;
      // copy is false, so values are moved out of the selector. This is harmless because the
      // selector is closed in the finally block.
      return wrapSingleRecord( parser, false );
    }
    catch ( Throwable thw )
    {
      // Any failure is logged and returned as null. A null result can therefore mean either no
      // record or an error.
      CommonLogGW.error( ResourceContext.getBundledMessage("wrap single record error",String.valueOf(object)),thw);
      return null;
    }
    finally { ObjectFinalizer.close( parser ); }
  }

  /** wrap the current record of a selector as a map.
   * @param selector a selector to wrap.
   * @param copy true to copy the values, false to remove them from the selector.
   */
  public static final Map<String,Object> wrapSingleRecord( ISelector selector , boolean copy )
  {
    String[]  keys = selector.getParameterList();
    int       len = keys.length;
    Map<String,Object>  target = new ArrayMap<String,Object>();
    for ( int loop=0;loop<len;loop++ )
    {
      final String  key = keys[loop];
      // When copy is false the key is removed from the selector, so a second call on the same
      // record sees what removeObject leaves.
      Object  value = copy ? selector.getObject( key ) : selector.removeObject( key );
      target.put( key , value );
    }
    return target;
  }

  /** expand a object as a value map.
   * @param object an object to convert value map.
   * @param limit the limit of the input source record's count.
   * @param nameOfColumnList the name of columns to extract the record.
   * @return the map of the last read row, or of the first row of the named column.
   */
  public static final Map<String,Object>  wrap( Object object , int limit , String nameOfColumnList )
  {
    ISelector selector =  null;
    SequenceMap<String,Object> lastRemain = null;
    try
    {
      // asNew is false here, unlike wrap(Object).
      selector =  wrap( object , false );
      selector.open();
      // At most limit rows are read and only the last is kept. A limit of 0 or less reads nothing,
      // so the result is null when no column is named.
      for ( int loop=0;loop<limit;loop++ )
      {
        if ( ! selector.next() ) break;
        lastRemain =  selector.getCurrentAsMap();
      }
      if ( nameOfColumnList == null )
      {
        // The entries are copied into a new HashMap before the selector is closed in the finally
        // block.
        return lastRemain == null ? null : new HashMap<String,Object>( lastRemain );
      }
      else
      {
        // The column is taken from the selector's position after the loop, then wrapped again with
        // limit 1. The result is the first row of that column value.
        Object  col =  selector.removeObject( nameOfColumnList );
        return wrap( col , 1 , null );
      }
    }
    catch ( Throwable thw )
    {
      // Unlike wrapSingleRecord, failures here are rethrown unchecked.
      throw new RuntimeException( ResourceContext.getBundledMessage( "selector.wrapping.error" ), thw );
    }
    finally
    {
      ObjectFinalizer.close( selector );
    }
  }

  /**
   * Wrap the given object as a Selector object. <br>
   * If input instance is Selector object, the internal object will be a
   * DelegateSelector instance's wrapper of it.
   * @param object
   *            The source object that may be a collection or map object.
   * @return the generated selector.
   */
  public static final ISelector wrap( Object object )
  {
    return wrap( object , true );
  }

  /**
   * Wrap the given object as a Selector object without selector duplication.
   * @param object
   *            The source object that may be a collection or map object.
   * @return the generated selector.
   */
  public static final ISelector convert( Object object )
  {
    // Null becomes the blank string, so the result is a single-value selector instead of
    // NULL_SELECTOR.
    return wrap( object == null ? Constant.BLANK_STRING : object , false );
  }


  /**
   * Wrap the given object as a Selector object. <br>
   * If input instance is Selector object, the internal object will be a
   * DelegateSelector instance's wrapper of it.
   * @param object
   *            The source object that may be a collection or map object.
   * @param asNew willing to get as a new
   * @return the generated selector.
   */
  public static final ISelector  wrap( Object object , boolean asNew )
  {
    // The checks run in order, so an object matching several types takes the first matching
    // branch.
    if ( object == null )
    {
      return ISelector.NULL_SELECTOR;
    }
    else if ( object instanceof ISelector )
    {
      return DelegateSelector.getInstance( (ISelector)object , asNew );
    }
    else if ( object instanceof java.util.Map )
    {
      return MapDelegateSelector.getInstance( (java.util.Map)object );
    }
    else if ( object instanceof java.util.List )
    {
      java.util.List  list = (java.util.List)object;
      // An empty list gives NULL_SELECTOR, the same as a null input.
      if ( list.size() == 0 )
      {
        return ISelector.NULL_SELECTOR;
      }
      return ListDelegateSelector.getInstance( list );
    }
    else if ( object instanceof CommonResponse )
    {
      return CommonResponse.extractSheet( (CommonResponse)object );
    }
    else if ( object instanceof CommonDataSheet )
    {
      return CommonDataSheetSelector.getInstance( (CommonDataSheet)object );
    }
    // Any other object becomes a one-entry map under the key "~value~".
    return SingleValueDelegateSelector.getInstance( object );
  }

  /** test a object instance is collection type that can be converted.
   * @param object
   * @return flag of the obejct is collecion type.
   */
  public static final boolean isCanConvertSelector( Object object )
  {
    // Only ISelector, Map and List count here. CommonResponse and CommonDataSheet return false
    // even though wrap handles them.
    if ( object == null )
    {
      return false;
    }
    else if ( object instanceof ISelector
      ||      object instanceof java.util.Map
      ||      object instanceof java.util.List
    )
    {
      // can be converted;
    }
    else
    {
      return false;
    }
    return true;
  }
}
