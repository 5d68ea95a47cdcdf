/*
 * Reads and writes named properties of objects and classes by reflection, caching the result per
 * class and per name. A name resolves to a field found up the superclass chain, plus setter
 * candidates (name, setName) and getter candidates (name, getName, isName). ClassInfoCache wraps
 * these either as a single method or as a MethodInfoCacheChain that tries setters first and then
 * the field. Map instances skip reflection and use the name as the key.
 */
package world.dragon.lang;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import world.dragon.logging.CommonLogGW;
import world.dragon.util.HashedObjectContainer;
import world.dragon.util.TypeConvertUtil;

public final class Reflector {
	
	private static final boolean INNER_DEBUG=false;
	
	/**
	 * wait expression.the time unit is milliseconds.<br>
	 * if lock is not null,the sync method will be used.<br>
	 * an interruption is logged as debug, any other exception is caught and treated fatal.
	 * @param lock
	 * @param time
	 */

	public static final void delay(Object lock,long time) {  
		// Negative times return at once. With a lock, wait releases the monitor and can end early
		// on notify; wait(0) waits until notified, while sleep(0) returns.
		if( time < 0 )
			return ;

		try{
			if( lock==null )
				Thread.sleep( time );
			else{
				synchronized( lock ){
					lock.wait( time );
				}
			}
		}catch( InterruptedException ie){
			CommonLogGW.debug("common.wait.interrupted");
		}catch(Throwable e){
			CommonLogGW.fatal("common.wait.error", e);
		}
  }
	
	/**
	 * One ClassInfoCache per class; make builds the entry for a class key.
	 */
	private static final HashedObjectContainer<Class,ClassInfoCache> CLASS_CACHE=new HashedObjectContainer<Class,ClassInfoCache>(){
		
		protected ClassInfoCache make(Class key) {
			return new ClassInfoCache(key);
		}
		
	};
	
	/**
	 * set instance attribute value.
	 * @param instance
	 * @param name
	 * @param argument
	 */
	
	public static final void setInstanceAttribute(Object instance,String name,Object argument) {
		if(instance instanceof Map){
			((Map) instance).put( name, argument );
			return;
		}
		
		// A null instance is not a Map and fails here with NullPointerException.
		ClassInfoCache info= lookup(instance.getClass());
		
		info.set( instance, name, argument );
	}
	
	/**
	 * get instance attribute value.
	 * @param instance
	 * @param name
	 */
	
	public static final Object getInstanceAttribute(Object instance,String name){
		// Unlike the setter, a null instance reads as null.
		if(instance==null )
			return null;
		
		if(instance instanceof Map){
			return ((Map) instance).get( name );
		}
		
		ClassInfoCache info= lookup(instance.getClass());
		
		return info.get( instance, name );
	}
	
	/**
	 * set Class's static attribute value.
	 * @param clazz
	 * @param name
	 * @param argument
	 */
	
	public static final void setStaticAttribute(Class clazz,String name,Object argument){

		// A null instance selects static access; field entries then require the field to be
		// static.
		ClassInfoCache info= lookup(clazz );
		
		info.set( null, name, argument );
	}
	/**
	 * get Class's static attribute value.
	 * @param clazz
	 * @param name
	 */
	
	public static final Object getStaticAttribute(Class clazz,String name){

		ClassInfoCache info= lookup(clazz);
		
		return info.get( null, name );
	}
	
	private static final ClassInfoCache lookup(Class clazz){
		return CLASS_CACHE.getInstance( clazz );
	}
	
	///////////////////////////////////////// static methods -------- start //////////////////////////
	
	public static final String getSetterMethodName(String name){
		// The name gets a set prefix and its first letter upper-cased, so value gives setValue; an
		// empty name throws StringIndexOutOfBoundsException.
		StringBuffer buffer=new StringBuffer();
		buffer.append( "set" );
		buffer.append( Character.toUpperCase(name.charAt(0)) );
		buffer.append( name.substring(1) );
		return buffer.toString();
	}
	
	/**
	 * With flag true, value gives getValue; with false it gives isValue.
	 */
	public static final String getGetterMethodName(String fieldName,boolean flag){
		String methodName=null;
		StringBuffer buffer=null;
		try{
			buffer=new StringBuffer();
			buffer.append( flag?"get":"is" );
			buffer.append( Character.toUpperCase(fieldName.charAt(0)) );
			buffer.append( fieldName.substring(1) );
			methodName=buffer.toString();
			buffer=null;
			return  methodName ;
		}finally{
			buffer=null;
		}
		
	}
	
