/*
 * Builds the XML bodies for trip and payment records and numbers them for one car. Two counters
 * are guarded by the instance lock: nextTravelId and nextPaymentId advance one and return the new
 * ID, while the peek methods report the id the next call would return without using it. The three
 * createPaymentEvent overloads differ only in how the ids and the itemized fees and extras arrive.
 * All of them feed the private createPayment, so the payment record's element order and null rules
 * live in one place.
 */
package fi.dallatra.ape;

import android.content.Context;
import android.util.Pair;

import fi.dallatra.ape.util.ApeFormat;

import java.util.Date;
import java.util.List;

/**
 * Hands out the session's travel and payment ids "carId/n" and writes the travel and payment
 * XML that is queued to the server as travel_ and payment_ files. The base ids are the last
 * numbers already used (server's AREP value plus the unsent queue files); the first id handed
 * out is base + 1. Nothing is stored: a new manager is made at every login.
 */
public class TravelPaymentManager {
	/**
	 * Written into every ID this manager makes and into CAR_ID of both record types, so ids and
	 * bodies from one manager always name the same car.
	 */
	private final int carId;
	private final String yid;
	/**
	 * Read or changed only inside synchronized methods, so two threads asking for ids never get
	 * the same number.
	 */
	private int lastTravelId;
	private int lastPaymentId;

	/**
	 * Takes the bases without checks; e.g. bases 7 and 3 make the first travel id number 8 and the
	 * first payment id number 4.
	 */
	public TravelPaymentManager(Context context, int carId, int travelBaseId, int paymentBaseId, String yid) {
		this.carId = carId;
		this.lastTravelId = travelBaseId;
		this.lastPaymentId = paymentBaseId;
		this.yid = yid;
	}

	/**
	 * Pre-increment and ID creation happen under one lock; with lastTravelId 7 this returns
	 * ID(carId, 8) and leaves the counter at 8.
	 */
	public synchronized ID nextTravelId() {
		return new ID(carId, ++lastTravelId);
	}

	public synchronized ID nextPaymentId() {
		return new ID(carId, ++lastPaymentId);
	}

	/**
	 * Builds a throwaway ID from lastTravelId + 1 and does not move the counter. A peek followed
	 * by nextTravelId gives the same number unless another thread takes an id in between.
	 */
	public synchronized String peekNextTravelId() {
		return new ID(carId, lastTravelId + 1).FullId;
	}

	public synchronized String peekNextPaymentId() {
		return new ID(carId, lastPaymentId + 1).FullId;
	}

