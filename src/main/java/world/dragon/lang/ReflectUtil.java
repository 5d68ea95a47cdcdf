/*
 * Static reflection helpers built on plain Class objects. They invoke methods, either from a
 * Method or from a name plus parameter type names, and create instances through an annotated
 * static factory or the no-argument constructor. They also gather annotated methods, fields and
 * annotations up the superclass chain, cache name-to-field maps per class, and collect interfaces.
 * The annotation searches share one contract: with a null list they return the first match from
 * the given class upward; with a list they fill it and return null. Static field reads go through
 * Reflector's per-class cache.
 */
package world.dragon.lang;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import world.dragon.annotation.StaticInstanciateMethod;
import world.dragon.util.StringUtils;
import world.dragon.util.TypeConvertUtil;

public final class ReflectUtil implements PrimitiveObjectTypes {
	
	private static final boolean INNER_DEBUG=false;

	
	public static final StackTraceElement getCallerStack(){
		StackTraceElement[] elements=new Exception().getStackTrace();
		// Element 0 is this method and 1 its caller, so 2 is the frame that called the caller;
		// shorter traces fall back to the deepest frame present.
		return elements.length<3?elements[elements.length-1]:elements[2];
	}
	/**
	 * invoke no argument method.
	 * @param instance
	 * @param method
	 */
	
	public static final void invokeMethod(Object instance,Method method){
		invokeMethod(instance,method,NULL_ARGS);
	}
	/**
	 * invoke method of your choice with arguments.
	 * @param instance
	 * @param method
	 * @param arg
	 */
	
	public static final void invokeMethod(Object instance,Method method,Object... arg){
		invokeMethod(instance,method,false,arg);
	}
	/**
	 * invoke method of your choice with arguments.
	 * @param instance
	 * @param method
	 * @param arg
	 */
	
	public static final void invokeMethod(Object instance,Method method,boolean notify,Object... arg){
		// Every failure, including one thrown inside the target, is swallowed; it is reported
		// through ExceptionGW only when notify is true.
		try {
			method.invoke(instance,arg);
		} catch (Throwable thw) {
			if( notify )
				ExceptionGW.filterThrowable(StringUtils.getSequenceMappedMessage("invoke.method.error", String.valueOf(instance),method.toString()),thw );
	    }
	}
	
	/**
	 * Each signature entry is a class name. params is overwritten in place with values converted
	 * to those classes. Reflection and target exceptions propagate to the caller.
	 */
	public static final Object invokeMethod(Object instance,String actionName,Object[] params,String[] signature) throws Exception{
		if(params==null || signature==null){
			throw new NullPointerException(ResourceContext.getBundledMessage("param.or.signature.is.null",String.valueOf(params),String.valueOf(signature)));
		}
		
		int length=signature.length;
		
		if(params.length != length ){
			throw new IllegalArgumentException(ResourceContext.getBundledMessage("missmatch.param.and.signature",String.valueOf(params.length),String.valueOf(signature.length)));
		}
		
		Class[] classes=new Class[length];
		
		for(int i=0;i<length;i++){
			String className=signature[i];
			
			Class<?> clazz=DigestClassLoader.loadSharedClass(className);
			
			params[i]=TypeConvertUtil.convert(params[i], clazz);

			classes[i]=clazz;
		}

		Class beanType=instance.getClass();

		// getMethod sees only public methods, inherited ones included, and needs an exact
		// parameter-type match or throws NoSuchMethodException.
		Method  method=beanType.getMethod(actionName, classes);

		return method.invoke(instance,params);
	}
	
	public static final boolean equal(Object obj1,Object obj2){
		// Two nulls count as unequal: any null operand yields false.
		return (obj1==null || obj2==null)?false:obj1.equals(obj2);
	}
	
	/**
	 * The first method carrying StaticInstanciateMethod, searched from clazz upward, is invoked
	 * with a null target and no arguments, so it must be static. A null factory result or a
	 * failing constructor is reported and yields null.
	 */
	public static final Object newInstance(Class clazz) throws Exception{
		Method method=extractAnnotationMemberMethod(clazz, StaticInstanciateMethod.class, null);
		
		if(method!=null){
			Object obj= method.invoke(null, NULL_ARGS);
			
			if(obj==null){
				ExceptionGW.filterMessage(StringUtils.getSequenceMappedMessage("static.initiate.result.is.null", clazz.getName()));
				return null;
			}
			
			return obj;
		}
		try{
			return clazz.newInstance();
		}catch(Throwable thw){
			ExceptionGW.filterThrowable(StringUtils.getSequenceMappedMessage("default.instanciate.fail", clazz.getName()), thw);
			return null;
		}
		
	}
	
