/*
 * Holds client settings as a JSON object with named key constants. It is built by reparsing
 * another JSONObject's text, and it is written back as JSON indented by one space to the
 * client.conf file through AppGlobals.AFS.
 */
package fi.dallatra.ape;

import org.json.JSONException;
import org.json.JSONObject;

public class ApeConf extends JSONObject {
	
	public static final String KEY_INITIAL_FEE_TYPE = "initialFeeType";
	
	public static final String KEY_HIDE_PRICES_FROM_RECEIPT = "hidePricesFromReceipt";
	
	public static final String KEY_ENABLE_SCREENSHOTS = "enableScreenshots";
	
	public static final String KEY_TMCPD_PORT = "tmcpPort";
	public static final String KEY_TMCPD_ADDRESSES = "tmcpAddrs";
	
	public static final String KEY_EMOD_TDS = "EMOD_TDS";
	public static final String KEY_EMOD_IMSG = "EMOD_IMSG";
	public static final String KEY_EMOD_METER = "EMOD_METER";

    
    /**
     * Serializes the given object and parses that text again, so this instance holds its own
     * parsed entries.
     */
    public ApeConf(JSONObject jobj) throws JSONException {
	super(jobj.toString());
    }

    public void saveClientConf() throws Exception {
	AppGlobals.AFS.saveMiscFile("client.conf", this.toString(1));
    }
}
