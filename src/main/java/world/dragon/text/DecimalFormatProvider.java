/*
 * Formats numbers with a java.text.DecimalFormat pattern after turning the input into a double and
 * dividing it by an optional denominator. convert accepts a Number or numeric text and falls back
 * to 0 for null, blank or unparsable input. Both constants divide by one million, so a nanosecond
 * count of 5,000,000 becomes 5 and prints as "5(ms)".
 */
package world.dragon.text;

import java.text.DecimalFormat;
import java.text.Format;

import world.dragon.annotation.MemberField;
import world.dragon.lang.Constant;
import world.dragon.util.StringUtils;

/**
 * 实数格式提供
 */
public final class DecimalFormatProvider extends FormatProvider<Double> {

	/**
	 * 纳秒到毫秒转换
	 */
	static public final FormatProvider NANO_T0_MS = new DecimalFormatProvider("#.###(ms)",1000D * 1000D);
	
	/**
	 * 字节到M转换
	 */
	static public final FormatProvider BYTE_T0_KB = new DecimalFormatProvider("#.###(M)",1000D * 1000D);



	/**
	 * Leaves syntax and denominator null, so both must be set by other means before the first
	 * format call.
	 */
	public DecimalFormatProvider() {
		super();
	}

	public DecimalFormatProvider(String format , double denominator) {
		super();
		this.syntax = format;
		this.type = FormatProvider.TYPE_INTEGER;
		this.denominator = denominator;
		
	}


	/**
	 * 字符串格式的格式字符串
	 */
	@MemberField(elementName = "format",nullable = false)
	private String syntax = null;

	@MemberField(elementName = "denominator")
	private Double denominator = null;

	@Override
	protected final Double convert(Object obj) {

		if(obj == null){
			return Constant.ZERO_DOUBLE;
		}

		if(!(obj instanceof Number) && StringUtils.isNull(obj, true)){
			return Constant.ZERO_DOUBLE;
		}

		try {
			double result = (obj instanceof Number) ? ((Number)obj).doubleValue() : Double.parseDouble(obj.toString());

			// A null or zero denominator leaves the value unscaled, so no division by zero occurs.
			if(denominator != null && denominator.doubleValue() != 0){
				result = result / denominator.doubleValue();
			}

			return result;
		} catch (Throwable e) {
			return Constant.ZERO_DOUBLE;
		}		
	}

	@Override
	protected Format createFormat() {
		// Called lazily, once per instance, by FormatProvider.format.
		return new DecimalFormat(this.syntax);
	}
}
