package world.dragon.util;

/**
 * 환경설정 항목에 대한 명세를 정의한다.
 */
public final class CommonConfigureEntry extends AttrBaseModel
{
    private static final long serialVersionUID = 1879996779433271325L;

	// .. environment 속성들
	public static final String KEY = "KEY";
	public static final String DEFAULT_VALUE = "DEFAULT_VALUE";
	public static final String DESC = "DESC";
}
// end of CommonConfigureEntry class
