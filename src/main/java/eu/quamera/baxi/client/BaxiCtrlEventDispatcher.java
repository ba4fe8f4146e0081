/*
 * Turns controller events into calls on a single BaxiCtrlEventListener. Each fire_ method writes a
 * trace line through the FileAccess object and looks up the listener in the EventListenerList. If
 * one is found, it wraps its arguments in an event-args object and calls the matching listener
 * method. The listener list comes in through the constructor, and registration goes through the
 * add and remove methods. setFileAccessBaxiCtrl must run before any fire_ method, because every
 * one of them logs before doing anything else. Only the entry that getListener finds first is
 * notified.
 */
package eu.quamera.baxi.client;

import eu.quamera.baxi.log.FileAccess;
import eu.quamera.baxi.log.enTraceLevel;
import eu.quamera.baxi.protocols.dfs13.TLDParser;
import eu.quamera.baxi.util.EventListenerList;

/**
 * Events are delivered synchronously on the thread that calls a fire_ method, so a listener that
 * blocks holds up that caller until it returns.
 */
public class BaxiCtrlEventDispatcher {
    /**
     * Used by every fire_ method for its trace line; it stays null until setFileAccessBaxiCtrl is
     * called.
     */
    protected FileAccess fileAccessBaxiCtrl;
    /**
     * The list passed to the constructor is kept by reference, so listeners added to that same
     * list elsewhere are also seen by getListener.
     */
    private EventListenerList baxiEventListenerList = null;

    /**
     * BaxiCtrlEventDispatcher constructor setting listener
     * 
     * @param aBaxiEventListenerList
     */
    public BaxiCtrlEventDispatcher(EventListenerList aBaxiEventListenerList) {
        baxiEventListenerList = aBaxiEventListenerList;
    }

    /**
     * Add Listener for events
     * 
     * @param listener
     */
    void addBaxiCtrlEventListener(BaxiCtrlEventListener listener) {
        // Registers under the BaxiCtrlEventListener class key; getListener returns only the first
        // matching entry in the list, so further listeners registered here may never be called.
        baxiEventListenerList.add(BaxiCtrlEventListener.class, listener);
    }

    /**
     * Remove Listener for events
     * 
     * @param listener
     */
    void removeBaxiCtrlEventListener(BaxiCtrlEventListener listener) {
        // Once the entry that getListener currently finds is removed, the next entry under the
        // same key, if there is one, receives later events.
        baxiEventListenerList.remove(BaxiCtrlEventListener.class, listener);
    }

    /**
     * Loading this objects FileAccess object
     * 
     * @param fileAccessBaxiCtrl
     */
    public void setFileAccessBaxiCtrl(FileAccess fileAccessBaxiCtrl) {
        // Must be called before the first fire_ call, because each fire_ method dereferences this
        // field without a null check.
        this.fileAccessBaxiCtrl = fileAccessBaxiCtrl;
    }

    /**
     * Fire event FireDisplayText 
     * @param sourceID			- ID of the requester of the string
     * @param textID			- ID describing the format and color
     * @param displayText		- Display String
     */
    protected void fire_OnDisplayText(int sourceID, int textID, String displayText) {
        // Logged as (sourceID,textID) followed by the text; for example, sourceID 1 and textID 2
        // give "(1,2) " plus the display text. Logging happens even when no listener is
        // registered.
        fileAccessBaxiCtrl.writeToLog(enTraceLevel.LOG_TRACE, "fire_OnDisplayText   :: " + "(" + Integer.toString(sourceID) + "," + Integer.toString(textID) + ") " + displayText);
        BaxiCtrlEventListener listener = getListener();
        if (listener != null) {
            // sourceID and textID are passed through unchanged; interpreting them is left to the
            // listener.
            listener.OnDisplayText(new DisplayTextEventArgs(this, sourceID, textID, displayText));
        }
    }

