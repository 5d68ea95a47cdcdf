package world.dragon.async;

import java.util.ArrayList;

import world.dragon.lang.ExceptionGW;
import world.dragon.util.ArrayMap;

/**
 * <p>Job Invoker 추상 클래스.</p>
 * <p>
 * 1. Job invoke 는 별도의 Job 타입 전용 Invoker object를 통해 호출됨.
 * 2. Job invoker class는  unique 한 job type을 1:1로 mapping 됨. (getTargetClass 를 통해 )
 * 3. Job이 invoker로 부터 invoke 호출 전, getDescription 을 통해 Job invoke 될 description을 얻는다.
 * 4. Invoker는 targetClass를 통해 1 : 1 로 invoke mapping 됨.
 * </p>
 * @param <T> Job object type
 */
public abstract class ExecutorPoolInvoker<T>
{
	/**Invoker가 target 하는 Job class*/
	final Class<T> clazz;
	
	/**
	 * Invoker 생성자.
	 * 상속을 위한 생성자이므로 접근제한(protected)
	 * 
	 * @param clazz invoker job class
	 */
	protected ExecutorPoolInvoker(Class<T> clazz)
	{
		this.clazz = clazz;
	}
	
	
	/**
	 * 연결된 class return
	 */
	public final Class getTargetClass()
	{
		return this.clazz;
	}
	
	
	/**
	 * 이 invoker가 수행할 Job의 description 반환
	 * @param job invoker로 전달될 job
	 * @return invoker가 처리하려는 job에 대한 description
	 */
	abstract protected String getDescription(T job);
	
	/**
	 * Job 을 실행 시키는 method.
	 * Job의 invocation은 이 method 를 통해 동작된다.
	 * 
	 * @param instance 실행시킬 Job
	 */
	abstract public void invoke(T instance);
	
	/**
	 * 이 invoker 객체 자신을 반환한다.
	 */
	protected ExecutorPoolInvoker instance()
	{
		return this;
	}
	

	/** invoker 관리를 위한 list */
	private static final ArrayList<ExecutorPoolInvoker> listInvoker = new ArrayList<ExecutorPoolInvoker>();
	
	/** invoker 관리를 위한 map. key 값은 class object */
	private static final ArrayMap<Class,ExecutorPoolInvoker> mapInvoker = new ArrayMap<Class,ExecutorPoolInvoker>();
	
	/**
	 * static initializer
	 */
	static
	{
		// RunnableInvoker is always first in the list, so any class implementing Runnable resolves
		// to it, even if a more specific invoker is registered later.
		listInvoker.add(new RunnableInvoker());
	}
	
	
	public static final ExecutorPoolInvoker lookupByInstance(Object instance)
	{
		// instance must not be null, since getClass() on null throws NullPointerException.
		return lookupByClass(instance.getClass());
	}
	
	/**
	 * clazz type 에 대응하는 {@link ExecutorPoolInvoker} 
	 * lookup. 
	 * 만일 대응하는 {@link ExecutorPoolInvoker} 가 selection 되지 않으면 null return
	 * 
	 * @param clazz 대응하는 job의 class type
	 * @return 지원되는 invoker for clazz
	 */
	public static final ExecutorPoolInvoker lookupByClass(Class<?> clazz)
	{
		ExecutorPoolInvoker invoker = null;
		
		synchronized(mapInvoker)
		{
			invoker = mapInvoker.get(clazz);
			
			// Results are cached per concrete job class, so a class keeps its first match until
			// removeInvoker clears it.
			if( invoker != null ) return invoker;
			
			int length = listInvoker.size();
			
			for(int i=0;i<length;i++)
			{
				ExecutorPoolInvoker elm = listInvoker.get(i);
				Class type = elm.getTargetClass();
				
				// Picks the first invoker in registration order whose target is the class or one
				// of its supertypes; with no match nothing is cached, so later lookups scan the
				// list again.
				if( type.isAssignableFrom(clazz) )
				{
					//대응하는 invoker selection
					invoker = elm;
					
					//selection 된 invoker는 대응하는 class type으로 caching
					mapInvoker.put(clazz, invoker);
					break;
				}
			}
		}
		
		return invoker;
	}
	
	
	/**
	 * Job 수행 실행을 위해 invoker 등록.
	 * @param invoker
	 */
	public static final void registInvoker(ExecutorPoolInvoker invoker)
	{
		// mapInvoker's monitor also guards listInvoker, so lookups never see the list mid-change.
		synchronized(mapInvoker)
		{
			if( listInvoker.contains(invoker) )
			{
				ExceptionGW.filterMessage(-1, "duplicate.invoker", new String[]{invoker.getClass().getName()});
			}
			
			listInvoker.add(invoker);
		}
	}

	
	
	/**
	 * 등록된 invoker remove
	 * @param invoker
	 */
	public static final void removeInvoker(ExecutorPoolInvoker invoker)
	{
		synchronized(mapInvoker)
		{
			// One invoker can be cached under many job classes, so removal repeats until no entry
			// maps to it.
			while(true)
			{
				Object temp = mapInvoker.removeByValue(invoker);
				
				if( temp == null ) break;
			}
			
			// ArrayList.remove(Object) drops only the first equal element.
			listInvoker.remove(invoker);
		}
	}
}