	///////////////////////////////////////// static methods -------- end //////////////////////////
	
	static class ClassInfoCache{
		
		final Class clazz;
		
		/**
		 * Resolves each name once. make gathers the field and candidate methods into a pooled list
		 * and wraps them.
		 */
		final HashedObjectContainer<String,ReflectInfoCache> cacheField=new HashedObjectContainer<String,ReflectInfoCache>(){
			
			protected ReflectInfoCache make(String key) {
				
				Field field=lookupField(clazz, key);
				
				List<Method> list=null;
				
				try{
					list=ResourceContext.getList(  );

					int setter=0;
					int getter=0;

					// Setters are looked up first, so the list starts with them, and getter counts
					// what the three getter lookups add. For value with setValue(String),
					// getValue() and a field value, setter=1 and getter=1, giving a chain.
					lookupMethod( clazz, key,  Reflector.SETTER_FILTER, list );
					lookupMethod( clazz, getSetterMethodName(key),  Reflector.SETTER_FILTER, list );
					setter=list.size();

					lookupMethod( clazz, key,  Reflector.GETTER_FILTER, list );
					lookupMethod( clazz, getGetterMethodName(key, true),  Reflector.GETTER_FILTER, list );
					lookupMethod( clazz, getGetterMethodName(key, false),  Reflector.GETTER_FILTER, list );
					getter=list.size()-setter;

					// Only a lone method with no field gets a single wrapper; a lone setter then
					// refuses every read.
					if(setter==0 && getter==1 && field==null ){
						return new MethodGetterInfoCache( list.get( 0 ) );
					}else if(setter==1 && getter==0 && field==null){
						return new MethodSetterInfoCache( list.get( 0 ) );
					}
					
					// The chain copies what it needs out of list in its constructor, so recycling
					// the pooled list afterwards leaves it intact.
					return new MethodInfoCacheChain(clazz,key, list, field);
				}finally{
					ResourceContext.recycleList(list);
				}
				
			}
			
		};
		
		public ClassInfoCache(Class clazz){
			this.clazz=clazz;
		}
		
		final ReflectInfoCache lookup(String name){
			return cacheField.getInstance( name );
		}
		
		final void set(Object instance,String name,Object arg){
			ReflectInfoCache info= cacheField.getInstance( name );
			
			if( info!=null ) {
				// false means no wrapper took the value (wrong type, null for a primitive, or a
				// getter-only property), which is reported as a missing target.
				if( info.set( instance, arg ) )
					return;
			}
				
			throw new ReflectTargetMissingException(clazz,name);
		}
		
		final Object get(Object instance,String name){
			
			ReflectInfoCache info= cacheField.getInstance( name );
			
			if( info!=null )
				return info.get( instance );
				
			throw new ReflectTargetMissingException(clazz,name);
		}
		
	}
	
	abstract static class ReflectInfoCache<T extends AccessibleObject>{
		
		/**
		 * The member is made accessible once here, so private fields and methods work; the chain
		 * passes null.
		 */
		final T accessable;
		final boolean staticFlag;
		final boolean finalFlag;
		
		ReflectInfoCache(T accessable,boolean staticFlag,boolean finalFlag){
			this.accessable=accessable;
			this.staticFlag=staticFlag;
			this.finalFlag =finalFlag;
			
			if(this.accessable!=null)
				this.accessable.setAccessible( true );
		}
		
		final void checkUpdate(Object instance,Object arg){
			// Guards field writes: final fields are rejected and non-static fields need an
			// instance.
			if( finalFlag ) {
				throw new ReflectTargetConstraintException(ResourceContext.getBundledMessage("final.accessable.is.unable.to.update",String.valueOf(accessable)));
			}
			
			if( !staticFlag && instance==null ) {
				throw new ReflectTargetConstraintException(ResourceContext.getBundledMessage("none.static.field.must.have.target.instance",String.valueOf(accessable)));
			}
			
		}
		
