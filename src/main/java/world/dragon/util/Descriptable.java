package world.dragon.util;

/**
 * 자기 설명을 만들어 내는 객체.
 */
public interface Descriptable {
	String getDescription();

	void descript(StringBuffer buffer, int depth);
}
