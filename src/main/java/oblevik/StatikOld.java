package oblevik;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * The older static helpers of the statistics code, on top of engine.Statik.
 */
public class StatikOld extends engine.Statik
{
	/**
	 * Returns the value as text, rounded to n decimal places. NaN and infinite values are written
	 * as Java writes them.
	 */
	public static String doubleNStellen(double value, int n)
	{
		if (Double.isNaN(value) || Double.isInfinite(value))
			return "" + value;
		// BigDecimal.valueOf goes through Double.toString, so 2.675 with n=2 gives 2.68. HALF_UP
		// rounds ties away from zero, and toPlainString writes no exponent.
		return BigDecimal.valueOf(value).setScale(n, RoundingMode.HALF_UP).toPlainString();
	}//doubleNStellen(double, int)
	
}//class StatikOld
