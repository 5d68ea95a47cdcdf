package world.dragon.util;

/**
 * 可回收数组提供类
 */
public abstract class ArrayContainer {

	
	/**
	 * The default factory allocates a new array every time and discards recycled ones, so
	 * recycling is optional with it.
	 */
	static private final ArrayContainer DEFAULT_FACTORY = new ArrayContainer() {

		@Override
		protected byte[] getByte(int depth) {
			// depth is a power-of-two exponent, for example depth 10 gives 1024 elements. Depth 31
			// yields a negative length and throws. Larger depths wrap, because Java masks int
			// shifts to five bits.
			return new byte[1 << depth];
		}

		@Override
		protected void recycleByte(byte[] array) {
			
		}

		@Override
		protected Object[] getObject(int depth) {
			return new Object[1 << depth];
		}

		@Override
		protected void recycleObject(Object[] array) {
			
		}

		@Override
		protected char[] getCharactor(int depth) {
			return new char[1 << depth];
		}

		@Override
		protected void recycleCharactor(char[] array) {
			
		}

		@Override
		protected int[] getInteger(int depth) {
			return new int[1 << depth];
		}

		@Override
		protected void recycleInteger(int[] array) {
			
		}
		
	};	

	/**
	 * 内部缓存
	 */
	static private ArrayContainer factory = DEFAULT_FACTORY;
	
	/**
	 * 设置数组缓存仓库实现
	 * @param f 数组池
	 */
	static public final void setFactory(ArrayContainer f){
		// Replaces the factory for all later calls. Arrays obtained earlier are recycled through
		// whichever factory is current at that time.
		factory = f;
	}
	
	
	/**
	 * 获得码流复制辅助数组
	 * <br>等同与getByteArray(10);
	 * @return 用于码流传输复制的辅助内存
	 */
	static public final byte[] getStreamCopyBuffer(){
		// 1 << 10, so the buffer holds 1024 bytes.
		return getByteArray(10);
	}
	
	/**
	 * 获得二进制数组
	 * 
	 * @param depth 数组长度为2的整次幂, 该参数为次幂值
	 * @return 二进制数组
	 */
	static public final byte[] getByteArray(int depth){
		return factory.getByte(depth);
	}
	
	/**
	 * 回收二进制数组
	 * 
	 * @param array 需要回收的二进制数组
	 */
	static public final void recycleByteArray(byte[] array){
		factory.recycleByte(array);
	}

	/**
	 * 获得对象数组
	 * 
	 * @param depth 数组长度为2的整次幂, 该参数为次幂值
	 * @return 对象数组
	 */
	static public final Object[] getObjectArray(int depth){
		return factory.getObject(depth);
	}

	/**
	 * 获得对象数组
	 * 
	 * @param length 需要获得的数组大小
	 * @return 对象数组
	 */
	static public final Object[] getObjectArrayByLength(int length){
		return ArrayContainer.getObjectArray(BitsUtil.getDepth(length));
	}
	
	/**
	 * 回收对象数组
	 * 
	 * @param array 需要回收的对象数组
	 */
	static public final void recycleObjectArray(Object[] array){
		factory.recycleObject(array);
	}

	/**
	 * 获得字符数组
	 * 
	 * @param depth 数组长度为2的整次幂, 该参数为次幂值
	 * @return 字符数组
	 */
	static public final char[] getCharactorArray(int depth){
		return factory.getCharactor(depth);
	}

	
	/**
	 * 回收字符数组
	 * 
	 * @param array 需要回收的字符数组
	 */
	static public final void recycleCharactorArray(char[] array){
		factory.recycleCharactor(array);
	}
	
	/**
	 * 获得整型数组
	 * 
	 * @param depth 数组长度为2的整次幂, 该参数为次幂值
	 * @return 整型数组
	 */
	static public final int[] getIntegerArray(int depth){
		return factory.getInteger(depth);
	}

	
	/**
	 * 回收整型数组
	 * 
	 * @param array 需要回收的整型数组
	 */
	static public final void recycleIntegerArray(int[] array){
		factory.recycleInteger(array);
	}
	
	/**
	 * 实现类提供的构建二进制数组方式
	 * @param depth 深度
	 * @return 二进制数组
	 */
	protected abstract byte[] getByte(int depth);
	
	/**
	 * 实现类提供的回收二进制数组方式
	 * @param array 二进制数组
	 */
	protected abstract void recycleByte(byte[] array);
	
	
	/**
	 * 实现类提供的构建对象数组方式
	 * @param depth 深度
	 * @return 对象数组
	 */
	protected abstract Object[] getObject(int depth);
	
	/**
	 * 实现类提供的回收对象数组方式
	 * <br>注意对象数组有可能会被多次回收
	 * @param array 对象数组
	 */
	protected abstract void recycleObject(Object[] array);
	
	/**
	 * 实现类提供的构建字符数组方式
	 * @param depth 深度
	 * @return 字符数组
	 */
	protected abstract char[] getCharactor(int depth);
	
	/**
	 * 实现类提供的回收字符数组方式
	 * @param array 字符数组
	 */
	protected abstract void recycleCharactor(char[] array);

	/**
	 * 实现类提供的构建整型数组方式
	 * @param depth 深度
	 * @return 整型数组
	 */
	protected abstract int[] getInteger(int depth);

	
	/**
	 * 实现类提供的回收整型数组方式
	 * @param array 整型数组
	 */
	protected abstract void recycleInteger(int[] array);
	

}
