/*
 * Checks configuration properties held by a BaxiCtrl, and the arguments of incoming commands,
 * against fixed formats and ranges. validateForOpen reads each property from the controller in a
 * fixed order and passes it to a small per-property predicate. The first property that fails
 * decides the returned MethodReject code. The command validators (transfer amount, card data,
 * admin, BIB admin and BIB transaction) check their arguments the same way and return
 * MethodReject.NOT_SET when nothing is rejected. Some predicates also print the reason through
 * BaxiDebug.Print, but only the returned value carries the outcome.
 */
package eu.quamera.baxi.client;

import eu.quamera.baxi.log.BaxiDebug;
import eu.quamera.baxi.threadIO.GuiCommand;
import eu.quamera.baxi.util.Conversions;

import java.net.InetAddress;

/**
 * InputValidator gets the _config data set to BaxiCtrl and checks it on length and valid range. If the data do not
 * match an error is generated. public methods to check terminal Data pre checks the incoming command data
 */

public class InputValidator {
	/* Private members */
	private BaxiCtrl _baxiCtrl = null;

	InputValidator(BaxiCtrl ctrl) {
		this._baxiCtrl = ctrl;
	}

	/**
	 * Accepts only ASCII letters and digits, so "AB1" passes while "A-1" or "é" fails. An empty
	 * string passes because the loop never runs, and null fails.
	 */
	public boolean isAlphaNumeric(String str) {
		if (str == null)
			return false;

		char c[] = str.toCharArray();

		for (char i : c) {
			if (!((i <= 'z') && (i >= 'a')) && !((i <= 'Z') && (i >= 'A')) && !((i <= '9') && (i >= '0')))
				return false;
		}
		return true;
	}

	/**
	 * Resolves the text with InetAddress.getByName, so both literal addresses and host names are
	 * accepted. A name that cannot be resolved, or any other exception, is printed and gives
	 * false. For a host name the call may do a DNS lookup and block.
	 */
	public boolean validateHostIpAddress(String hostIp) {
		if (hostIp == null)
			return false;

		try {
			InetAddress.getByName(hostIp);
		} catch (Exception e) {
			BaxiDebug.Print("Caught Exception: " + e.getMessage());
			return false;
		}
		return true;
	}

	/**
	 * Flags stored as int must be exactly 0 or 1; for example 2 or -1 is printed and rejected.
	 */
	public boolean validateBoolean(int val) {
		if (val != 0 && val != 1) {
			BaxiDebug.Print("Boolean out of range:" + Integer.toString(val));
			return false;
		}
		return true;
	}

	/**
	 * Only null and length are checked, so up to 20 characters pass, including the empty string.
	 */
	public boolean validateLogFilePrefix(String logFilePrefix) {
		if (logFilePrefix == null) {
			BaxiDebug.Print("LogFilePrefix is null");
			return false;
		}
		if (logFilePrefix.length() > 20) {
			BaxiDebug.Print("LogFilePrefix too long:" + Integer.toString(logFilePrefix.length()));
			return false;
		}
		return true;
	}

