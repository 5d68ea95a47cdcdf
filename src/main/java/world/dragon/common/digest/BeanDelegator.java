/*
 * Reads and writes a named field of any object by reflection, keyed on the object's class name,
 * the field name and the requested type. Each call builds a key string and asks a shared container
 * for the matching DelegateEntry, whose make builds an entry by parsing that key. getObject
 * converts the field value to the requested type, while setObject writes the given value through
 * the entry.
 */
package world.dragon.common.digest;

import world.dragon.lang.DigestClassLoader;
import world.dragon.lang.ExceptionGW;
import world.dragon.lang.Reflector;
import world.dragon.lang.ResourceContext;
import world.dragon.util.HashedObjectContainer;
import world.dragon.util.TypeConvertUtil;

/**
 * <p>Object delegator class.</p>
 * <p>
 * bean object의 property를 reflector 를 통해 직접 제어하기 위한 delegator class.
 * {@code Object key = getObject(Object, String(key), Class:type)} 과 같은 호출로 필드를 조회한다.
 * 최초 인자([property-key]@[type]) 로 조회시 {@link BeanDelegator.DelegateEntry} object caching.
 * </p>
 */
@Deprecated
public final class BeanDelegator
{
	public static final <T> T getObject(Object object, String fieldName, Class<T> type, boolean skipError)
	{
		//object type + '.' + property-name + '@' + type
		String key = object.getClass().getName().concat(".").concat(fieldName).concat("@").concat(type.getName());
		
		// Example: a field count read as int on class com.x.Foo gives the key com.x.Foo.count@int.
		DelegateEntry entry = patternContainer.getInstance(key);
		
		if( entry == null )
		{
			// With skipError set, a missing entry returns null quietly instead of going through
			// the error filter.
			if( skipError == false )
			{
				ExceptionGW.filterMessage(-1, "bean.pattern.not.found", new String[]{key});
			}
			
			return null;
		}
		
		return (T) entry.get(object, type, skipError);
	}
	
	public static final <T> void setObject(Object object, String fieldName, Class<T> type, T value, boolean skipError)
	{
		//object type + '.' + property-name + '@' + type
		String key = object.getClass().getName().concat(".").concat(fieldName).concat("@").concat(type.getName());
		
		DelegateEntry entry = patternContainer.getInstance(key);
		
		if( entry == null )
		{
			if( skipError == false )
			{
				ExceptionGW.filterMessage(-1, "bean.pattern.not.found", new String[]{key});
			}
			
			return;
		}
		
		entry.set(object, type, value, skipError);
	}
	
	
	@SuppressWarnings("serial")
	private static final HashedObjectContainer<String, DelegateEntry> patternContainer =
				new HashedObjectContainer<String, DelegateEntry>()
				{
					@Override
					protected final synchronized DelegateEntry make(String key)
					{
						DelegateEntry entry = new DelegateEntry(key);
						return entry;
					}
				};
	
				
	public static final class DelegateEntry
	{
		final String key;
		String className;
		String fieldName;
		String typeName;
		Class typeClass;
		
		DelegateEntry(String key)
		{
			this.key = key;
			
			int iTypeDelim = key.indexOf('@');
			
			if( iTypeDelim < 0 )
			{
				throw new RuntimeException(ResourceContext.getBundledMessage(
						"no.type.index", key
					));
			}
			
			String field = key.substring(0, iTypeDelim);
			
			// lastIndexOf is needed because the class name itself contains dots, so
			// com.x.Foo.count@int splits into className com.x.Foo, fieldName count and typeName
			// int.
			int iFieldDelim = field.lastIndexOf('.');
			
			if( iFieldDelim < 0 )
			{
				throw new RuntimeException(ResourceContext.getBundledMessage(
						"no.field.index", key
					));
			}
			
			this.typeName = key.substring(iTypeDelim+1);
			
			this.className = field.substring(0, iFieldDelim);
			this.fieldName = field.substring(iFieldDelim+1);
			
			//type define!!!
			this.typeClass = TypeConvertUtil.getPrimitiveClass(this.typeName);
			
			// When the primitive lookup yields null, the type name is loaded as a class through
			// the shared loader.
			if( this.typeClass == null )
			{
				this.typeClass = DigestClassLoader.loadSharedClass(this.typeName);
			}
		}
		
		
		final <T> T get(Object object, Class<T> type, boolean skipError)
		{
			try
			{
				// The value is converted to the caller's type argument, not to the parsed
				// typeClass.
				return (T) TypeConvertUtil.convert(
						Reflector.getInstanceAttribute(object, this.fieldName), type, true
					);
			}
			catch(Throwable thw)
			{
				if( skipError ) return null;
				
				// After the error filter returns normally, the method still yields null.
				ExceptionGW.filterThrowable(-1, ResourceContext.getBundledMessage(
						"get.object.invoke.error", className, fieldName
					), thw);
				
				return null;
			}
		}
		
		final <T> void set(Object object, Class<T> type, T value, boolean skipError)
		{
			//TODO type conversion!!!!
			Reflector.setInstanceAttribute(object, this.fieldName, value);
		}
	}
}
