/*
 * Represents the terminal's local-mode result frame, built either from one of four fixed
 * three-byte templates or from a received frame. A received frame is copied, kept as a string and
 * split on ';' into at most 50 tokens. The getters read fields by fixed token index through
 * getElement, which returns empty text for a missing field or when no ';' was present. The first
 * token holds the command byte, two status characters read by getLMResult and getLMAckUpdate, two
 * issuer digits, and the remaining text returned by getLMTruncatedPan. The numeric getters parse
 * their token and fall back to 0.
 */
package eu.quamera.baxi.protocols.dfs13;

import eu.quamera.baxi.log.BaxiDebug;
import eu.quamera.baxi.log.NetsError;
import eu.quamera.baxi.threadIO.message.Message;
import eu.quamera.baxi.util.Conversions;

/**
 * Local mode message from the terminal
 */
public class DFS13LocalModeMessage extends DFS13Message {

    /**
     * Text form of _data; null only when the template constructor took its unknown-template
     * branch.
     */
    String _dataString = null;
    /**
     * Set only when the text contains ';', and it stays null for every template message, so all
     * token getters return empty text, 0 or -1 for them.
     */
    String[] _tokens = null;

    /**
     * Creates a message from a fixed template
     *
     * @param template
     */
    public DFS13LocalModeMessage(EnLMMessageTemplate template) {
        super(Message.Type.DFS_13_FRAME);
        lmt = EnLMMessageTemplate.NOT_USED;
        lmt = template;
        // Each template yields 'D' plus two status bytes; for example
        // SIMPLE_ACCEPTED_NO_UPDATE_ACC gives "D 0", which getLMResult reads as 1, and
        // SIMPLE_REJECTED gives "D!0", read as 2.
        if (lmt == EnLMMessageTemplate.SIMPLE_ACCEPTED_NO_UPDATE_ACC) {
            _data = new byte[]{'D', ' ', '0'};
        } else if (lmt == EnLMMessageTemplate.SIMPLE_ACCEPTED_UPDATE_ACC) {
            _data = new byte[]{'D', ' ', ' '};
        } else if (lmt == EnLMMessageTemplate.SIMPLE_REJECTED) {
            _data = new byte[]{'D', '!', '0'};
        } else if (lmt == EnLMMessageTemplate.SIMPLE_UNKNOWN) {
            _data = new byte[]{'D', ')', '0'};
        } else {
            // NOT_USED also reaches this branch; _data is not assigned here, so the else branch
            // below sets the length to 0.
            NetsError.getInstance().fatal("enLMMessageTemplate: unknown type");
        }
        if (_data != null) {
            _dataLength = _data.length;
            _dataString = new String(Conversions.byteArr2CharArr(_data, _dataLength));
        } else {
            _dataLength = 0;
        }

        _usrMsgType = UsrMsgType.LOCAL_MODE;
        _cmd = Cmd.LOCAL_MODE;

    }


    /**
     * Copies the first dataLength bytes, so data must hold at least that many or arraycopy throws.
     */
    public DFS13LocalModeMessage(byte[] data, int dataLength) {
        super(Type.DFS_13_FRAME);
        lmt = EnLMMessageTemplate.NOT_USED;
        _dataLength = dataLength;
        _data = new byte[_dataLength];
        System.arraycopy(data, 0, _data, 0, _dataLength);
        _dataString = new String(Conversions.byteArr2CharArr(_data, _dataLength));
        if (_dataString.indexOf(';') != -1) {
            // A positive limit keeps trailing empty fields and leaves any text after the 49th ';'
            // in the last token.
            _tokens = _dataString.split(";", 50);    //at most 50 tokens
        }

        _usrMsgType = UsrMsgType.LOCAL_MODE;
        _cmd = Cmd.LOCAL_MODE;
    }

