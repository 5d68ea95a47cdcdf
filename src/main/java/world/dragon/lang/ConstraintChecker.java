/*
 * Static int checks. Each returns when its condition holds; otherwise it passes a bundled message
 * and the data-constraint common code to ExceptionGW, whose default handler throws.
 */
package world.dragon.lang;

/**
 * constraint checker
 */
public final class ConstraintChecker {

	/**
	 * 保证参数正值
	 *  
	 * @param value 入参值
	 */
	public static final void assertPositive(final int value) {
		// Zero and negatives fail; only 1 or more passes.
		if (value > 0) {
			return;
		}
		ExceptionGW.filterMessage(ErrorCode.CODE_DATA_CONSTRAINT_COMMON,
				ResourceContext.getBundledMessage("positive.assert.fail", String.valueOf(value)));
	}

	/**
	 * 保证参数值相等 
	 *  
	 * @param item1 期望值
	 * @param item2 校验值
	 */
	public static final void assertEqual(final int item1, final int item2) {
		if (item2 == item1) {
			return;
		}
		ExceptionGW.filterMessage(ErrorCode.CODE_DATA_CONSTRAINT_COMMON,
				ResourceContext.getBundledMessage("equal.assert.fail", String.valueOf(item1), String.valueOf(item2)));
	}

}