    /**
     * Fire event fire_OnTerminal Ready
     */
    protected void fire_OnTerminalReady() {
        fileAccessBaxiCtrl.writeToLog(enTraceLevel.LOG_TRACE, "fire_OnTerminalReady :: ");
        BaxiCtrlEventListener listener = getListener();
        if (listener != null) {
            // This event carries nothing beyond the dispatcher as its source.
            listener.OnTerminalReady(new TerminalReadyEventArgs(this));
        }
    }

    /**
     * Fire event on Print Text
     * @param printText
     */
    protected void fire_OnPrintText(String printText) {
        fileAccessBaxiCtrl.writeToLog(enTraceLevel.LOG_TRACE, "fire_OnPrintText :: " + printText);
        BaxiCtrlEventListener listener = getListener();
        if (listener != null) {
            listener.OnPrintText(new PrintTextEventArgs(this, printText));
        }
    }
    
    /**
     * Fire on LocalMode for Gateway Output
     */
    protected void fire_OnLocalMode(String resultData, int result, int accumulatorUpdate, int issuerId, String truncatedPan, 
    	        String timestamp, int verificationMethod, String sessionNumber, String stanAuth, String sequenceNumber, int totalAmount, 
    	        int rejectionSource, String rejectionReason, int tipAmount, int surchargeAmount, String terminalID, String acquirerMerchantID,
    	        String cardIssuerName, String responseCode, String tcc, String aid, String tvr, String tsi, String atc, String aed, String iac,
    	        String organisationNumber, String bankAgent, String encryptedPAN, String accountType, String optionalData) 
    {
    	// Only resultData goes into the trace line; the other fields reach the listener alone.
    	fileAccessBaxiCtrl.writeToLog(enTraceLevel.LOG_TRACE, "Fire_OnLocalMode     :: " + resultData);
        BaxiCtrlEventListener listener = getListener();
        if (listener != null) {
            // Each parameter is copied into its own setter in declaration order. Many of them are
            // Strings, so the caller's positional arguments must follow this exact order: swapping
            // two String values still compiles.
            LocalModeEventArgs argsLocalMode = new LocalModeEventArgs(this);
            argsLocalMode.setResultData(resultData);
            argsLocalMode.setResult(result);
            argsLocalMode.setAccumulatorUpdate(accumulatorUpdate);
            argsLocalMode.setIssuerId(issuerId);
            argsLocalMode.setTruncatedPan(truncatedPan);
            argsLocalMode.setTimestamp(timestamp);
            argsLocalMode.setVerificationMethod(verificationMethod);
            argsLocalMode.setSessionNumber(sessionNumber);
            argsLocalMode.setStanAuth(stanAuth);
            argsLocalMode.setSequenceNumber(sequenceNumber);
            argsLocalMode.setTotalAmount(totalAmount);
            argsLocalMode.setRejectionSource(rejectionSource);
            argsLocalMode.setRejectionReason(rejectionReason);
            argsLocalMode.setTipAmount(tipAmount);
            argsLocalMode.setSurchargeAmount(surchargeAmount);
            argsLocalMode.setTerminalID(terminalID);
            argsLocalMode.setAcquirerMerchantID(acquirerMerchantID);
            argsLocalMode.setCardIssuerName(cardIssuerName);
            argsLocalMode.setResponseCode(responseCode);
            argsLocalMode.setTCC(tcc);
            argsLocalMode.setAID(aid);
            argsLocalMode.setTVR(tvr);
            argsLocalMode.setTSI(tsi);
            argsLocalMode.setATC(atc);
            argsLocalMode.setAED(aed);
            argsLocalMode.setIAC(iac);
            argsLocalMode.setOrganisationNumber(organisationNumber);
            argsLocalMode.setBankAgent(bankAgent);
            argsLocalMode.setEncryptedPAN(encryptedPAN);
            argsLocalMode.setAccountType(accountType);
            argsLocalMode.setOptionalData(optionalData);

            listener.OnLocalMode(argsLocalMode);
        }
    }
    /**
     * Fire on Last Financial Result
     */
    protected void fire_OnLastFinancialResult(String resultData, int result, int accumulatorUpdate, int issuerId, String truncatedPan, 
    	        String timestamp, int verificationMethod, String sessionNumber, String stanAuth, String sequenceNumber, int totalAmount, 
    	        int rejectionSource, String rejectionReason, int tipAmount, int surchargeAmount, String terminalID, String acquirerMerchantID,
    	        String cardIssuerName, String responseCode, String tcc, String aid, String tvr, String tsi, String atc, String aed, String iac,
    	        String organisationNumber, String bankAgent, String encryptedPAN, String accountType, String optionalData) 
    {
    	
        // Same field set and order as fire_OnLocalMode, delivered through
        // LastFinancialResultEventArgs and OnLastFinancialResult instead. Both signatures must
        // change together with the positional call sites that feed them.
        fileAccessBaxiCtrl.writeToLog(enTraceLevel.LOG_TRACE, "Fire_OnLastFinancialResult     :: " + resultData);
        BaxiCtrlEventListener listener = getListener();
        if (listener != null) {
        	LastFinancialResultEventArgs argsFinancialResult = new LastFinancialResultEventArgs(this);
            argsFinancialResult.setResultData(resultData);
            argsFinancialResult.setResult(result);
            argsFinancialResult.setAccumulatorUpdate(accumulatorUpdate);
            argsFinancialResult.setIssuerId(issuerId);
            argsFinancialResult.setTruncatedPan(truncatedPan);
            argsFinancialResult.setTimestamp(timestamp);
            argsFinancialResult.setVerificationMethod(verificationMethod);
            argsFinancialResult.setSessionNumber(sessionNumber);
            argsFinancialResult.setStanAuth(stanAuth);
            argsFinancialResult.setSequenceNumber(sequenceNumber);
            argsFinancialResult.setTotalAmount(totalAmount);
            argsFinancialResult.setRejectionSource(rejectionSource);
            argsFinancialResult.setRejectionReason(rejectionReason);
            argsFinancialResult.setTipAmount(tipAmount);
            argsFinancialResult.setSurchargeAmount(surchargeAmount);
            argsFinancialResult.setTerminalID(terminalID);
            argsFinancialResult.setAcquirerMerchantID(acquirerMerchantID);
            argsFinancialResult.setCardIssuerName(cardIssuerName);
            argsFinancialResult.setResponseCode(responseCode);
            argsFinancialResult.setTCC(tcc);
            argsFinancialResult.setAID(aid);
            argsFinancialResult.setTVR(tvr);
            argsFinancialResult.setTSI(tsi);
            argsFinancialResult.setATC(atc);
            argsFinancialResult.setAED(aed);
            argsFinancialResult.setIAC(iac);
            argsFinancialResult.setOrganisationNumber(organisationNumber);
            argsFinancialResult.setBankAgent(bankAgent);
            argsFinancialResult.setEncryptedPAN(encryptedPAN);
            argsFinancialResult.setAccountType(accountType);
            argsFinancialResult.setOptionalData(optionalData);

            listener.OnLastFinancialResult(argsFinancialResult);
        }
    }