	/**
	 * @param travelType "normaali" or "sopimus"
	 * @param brief optional, left out when null
	 * @param exportSystemId reservation the trip belongs to, left out when null
	 */
	public String createTravelEvent(ID travelId, Date departTime, Date endTime, float distanceKm, String userId, String carReg,
			String travelType, String brief, String exportSystemId, float startLat, float startLon) {
		// Element order is fixed. Caller text (user id, registration, brief) goes through
		// escapeXml, while yid, travel type and export system id are inserted as given.
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\" ?><TRAVEL>");
		sb.append("<TRAVEL_ID>" + travelId.FullId + "</TRAVEL_ID>");
		sb.append("<CAR_ID>" + carId + "</CAR_ID>");
		sb.append("<YID>" + yid + "</YID>");
		sb.append("<USER_ID>" + ApeFormat.escapeXml(userId) + "</USER_ID>");
		sb.append("<CAR_REG>" + ApeFormat.escapeXml(carReg) + "</CAR_REG>");
		sb.append("<DEPART_TIME>" + ApeFormat.sqlDateTimeFormat().format(departTime) + "</DEPART_TIME>");
		sb.append("<END_TIME>" + ApeFormat.sqlDateTimeFormat().format(endTime) + "</END_TIME>");
		// Floats use Java's default float-to-string form; e.g. 12.5f becomes "12.5", and values
		// below 0.001 switch to exponent form such as "1.0E-4".
		sb.append("<DISTANCE_KM>" + distanceKm + "</DISTANCE_KM>");
		sb.append("<TRAVEL_TYPE>" + travelType + "</TRAVEL_TYPE>");
		// BRIEF and EXPORT_SYSTEM_ID are left out entirely when null, unlike the payment record,
		// where BRIEF is always present.
		if (brief != null)
			sb.append("<BRIEF>" + ApeFormat.escapeXml(brief) + "</BRIEF>");
		if (exportSystemId != null)
			sb.append("<EXPORT_SYSTEM_ID>" + exportSystemId + "</EXPORT_SYSTEM_ID>");
		sb.append("<START_LATITUDE>" + startLat + "</START_LATITUDE>");
		sb.append("<START_LONGITUDE>" + startLon + "</START_LONGITUDE>");
		sb.append("</TRAVEL>");
		return sb.toString();
	}

	/**
	 * Full payment of a metered trip.
	 * @param extras per extra ((id, sum), (unit price, count))
	 * @param fees per fare part ((id, price), (fee per km, km))
	 * @param waitSeconds wait and slow time together
	 * @param billingAcknowledged 1 when the invoice was signed
	 * @param reference optional payment reference, left out when null
	 */
	public String createPaymentEvent(ID paymentId, Date time, float sum, float discount, float initialPrice, float farePrice, float extrasPrice,
			float dayInitialPrice, float nightInitialPrice, float waitPrice, float waitUnitPrice, float waitSeconds,
			List<Pair<Pair<String, Float>, Pair<Float, Float>>> extras, List<Pair<Pair<String, Float>, Pair<Float, Float>>> fees,
			String paymentType, String brief, ID travelId, String billingNumber, float taxPercent, int billingAcknowledged, String reference,
			float latitude, float longitude, String receiptText, Integer customerRowId, float noGpsSeconds) {
		// Builds only the itemized fragment that createPayment splices in after EXTRAS_PRICE. The
		// FEES and EXTRAS wrappers are always written and stay empty when their list is null.
		StringBuilder sb = new StringBuilder();
		sb.append("<DAY_INITIAL_PRICE>" + dayInitialPrice + "</DAY_INITIAL_PRICE>");
		sb.append("<NIGHT_INITIAL_PRICE>" + nightInitialPrice + "</NIGHT_INITIAL_PRICE>");
		sb.append("<WAIT_PRICE>" + waitPrice + "</WAIT_PRICE>");
		sb.append("<WAIT_UNIT_PRICE>" + waitUnitPrice + "</WAIT_UNIT_PRICE>");
		sb.append("<WAIT_SECONDS>" + waitSeconds + "</WAIT_SECONDS>");
		sb.append("<FEES>");
		// Maps first.first to id, first.second to price, second.first to unitPrice and
		// second.second to distance; e.g. (("A", 4.2), (1.4, 3.0)) gives <FEE id="A" price="4.2"
		// unitPrice="1.4" distance="3.0"/>.
		if (fees != null)
			for (Pair<Pair<String, Float>, Pair<Float, Float>> fee : fees)
				sb.append("<FEE id=\"" + fee.first.first + "\" price=\"" + fee.first.second + "\" unitPrice=\"" + fee.second.first + "\" distance=\"" + fee.second.second + "\"/>");
		sb.append("</FEES><EXTRAS>");
		if (extras != null)
			for (Pair<Pair<String, Float>, Pair<Float, Float>> extra : extras)
				sb.append("<EXTRA id=\"" + extra.first.first + "\" sum=\"" + extra.first.second + "\" unitPrice=\"" + extra.second.first + "\" count=\"" + extra.second.second + "\"/>");
		sb.append("</EXTRAS>");
		// paymentId is dereferenced here, so it must not be null; a null travelId only drops
		// TRAVEL_ID from the record.
		return createPayment(paymentId.FullId, time, sum, discount, initialPrice, farePrice, extrasPrice, sb.toString(), paymentType, brief,
				travelId != null ? travelId.FullId : null, billingNumber, taxPercent, billingAcknowledged, reference, latitude, longitude,
				receiptText, customerRowId, noGpsSeconds);
	}

	/**
	 * Passes an empty fragment, so the record goes straight from EXTRAS_PRICE to PAYMENT_TYPE.
	 */
	public String createPaymentEvent(ID paymentId, Date time, float sum, float discount, float initialPrice, float farePrice, float extrasPrice,
			String paymentType, String brief, ID travelId, String billingNumber, float taxPercent, int billingAcknowledged, String reference,
			float latitude, float longitude, String receiptText, Integer customerRowId, float noGpsSeconds) {
		return createPayment(paymentId.FullId, time, sum, discount, initialPrice, farePrice, extrasPrice, "", paymentType, brief,
				travelId != null ? travelId.FullId : null, billingNumber, taxPercent, billingAcknowledged, reference, latitude, longitude,
				receiptText, customerRowId, noGpsSeconds);
	}

	/**
	 * Payment for an id given as text, e.g. a refund "12/345H" of an earlier receipt.
	 */
	public String createPaymentEvent(String paymentId, Date time, float sum, float discount, float initialPrice, float farePrice, float extrasPrice,
			String paymentType, String brief, String travelId, String billingNumber, float taxPercent, int billingAcknowledged, String reference,
			float latitude, float longitude, String receiptText, Integer customerRowId, float noGpsSeconds) {
		// The given strings are used unchanged, so the caller's text, not this manager's counters,
		// decides PAYMENT_ID and TRAVEL_ID.
		return createPayment(paymentId, time, sum, discount, initialPrice, farePrice, extrasPrice, "", paymentType, brief, travelId,
				billingNumber, taxPercent, billingAcknowledged, reference, latitude, longitude, receiptText, customerRowId, noGpsSeconds);
	}

	private String createPayment(String paymentId, Date time, float sum, float discount, float initialPrice, float farePrice, float extrasPrice,
			String itemized, String paymentType, String brief, String travelId, String billingNumber, float taxPercent, int billingAcknowledged,
			String reference, float latitude, float longitude, String receiptText, Integer customerRowId, float noGpsSeconds) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\" ?><PAYMENT>");
		sb.append("<PAYMENT_ID>" + paymentId + "</PAYMENT_ID>");
		sb.append("<CAR_ID>" + carId + "</CAR_ID>");
		sb.append("<YID>" + yid + "</YID>");
		sb.append("<TIMESTAMP>" + ApeFormat.sqlDateTimeFormat().format(time) + "</TIMESTAMP>");
		sb.append("<SUM>" + sum + "</SUM>");
		sb.append("<DISCOUNT>" + discount + "</DISCOUNT>");
		sb.append("<INITIAL_PRICE>" + initialPrice + "</INITIAL_PRICE>");
		sb.append("<FARE_PRICE>" + farePrice + "</FARE_PRICE>");
		sb.append("<EXTRAS_PRICE>" + extrasPrice + "</EXTRAS_PRICE>");
		sb.append(itemized);
		sb.append("<PAYMENT_TYPE>" + paymentType + "</PAYMENT_TYPE>");
		// BRIEF and BILLING_NUMBER are always written, empty when null. TRAVEL_ID, REFERENCE,
		// RECEIPT_TEXT and CUSTOMER_ROW_ID appear only when non-null.
		sb.append("<BRIEF>" + ApeFormat.escapeXml(brief != null ? brief : "") + "</BRIEF>");
		if (travelId != null)
			sb.append("<TRAVEL_ID>" + travelId + "</TRAVEL_ID>");
		sb.append("<BILLING_NUMBER>" + ApeFormat.escapeXml(billingNumber != null ? billingNumber : "") + "</BILLING_NUMBER>");
		sb.append("<TAX_PERCENT>" + taxPercent + "</TAX_PERCENT>");
		sb.append("<BILLING_ACKNOWLEDGED>" + billingAcknowledged + "</BILLING_ACKNOWLEDGED>");
		if (reference != null)
			sb.append("<REFERENCE>" + ApeFormat.escapeXml(reference) + "</REFERENCE>");
		sb.append("<LATITUDE>" + latitude + "</LATITUDE>");
		sb.append("<LONGITUDE>" + longitude + "</LONGITUDE>");
		if (receiptText != null)
			sb.append("<RECEIPT_TEXT>" + ApeFormat.escapeXml(receiptText) + "</RECEIPT_TEXT>");
		if (customerRowId != null)
			sb.append("<CUSTOMER_ROW_ID>" + customerRowId + "</CUSTOMER_ROW_ID>");
		sb.append("<NO_GPS_SECONDS>" + noGpsSeconds + "</NO_GPS_SECONDS>");
		sb.append("</PAYMENT>");
		return sb.toString();
	}

	/**
	 * Uses the peek methods, so logging a manager never uses up an id.
	 */
	public String toString() {
		return "TPM car " + carId + " next travel " + peekNextTravelId() + " next payment " + peekNextPaymentId();
	}
}