	/**
	 * Checks run in order: every byte is printable ASCII (32 to 126), there are exactly four ';',
	 * the total length is 7 to 32, and the first three bytes are letters followed by ';'. The
	 * smallest passing value is "ABC;;;;", which is 7 characters with four delimiters.
	 * "AB1;x;y;z;w" fails only at the last step. Null returns false without printing.
	 */
	public boolean validateVendorInfoExtended(String vendorInfoExt) {
		if (vendorInfoExt == null)
			return false;

		int len = vendorInfoExt.length();
		byte[] arr = Conversions.charArr2ByteArr(vendorInfoExt.toCharArray(), vendorInfoExt.length());

		boolean vendorInfoOk = true;

		for (byte bb : arr) {
			int val = bb & 0xff;
			vendorInfoOk = (val >= 32 && val < 127) ? true : false;
			if (vendorInfoOk == false) {
				BaxiDebug.Print("VendorInfoExtended : non printable character");
				break;
			}
		}
		if (vendorInfoOk) {
			// Counts delimiters as the length lost when every ';' is removed. For example,
			// "ABC;1;2;3;4" is 11 long and 7 without them, which gives 4.
			int countChar = vendorInfoExt.length() - vendorInfoExt.replaceAll(";", "").length();
			if (countChar != 4) {
				BaxiDebug.Print("VendorInfoExtended : not 4 delimiters.");
				vendorInfoOk = false;
			}
		}
		if (vendorInfoOk) {
			if (len < 7 || len > 32) {
				BaxiDebug.Print("VendorInfoExtended : invalid length");
				vendorInfoOk = false;
			}
		}
		if (!vendorInfoOk)
			return vendorInfoOk;
		// Reached only after the length check passed, so the string has at least seven characters
		// when the first four bytes are read.
		vendorInfoOk = ((isAlpha(arr[0]) && isAlpha(arr[1]) && isAlpha(arr[2])) && arr[3] == ';');
		if (!vendorInfoOk)
			BaxiDebug.Print("VendorInfoExtended : invalid Vendor Name");
		return vendorInfoOk;
	}

	/**
	 * Accepts exactly four ASCII digits: "0042" passes, while "42", "004a" and null fail.
	 */
	public boolean checkOperID(String operID) {
		if (operID == null || operID.length() != 4) {
			return false;
		}
		for (char i : operID.toCharArray()) {
			if (i > '9' || i < '0') {
				return false;
			}
		}
		return true;

	}

