package world.dragon.common.digest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import world.dragon.annotation.DigestPrepareMethod;
import world.dragon.annotation.InitializeMethod;
import world.dragon.annotation.ParentAssign;
import world.dragon.annotation.StaticValidationMethod;
import world.dragon.annotation.ValidationMethod;
import world.dragon.common.digest.xml.relation.RelationFieldStruct;
import world.dragon.io.serialize.StreamSerializer;
import world.dragon.lang.ExceptionGW;
import world.dragon.lang.ObjectFinalizer;
import world.dragon.lang.ReflectUtil;
import world.dragon.lang.Reflector;
import world.dragon.lang.ResourceContext;
import world.dragon.logging.CommonLogGW;
import world.dragon.util.StringUtils;

/**
 * xml digester object 관리 유틸리티 class.
 */
public final class DigestUtil
{
	/** debugging mode */
	private static final boolean INNER_DEBUG = false;

	public static interface ObjectInitializer
	{
		public void initialize() throws Throwable;
	}
	
	//---------------Initializing method---------------//
	
	/**
	 * Digester 기반상 fix 된 class 단위 초기화를 수행한다.
	 * @param _clazz 최상위 타입 grouping 단위. null 이면 object 의 class
	 * @param object 초기화를 수행할 object. 
	 */
	public static final void setup(Class _clazz, Object object, Object parent, ObjectInitializer initializer, boolean withStatic)
	{
		// With _clazz null the object's own class is used, so object must not be null.
		final Class clazz = (_clazz == null)? object.getClass() : _clazz; 
		List list = null;
		
		try
		{
			//parent object assign trunking
			assignParentObject(clazz, object, parent);
			// The list comes from ResourceContext and is returned in finally; it is cleared before
			// each reuse so every pass starts empty.
			list = ResourceContext.getList();
			//initialize method trunking
			executeAnnotateMethods(clazz, object, InitializeMethod.class, list);
			//handler client initializer processing
			initializer.initialize();
			//validation method trunking
			list.clear();
			executeAnnotateMethods(clazz, object, ValidationMethod.class, list);
			//static validation trunking
			if( withStatic )
			{
				list.clear();
				executeAnnotateMethods(clazz, object, StaticValidationMethod.class, list);
			}
		}
		catch(Throwable thw)
		{
			// A failure at any step skips the remaining steps and is reported with the object's
			// toString().
			ExceptionGW.filterThrowable(StringUtils.getSequenceMappedMessage(
						"initialize.method.invoke.error", object.toString()
					), thw);
		}
		finally
		{
			// list is still null here if assigning the parent failed before getList ran.
			ResourceContext.recycleList(list);
		}
	}
	
	
	//---------------parent object caching framework---------------//
	
	private static final void assignParentObject(
			Class clazz, 
			Object initObject, 
			Object parent
		) throws Throwable
	{
		// Nothing is assigned without a parent, without a ParentAssign field, or when the parent
		// does not fit the field's type.
		if( parent == null ) return;
		
		Field field = 
			ReflectUtil.extractAnnotationMemberFields(
					clazz, ParentAssign.class, null
				);
		
		if( field == null ) return;
		
		Class type = field.getType();
		
		if( type.isInstance(parent) )
		{
			Reflector.setInstanceAttribute(initObject, field.getName(), parent);
			
			return;
		}
	}
	
	
	//---------------Annotated method execution framework---------------//

