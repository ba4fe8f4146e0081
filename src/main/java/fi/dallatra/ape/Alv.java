/*
 * Holds two settable rates as process-wide static BigDecimals, 14 and 25.5 by default, plus a
 * constant zero; the setters convert from double with BigDecimal.valueOf.
 */
package fi.dallatra.ape;

import java.math.BigDecimal;

public class Alv {

	static BigDecimal alv1 = BigDecimal.valueOf(14);
	static BigDecimal alv2 = BigDecimal.valueOf(25.5);

	public static BigDecimal getAlv2() {
		return alv2;
	}

	public static void setAlv1(double alv1) {
		Alv.alv1 = BigDecimal.valueOf(alv1);
	}

	public static void setAlv2(double alv2) {
		Alv.alv2 = BigDecimal.valueOf(alv2);
	}

	public static BigDecimal getAlv1() {
		return alv1;
	}

	public static BigDecimal getAlv0() {
		return BigDecimal.valueOf(0.0);
	}
}