	/**
	 * Returns the reject code of the first failing property, or NOT_SET if all pass. The order
	 * matters: when both the log prefix and the baud rate are invalid, only
	 * PROPERTY_LOG_FILE_PREFIX is reported.
	 */
	public int validateForOpen() {
		int status = MethodReject.NOT_SET;

		if (!validateLogFilePrefix(_baxiCtrl.getLogFilePrefix())) {
			status = MethodReject.PROPERTY_LOG_FILE_PREFIX;
		}

		else if (!validateHostIpAddress(_baxiCtrl.getHostIpAddress())) {
			status = MethodReject.PROPERTY_HOST_IP_ADDRESS;
		}

		else if (!validateVendorInfoExtended(_baxiCtrl.getVendorInfoExtended())) {
			status = MethodReject.PROPERTY_VENDOR_INFO_EXTENDED;
		}

		else if (!validateTraceLevel(_baxiCtrl.getTraceLevel())) {
			status = MethodReject.PROPERTY_TRACE_LEVEL;
		}

		else if (!validateBaudRate(_baxiCtrl.getBaudRate())) {
			status = MethodReject.PROPERTY_BAUD_RATE;
		}

		else if (!validateComPort(_baxiCtrl.getComPort())) {
			status = MethodReject.PROPERTY_COM_PORT;
		}

		else {
			// ComPort 0 passes validateComPort but then needs a non-empty device string. Any other
			// port ignores the device string.
			if (_baxiCtrl.getComPort() == 0 && (_baxiCtrl.getDeviceString() == null || _baxiCtrl.getDeviceString().length() == 0)) {
				status = MethodReject.PROPERTY_DEVICE_STRING; // Device string must be set if ComPort = 0
			}
		}

		// From here on, each check runs only while no earlier one has set a status, which keeps
		// the first-failure rule of the chain above.
		if (status == MethodReject.NOT_SET) {
			if (!validateHostIpPort(_baxiCtrl.getHostPort())) {
				status = MethodReject.PROPERTY_HOST_PORT;
			}
		}

		if (status == MethodReject.NOT_SET) {
			if (!validateBoolean(_baxiCtrl.getIndicateEotTransaction())) {
				status = MethodReject.PROPERTY_INDICATE_EOT_TRANSACTION;
			}
		}

		if (status == MethodReject.NOT_SET) {
			if (!validateBoolean(_baxiCtrl.getCutterSupport())) {
				status = MethodReject.PROPERTY_CUTTER_SUPPORT;
			}
		}

		if (status == MethodReject.NOT_SET) {
			if (!validatePrinterWidth(_baxiCtrl.getPrinterWidth())) {
				status = MethodReject.PROPERTY_PRINTER_WIDTH;
			}
		}

		if (status == MethodReject.NOT_SET) {
			if (!validateDisplayWidth(_baxiCtrl.getDisplayWidth())) {
				status = MethodReject.PROPERTY_DISPLAY_WIDTH;
			}
		}

		if (status == MethodReject.NOT_SET) {
			if (!validateBoolean(_baxiCtrl.getPowerCycleCheck())) {
				status = MethodReject.PROPERTY_POWER_CYCLE_CHECK;
			}
		}
		if (status == MethodReject.NOT_SET) {
			if (!validateBoolean(_baxiCtrl.getTidSupervision())) {
				status = MethodReject.PROPERTY_TID_SUPERVISION;
			}
		}
		if (status == MethodReject.NOT_SET) {
			if (!validateBoolean(_baxiCtrl.getAutoGetCustomerInfo())) {
				status = MethodReject.PROPERTY_AUTO_GET_CUSTOMER_INFO;
			}
		}
		if (status == MethodReject.NOT_SET) {
			if (!validateBoolean(_baxiCtrl.getTerminalReady())) {
				status = MethodReject.PROPERTY_TERMINAL_READY;
			}
		}
		if (status == MethodReject.NOT_SET) {
			if (!validateBoolean(_baxiCtrl.getUseDisplayTextID())) {
				status = MethodReject.PROPERTY_DISPLAY_ID;
			}
		}
		if (status == MethodReject.NOT_SET) {
			if (!validateBoolean(_baxiCtrl.getUseExtendedLocalMode())) {
				status = MethodReject.PROPERTY_EXTENDED_LOCALMODE;
			}
		}
		if (status == MethodReject.NOT_SET) {
			if (!validateBoolean(_baxiCtrl.getUseSplitDisplayText())) {
				status = MethodReject.PROPERTY_DO_NOT_SPLIT_DISPLAY_TEXT;
			}
		}

		if (status == MethodReject.NOT_SET) {
			if (!validateBoolean(_baxiCtrl.getAlwaysUseTotalAmountInExtendedLM())) {
				status = MethodReject.PROPERTY_ALWAYS_USE_TOTAL_AMOUNT_IN_EXTENDEDLM;
			}
		}
		// Properties for auto delete log.
		if (status == MethodReject.NOT_SET) {
			if (!validateLogAutoDeleteDays(_baxiCtrl.getLogAutoDeleteDays())) {
				status = MethodReject.PROPERTY_LOG_AUTO_DELETE_DAYS;
			}
		}

		if (status == MethodReject.NOT_SET) {
			if (!validateSocketListenerPort(_baxiCtrl.getSocketListenerPort())) {
				status = MethodReject.PROPERTY_SOCKET_LISTENER_PORT;
			}
		}

		if (status == MethodReject.NOT_SET) {
			if (!validateCommunicationDriver(_baxiCtrl.getSerialDriver())) {
				status = MethodReject.PROPERTY_COMMUNICATION_DRIVER;
			}
		}

		return status;
	}

