/*
 * Runs a background thread that drains the BAXI_CTRL_MSG_REC message queue and routes each message
 * by its user message type. Terminal identity data from SRR_TLD messages is stored on the BaxiCtrl
 * object. Error control commands are mapped to numeric codes and passed to BaxiCtrl.ctrlError, and
 * most other types go to the matching fire_ method of BaxiCtrlEventDispatcher. The loop runs while
 * the volatile running flag is set; stopThread clears it, and the flag is checked only between
 * messages. Listener callbacks therefore execute on this thread, one message at a time.
 */
package eu.quamera.baxi.client;

import eu.quamera.baxi.log.BaxiDebug;
import eu.quamera.baxi.log.FileAccess;
import eu.quamera.baxi.log.NetsError;
import eu.quamera.baxi.log.enTraceLevel;
import eu.quamera.baxi.protocols.dfs13.ControlCommand;
import eu.quamera.baxi.protocols.dfs13.DFS13SendDataMessage;
import eu.quamera.baxi.protocols.dfs13.JsonParser;
import eu.quamera.baxi.protocols.dfs13.TLDDataObject;
import eu.quamera.baxi.protocols.dfs13.TLDParser;
import eu.quamera.baxi.threadIO.message.Message;
import eu.quamera.baxi.threadIO.message.NetsMessageQueueMap;
import eu.quamera.baxi.threadIO.message.QueueType;

public class BaxiCtrlMsgListener extends Thread {
    /**
     * Volatile so that a stopThread call from another thread is seen by the loop. msgLoop sets it
     * to true on entry, so a stopThread call made before the thread starts is overwritten.
     */
    protected volatile boolean running = false;
    protected FileAccess fileAccess;
    protected BaxiCtrlEventDispatcher eventDispatcher;
    protected BaxiCtrl baxi;
    /**
     * The BAXI_CTRL_MSG_REC queue handler is looked up through this map on every iteration rather
     * than cached.
     */
    protected NetsMessageQueueMap msgQueueMap;

    public BaxiCtrlMsgListener(FileAccess fileAccess, NetsMessageQueueMap msgQueueMap, BaxiCtrlEventDispatcher eventDispatcher, BaxiCtrl baxi) {
        this.fileAccess = fileAccess;
        this.eventDispatcher = eventDispatcher;
        this.baxi = baxi;
        this.msgQueueMap = msgQueueMap;
    }

    public void run() {
        msgLoop();
    }

