/*
 * Carries the answer to a GUI command between threads as a Message of type GUI_COMMAND_RESP,
 * holding one Status set by the constructor and turning it into a readable label in getName.
 */
package eu.quamera.baxi.threadIO;

import eu.quamera.baxi.log.NetsError;
import eu.quamera.baxi.threadIO.message.Message;

public class GuiCommandResp extends Message
{
	
	public enum Status 
	{
		ACCEPT,
		REJECT_BUSY_WITH_REQ,
		REJECT,
		REJECT_CLOSED,
		REJECT_BUSY_WITH_ADM,
		REJECT_PARAM
		
	}
	
	private Status _status;
	
	public Status getstatus()
	{
		return _status;
	}
	
	@Override
	public String getName()
	{
		String str = null;
		
		// A null status makes this switch throw NullPointerException before any case is reached.
		switch (this.getstatus())
		{
			case ACCEPT:
				str = "GUI_RESP ACCEPT";
				break;
			case REJECT:
				str = "GUI_RESP REJECT";
				break;
			case REJECT_BUSY_WITH_REQ:
				str = "GUI_RESP BUSY";
				break;
			case REJECT_CLOSED:
				str = "GUI_RESP_CLOSED";
				break;
			case REJECT_BUSY_WITH_ADM:
				str = "GUI_RESP_ITU_BUSY_WITH_ADM";
				break;
			case REJECT_PARAM:
				str = "GUI_RESP_REJECT_PARAM";
				break;
			// A status with no case lands here, so it is reported as fatal and the name
			// comes back null.
			default:
				NetsError.getInstance().fatal("unknown GuiCommandResp status");
				break;
		}
			
		return str;
	
	}
	
	/**
	 * No setter exists, so the status stays as given here.
	 */
	public GuiCommandResp(Status status)
	{
		super(Type.GUI_COMMAND_RESP);
		_status = status;
	}

}
