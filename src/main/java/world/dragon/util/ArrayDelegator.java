/*
 * Keeps a duplicate-free list of elements and hands out a typed array copy of it. The copy is
 * rebuilt only after add or remove has changed the list, and it is sorted when a comparator was
 * given. All access locks the list, so readers share one cached array between changes.
 */
package world.dragon.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * 维护元素集合并提供缓存的数组快照
 */
public final class ArrayDelegator <T> {

    private final ArrayList<T> list = new ArrayList<>();

	
	

	private T[] array = null;

    final Class<T> type;
    final Comparator<T> comparator;
	

	/**
	 * Set by add and remove and cleared when get rebuilds the array; remove sets it even when the
	 * element was absent.
	 */
	boolean modify = false;
	
	/**
	 * 构造方式
	 * @param clazz 元素类型
	 */
	public ArrayDelegator(Class<T> clazz){
		this(clazz , null);
	}
	
	/**
	 * 构造方式, 获得数组时使用对比方法排序
	 * @param clazz 元素类型
	 * @param comp 对比方法, 可为null
	 */
	@SuppressWarnings("unchecked")
	public ArrayDelegator(Class<T> clazz , Comparator<T> comp){
		super();
		
		this.comparator = comp;
		
		this.type = clazz;
		
		// Starts as an empty array, so get returns a non-null array before any add.
		this.array = (T[]) Array.newInstance(type, list.size());
	}
		
	public final void add(T obj){
		
		synchronized (list) {
			
			// contains uses equals, so an element equal to one already present is skipped.
			if(list.contains(obj)){
				return;
			}

			list.add(obj);
			
			modify = true;
		}

	}
	
	public final void remove(T obj){
		synchronized (list) {
			list.remove(obj);	
			modify = true;
		}
	}
	
	
	public final T[] get(){
		
		synchronized (list) {
			
			if(modify){
				@SuppressWarnings("unchecked")
				T[] arr = (T[])Array.newInstance(this.type, list.size());
				
				list.toArray(arr);
				
				if(comparator != null){
					Arrays.sort(arr , comparator);
				}

				this.array = arr;
					
				modify = false;
			}
		}
	
		// The same array instance is returned until the next change, so a write to it by one
		// caller is seen by all others.
		return array;
	}
	
	
}
