/*
 * Defines four single-bit int flags (1, 2, 4, 8), so they combine with OR and test with AND.
 */
package fi.dallatra.ape;

public class VCardConstants {

	static public final int VCARD_DISCOUNT = 0x01;
	static public final int VCARD_BILLING = 0x02;
	static public final int VCARD_DISCOUNT_EURO = 0x04;
	static public final int VCARD_PAYCARD = 0x08;
	
	
}