	/**
	 * guiCommand must not be null. Each of the three type values must lie in 0 to 255 inclusive,
	 * so 256 or -1 in any of them gives ARG_TRANSFER_AMOUNT_INVALID_TYPE before any text field is
	 * looked at.
	 */
	public int validateForTransferAmount(GuiCommand guiCommand) {
		int status = MethodReject.NOT_SET;

		if (guiCommand.getType1() < 0 || guiCommand.getType1() > 255 || guiCommand.getType2() < 0 || guiCommand.getType2() > 255
				|| guiCommand.getType3() < 0 || guiCommand.getType3() > 255) {
			status = MethodReject.ARG_TRANSFER_AMOUNT_INVALID_TYPE;
		}

		// Null data and null article details are allowed; only a value that is present is limited
		// in length.
		if (status == MethodReject.NOT_SET && guiCommand.getData() != null && guiCommand.getData().length() > 40) {
			status = MethodReject.ARG_TRANSFER_AMOUNT_DATA_TOO_LONG;
		}

		if (status == MethodReject.NOT_SET && guiCommand.getArticleDetails() != null && guiCommand.getArticleDetails().length() > 512) {
			status = MethodReject.ARG_TRANSFER_AMOUNT_ART_DETAILS_TOO_LONG;
		}

		// Unlike the other text fields, the operator ID is mandatory, so null or empty gives
		// ARG_INVALID_OPERID.
		if (status == MethodReject.NOT_SET && !checkOperID(guiCommand.getOperID())) {
			status = MethodReject.ARG_INVALID_OPERID;
		}

		// A null or empty code skips both checks. Length is tested first, so "AB-D" reports
		// TOO_LONG rather than NOT_ALPHA_NUMERIC.
		if (status == MethodReject.NOT_SET && guiCommand.getPaymentConditionCode() != null && guiCommand.getPaymentConditionCode().length() != 0) {
			if (guiCommand.getPaymentConditionCode().length() > 3) {
				status = MethodReject.ARG_TRANSFER_AMOUNT_PCC_TOO_LONG;
			} else if (!isAlphaNumeric(guiCommand.getPaymentConditionCode())) {
				status = MethodReject.ARG_TRANSFER_AMOUNT_PCC_NOT_ALPHA_NUMERIC;
			}
		}

		if (status == MethodReject.NOT_SET && guiCommand.getAuthCode() != null && guiCommand.getAuthCode().length() != 0) {
			if (guiCommand.getAuthCode().length() > 15) {
				status = MethodReject.ARG_TRANSFER_AMOUNT_AUTHCODE_TOO_LONG;
			} else if (!isAlphaNumeric(guiCommand.getAuthCode())) {
				status = MethodReject.ARG_TRANSFER_AMOUNT_AUTHCODE_NOT_ALPHA_NUMERIC;
			}
		}
		// Optional data is limited only in length; any characters are allowed.
		if (status == MethodReject.NOT_SET && guiCommand.getOptionalData() != null && guiCommand.getOptionalData().length() != 0) {
			if (guiCommand.getOptionalData().length() > 1024) {
				status = MethodReject.ARG_TRANSFER_AMOUNT_OPTIONAL_DATA_TOO_LONG;
			}
		}
		return status;
	}

	/**
	 * trackData must not be null. Lengths 1 to 100 are accepted, so "" or a 101-character string
	 * gives ARG_INVALID_TRACK_LENGTH.
	 */
	public int validateForTransferCardData(int trackNumber, String trackData) {
		int status = MethodReject.NOT_SET;

		if (trackData.length() > 100 || trackData.length() == 0) {
			status = MethodReject.ARG_INVALID_TRACK_LENGTH;
		}

		return status;
	}

	/**
	 * The code range is inclusive, so 12336 and 12800 pass and 12801 fails. The operator ID is
	 * checked only if the code passed.
	 */
	public int validateForAdmin(int adminCode, String operID) {
		int status = MethodReject.NOT_SET;

		if (adminCode < 12336 || adminCode > 12800) {
			status = MethodReject.ARG_INVALID_ADMIN_CODE;
		}

		if (status == MethodReject.NOT_SET && !checkOperID(operID)) {
			status = MethodReject.ARG_INVALID_OPERID;
		}

		return status;
	}