    // This is a helper function just to assess that the two first chars are good, not to be used for top level result
    @Override
    public int getLMResult() {
        // Checks run in order. The SIMPLE_UNKNOWN template gives 99, then verification method 3
        // gives 3. A blank second byte lets the third byte decide, and any other second byte gives
        // 2. An unlisted third byte gives 0. At least 3 bytes of data are required.
        int res = 0;
        if (lmt == EnLMMessageTemplate.SIMPLE_UNKNOWN) {
            res = 99;
        } else if (getLMVerificationMethod() == 3) {
            res = 3;    //verification method 3
        } else if (_data[1] == ' ') {
            switch (_data[2]) {
                case ' ':
                case '"':
                    res = 0;    //OK
                    break;
                case '0':
                    res = 1;
                    break;
                case '!':
                    res = 2;    //rejected
                    break;
                default:
                    res = 0;
                    break;
            }
        } else {
            res = 2;    //other rejected
        }

        return res;
    }

    @Override
    public String getLMResultData() {
        return _dataString;
    }

    @Override
    public int getLMAckUpdate() {
        // Third byte as an unsigned value 0 to 255; for example '0' gives 48 and a blank gives 32.
        return ((int) _data[2]) & 0xFF;
    }

    @Override
    public int getLMIssuer() {
        // Parses characters 3 and 4 as a number, so "D 012;..." gives 12. Fewer than 5 characters,
        // a ';' at either position, or non-numeric text all give 0.
        if (_dataString != null) {
            if (_dataString.length() >= 5) {
                if ((_dataString.charAt(3) != ';') && (_dataString.charAt(4) != ';')) {
                    try {
                        return Integer.parseInt(_dataString.substring(3, 5));
                    } catch (RuntimeException runtimeException) {
                        // Print error
                        BaxiDebug.Print(runtimeException.getStackTrace().toString());
                        // return default value
                        return 0;
                    }
                } else {
                    return 0;    //error
                }
            } else {
                return 0;
            }
        } else {
            return 0;
        }
    }

    // The fields below must follow the sequence of the ITU Data.
/*----------------------------------------------------------------------------------------------------------------*/
    // Possible truncatedpan
    @Override
    public String getLMTruncatedPan() {
        // Token 0 without its first five characters (command, two status characters, two issuer
        // digits); for example token "D 012ABCD" gives "ABCD", and a token of 5 characters or
        // fewer gives "".
        if (_tokens == null) {
            return "";
        }
        if (_tokens[0].length() > 5) {
            return _tokens[0].substring(5);
        } else {
            return "";
        }
    }

    @Override
    public String getLMTimeStamp() {
        return getElement(1);
    }

    @Override
    public int getLMVerificationMethod() {
        // Only the exact strings "0" to "3" are recognised; an empty or missing token gives -1,
        // which every template message returns.
        String str = getElement(2);
        if (str.equals("0")) {
            return 0;
        } else if (str.equals("1")) {
            return 1;
        } else if (str.equals("2")) {
            return 2;
        } else if (str.equals("3")) {
            return 3;
        }
        return -1;
    }

    @Override
    public String getLMSessionNumber() {
        return getElement(3);
    }

    @Override
    public String getLMStanAuth() {
        return getElement(4);
    }

    @Override
    public String getLMSequenceNumber() {
        return getElement(5);
    }


/*----------------------------------------------------------------------------------------------------------------*/

    @Override
    public int getLMTotalAmount() {
        // An empty field gives 0. Text that Integer.parseInt rejects, including values beyond the
        // int range, is printed through BaxiDebug and also gives 0, so callers see 0 in both
        // cases.
        if (getElement(6).length() > 0) {
            try {
                return Integer.parseInt(getElement(6));
            } catch (RuntimeException runtimeException) {
                // Print error
                BaxiDebug.Print(runtimeException.getStackTrace().toString());
                // return default value
                return 0;
            }
        } else {
            return 0;
        }
    }

//--Rejection Source

    @Override
    public int getLMRejectionSource() {
        // Token 7, parsed with the same rule as the total amount: empty or unparsable text gives
        // 0; tip and surcharge below follow it too.
        if (getElement(7).length() > 0) {
            try {
                return Integer.parseInt(getElement(7));
            } catch (RuntimeException runtimeException) {
                BaxiDebug.Print(runtimeException.getStackTrace().toString());    // Print error
                return 0;    // return default value
            }
        } else {
            return 0;
        }
    }

//--Rejection Reason

    @Override
    public String getLMRejectionReason() {
        return getElement(8);
    }

//--Tip Amount