		final void checkSelect(Object instance){
			if( !staticFlag && instance==null ) {
				throw new ReflectTargetConstraintException(ResourceContext.getBundledMessage("none.static.field.must.have.target.instance",String.valueOf(accessable)));
			}
			
		}
		
		abstract boolean set(Object instance,Object arg);
		
		abstract Object get(Object instance);
		
	}
	
	static class FieldInfoCache extends ReflectInfoCache<Field>{
		
		FieldInfoCache(Field field){
			super(field,Modifier.isStatic( field.getModifiers() ),Modifier.isFinal( field.getModifiers() ));
		}
		
		final boolean set(Object instance,Object arg){
			checkUpdate(instance,arg);
			try{
				// Type checks are left to Field.set; a failure is wrapped with the field, instance
				// and value.
				accessable.set( instance, arg );
				return true;
			}catch(Throwable thw){
				throw new ReflectTargetOperateException( ResourceContext.getBundledMessage("field.set.error", accessable.toString()), accessable,instance,arg, thw);
			}
		}
		
		final Object get(Object instance){
			checkSelect(instance);
			try{
				return accessable.get( instance );
			}catch(Throwable thw){
				throw new ReflectTargetOperateException( ResourceContext.getBundledMessage("field.set.error", accessable.toString()), accessable,instance,null, thw);
			}
		}
		
	}
	
	static class MethodSetterInfoCache extends ReflectInfoCache<Method>{
		
		/**
		 * Wrapper class when the parameter is primitive, so isInstance can test boxed arguments.
		 */
		final Class   argTypes;
		final boolean primitive;
		
		MethodSetterInfoCache(Method method){
			super(method,Modifier.isStatic( method.getModifiers() ),Modifier.isFinal( method.getModifiers() ));
			
			Class[] array=method.getParameterTypes();
			
			// Any method without exactly one parameter and a void return is rejected with a
			// constraint exception.
			switch( array.length  ){
			case 1:
				primitive =array[0].isPrimitive();
				argTypes  =primitive?TypeConvertUtil.getObjectClassType(array[0].getName()):array[0];
				if( !method.getReturnType().equals(void.class) ) {
					throw new ReflectTargetConstraintException(ResourceContext.getBundledMessage("bean.setter.method.must.have.void.return.type",method.toString() ));
				}
				return;
			default:
				throw new ReflectTargetConstraintException( ResourceContext.getBundledMessage("bean.method.must.have.only.one.argument",method.toString()) );
			}
			
		}
		
		final boolean set(Object instance,Object arg){
			// Returns false without invoking when arg is null for a primitive parameter or not of
			// the parameter type, letting the chain try its next setter.
			if( arg==null ? primitive : !argTypes.isInstance( arg ) ){
				return false;
			}

			try{
				accessable.invoke( instance, arg );
				return true;
			}catch(Throwable thw){
				throw new ReflectTargetOperateException( ResourceContext.getBundledMessage("method.set.error", accessable.toString()), accessable,instance,arg, thw);
			}

		}
		
		Object get(Object instance){
			throw new ReflectTargetConstraintException(ResourceContext.getBundledMessage("bean.method.is.for.update",accessable.toString()));
		}
		
	}
	
	static class MethodGetterInfoCache extends ReflectInfoCache<Method>{
		
		final Class   returnType;
		
		MethodGetterInfoCache(Method method){
			super(method,Modifier.isStatic( method.getModifiers() ),Modifier.isFinal( method.getModifiers() ));
			
			Class[] array=method.getParameterTypes();
			
			// Requires no parameters and a non-void return.
			if(array != null && array.length >0 ) {
				throw new ReflectTargetConstraintException( ResourceContext.getBundledMessage("bean.getter.method.cannot.have.argument",method.toString()) );
			}
			
			returnType= method.getReturnType();
			
			if( returnType.equals(void.class) ) {
				throw new ReflectTargetConstraintException(ResourceContext.getBundledMessage("bean.getter.method.cannot.have.void.return.type",method.toString()));
			}
			
		}
		
		final boolean set(Object instance,Object arg){
			// Always false, so a write to a getter-only property ends as a missing-target
			// exception in ClassInfoCache.set.
			return false;
		}
		
