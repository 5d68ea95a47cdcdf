package world.dragon.util;

import world.dragon.common.digest.xml.XMLSerializerDelegator;

/** a abstract class that can load objects.
 */
public abstract class ServiceContextContainer<T> extends HashedObjectContainer<String,T>
{

  //__FIELDS__________________//MEMBERS

  private Class<T>  type = null;

  //__CONSTRUCTOR_____________________________//

  /** constructor **/
  protected ServiceContextContainer(){ ;;; }

  //__METHODS_________________//MEMBER

  /** get a instance by specified *class*
   */
  public final T  getInstance( Class classType )
  {
    // The cache key is the fully qualified class name.
    return super.getInstance( classType.getName() );
  }

  /**
   * make is final, so subclasses change behaviour only through convertTargetName and getTypeClass.
   */
  @Override
  final protected T make( String keyword ) throws Throwable
  {
    String    name = convertTargetName( keyword );
    // getTypeClass is called only while type is still null, and its result is kept for later
    // calls.
    if ( type == null )
    {
      type = getTypeClass();
    }
    return XMLSerializerDelegator.loadInstanceByName( name, type );
  }

  //__METHODS_________________//ABSTRACT HELPER

  /** convert to target name that full class name.
   */
  protected abstract String convertTargetName( String src );

  /** get the type of class.
   */
  protected abstract Class<T> getTypeClass();

}
