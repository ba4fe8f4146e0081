package eu.quamera.baxi.client;

/**
 * Arguments of BaxiCtrl.administration: admin code (0x3030..0x3200), oper ID (4 digits) and
 * optional data.
 */
public class AdministrationArgs {
	/**
	 * Plain public fields: no setter or check runs when they are assigned.
	 */
	public int AdmCode;
	public String OperID;
	public String OptionalData;
}
