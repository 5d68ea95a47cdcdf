package world.dragon.util;

import java.util.List;

/**
 * 列表处理的实用方案.
 * 
 */
public final class ListUtilities {
	/**
	 * 在列表中交换指定的两者对象.
	 * @param <T> 指定列表可以容纳的对象类型
	 * @param list 列表
	 * @param source 源位置
	 * @param target 目标位置
	 */
	public static final <T> void switchIndex(List<T> list, int source, int target) {
		if (source == target) return;
		T temp = list.get(target);
		list.set(target, list.get(source));
		list.set(source, temp);
	}

	/**
	 * 在列表中移动指定的两者对象.
	 * @param <T> 指定列表可以容纳的对象类型
	 * @param list 列表
	 * @param source 源位置
	 * @param target 目标位置
	 */
	public static final <T> void moveIndex(List<T> list, int source, int target) {
		// The element ends up at index target. For example, moving 0 to 2 in [a,b,c,d] removes a,
		// then inserts it at 2 in [b,c,d], giving [b,c,a,d]. Adjacent positions use a swap, which
		// gives the same order.
		if (source == target) return;
		int gab = Math.abs(source - target);
		if (gab == 1) {
			switchIndex(list, source, target);
			return;
		}
		T temp = list.remove(source);
		list.add(target, temp);
	}

	/**
	 * 在列表中根据指定的步数移动指定的对象.
	 * @param <T> 指定列表可以容纳的对象类型
	 * @param list 列表
	 * @param obj 对象
	 * @param amount 移动的步数.负为往上移动,正位往下移动
	 */
	public static final <T> void shiftObjectIndex(List<T> list, T obj, int amount) {
		if (amount == 0) return;
		// obj must be in the list. The target is clamped to 0 .. size-1.
		int source = list.indexOf(obj), target = getTargetIndex(source, amount, list.size() - 1);
		moveIndex(list, source, target);
	}

	/**
	 * 在指定的范围内移动指定数量.
	 * @param source 起始索引
	 * @param amount 移动个数
	 * @param max 最大索引上限,包含本值
	 * @return 新索引
	 */
	public static final int getTargetIndex(int source, int amount, int max) {
		// Clamps source + amount to 0..max. With source 3 and max 9, amount -5 gives 0, amount 4
		// gives 7 and amount 10 gives 9. Integer.MAX_VALUE returns max directly, because source +
		// amount would overflow for any positive source.
		return amount < 0 ? amount == Integer.MIN_VALUE ? 0 : Math.max(0, source + amount) : amount == Integer.MAX_VALUE ? max : Math.min(max, source + amount);
	}

	/**
	 * 往指定的集合插入对象.
	 * @param <T> 指定列表可以容纳的对象类型
	 * @param list 集合对象
	 * @param obj 插入对象
	 * @param index 索引.索引为负数会放置于起始位置之前;大于集合长度会放置在结束位置之后
	 */
	public static final <T> void add(List<T> list, T obj, int index) {
		if (list == null) throw new RuntimeException("target list list null");
		if (index < 0) {
			list.add(0, obj);
		} else if (index < list.size()) {
			list.add(index, obj);
		} else {
			list.add(obj);
		}
	}

	/**
	 * 往指定的集合插入数组的内容对象.
	 * @param <T> 指定列表可以容纳的对象类型
	 * @param list 集合对象
	 * @param objs 插入数组
	 */
	public static final <T> void add(List<T> list, T[] objs) {
		// A null array adds nothing.
		if (objs == null) return;
		int length = objs.length;
		for (int i = 0; i < length; i++) {
			list.add(objs[i]);
		}
	}
}
