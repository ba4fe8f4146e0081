package eu.quamera.baxi.threadIO;

import eu.quamera.baxi.log.NetsError;
import eu.quamera.baxi.threadIO.message.Message;

public class GuiCommand extends Message
{

    /**
     * The numeric values are stored with each constant but nothing shown reads them, so the
     * ordinal and the stored value can differ by one.
     */
    public enum enCommand 
    { 
    	GUICMD_INVALID(-1),
    	GUICMD_INTERNAL_RESEND(0),
    	GUICMD_OPEN_REQUEST(1),      
    	GUICMD_OPEN(2),     
    	GUICMD_CLOSE(3),    
    	GUICMD_ADMINISTRATION(4),   
    	GUICMD_INJECTED_ADMIN_CANCEL(5),
    	GUICMD_TRANSACTION(6),
    	GUICMD_SENDDATA(7),
    	GUICMD_TRANSFER_CARDDATA(8), 	
    	GUICMD_BIB_TRANSACTION(9),   
    	GUICMD_BIB_ADMINISTRATION(10);
    	
    	private int _value;
    	
    	enCommand(int Value)
    	{
    		_value = Value;
    	}
    };

	
	// gui commands
	private enCommand _Cmd;
	/**
	 * Three type/amount pairs let one command carry up to three amounts; unset pairs stay at 0.
	 */
	private String  OperID;				
	private int     Type1;              
	private int     Amount1;               
	private int     Type2;              
	private int     Amount2;               
	private int     Type3;              
	private int     Amount3;               
	private String  Data;
	private byte    TrackType;
	private String  TrackData;
	private String  PaymentConditionCode;
	private String  AuthCode;
	private String  ArticleDetails;
	private String  bibData;
	private int     bibAmount;
	private String  OptionalData;
	/**
	 * Held apart from the command kind itself; it is only meaningful when the command is an
	 * administration request.
	 */
	private int     _AdminCode;
	
	
    /**
     * method to get the internal admin code
     * 
     * @return the _AdminCode
     */
    public int getAdminCode() {
        return _AdminCode;
    }

    
    /**
     * method to set the internal admin code
     * 
     * @param adminCode
     */
    public void setAdminCode(int adminCode) {
        this._AdminCode = adminCode;
    }

    
    /**
     * method to get the optional data
     * 
     * @return the OptionalData
     */
    public String getOptionalData() {
        return OptionalData;
    }

    
    /**
     * method to set the optional data
     * 
     * @param optionalData
     */
    public void setOptionalData(String optionalData) {
        this.OptionalData = optionalData;
    }

	public enCommand getCmd()
	{
		return _Cmd;
	}
	
	public void setCmd(enCommand Cmd)
	{
		_Cmd = Cmd;
	}
	
	/**
	 * Some labels carry the GUICMD_ prefix and others only GUI_, so log searches must match the
	 * exact text here.
	 */
	@Override
	public String getName()
	{
		String str = null;
		
		// A null command throws NullPointerException here, because the no-argument constructor
		// leaves _Cmd unset.
		switch (this.getCmd())
		{
			case GUICMD_OPEN:
				str = "GUI_OPEN";
				break;
			case GUICMD_CLOSE:
				str = "GUICMD_CLOSE";
				break;
			case GUICMD_OPEN_REQUEST:
				str = "GUI_OPEN_REQUEST";
				break;
			case GUICMD_ADMINISTRATION:
				str= "GUI_ADMINISTRATION";
				break;
			case GUICMD_TRANSACTION:
				str = "GUI_TRANSACTION";
				break;
			case GUICMD_SENDDATA:
				str = "GUI_SENDDATA";
				break;
			case GUICMD_INTERNAL_RESEND:
				str = "GUI_INTERNAL_RESEND";
				break;
			case GUICMD_TRANSFER_CARDDATA:
				str = "GUICMD_TRANSFER_CARDDATA";
				break;
			case GUICMD_INJECTED_ADMIN_CANCEL:
				str = "GUICMD_INJECTED_ADMIN_CANCEL";
				break;
			case GUICMD_BIB_ADMINISTRATION:
				str = "GUICMD_BIB_ADMINISTRATION";
				break;
			case GUICMD_BIB_TRANSACTION:
				str = "GUICMD_BIB_TRANSACTION";
				break;
			// GUICMD_INVALID falls here; after the fatal report the method returns null, so
			// callers must handle a null name.
			default:
				
				NetsError.getInstance().fatal("unknown gui cmd");
				break;
		}
			
		return str;
	
	}

	/**
	 * Leaves the command null; setCmd must be called before getName is used.
	 */
	public GuiCommand()
	{
		super(Type.GUI_COMMAND);
	}
	
	public GuiCommand(enCommand Cmd)
	{
		super(Type.GUI_COMMAND);
		_Cmd = Cmd;
	}
	

	public String getOperID()
	{
		return OperID;
	}

	public void setOperID(String operID)
	{
		OperID = operID;
	}

	public int getType1()
	{
		return Type1;
	}

	public void setType1(int type1)
	{
		Type1 = type1;
	}

	public int getAmount1()
	{
		return Amount1;
	}

	public void setAmount1(int amount1)
	{
		Amount1 = amount1;
	}

	public int getType2()
	{
		return Type2;
	}

	public void setType2(int type2)
	{
		Type2 = type2;
	}

	public int getAmount2()
	{
		return Amount2;
	}

	public void setAmount2(int amount2)
	{
		Amount2 = amount2;
	}

	public int getType3()
	{
		return Type3;
	}

	public void setType3(int type3)
	{
		Type3 = type3;
	}

	public int getAmount3()
	{
		return Amount3;
	}

	public void setAmount3(int amount3)
	{
		Amount3 = amount3;
	}

	public String getData()
	{
		return Data;
	}

	public void setData(String data)
	{
		Data = data;
	}

	public String getArticleDetails()
	{
		return ArticleDetails;
	}

	public void setArticleDetails(String articleDetails)
	{
		ArticleDetails = articleDetails;
	}

	public byte getTrackType()
	{
		return TrackType;
	}

	public void setTrackType(byte trackType)
	{
		TrackType = trackType;
	}

	public String getTrackData()
	{
		return TrackData;
	}

	public void setTrackData(String trackData)
	{
		TrackData = trackData;
	}

	 public String getPaymentConditionCode() {
	     return PaymentConditionCode;
	    }

    public void setPaymentConditionCode(String paymentConditionCode) {
        this.PaymentConditionCode = paymentConditionCode;
    }

    
    /**
     * getter for the bib data i.e. the specific article code
     * 
     * @return the bibData
     */
    public String getBibData() {
        return bibData;
    }

    
    /**
     * method to set bib data i.e. the specific article code
     * 
     * @param bibData the bibData to set
     */
    public void setBibData(String bibData) {
        this.bibData = bibData;
    }


    
    /**
     * method to get the bib Amount
     * 
     * @return the bibAmount
     */
    public int getBibAmount() {
        return bibAmount;
    }


   
    /**
     * method to set the bib amount
     * 
     * @param bibAmount the bibAmount to set
     */
    public void setBibAmount(int bibAmount) {
        this.bibAmount = bibAmount;
    }


   
    /**
     * getter for the auth code
     * 
     * @return the authCode
     */
    public String getAuthCode() {
        return AuthCode;
    }


   
    /**
     * method to set the auth code
     * 
     * @param authCode the authCode to set
     */
    public void setAuthCode(String authCode) {
        AuthCode = authCode;
    }
	
	
}
