package bme.utils.math;

public class BZMath {
	
	/**
	 * Округление переданного числа до дробной части указанной длины.
	 * @param value Округляемое число.
	 * @param fractional Количество символов дробной части (длина дробной части).
	 * @return Округленное число
	 */
	public static double roundResult(double value, final int fractional) {
	    final double p = Math.pow(10, fractional);
	    // Example: 3.14159 with fractional 2 gives 314.159, rounded to 314, which returns 3.14.
	    // value * 10^fractional must fit in long, or Math.round saturates.
	    final long m = Math.round(value * p);
	    return ((double) m)/p;
	}
}
