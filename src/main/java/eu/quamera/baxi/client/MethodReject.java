/*
 * Defines the integer reject codes returned by the validators, and turns a code back into a
 * readable name for logging. The codes fall into blocks: 71xx for controller state, 74xx for
 * configuration properties and 75xx for command arguments. getMethodRejectString switches on
 * literal numbers rather than on these constants, so a new constant also needs a matching case, or
 * it prints as unknown.
 */
package eu.quamera.baxi.client;

public class MethodReject {
    /**
     * The fields are protected static, so only code in this package or subclasses can read them.
     * Codes 7100 to 7104 describe the controller's state rather than bad input.
     */
    protected static final int ALREADY_OPEN = 7102;

    /**
     * Base of the argument block; the specific argument rejects use 7501 to 7516 with no gaps.
     */
    protected static final int ARG = 7500;
    protected static final int ARG_INVALID_ADMIN_CODE = 7507;
    /**
     * InputValidator also returns this for malformed BIB admin option data, not only for bad
     * operator IDs.
     */
    protected static final int ARG_INVALID_OPERID = 7506;
    protected static final int ARG_INVALID_TRACK_LENGTH = 7502;
    protected static final int ARG_JSON_BAD_FIELD_VALUE = 7515;
    protected static final int ARG_ONLY_TRACK_2_SUPPORT = 7501;
    protected static final int ARG_TLD_BAD_FIELD_VALUE = 7509; // Bad field value in TLD data
    protected static final int ARG_TLD_COULD_NOT_BUILD = 7510; // Failed to build TLD
    protected static final int ARG_TLD_UNKNOWN_TYPE = 7508; // Unknown TLD type
    /**
     * Declarations are sorted by name, not by value, so the order here says nothing about
     * numbering.
     */
    protected static final int ARG_TRANSFER_AMOUNT_ART_DETAILS_TOO_LONG = 7505;
    protected static final int ARG_TRANSFER_AMOUNT_AUTHCODE_NOT_ALPHA_NUMERIC = 7514;
    protected static final int ARG_TRANSFER_AMOUNT_AUTHCODE_TOO_LONG = 7513;
    protected static final int ARG_TRANSFER_AMOUNT_DATA_TOO_LONG = 7504;
    protected static final int ARG_TRANSFER_AMOUNT_INVALID_TYPE = 7503;
    protected static final int ARG_TRANSFER_AMOUNT_OPTIONAL_DATA_TOO_LONG = 7516;
    protected static final int ARG_TRANSFER_AMOUNT_PCC_NOT_ALPHA_NUMERIC = 7512;
    protected static final int ARG_TRANSFER_AMOUNT_PCC_TOO_LONG = 7511;
    protected static final int NOT_ACTIVE = 7103;
    /**
     * No reject
     */
    protected static final int NOT_SET = -1;
    protected static final int PROCESSING_PREVIOUS_COMMAND = 7100;
    /**
     * Base of the property block. Values 7401 to 7432 are used, except 7417 to 7419, 7427 and
     * 7430, which have no constant.
     */
    protected static final int PROPERTIES = 7400;
    protected static final int PROPERTY_ALWAYS_USE_TOTAL_AMOUNT_IN_EXTENDEDLM = 7428; // If set the amount
                                                                                      // passed from local
                                                                                      // mode will always be
                                                                                      // used as total amount

    protected static final int PROPERTY_AUTO_GET_CUSTOMER_INFO = 7415;

    protected static final int PROPERTY_BAUD_RATE = 7406;
    protected static final int PROPERTY_COMMUNICATION_DRIVER = 7429;
    protected static final int PROPERTY_COM_PORT = 7407;
    protected static final int PROPERTY_CUTTER_SUPPORT = 7410;
    /**
     * InputValidator returns this when ComPort is 0 and the device string is null or empty.
     */
    protected static final int PROPERTY_DEVICE_STRING = 7416;
    protected static final int PROPERTY_DISPLAY_ID = 7421;
    protected static final int PROPERTY_DISPLAY_WIDTH = 7412;
    protected static final int PROPERTY_DO_NOT_SPLIT_DISPLAY_TEXT = 7426;

    protected static final int PROPERTY_EXTENDED_LOCALMODE = 7422;

    protected static final int PROPERTY_HOST_IP_ADDRESS = 7403;

    protected static final int PROPERTY_HOST_PORT = 7408;
    protected static final int PROPERTY_INDICATE_EOT_TRANSACTION = 7409;

    protected static final int PROPERTY_LOG_AUTO_DELETE_DAYS = 7431;
    protected static final int PROPERTY_LOG_FILE_PATH = 7402;
    protected static final int PROPERTY_LOG_FILE_PREFIX = 7401;
    protected static final int PROPERTY_MSG_ROUTER_IP_ADDRESS = 7423;
    protected static final int PROPERTY_MSG_ROUTER_ON = 7424;
    protected static final int PROPERTY_MSG_ROUTER_PORT = 7425;
    protected static final int PROPERTY_POWER_CYCLE_CHECK = 7413;

