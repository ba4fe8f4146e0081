/*
 * Converts between JSON text and send-data frames. Outgoing JSON gets a ten-character header in a
 * GUI command, and incoming payloads are read as ASCII JSON only under the JSON response code.
 */
package eu.quamera.baxi.protocols.dfs13;

import eu.quamera.baxi.threadIO.GuiCommand;

import java.nio.charset.Charset;

public class JsonParser {
	
	
	/**
	 * Its first two characters '1','>' give send-data code 0x313E, JSON_REQUEST_FROM_ECR_TO_ITU.
	 */
	private final static String JSON_TAG = "1>20000000";
	public static GuiCommand buildGuiCmdSendDataFromJson(String jsonString){
		GuiCommand newGuiCmd = new GuiCommand(GuiCommand.enCommand.GUICMD_SENDDATA);
		
		String str;
		str = JSON_TAG + jsonString;
		

		newGuiCmd.setData(str);
		
		return newGuiCmd;
	}
	
	public static String createJsonStringFromReceivedSendData(DFS13SendDataMessage sendDataMsg){
		DFS13SendDataMessage.SendDataCode sdc = sendDataMsg.getSendDataCode();
		byte[] jsonData = sendDataMsg.getDataFieldInSendDataBuffer();
		// Other codes or an empty data field give an empty string, not null. The field starts
		// after the ten fixed bytes.
		if(jsonData != null && jsonData.length > 0 && sdc == DFS13SendDataMessage.SendDataCode.JSON_RESPONSE_FROM_ITU_TO_ECR){
			String jsonStr = new String(jsonData, Charset.forName("US-ASCII")); 
			
			return jsonStr;
		}
		else
			return "";	
	}
	
	public static boolean isBankModeSendDataJsonRequest(GuiCommand guiCmd){
		String bbbCmd = "1>20000000";
		// The case-insensitive check compares only the first ten characters, and data shorter than
		// ten characters throws StringIndexOutOfBoundsException.
		return (     guiCmd.getData().substring(0, bbbCmd.length()).equalsIgnoreCase(bbbCmd));
	}
	
	protected static boolean validateJson(String jsonStr){
		
		return true;
	}


	
	
}
