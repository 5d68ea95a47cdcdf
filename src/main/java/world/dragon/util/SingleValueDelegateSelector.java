package world.dragon.util;

import java.util.HashMap;

/**
 * A support class that wraps a single value as a Map selector under the key "~value~".
 */
public final class SingleValueDelegateSelector
{
  public static final ISelector getInstance( Object obj )
  {
    MapDelegateSelector  sheet = MapDelegateSelector.getInstance( new HashMap<String,Object>() );
    // "~value~" is the only key in the map.
    sheet.setObject( "~value~" , obj );
    return sheet;
  }
}
