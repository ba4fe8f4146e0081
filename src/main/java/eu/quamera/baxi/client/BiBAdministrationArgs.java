package eu.quamera.baxi.client;

/**
 * Arguments of BaxiCtrl.biBAdministration: admin code and a 6-character oper ID (digits or
 * spaces).
 */
public class BiBAdministrationArgs {
	public int AdmCode;
	/**
	 * Six characters here, where AdministrationArgs takes four; spaces are allowed.
	 */
	public String OperID;
}
