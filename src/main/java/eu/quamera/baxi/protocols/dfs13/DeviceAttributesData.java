/*
 * Plain holder of device settings as public fields, plus a version string that is normalised when
 * set.
 */
package eu.quamera.baxi.protocols.dfs13;

public class DeviceAttributesData {
	
	public String getBaxiVersion() {
		return _BaxiVersion;
	}
	public void setBaxiVersion(String baxiVersion) {
		
		// Dotted versions are stored as their first four non-dot characters
		if(baxiVersion.contains(".")){
			char[] buf = new char[4];
			int idx = 0;
			for(int i = 0; i < baxiVersion.length(); i++){
				if(baxiVersion.charAt(i) == '.'){
					continue;
				}
				if(idx < 4)
					buf[idx++] = baxiVersion.charAt(i);
			}
			_BaxiVersion = new String(buf);
		}
		else
			_BaxiVersion = baxiVersion;
		
	}
	public int AlwaysUseTotalAmountInExtendedLM;
	public int AutoGetCustomerInfo;
	public int CutterSupport;
	public int DisplayWidth;
	public int IndicateEotTransaction;
	public int PrinterWidth;
	public int UseExtendedLocalMode;
	public int UseDisplayTextID;
	public int mPosReceipt;
	public int TerminalReady;
	public int UseSplitDisplayText;
	public String ECRData;
	public String BBSData;
	private String _BaxiVersion;
}