    @Override
    public int getLMTipAmount() {
        if (getElement(9).length() > 0) {
            try {
                return Integer.parseInt(getElement(9));
            } catch (RuntimeException runtimeException) {
                BaxiDebug.Print(runtimeException.getStackTrace().toString());    // Print error
                return 0;    // return default value
            }
        } else {
            return 0;
        }
    }


//---Surcharge Amount

    @Override
    public int getLMSurchargeAmount() {
        if (getElement(10).length() > 0) {
            try {
                return Integer.parseInt(getElement(10));
            } catch (RuntimeException runtimeException) {
                // Print error
                BaxiDebug.Print(runtimeException.getStackTrace().toString());
                // return default value
                return 0;
            }
        } else {
            return 0;
        }
    }

/*-------------------------------------------------------------------------------------*/

    @Override
    public String getLM_TerminalID() {
        // Tokens 11 to 26 are returned as raw text, empty when the frame has fewer tokens.
        return getElement(11);
    }

    @Override
    public String getLM_AcquirerMerchantID() {
        return getElement(12);
    }

    @Override
    public String getLM_CardIssuerName() {
        return getElement(13);
    }

    @Override
    public String getLM_ResponseCode() {
        return getElement(14);
    }

    @Override
    public String getLM_TCC() {
        return getElement(15);
    }

    @Override
    public String getLM_AID() {
        return getElement(16);
    }

    @Override
    public String getLM_TVR() {
        return getElement(17);
    }

    @Override
    public String getLM_TSI() {
        return getElement(18);
    }

    @Override
    public String getLM_ATC() {
        return getElement(19);
    }

    @Override
    public String getLM_AED() {
        return getElement(20);
    }

    @Override
    public String getLM_IAC() {
        return getElement(21);
    }

    @Override
    public String getLM_OrganisationNumber() {
        return getElement(22);
    }

    @Override
    public String getLM_BankAgent() {
        return getElement(23);
    }

    @Override
    public String getLM_EncryptedPAN() {
        return getElement(24);
    }

    @Override
    public String getLM_AccountType() {
        return getElement(25);
    }

    @Override
    public String getLM_OptionalData() {
        return getElement(26);
    }

    /*-------------------------------------------------------------------------------------------------------------*/
    private String getElement(int tokenIndex) {
        // Bounds-checked lookup: no tokens, or an index past the end, gives "" rather than an
        // exception; a frame split into 10 tokens returns "" for index 11.
        if (_tokens == null) {
            return "";
        }
        if (tokenIndex < _tokens.length) {
            return _tokens[tokenIndex];
        } else {
            return "";
        }
    }


    /**
     * Template used to build this message, NOT_USED for a parsed frame; getLMResult checks it for
     * SIMPLE_UNKNOWN.
     */
    EnLMMessageTemplate lmt;


    /**
     * Numeric codes 0 to 4 are exposed through getValue.
     */
    public enum EnLMMessageTemplate {
        NOT_USED(0),
        SIMPLE_ACCEPTED_NO_UPDATE_ACC(1),
        SIMPLE_ACCEPTED_UPDATE_ACC(2),
        SIMPLE_REJECTED(3),
        SIMPLE_UNKNOWN(4);

        private int code;

        EnLMMessageTemplate(int code) {
            this.code = code;
        }

        public int getValue() {
            return code;
        }

        /**
         * Returns the name of the argument, not of the constant it is called on; the default
         * branch is reached only if constants are added without a case.
         */
        public String getString(EnLMMessageTemplate type) {
            switch (type) {
                case NOT_USED:
                    return "NOT_USED";
                case SIMPLE_ACCEPTED_NO_UPDATE_ACC:
                    return "SIMPLE_ACCEPTED_NO_UPDATE_ACC";
                case SIMPLE_ACCEPTED_UPDATE_ACC:
                    return "SIMPLE_ACCEPTED_UPDATE_ACC";
                case SIMPLE_REJECTED:
                    return "SIMPLE_REJECTED";
                case SIMPLE_UNKNOWN:
                    return "SIMPLE_UNKNOWN";
                default:
                    return "NOT_USED";
            }
        }
    }


}
