package world.dragon.common.http;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * 参数过滤器
 */
public abstract class ParameterMapFilter {

	/**
	 * HttpServletRequest
	 *
	 * @param	request HttpServletRequest
	 * @return	返回值
	 */
	public abstract Map filter(HttpServletRequest request);
}
