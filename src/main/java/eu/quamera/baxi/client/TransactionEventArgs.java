/*
 * Carries the outcome of one transaction as an event object: the event source plus a set of result
 * fields, each with a plain getter and setter. Nothing is validated or derived. A field keeps
 * whatever was last set, so an unset string reads as null and an unset number as 0, which cannot
 * be told apart from a real zero.
 */
package eu.quamera.baxi.client;

import java.util.EventObject;

public class TransactionEventArgs extends EventObject {
	/**
	 * EventObject is Serializable, and loading a stored instance fails with InvalidClassException
	 * if this value differs from the one it was written with.
	 */
	private static final long serialVersionUID = -2055399041878943077L;

	/**
	 * No field has a range or format enforced here; callers must supply consistent values.
	 */
	private String resultData;
	private int result;
	private int accumulatorUpdate;
	private int issuerId;
	private String truncatedPan;
	private String timestamp;
	private int verificationMethod;
	private String sessionNumber;
	private String stanAuth;
	private String sequenceNumber;
	/**
	 * Amounts are plain ints with no sign check and no overflow check.
	 */
	private int totalAmount;
	private int rejectionSource;
	private String rejectionReason;
	private int tipAmount;
	private int surchargeAmount;
	private String terminalID;
	private String acquirerMerchantID;
	private String cardIssuerName;
	private String responseCode;
	private String tcc;
	private String aid;
	private String tvr;
	private String tsi;
	private String atc;
	private String aed;
	private String iac;
	private String organisationNumber;
	private String bankAgent;
	private String encryptedPAN;
	private String accountType;
	private String optionalData;

	/**
	 * source must be non-null, since EventObject's constructor throws IllegalArgumentException
	 * otherwise. EventObject keeps source in a transient field, so it is lost when an instance is
	 * serialized.
	 */
	public TransactionEventArgs(Object source) {
		super(source);
	}

	public String getResultData() {
		return resultData;
	}

	public void setResultData(String resultData) {
		this.resultData = resultData;
	}

	public int getResult() {
		return result;
	}

	public void setResult(int result) {
		this.result = result;
	}

	public int getAccumulatorUpdate() {
		return accumulatorUpdate;
	}

	public void setAccumulatorUpdate(int accumulatorUpdate) {
		this.accumulatorUpdate = accumulatorUpdate;
	}

	public int getIssuerId() {
		return issuerId;
	}

	public void setIssuerId(int issuerId) {
		this.issuerId = issuerId;
	}

	public String getTruncatedPan() {
		return truncatedPan;
	}

	/**
	 * Stored exactly as given; this class does not truncate or mask the value.
	 */
	public void setTruncatedPan(String truncatedPan) {
		this.truncatedPan = truncatedPan;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public int getVerificationMethod() {
		return verificationMethod;
	}

	public void setVerificationMethod(int verificationMethod) {
		this.verificationMethod = verificationMethod;
	}

	public String getSessionNumber() {
		return sessionNumber;
	}

	public void setSessionNumber(String sessionNumber) {
		this.sessionNumber = sessionNumber;
	}

	public String getStanAuth() {
		return stanAuth;
	}

	public void setStanAuth(String stanAuth) {
		this.stanAuth = stanAuth;
	}

	public String getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(String sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public int getTotalAmount() {
		return totalAmount;
	}

	public void setTotalAmount(int totalAmount) {
		this.totalAmount = totalAmount;
	}

	public int getRejectionSource() {
		return rejectionSource;
	}

	public void setRejectionSource(int rejectionSource) {
		this.rejectionSource = rejectionSource;
	}

	public String getRejectionReason() {
		return rejectionReason;
	}

	public void setRejectionReason(String rejectionReason) {
		this.rejectionReason = rejectionReason;
	}

	public int getTipAmount() {
		return tipAmount;
	}

	public void setTipAmount(int tipAmount) {
		this.tipAmount = tipAmount;
	}

	public int getSurchargeAmount() {
		return surchargeAmount;
	}

	public void setSurchargeAmount(int surchargeAmount) {
		this.surchargeAmount = surchargeAmount;
	}

	public String getTerminalID() {
		return terminalID;
	}

	public void setTerminalID(String terminalID) {
		this.terminalID = terminalID;
	}

	public String getAcquirerMerchantID() {
		return acquirerMerchantID;
	}

	public void setAcquirerMerchantID(String acquirerMerchantID) {
		this.acquirerMerchantID = acquirerMerchantID;
	}

	public String getCardIssuerName() {
		return cardIssuerName;
	}

	public void setCardIssuerName(String cardIssuerName) {
		this.cardIssuerName = cardIssuerName;
	}

	public String getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(String responseCode) {
		this.responseCode = responseCode;
	}

	/**
	 * These accessors keep the abbreviation in capitals, so JavaBeans introspection names the
	 * properties "TCC", "AID" and so on, not "tcc".
	 */
	public String getTCC() {
		return tcc;
	}

	public void setTCC(String tcc) {
		this.tcc = tcc;
	}

	public String getAID() {
		return aid;
	}

	public void setAID(String aid) {
		this.aid = aid;
	}

	public String getTVR() {
		return tvr;
	}

	public void setTVR(String tvr) {
		this.tvr = tvr;
	}

	public String getTSI() {
		return tsi;
	}

	public void setTSI(String tsi) {
		this.tsi = tsi;
	}

	public String getATC() {
		return atc;
	}

	public void setATC(String atc) {
		this.atc = atc;
	}

	public String getAED() {
		return aed;
	}

	public void setAED(String aed) {
		this.aed = aed;
	}

	public String getIAC() {
		return iac;
	}

	public void setIAC(String iac) {
		this.iac = iac;
	}

	public String getOrganisationNumber() {
		return organisationNumber;
	}

	public void setOrganisationNumber(String organisationNumber) {
		this.organisationNumber = organisationNumber;
	}

	public String getBankAgent() {
		return bankAgent;
	}

	public void setBankAgent(String bankAgent) {
		this.bankAgent = bankAgent;
	}

	public String getEncryptedPAN() {
		return encryptedPAN;
	}

	/**
	 * Stored exactly as given; nothing in this class encrypts or checks the value.
	 */
	public void setEncryptedPAN(String encryptedPAN) {
		this.encryptedPAN = encryptedPAN;
	}

	public String getAccountType() {
		return accountType;
	}

	public void setAccountType(String accountType) {
		this.accountType = accountType;
	}

	public String getOptionalData() {
		return optionalData;
	}

	public void setOptionalData(String optionalData) {
		this.optionalData = optionalData;
	}
}