	/**
	 * Declared methods of any visibility are scanned. In list mode each class's matches are
	 * inserted at the front, so superclass matches precede subclass ones: if B extends A, B has m1
	 * and A has m2, the list becomes [m2, m1].
	 */
	public static final Method extractAnnotationMemberMethod(Class<?> clazz,Class<? extends Annotation> type,List<Method> list){
		Method[] methods=clazz.getDeclaredMethods();
		int idx=0;
		for(Method method:methods){
			if(method.isAnnotationPresent(type)){
				if(list==null)
					return method;
				
				list.add(idx++, method);
			}
		}

		Class subClazz=clazz.getSuperclass();

		if(subClazz!=null){
			Method value= extractAnnotationMemberMethod(subClazz,type,list);

			if(list==null)
				return value;
		}
		
		return null;
	}
	
	
	public static final Field extractAnnotationMemberFields(Class clazz,Class type,List<Field> list){
		return extractAnnotationMemberFields(clazz,clazz.getSuperclass(),type,list);
	}
	
	
	/**
	 * Works like extractAnnotationMemberMethod, but over declared fields. The walk ends after
	 * scanning the class whose superclass is null.
	 */
	public static final Field extractAnnotationMemberFields(Class clazz,Class superClazz,Class type,List<Field> list){
		Field[] fields=clazz.getDeclaredFields();
		int idx=0;
		for(Field field:fields){
			if(field.isAnnotationPresent(type)){
				if(list==null)
					return field;
				
				list.add(idx++, field);
			}
		}

		if(superClazz==null )
			return null;

		return extractAnnotationMemberFields(superClazz,superClazz.getSuperclass(),type,list);
	}
	
	
	public static final<T extends Annotation> T extractFieldAnnotations(Class clazz,Class<T> type,List<T> list){
		return extractFieldAnnotations(clazz,clazz.getSuperclass(),type,list);
	}
	
	
	/**
	 * Collects the annotation instances on fields rather than the fields themselves.
	 */
	public static final<T extends Annotation> T extractFieldAnnotations(Class clazz,Class superClazz,Class<T> type,List<T> list){
		Field[] fields=clazz.getDeclaredFields();
		int idx=0;
		for(Field field:fields){
			T anno=(T) field.getAnnotation(type);
			if(anno!=null){
				if(list==null)
					return anno;
				
				list.add(idx++, anno);
			}
		}

		if(superClazz==null )
			return null;

		return extractFieldAnnotations(superClazz,superClazz.getSuperclass(),type,list);
	}
	
	
	public   static final <T> T extractTypeAnnotation(Class clazz,Class<T> type,List list){
		Annotation anno=(Annotation) clazz.getAnnotation(type);
		if(anno!=null){
			if(list==null)
				return (T)anno;
			
			list.add(anno);
		}

		Class     superClazz=clazz.getSuperclass()  ;
		if(superClazz!=null){
			return extractTypeAnnotation(superClazz,type,(List)list);
		}
		return null;
	}
	
	
	/**
	 * uri is a class name and a static field name split at the last dot, so a.b.C.FIELD loads
	 * a.b.C and reads FIELD. A failure is returned as a RuntimeException value, not thrown.
	 */
	public static final Object getStaticFieldValue(String uri,ClassLoader loader){
		try {
			int idx=uri.lastIndexOf(".");

			Class clazz=loader.loadClass(uri.substring(0, idx));

			return Reflector.getStaticAttribute(clazz, uri.substring(idx+1));
		} catch (Throwable thw) {
			return new RuntimeException(StringUtils.getSequenceMappedMessage("static.field.extract.error", uri), thw);
		}
	}
	
	/**
	 * Per-class map of every field name in the class and its superclasses, built on first request.
	 */
	static final HashMap<Class, Map<String, Field>> mapFields=new HashMap<Class, Map<String, Field>>();
	
	public static final Field getFieldFromClass(Class clazz,String fieldName){

		Map<String, Field> map =mapFields.get(clazz);

		if(map!=null){
			return map.get(fieldName);
		}

		map=new HashMap<String, Field>();
		setFields(clazz,map);

		mapFields.put(clazz, map);
		
		return map.get(fieldName);
	}
	
	/**
	 * Later puts overwrite earlier ones, so a superclass field sharing a name with a subclass
	 * field replaces it in the map.
	 */
	static final void setFields(Class clazz,Map<String, Field> map){

		Field[] fields=clazz.getDeclaredFields();
		for(int i=0;i<fields.length;i++){
			map.put(fields[i].getName(), fields[i]);
		}
		
		Class subClazz=clazz.getSuperclass();
		
		if(subClazz!=null){
			setFields(subClazz,map);
		}
		
	}
	
	/**
	 * Appends the interfaces of clazz and each superclass, each followed depth-first by its
	 * superinterfaces.
	 */
	public static final void extractInterfaces(Class clazz,ArrayList<Class> list){
		Class[] inter=clazz.getInterfaces();
		extract(inter,list);
		Class superClass=clazz.getSuperclass();
		
		if(superClass!=null){
			extractInterfaces(superClass,list);
		}
	}
	
	private static final void extract(Class[] interfaces,List<Class> list){
		int length=interfaces.length;
		Class elm ;
		for(int i=0;i<length;i++){
			elm=interfaces[i];
			// A directly implemented interface already listed is moved to the end before its
			// superinterfaces are added.
			if( list.contains( elm ) ){
				list.remove( elm );
			}
			
			list.add( elm );
			
			extract( elm, list );
		}
	}
	private static final void extract(Class inter,List<Class> list){
		Class[] interfaces=inter.getInterfaces();
		int length=interfaces.length;
		Class elm;
		for(int i=0;i<length;i++){
			elm=interfaces[i];
			// Superinterfaces already listed are skipped, which also stops recursion at shared
			// ancestors.
			if( list.contains( elm ) )
				continue;
			
			list.add( elm );
			extract( elm, list );
		}
	}
	
	/**
	 * Only methods declared on type itself are compared, not inherited ones; name, return type and
	 * every parameter type must be equal.
	 */
	public static final Method getMatchedMethod(Class type,Method method){
		if(type.isInterface()){ 
			throw new IllegalArgumentException(ResourceContext.getBundledMessage("target.class.is.interface",type.getName()));
		}
		Method[] methods=type.getDeclaredMethods();
		for(Method elm:methods){
			if(elm.getName().equals(method.getName())){
				Class[] source=elm.getParameterTypes();
				Class[] target=method.getParameterTypes();
				int length=source.length;
				if( ( elm.getReturnType().equals(method.getReturnType()))  && length==target.length ){
					boolean match=true;
					for(int i=0;i<length;i++){
						if(!source[i].equals(target[i])){
							match=false;
							break;
						}
					}
					if(match)
						return elm;
				}
			}
		}
		return null;
	}

}