    /**
     * The numeric code is logged in decimal ahead of the message; for example, errorCode 7009 with
     * message m logs "errorCode = 7009 m". The listener receives both values through OnBaxiError.
     */
    protected void fire_OnError(int errorCode, String errorMessage) {
        fileAccessBaxiCtrl.writeToLog(enTraceLevel.LOG_TRACE, "Fire_OnError         :: errorCode = " + Integer.toString(errorCode) + " " + errorMessage);
        BaxiCtrlEventListener listener = getListener();
        if (listener != null) {
            listener.OnBaxiError(new BaxiErrorEventArgs(this, errorCode, errorMessage));
        }
    }

    /**
     * Fire event on Standard Response
     * @param respContent -	StandardResponseCode as String
     */
    protected void fire_OnStdRsp(String respContent) {
        fileAccessBaxiCtrl.writeToLog(enTraceLevel.LOG_TRACE, "Fire_OnStdRsp        :: respContent = " + respContent);
        BaxiCtrlEventListener listener = getListener();
        if (listener != null) {
            listener.OnStdRspReceived(new StdRspReceivedEventArgs(this, respContent));
        }
    }

    protected void fire_OnTLDReceived(String tldType, byte[] tldField) {
        // The bytes are rendered by TLDParser.getTLDReadable for the log before the listener
        // check, so that conversion runs on every call. The listener gets the raw byte array and
        // the type string unchanged.
        fileAccessBaxiCtrl.writeToLog(enTraceLevel.LOG_TRACE, "Fire_OnTLDReceived   ::  \n" + TLDParser.getTLDReadable(tldField));
        BaxiCtrlEventListener listener = getListener();
        if (listener != null) {
            listener.OnTLDReceived(new TLDReceivedEventArgs(this, tldType, tldField));
        }
    }

