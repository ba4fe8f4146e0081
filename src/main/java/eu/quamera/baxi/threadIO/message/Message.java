/*
 * Serves as the common type for every message sent between threads: it stores a Type fixed by the
 * constructor and a UsrMsgType that starts as UNKNOWN, and declares accessors for data that only
 * particular subclasses carry. Each such accessor throws here, so a receiver first checks
 * getMsgType or getUserMessageType and calls only the accessors the matching subclass overrides.
 * getName and isFormatOK have working defaults that subclasses may replace.
 */
package eu.quamera.baxi.threadIO.message;

import eu.quamera.baxi.threadIO.NotImplementedException;

/**
 * It is a virtual class. The idea is that messages are transferred between the 
 * threads just as an instance of the Message class. The virtual methods in this 
 * class are then used to access the message classes specific data.
 * 
 */
public class Message 
{

	/**
	 * Protected so subclasses can assign it directly; it stays UNKNOWN until setUserMessageType or
	 * a subclass changes it, and it is independent of _msgType.
	 */
	protected UsrMsgType _usrMsgType = UsrMsgType.UNKNOWN;
	/**
	 * Set by the constructor; GuiCommand passes GUI_COMMAND and GuiCommandResp passes
	 * GUI_COMMAND_RESP, which lets a receiver tell them apart before casting.
	 */
	private Type _msgType;
	
	public enum Type
	{
		TIMEOUT,
		DATA,
		DFS_13_FRAME,
		GUI_COMMAND,
		GUI_COMMAND_RESP,
		CONTROL_COMMAND,
		LOG_COMMAND,
		LINK_LAYER_CONTROL,
		LINK_LAYER_ERROR,
		CLOSE
	};
	
	/**
	 * Finer kind kept in _usrMsgType and changed only through setUserMessageType or a subclass.
	 */
	public enum UsrMsgType
	{
		UNKNOWN,
		PRINT_TEXT,
		DISPLAY_TEXT,
		LOCAL_MODE,
		SEND_DATA,
		SRR_TLD,
		SRR, 
		STANDARD_RESPONSE,
		TERMINAL_READY,
		ERROR,
		LAST_FINANCIAL_RESULT,
		SOCKET_CLIENT_CONNECTED,
		SOCKET_CLIENT_DISCONNECTED,
		BARCODE_READER_TEXT,
		CLOSE
	}
	
	/**
	 * Subclasses override this for log labels; GuiCommandResp, for example, returns "GUI_RESP
	 * ACCEPT" for an ACCEPT status.
	 */
	public String getName()
	{
		return "virtual Message";
	}
	
	public String getReceivedData()
	{
		// Calling any accessor from here down on a message whose class does not override it throws
		// instead of returning a default; this one throws UnsupportedOperationException.
		throw new UnsupportedOperationException();
	}
	
	public String getPrintText()
	{
		throw new UnsupportedOperationException();
	}
	
	public String getDisplayText()
	{
		throw new UnsupportedOperationException();
	}
	
	public int getDisplayTextSourceID()
	{
		throw new UnsupportedOperationException();
	}

	public int getDisplayTextID()
	{
		throw new UnsupportedOperationException();
	}
	
	public int getLMResult()
	{
		throw new UnsupportedOperationException();
	}

	public int getLMAckUpdate()
	{
		throw new UnsupportedOperationException();
	}
	
	public int getLMIssuer()
	{
		throw new UnsupportedOperationException();
	}
	
	public String getLMResultData()
	{
		throw new UnsupportedOperationException();
	}
	
	public String getLMTruncatedPan()
	{
		throw new UnsupportedOperationException();
	}
	
	public String getLMTimeStamp()
	{
		throw new UnsupportedOperationException();
	}

	public int getLMVerificationMethod()
	{
		throw new UnsupportedOperationException();
	}
	public String getLMSessionNumber()
	{
		throw new UnsupportedOperationException();
	}
	public String getLMStanAuth()
	{
		throw new UnsupportedOperationException();
	}
	
	public String getLMSequenceNumber()
	{
		throw new UnsupportedOperationException();
	}
	/**
	 * From this point most accessors throw NotImplementedException instead, so code that catches
	 * exceptions has to allow for both types.
	 */
	public int getLMTotalAmount()
	{
		throw new NotImplementedException();
	}

	public int getLMRejectionSource()
	{
		throw new NotImplementedException();
	}

	public String getLMRejectionReason()
	{
		throw new UnsupportedOperationException();
	}
	
	public int getLMTipAmount()
	{
		throw new NotImplementedException();
	}

	public int getLMSurchargeAmount()
	{
		throw new NotImplementedException();
	}

	public String getLM_TerminalID()
	{
		throw new NotImplementedException();
	}

	public String getLM_AcquirerMerchantID()
	{
		throw new NotImplementedException();
	}

	public String getLM_CardIssuerName()
	{
		throw new NotImplementedException();
	}

	public String getLM_ResponseCode()
	{
		throw new NotImplementedException();
	}

	public String getLM_TCC()
	{
		throw new NotImplementedException();
	}

	public String getLM_AID()
	{
		throw new NotImplementedException();
	}

	public String getLM_TVR()
	{
		throw new NotImplementedException();
	}

	public String getLM_TSI()
	{
		throw new NotImplementedException();
	}

    public String getLM_ATC() {
        throw new NotImplementedException();
    }

    public String getLM_AED() {
        throw new NotImplementedException();
    }

    public String getLM_IAC() {
        throw new NotImplementedException();
    }

    public String getLM_OrganisationNumber() {
        throw new NotImplementedException();
    }

    public String getLM_BankAgent() {
        throw new NotImplementedException();
    }

    public String getLM_EncryptedPAN() {
        throw new NotImplementedException();
    }

    public String getLM_AccountType() {
        throw new NotImplementedException();
    }

    
    /**
     * @return the optional data
     */
    public String getLM_OptionalData() {
        throw new NotImplementedException();
    }
    
    
    /**
     * @return the terminal data
     */
    public byte[] getTerminalDeviceData() {
        throw new NotImplementedException();
    }

    
    /**
     * method to get a specific TLD entry as String
     * 
     * @param tagBytes
     * @return the TLD entry as String
     */
    public String getTLDEntryAsString(byte[] tagBytes){
        // The base version throws for any tag; only an overriding subclass can look one up.
        throw new NotImplementedException();
    }
    
    public String getStdRspCodeString()
    {
        throw new NotImplementedException();
    }
    
    public String getLogText()
    {
    	throw new NotImplementedException();
    }
	
	public String getBarcodeReaderText()
	{
		throw new NotImplementedException();
	}
	
	/**
	 * the base class always reports a valid format
	 * 
	 * @return true
	 */
	public boolean isFormatOK()
	{
		// Parsing subclasses can override this to flag bad input; the base accepts every message.
		return true;
	}

	
	public Message(Type msgType)
	{
		_msgType = msgType;
	}

	public UsrMsgType getUserMessageType()
	{
		return _usrMsgType;
	}
	
	public void setUserMessageType(UsrMsgType msgType)
	{
		_usrMsgType = msgType;
	}
	
	public Type getMsgType()
	{
		return _msgType;
	}

	/**
	 * Replaces the type given to the constructor, so a message can be relabelled after it is
	 * built.
	 */
	public void setMsgType(Type type)
	{
		_msgType = type;
	}

}
