/*
 * ArrayList that hands out a typed array copy of its elements and reuses it until the list is
 * structurally changed or another element type is requested.
 */
package world.dragon.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * 변경될 때까지 배열 스냅샷을 캐시해 두는 리스트 (ArrayMap 의 저장소).
 */
public class AsyncList<E> extends ArrayList<E> {
	private static final long serialVersionUID = 1L;

	/**
	 * Transient, so a deserialized list builds a fresh snapshot on first request.
	 */
	private transient Object[] cachedArray = null;

	private transient int cachedModCount = -1;

	public AsyncList() {
		super();
	}

	/**
	 * Makes ArrayList's protected removeRange public.
	 */
	@Override
	public void removeRange(int fromIndex, int toIndex) {
		super.removeRange(fromIndex, toIndex);
	}

	public boolean addAll(E[] array) {
		return addAll(Arrays.asList(array));
	}

	@SuppressWarnings("unchecked")
	public synchronized E[] getCachedArray(Class<E> type) {
		if (cachedArray == null || cachedModCount != modCount || cachedArray.getClass().getComponentType() != type) {
			cachedArray = toArray((E[]) Array.newInstance(type, size()));
			cachedModCount = modCount;
		}
		return (E[]) cachedArray;
	}
}