    protected static final int PROPERTY_PRINTER_WIDTH = 7411;
    protected static final int PROPERTY_SOCKET_LISTENER_PORT = 7432;
    protected static final int PROPERTY_TERMINAL_READY = 7420;
    protected static final int PROPERTY_TID_SUPERVISION = 7414;
    protected static final int PROPERTY_TRACE_LEVEL = 7405;
    protected static final int PROPERTY_VENDOR_INFO_EXTENDED = 7404;

    protected static final int TERMINAL_BUSY_ADM = 7104;
    protected static final int UNABLE_TO_PROCESS = 7101;

    /**
     * Convert method reject integer to string.
     */
    protected static String getMethodRejectString(final int value){
        // Maps each code declared above to its name; for example, 7404 gives
        // "PROPERTY_VENDOR_INFO_EXTENDED".
        switch(value){
        case -1:
            return "NOT_SET";
        case 7100:
            return "PROCESSING_PREVIOUS_COMMAND";
        case 7101:
            return "UNABLE_TO_PROCESS";
        case 7102:
            return "ALREADY_OPEN";
        // For 7103 and 7104 the text differs from the constant names, so a log search for
        // NOT_ACTIVE or TERMINAL_BUSY_ADM will not match these entries.
        case 7103:
            return "NOT ACTIVE";
        case 7104:
            return "TERMINAL BUSY, ADM.";
        case 7400:
            return "PROPERTIES";
        case 7401:
            return "PROPERTY_LOG_FILE_PREFIX";
        case 7402:
            return "PROPERTY_LOG_FILE_PATH";
        case 7403:
            return "PROPERTY_HOST_IP_ADDRESS";
        case 7404:
            return "PROPERTY_VENDOR_INFO_EXTENDED";
        case 7405:
            return "PROPERTY_TRACE_LEVEL";
        case 7406:
            return "PROPERTY_BAUD_RATE";
        case 7407:
            return "PROPERTY_COM_PORT";
        case 7408:
            return "PROPERTY_HOST_PORT";
        case 7409:
            return "PROPERTY_INDICATE_EOT_TRANSACTION";
        case 7410:
            return "PROPERTY_CUTTER_SUPPORT";
        case 7411:
            return "PROPERTY_PRINTER_WIDTH";
        case 7412:
            return "PROPERTY_DISPLAY_WIDTH";
        case 7413:
            return "PROPERTY_POWER_CYCLE_CHECK";
        case 7414:
            return "PROPERTY_TID_SUPERVISION";
        case 7415:
            return "PROPERTY_AUTO_GET_CUSTOMER_INFO";
        case 7416:
            return "PROPERTY_DEVICE_STRING";
        case 7420:
            return "PROPERTY_TERMINAL_READY";
        case 7421:
            return "PROPERTY_DISPLAY_ID";
        case 7422:
            return "PROPERTY_EXTENDED_LOCALMODE";
        case 7423:
            return "PROPERTY_MSG_ROUTER_IP_ADDRESS";
        case 7424:
            return "PROPERTY_MSG_ROUTER_ON";
        case 7425:
            return "PROPERTY_MSG_ROUTER_PORT";
        case 7426:
            return "PROPERTY_DO_NOT_SPLIT_DISPLAY_TEXT";
        case 7431:
            return "PROPERTY_LOG_AUTO_DELETE_DAYS";
        case 7500:
            return "ARG";
        case 7501:
            return "ARG_ONLY_TRACK_2_SUPPORT";
        case 7502:
            return "ARG_INVALID_TRACK_LENGTH";
        case 7503:
            return "ARG_TRANSFER_AMOUNT_INVALID_TYPE";
        case 7504:
            return "ARG_TRANSFER_AMOUNT_DATA_TOO_LONG";
        case 7505:
            return "ARG_TRANSFER_AMOUNT_ART_DETAILS_TOO_LONG";
        case 7506:
            return "ARG_INVALID_OPERID";
        case 7507:
            return "ARG_INVALID_ADMIN_CODE"; 
        case 7508:
            return "ARG_TLD_UNKNOWN_TYPE"; 
        case 7509:
            return "ARG_TLD_BAD_FIELD_VALUE"; 
        case 7510:
            return "ARG_TLD_COULD_NOT_BUILD"; 
        case 7511:
            return "ARG_TRANSFER_AMOUNT_PCC_TOO_LONG"; 
        case 7512:
            return "ARG_TRANSFER_AMOUNT_PCC_NOT_ALPHA_NUMERIC"; 
        case 7513:
            return "ARG_TRANSFER_AMOUNT_AUTHCODE_TOO_LONG"; 
        case 7514:
            return "ARG_TRANSFER_AMOUNT_AUTHCODE_NOT_ALPHA_NUMERIC"; 
        case 7515:
            return "ARG_JSON_BAD_FIELD_VALUE"; 
        case 7516:
        	return "ARG_TRANSFER_AMOUNT_OPTIONAL_DATA_TOO_LONG";
        // These three cases are out of numeric order, which a switch does not depend on.
        case 7428:
            return "PROPERTY_ALWAYS_USE_TOTAL_AMOUNT_IN_EXTENDEDLM";
        case 7432:
            return "PROPERTY_SOCKET_LISTENER_PORT";
        case 7429:
            return "PROPERTY_COMMUNICATION_DRIVER";
        }
        // Any value without a case, such as 7999, gives "Unknown method reject:7999".
        return "Unknown method reject:" + value;
        }

}