	/**
	 * InitializeMethod annotation 이 적용된 method 호출
	 * @param initObject
	 */
	public static final void executeInitializeMethods(Object initObject)
	{
		executeAnnotateMethods(initObject, InitializeMethod.class);
	}
	
	
	/**
	 * ValidationMethod annotation 이 적용된 method 호출
	 * @param initObject
	 */
	public static final void executeValidationMethods(Object initObject)
	{
		executeAnnotateMethods(initObject, ValidationMethod.class);
	}
	
	
	/**
	 * DigestPrepareMethod annotation 이 적용된 method 호출
	 * @param initObject
	 */
	public static final void executeDigestPrepareMethod(Object initObject)
	{
		executeAnnotateMethods(initObject, DigestPrepareMethod.class);
	}

	
	/**
	 * annotation 적용된 method execution framework
	 * @param object no-parameter method를 include한 대상 object
	 * @param annotation object에 정의된(보유하고 있는) 실행 대상 annotation type
	 */
	public static final void executeAnnotateMethods(Object object, Class annotation)
	{
		ArrayList<Method> list = null;
		
		try
		{
			// Uses a fresh list rather than a pooled one, so nothing needs returning afterwards.
			list = new ArrayList<Method>();
			
			executeAnnotateMethods(object.getClass(), object, annotation, list);
		}
		catch(Throwable thw)
		{
			ExceptionGW.filterThrowable(StringUtils.getSequenceMappedMessage(
						"execute.annotated.method.error", object.toString(), annotation.getName()
					), thw);			
		}
	}
	
	/**
	 * annotation execution
	 * @param clazz
	 * @param object
	 * @param annotation
	 * @param list [out parameter] execution method array
	 * @throws Exception
	 */
	public static final void executeAnnotateMethods(
			Class clazz, 
			Object object, 
			Class annotation,
			List<Method> list
		) throws Exception
	{
		ReflectUtil.extractAnnotationMemberMethod(clazz, annotation, list);

		for(int i=0;i<list.size();i++)
		{
			Method method = list.get(i);
			
			// Annotated methods that take parameters are logged and skipped instead of failing the
			// whole pass.
			if( method.getParameterTypes().length > 0 )
			{
				CommonLogGW.warn(ResourceContext.getBundledMessage(
						"annotate.execute.method.has.param", clazz.getName(), method.getName()
					));
				continue;
			}
			
			// setAccessible lets private annotated methods run; an exception thrown inside one
			// reaches the caller wrapped in InvocationTargetException.
			method.setAccessible(true);
			method.invoke(object);
		}		
	}
	
	
	/**
	 * DigestUtil 성립에 참여한 relation field 변수를 target object에 assign copy.
	 * source/target 객체의 관계 관련 field type은 동일 type이어야 한다.
	 * 
	 * @param source 체크 대상 객체
	 * @param target 조사 대상 객체
	 * @throws Throwable type checked
	 */
	public static final void copyMemberField(Object source, Object target) throws Throwable
	{
		Class sClass = source.getClass();
		Class tClass = target.getClass();
		Class clazz = null;
		
		// Uses the supertype of the pair so only relation fields both objects declare are copied;
		// e.g. a Sub source with a Base target uses Base.
		if( sClass.isAssignableFrom(tClass) )
		{
			//target은 source서브 type
			clazz = sClass;
		}
		else if( tClass.isAssignableFrom(sClass) )
		{
			//source is sub type
			clazz = tClass;
		}
		else
		{
			//source/target simple pair 관계 아님
			ExceptionGW.filterMessage(StringUtils.getSequenceMappedMessage(
					"clone.digest.type.invalid", sClass.toString(), tClass.toString()
				));
		}
		
		RelationFieldStruct struct = RelationFieldStruct.lookup(clazz);
		
		// The target is initialized before the copy and validated after it, so validation sees the
		// copied values.
		executeInitializeMethods(target);
		struct.copy(source, target);
		executeValidationMethods(target);
	}
	
	
	/**
	 * 대상 객체를 DEEP CLONE method.
	 * @param source
	 * @return clone 객체
	 * @throws Exception
	 */
	public static final Object clone(Object source) throws Exception 
	{
		// Deep copy by encoding the whole graph with StreamSerializer and decoding it back, so
		// source must be encodable by that serializer.
		ByteArrayOutputStream out = null;
		ByteArrayInputStream in = null;
		
		try
		{
			out = new ByteArrayOutputStream();
			
			//객체 인코딩
			StreamSerializer.getSerializer().encode(out, source);
			
			byte[] array = out.toByteArray();
			
			in = new ByteArrayInputStream(array);
			
			return StreamSerializer.getSerializer().decode(in);
		}
		finally
		{
			// Both streams are closed in finally, also when encoding or decoding fails.
			ObjectFinalizer.close(in);
			ObjectFinalizer.close(out);
		}
	}
}
