package world.dragon.lang;

/**
 * 클래스 이름으로 클래스를 찾는다. {@link ManifestUtil#loadInitializeClasses} 가 사용한다.
 */
public interface ClassFinder {
	/**
	 * An unknown name is reported with ClassNotFoundException rather than null.
	 */
	Class loadClass(String name) throws ClassNotFoundException;
}
