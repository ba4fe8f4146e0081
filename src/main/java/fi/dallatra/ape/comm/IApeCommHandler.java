/*
 * Defines one overridable callback per kind of server message and carries no state or behaviour of
 * its own. A component registers a subclass and overrides just the messages it expects, as
 * OpenOrdersActivity does for handleOpenOrders.
 */
package fi.dallatra.ape.comm;

import java.util.Date;

import org.json.JSONObject;

/**
 * Callbacks for server messages. Every method is empty so a handler overrides only the ones it
 * is registered for.
 */
public abstract class IApeCommHandler {
	/** Reply to a single request (ACAR); type and fields are null when no reply came. */
	public void handleTmcp(String msgType, String[] params) {}
	/**
	 * Payloads arrive as the server's raw text, whether XML, JSON, CSV file names or plain text,
	 * and parsing them is left to the overriding handler.
	 */
	public void handleIMsg(boolean isAdvertisement, String senderId, String subject, String message) {}
	public void handleFILE_GET(String fileName) {}
	public void handleOpenOrders(String xml) {}
	public void handleOpenOrderResponse(int ok) {}
	public void handlePreOrders(String json) {}
	public void handleStationInfo(String json) {}
	public void handleKalustoFeaturesHandler(String data) {}
	public void handleLatestTravels(String data) {}
	public void handleBulletins(String xml) {}
	public void handlePhoneBook(String text) {}
	public void handleAccountReport(String xml) {}
	public void handleFeeTable(String xml) {}
	public void handleLocationsUpdate(String fileName) {}
	public void handleAppVersionUpdate(String versionName, String url) {}
	public void handleObsoleteVersion(String versionName, String url) {}
	public void handleAppVersionOK() {}
	public void handleCompanyInfo(String name, String id, String phone, String email) {}
	public void handleMyStatus(String xml) {}
	public void handleSQLiteUpdateCSV(String fileName, boolean compressed) {}
	public void handleSqliteUpdateRefresh() {}
	public void handleReservationOfferError(JSONObject json) {}
	public void handleReservationChangeUpdate(String exportSystemId, boolean executed, String name) {}
	public void handleChangeUpdateSqlite(String exportSystemId) {}
	/**
	 * The price is a boxed Float, so an override that unboxes it must handle null or it will throw
	 * a NullPointerException.
	 */
	public void handleTripDeductible(Float price) {}
	public void handleGetReceipt(String data, float sum) {}
	public void handleFuelReport(String text) {}
	public void handleVCardInfo(String xml) {}
	public void handleReservationOffer(String json, Date expires) {}
	public void handleDublicateConnection() {}
	public void handleForceLogout() {}
	public void handleOrderRelease(String orderId) {}
}