	/**
	 * 
	 * @param adminCode
	 *            is the command
	 * @param optData
	 *            there are varied data dependant on command
	 * @return status of command
	 */
	public int validateForBibAdmin(int adminCode, String optData) {
		// optData must not be null. It must be exactly six characters, each a digit or a space: "
		// 1234" passes, while "12a456" or "1234" fails. Both cases are reported as
		// ARG_INVALID_OPERID. The loop keeps running after a bad character, which only sets the
		// same status again.
		int status = MethodReject.NOT_SET;

		if (adminCode < 48 || adminCode > 36864) {
			status = MethodReject.ARG_INVALID_ADMIN_CODE;
		}

		if (status == MethodReject.NOT_SET) {
			if (optData.length() == 6) {
				for (int i = 0; i < 6; i++) {
					if (!(optData.charAt(i) == ' ')) {
						if (optData.charAt(i) < '0' || optData.charAt(i) > '9') {
							status = MethodReject.ARG_INVALID_OPERID;
						}
					}
				}
			} else {
				status = MethodReject.ARG_INVALID_OPERID;
			}
		}
		return status;
	}

	public int validateForBibTransaction(final BiBTransactionArgs bibTransactionArgs) {
		int status = MethodReject.NOT_SET;
		// Only touches the first character; fails if the transaction data is empty
		bibTransactionArgs.getTransactionData().charAt(0);
		// Whenever this returns, the result is NOT_SET; bad data surfaces only as the exception
		// from the line above.
		return status;
	}

	/**
	 * Matches case-insensitively against two names, so "IP" and "Ingenico" pass, while null and
	 * any other value fail.
	 */
	public boolean validateCommunicationDriver(final String driverName) {
		if (driverName == null) {
			return false;
		}
		String drName = driverName.toLowerCase();
		if (drName.equals("ingenico") || drName.equals("ip")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The mask reads the byte as 0 to 255, so only A-Z (65 to 90) and a-z (97 to 122) count as
	 * letters, and bytes above 127 never do.
	 */
	public boolean isAlpha(byte bb) {
		int val = bb & 0xff;
		boolean boolLowerCase = (val >= 97 && val <= 122);
		if (val >= 65 && val <= 90) {
			return true;
		}

		return boolLowerCase;
	}

	/**
	 * Only these six rates are accepted; for example, 4800 fails.
	 */
	public boolean validateBaudRate(int baudRate) {
		return (baudRate == 1200 || baudRate == 9600 || baudRate == 19200 || baudRate == 38400 || baudRate == 57600 || baudRate == 115200);
	}

	/**
	 * Range 0 to 99 inclusive. 0 is valid here, but it makes validateForOpen require a device
	 * string.
	 */
	public boolean validateComPort(int comPort) {
		return (comPort >= 0 && comPort <= 99);
	}

	public boolean validateDisplayWidth(int displayWidth) {
		return (displayWidth >= 10 && displayWidth <= 99);
	}

	/**
	 * Ports 1024 to 65535 pass; 0 to 1023 are rejected.
	 */
	public boolean validateHostIpPort(int hostPort) {
		return (hostPort > 1023 && hostPort <= 65535);
	}

	/**
	 * Any value of 0 or more passes, including 0.
	 */
	public boolean validateLogAutoDeleteDays(int days) {
		return days > -1;
	}

	/**
	 * Either exactly 0 or 18 to 99; widths 1 to 17 fail.
	 */
	public boolean validatePrinterWidth(int printerWidth) {
		return (printerWidth == 0 || (printerWidth >= 18 && printerWidth <= 99));
	}

	/**
	 * Unlike the host port, ports 1 to 1023 are allowed here.
	 */
	public boolean validateSocketListenerPort(int port) {
		return port > 0 && port <= 65535;
	}

	/**
	 * Levels 0 to 5 inclusive.
	 */
	public boolean validateTraceLevel(int traceLevel) {
		return (traceLevel <= 5 && traceLevel >= 0);
	}
}