		Object get(Object instance){
			try{
				// No checkSelect here: a null instance for a non-static getter makes invoke throw,
				// and that is wrapped like any target exception.
				return accessable.invoke( instance, Constant.NULL_ARGS );
			}catch(Throwable thw){
				throw new ReflectTargetOperateException( ResourceContext.getBundledMessage("method.get.error", accessable.toString()), accessable,instance,null, thw);
			}
		}
		
	}
	
	static final class MethodInfoCacheChain extends  ReflectInfoCache{
		
		final Class        clazz;
		final FieldInfoCache     field;
		final String       name;
		
		final List<MethodSetterInfoCache> cacheForSetter;
		final MethodGetterInfoCache cacheForGetter;
		
		/**
		 * Sorts list into setters and a getter, using the same tests as the lookup filters. When
		 * several getters match, the last one in list is kept, so isValue wins over getValue.
		 */
		MethodInfoCacheChain(Class clazz,String name,List<Method> list,Field field){
			super(null,false,false);
			this.clazz=clazz;
			this.field=(field==null)?null:new FieldInfoCache(field);
			this.name=name;
			cacheForSetter=new ArrayList<MethodSetterInfoCache>();
			
			MethodGetterInfoCache getter=null;
			
			for(Method method:list){
				Class[] args=method.getParameterTypes();
				Class valueType=method.getReturnType();
				if( valueType.equals(void.class) && args.length==1 ) {
					MethodSetterInfoCache cache =new MethodSetterInfoCache(method);
					cacheForSetter.add( cache );
				}else if( !valueType.equals(void.class) && args.length==0 ) {
					getter=new MethodGetterInfoCache(method);
				}
			}
			
			this.cacheForGetter=getter;
		}
		
		/**
		 * Setters are tried in lookup order and the first to accept wins. Only when none accepts
		 * is the field written, and that write can still fail on a final or mistyped value.
		 */
		final boolean set(Object instance,Object arg){
			for(MethodSetterInfoCache cache:cacheForSetter){
				if( cache.set( instance, arg )) {
					return true;
				}
			}
			
			if(this.field==null )
				throw new ReflectTargetMissingException(clazz,name);
			
			this.field.set( instance, arg );
			
			return true;
		}
		
		final Object get(Object instance){
			// The getter takes precedence over the field; with neither, the property is missing.
			if( this.cacheForGetter!=null ) {
				return this.cacheForGetter.get( instance );
			}
			
			if( this.field!=null ) {
				return this.field.get( instance );
			}
			
			throw new ReflectTargetMissingException(clazz,name);
		}
		
	}
	
	/**
	 * Declared fields of any visibility are searched from clazz upward, and the nearest match
	 * wins. The search stops before Object, whose fields never match.
	 */
	public final static Field lookupField(Class clazz,String name){
		if(clazz==Object.class )
			return null;

		for(Field field:clazz.getDeclaredFields()){
			if(field.getName().equals(name ))
				return field;
		}

		return lookupField(clazz.getSuperclass(),name);
	}
	
	static interface MethodLookupFilter{
		boolean match(Method method);
	}
	
	static final MethodLookupFilter SETTER_FILTER=new MethodLookupFilter(){

		public final boolean match(Method method){
			Class[] args=method.getParameterTypes();
			Class valueType=method.getReturnType();
			// The same one-parameter, void-return test that the chain constructor uses to pick
			// setters.
			if( valueType.equals(void.class) && args.length==1 ) {
				return true;
			}
			return false;
		}
		
	};
	
	static final MethodLookupFilter GETTER_FILTER=new MethodLookupFilter(){

		public final boolean match(Method method){
			Class[] args=method.getParameterTypes();
			Class valueType=method.getReturnType();
			if( !valueType.equals(void.class) && args.length==0 ) {
				return true;
			}
			return false;
		}
		
	};
	
	/**
	 * Appends each declared method of any visibility with this name that passes filter, from clazz
	 * up to but excluding Object. An override and the method it overrides are both added, subclass
	 * first, and interfaces add nothing.
	 */
	public final static void lookupMethod(Class clazz,String name,MethodLookupFilter filter,List<Method> methods){
		if(clazz==Object.class ||  clazz.isInterface())
			return;

		for(Method method:clazz.getDeclaredMethods()){
			if(method.getName().equals(name ) && filter.match( method ) ){
				methods.add(method);
			}
		}

		lookupMethod(clazz.getSuperclass(),name,filter, methods);
	}
}