    protected void fire_OnSocketConnected() {
        fileAccessBaxiCtrl.writeToLog(enTraceLevel.LOG_TRACE, "Fire_OnSocketConnected   ::  ");
    	BaxiCtrlEventListener listener = getListener();
        if (listener != null) {
            // Connection events carry no args object; the listener method takes no parameters.
            listener.OnConnected();
        }
    }
    
    protected void fire_OnSocketDisconnected() {
        fileAccessBaxiCtrl.writeToLog(enTraceLevel.LOG_TRACE, "Fire_OnSocketDisconnected   ::  ");
    	BaxiCtrlEventListener listener = getListener();
        if (listener != null) {
        	listener.OnDisconnected();
        }
    }
    
    /**
     * Fire event on receiving JSON
     * @param jsonString - received JSON string
     */
    protected void fire_OnJsonReceived(String jsonString) {
        // The whole JSON string is written to the trace log before delivery.
        fileAccessBaxiCtrl.writeToLog(enTraceLevel.LOG_TRACE, "Fire_OnJsonReceived   ::  " + jsonString);
        BaxiCtrlEventListener listener = getListener();
        if (listener != null) {
            listener.OnJsonReceived(new JsonReceivedEventArgs(this, jsonString));
        }
    }
    
    protected void fire_OnBarcodeReader(String barcodeText) {
        fileAccessBaxiCtrl.writeToLog(enTraceLevel.LOG_TRACE, "Fire_OnBarcodeReader   ::  " + barcodeText);
        BaxiCtrlEventListener listener = getListener();
        if (listener != null) {
            // Unlike the other args objects, this one is built from the text alone, with no
            // reference to the dispatcher as source.
            listener.OnBarcodeReader(new BarcodeReaderEventArgs(barcodeText));
        }
    }

    /**
     * Get listener mechanism
     * 
     * @return BaxiCtrlEventListener
     */
    protected BaxiCtrlEventListener getListener() {
        Object[] listeners = baxiEventListenerList.getListenerList();
        // Entries are (class, listener) pairs; return the first
        // listener registered for BaxiCtrlEventListener
        for (int i = 0; i < listeners.length; i += 2) {
            // Class keys are compared by identity. On a match, i is advanced to the odd slot that
            // holds the listener. For example, with [Other.class, a, BaxiCtrlEventListener.class,
            // b] the check fails at index 0, matches at index 2 and returns b from index 3.
            if (listeners[i] == BaxiCtrlEventListener.class) {
                i++;
                return (BaxiCtrlEventListener) listeners[i];
            }
        }
        // Reached when no entry has the BaxiCtrlEventListener key, including when the array is
        // empty; every fire_ method then skips delivery after logging.
        return null;

    }

}