    protected void msgLoop() {
        running = true;
        // The flag is read only here, so after stopThread the current receive and its handling
        // finish before the loop ends.
        while (running) {
            int timeout_ms = 0;
            Message message = msgQueueMap.getMessageQueueHandler(QueueType.BAXI_CTRL_MSG_REC).receive("BaxiCtrl.DoMainBaxiCtrlMessageReceiverLoop", timeout_ms);
            // A null return is logged as an error and followed by the one-second sleep below
            // before receive is tried again.
            if (message == null) {
                fileAccess.writeToLog(enTraceLevel.LOG_ERR, "BaxiCtrl.msgLoop message == null");
            }
            else {
                if (message.getUserMessageType() != null) {
                    // Default code for a SEND_DATA message that carries neither JSON nor TLD data.
                    // It equals the value the ERROR branch assigns for UNKNOWN_TERMINAL_FRAME, and
                    // the ERROR branch replaces it for every control command.
                    int errorCode = 7015;
                    // Handled messages go straight to the next receive; only failures fall through to the sleep below
                    switch(message.getUserMessageType()) {
                        // CLOSE only logs and leaves running set, so the loop keeps receiving
                        // until stopThread is called.
                        case CLOSE:
                            fileAccess.writeToLog(enTraceLevel.LOG_DEBUG, "Closing Baxi");
                            continue;
                        case SRR_TLD:
                            // Each value is read by its TLD tag and stored through a BaxiCtrl
                            // setter, except the device data, which is taken as a whole. The log
                            // line below reads the values back through the getters, so it shows
                            // what BaxiCtrl kept.
                            getBaxi().setTerminalID(message.getTLDEntryAsString(TLDParser.TLD_TAG_TERMINAL_ID));
                            getBaxi().setTerminalType(message.getTLDEntryAsString(TLDParser.TLD_TAG_TERMINAL_VERSION));
                            getBaxi().setTerminalSerialNumber(message.getTLDEntryAsString(TLDParser.TLD_TAG_ITU_SERIAL_NO));
                            getBaxi().setTerminalDeviceDataTLD(message.getTerminalDeviceData());
                            getBaxi().setSiteID(message.getTLDEntryAsString(TLDParser.TLD_TAG_SITE_ID));
                            getBaxi().setTerminalSwcVersion(message.getTLDEntryAsString(TLDParser.TLD_TAG_SWC_VERSION));
                            fileAccess.writeToLog(enTraceLevel.LOG_TRACE, "BaxiCtrl.msgLoop() SRR_TLD \n"
                                + "TerminalID:            " + getBaxi().getTerminalID() + '\n'
                                + "TerminalSerialNumber: " + getBaxi().getTerminalSerialNumber() + '\n'
                                + "SiteID:               " + getBaxi().getSiteID() + '\n'
                                + "TerminalSwcVersion:   " + getBaxi().getTerminalSwcVersion());
                            continue;
                        case DISPLAY_TEXT: {
                            // A missing display text becomes an empty string, so neither the log
                            // line nor the listener sees null here.
                            String displayText = (message.getDisplayText() != null ? message.getDisplayText() : "");
                            getDispatcher().fire_OnDisplayText(message.getDisplayTextSourceID(), message.getDisplayTextID(), displayText);
                            continue;
                        }
                        case TERMINAL_READY:
                            getDispatcher().fire_OnTerminalReady();
                            continue;
                        case PRINT_TEXT:
                            getDispatcher().fire_OnPrintText(message.getPrintText());
                            continue;
                        case LOCAL_MODE:
                            // Arguments are positional and must follow the parameter order of
                            // fire_OnLocalMode exactly; for example, getLMAckUpdate feeds
                            // accumulatorUpdate and getLMIssuer feeds issuerId.
                            getDispatcher().fire_OnLocalMode(
                                    message.getLMResultData(), 
                                    message.getLMResult(), 
                                    message.getLMAckUpdate(), 
                                    message.getLMIssuer(), 
                                    message.getLMTruncatedPan(), 
                                    message.getLMTimeStamp(), 
                                    message.getLMVerificationMethod(), 
                                    message.getLMSessionNumber(), 
                                    message.getLMStanAuth(), 
                                    message.getLMSequenceNumber(), 
                                    message.getLMTotalAmount(), 
                                    message.getLMRejectionSource(), 
                                    message.getLMRejectionReason(),
                                    message.getLMTipAmount(),
                                    message.getLMSurchargeAmount(),
                                    message.getLM_TerminalID(),
                                    message.getLM_AcquirerMerchantID(),
                                    message.getLM_CardIssuerName(),
                                    message.getLM_ResponseCode(),
                                    message.getLM_TCC(),
                                    message.getLM_AID(),
                                    message.getLM_TVR(),
                                    message.getLM_TSI(),
                                    message.getLM_ATC(),
                                    message.getLM_AED(),
                                    message.getLM_IAC(),
                                    message.getLM_OrganisationNumber(),
                                    message.getLM_BankAgent(),
                                    message.getLM_EncryptedPAN(),
                                    message.getLM_AccountType(),
                                    message.getLM_OptionalData());
                            continue;
                        case LAST_FINANCIAL_RESULT:
                            // Uses the same getters in the same order as LOCAL_MODE, so both
                            // message types share one field layout; only the dispatcher method
                            // differs.
                            getDispatcher().fire_OnLastFinancialResult(	
                                    message.getLMResultData(), 
                                    message.getLMResult(), 
                                    message.getLMAckUpdate(), 
                                    message.getLMIssuer(), 
                                    message.getLMTruncatedPan(), 
                                    message.getLMTimeStamp(), 
                                    message.getLMVerificationMethod(), 
                                    message.getLMSessionNumber(), 
                                    message.getLMStanAuth(), 
                                    message.getLMSequenceNumber(), 
                                    message.getLMTotalAmount(), 
                                    message.getLMRejectionSource(), 
                                    message.getLMRejectionReason(), 
                                    message.getLMTipAmount(), 
                                    message.getLMSurchargeAmount(), 
                                    message.getLM_TerminalID(), 
                                    message.getLM_AcquirerMerchantID(), 
                                    message.getLM_CardIssuerName(), 
                                    message.getLM_ResponseCode(), 
                                    message.getLM_TCC(), 
                                    message.getLM_AID(), 
                                    message.getLM_TVR(), 
                                    message.getLM_TSI(), 
                                    message.getLM_ATC(), 
                                    message.getLM_AED(), 
                                    message.getLM_IAC(), 
                                    message.getLM_OrganisationNumber(), 
                                    message.getLM_BankAgent(), 
                                    message.getLM_EncryptedPAN(), 
                                    message.getLM_AccountType(), 
                                    message.getLM_OptionalData());
                            continue;
                        case SEND_DATA:
                            // The cast assumes every SEND_DATA message is a DFS13SendDataMessage;
                            // any other class here throws ClassCastException on this thread.
                            DFS13SendDataMessage msg = (DFS13SendDataMessage)message;
                            // Both the JSON and the TLD forms are built before either is used.
                            // JSON takes precedence when it is non-empty, and TLD data is
                            // forwarded only otherwise.
                            String jsonString = JsonParser.createJsonStringFromReceivedSendData(msg);
                            TLDDataObject tldDataObjects = TLDParser.parseDFS13SendDataMessage(msg);
                            if ((jsonString != null) && (!jsonString.isEmpty())) {
                                getDispatcher().fire_OnJsonReceived(jsonString);
                                // After the JSON is delivered, a pending print JSON message is
                                // sent. Any result other than 1 counts as failure: it is logged
                                // and the queued JSON messages are cleared.
                                int res = getBaxi().sendPendingPrintJsonMsg();
                                if (res != 1) {
                                    fileAccess.writeToLog(enTraceLevel.LOG_DEBUG, "Send Pending print JSON message failed in BaxiCtrl.");
                                    getBaxi().cleanUpJsonMessagesToSendList();
                                }
                            }
                            else if (tldDataObjects != null) {
                                getDispatcher().fire_OnTLDReceived(tldDataObjects.getTldTypeAsString(), tldDataObjects.getTldField());
                            }
                            else {
                                // Neither form was found, so the preset code 7015 goes to
                                // ctrlError.
                                getBaxi().ctrlError(errorCode);
                            }
                            continue;
                        case STANDARD_RESPONSE:
                            // A NullPointerException raised anywhere in this call, including
                            // inside the listener, is logged and swallowed, and the loop moves on
                            // to the next message.
                            try {
                                getDispatcher().fire_OnStdRsp(message.getStdRspCodeString());
                            }
                            catch (NullPointerException e) {
                                fileAccess.writeToLog(enTraceLevel.LOG_DEBUG, "Nullpointer in BaxiCtrl, Standard Response");
                            }
                            continue;
                        case BARCODE_READER_TEXT:
                        	// Handled like STANDARD_RESPONSE: a NullPointerException is logged at
                        	// debug level and the message is dropped.
                        	try {
                        		getDispatcher().fire_OnBarcodeReader(message.getBarcodeReaderText());
                        	}
                        	catch (NullPointerException e) {
                                fileAccess.writeToLog(enTraceLevel.LOG_DEBUG, "Nullpointer in BaxiCtrl, Barcode_Reader");
                            }
                        	continue;
                        case ERROR:
                            // Only CONTROL_COMMAND messages are mapped; an ERROR message of any
                            // other type is passed over without calling ctrlError.
                            if (message.getMsgType() == Message.Type.CONTROL_COMMAND) {
                                ControlCommand errorCommand = (ControlCommand)message;
                                // Each control command maps to one numeric code for
                                // BaxiCtrl.ctrlError; for example, SOCKET_TIMEOUT gives 2112 and
                                // HOST_CONNECT_FAILED gives 7008.
                                switch (errorCommand.getctrlCmd()) {
                                    case NO_RESPONSE_FROM_TERMINAL:
                                        errorCode = 7009;
                                        break;
                                    case BAXI_LOCKED:
                                        errorCode = 6006;
                                        break;
                                    case SEND_LOW_LEVEL_FAIL:
                                        errorCode = 2011;
                                        break;
                                    case OBSOLETE_TERMINAL_VERSION:
                                        errorCode = 7007;
                                        break;
                                    case UNEXPECTED_TERMINAL_FRAME:
                                        errorCode = 7012;
                                        break;
                                    case UNKNOWN_TERMINAL_FRAME:
                                        errorCode = 7015;
                                        break;
                                    case TERMINAL_REBOOT_DETECTED:
                                        errorCode = 7016;
                                        break;    
                                    case HOST_CONNECT_FAILED:
                                        errorCode = 7008;
                                        break;
                                    case MSGROUTER_CONNECTION_ERROR:
                                        errorCode = 2106;
                                        break;
                                    case MSGROUTER_GENERAL_ERROR:
                                        errorCode = 2101;
                                        break;
                                    case MSGROUTER_MESSAGE_LENGTH_ERROR:
                                        errorCode = 2104;
                                        break;
                                    case MSGROUTER_SENDING_OF_MESSAGE_FAILED:
                                        errorCode = 2105;
                                        break;
                                    case MSGROUTER_SOCKET_ERROR:
                                        errorCode = 2103;
                                        break;
                                    case MSGROUTER_TIMEOUT:
                                        errorCode = 2102;
                                        break;
                                    case SOCKET_CONNECTION_ERROR:
                                        errorCode = 2116;
                                        break;
                                    case SOCKET_RECEIVE_GENERAL_ERROR:
                                        errorCode = 2111;
                                        break;
                                    case SOCKET_MESSAGE_LENGTH_ERROR:
                                        errorCode = 2114;
                                        break;
                                    case SOCKET_SENDING_OF_MESSAGE_FAILED:
                                        errorCode = 2115;
                                        break;
                                    case SOCKET_SOCKET_ERROR:
                                        errorCode = 2113;
                                        break;
                                    case SOCKET_TIMEOUT:
                                        errorCode = 2112;
                                        break;
                                    default:
                                        // A command without a mapping is printed for debugging and
                                        // reported as 7001.
                                        BaxiDebug.Print("Unknown ControlCommand > " + errorCommand.getctrlCmd().toString());
                                        errorCode = 7001;
                                }
                                // Runs after the switch for every CONTROL_COMMAND, whether it was
                                // mapped or not.
                                getBaxi().ctrlError(errorCode);
                            }
                            continue;
                        case SOCKET_CLIENT_CONNECTED:
                            // Socket state changes are forwarded with no data, since the
                            // dispatcher's connect and disconnect callbacks take no arguments.
                            getDispatcher().fire_OnSocketConnected();
                        	continue;
                        case SOCKET_CLIENT_DISCONNECTED:
                        	getDispatcher().fire_OnSocketDisconnected();
                        	continue;
                        default:
                            // An unrecognised user message type is reported through
                            // NetsError.fatal; the continue then skips the sleep, as it does for
                            // any handled message.
                            NetsError.getInstance().fatal("Controller_OnBaxiCtrlUserMessage unexp UserMessageType");
                            continue;
                    }
                }
                else {
                    // A message without a user message type is logged and, like a null message,
                    // followed by the sleep.
                    fileAccess.writeToLog(enTraceLevel.LOG_ERR, "BaxiCtrl.msgLoop message.getUserMessageType() == null");
                }
            }
            try {
                Thread.sleep(1000);   // Wait 1s before next attempt.
            }
            catch (InterruptedException e) {
                // Catching the exception clears the thread's interrupt status. If fatal returns,
                // the loop goes back to the running check.
                NetsError.getInstance().fatal("BaxiCtrl: msgloop interrupted");
            }
        }
    }

    public void stopThread() {
        // Only clears the flag and does not interrupt a receive in progress, so the thread ends
        // after the current iteration completes.
        running = false;        
    }

    protected BaxiCtrlEventDispatcher getDispatcher() {
        // Every dispatch in msgLoop goes through this accessor and getBaxi, so a subclass can
        // override them to redirect events.
        return eventDispatcher;
    }

    protected BaxiCtrl getBaxi() {
        return baxi;
    }
}
