package eu.quamera.baxi.protocols.dfs13;

import eu.quamera.baxi.threadIO.message.Message;
import eu.quamera.baxi.util.Conversions;

/**
 * Concrete DFS message
 *
 */
public class DFS13DeviceAttributesMessage extends DFS13Message {

    // reference to data itself. Used on creating message when sending to POS
    private DeviceAttributesData _DAData;

    /**
     * Pad with space to ECR fixed length
     */
    private void padECRDataWithSpace() {
        // pad right with ' '
        int lenToPad = 32 - _DAData.ECRData.length();
        // ECRData is padded to 32 characters; if it is already longer than 32, lenToPad is
        // negative and this array allocation throws NegativeArraySizeException.
        char[] padding = new char[lenToPad];
        for (int i = 0; i < lenToPad; i++) {
            padding[i] = ' ';
        }
        String spaces = new String(padding);
        _DAData.ECRData = _DAData.ECRData.concat(spaces);
    }

    /**
     * Prepares device attributes data for pushing to POS terminal
     *
     * @param DAData - device attributes to send
     */
    public DFS13DeviceAttributesMessage(DeviceAttributesData DAData)
    {
        super(Message.Type.DFS_13_FRAME);
        _DAData = DAData;
        _cmd = 0x61;
        // Padding runs once at construction and modifies the caller's DeviceAttributesData object,
        // so later reads of ECRData see the padded value.
        padECRDataWithSpace();
    }
    
    /**
     * Format Device Attributes message to POS
     * @return - raw data to POS
     */
    @Override
    public byte[] getByteArray(){
        
        // cmd code + BBS + ECR + PW + DW + fixed byte + 2 flag fields + cutter support = 51
        byte[] data = new byte[51]; 
        
        // The command byte is written directly here, not taken from _cmd, so the two values must
        // be kept in step by hand.
        data[0] = 0x61;

        // BBS
        System.arraycopy(Conversions.charArr2ByteArr(_DAData.BBSData.toCharArray(), _DAData.BBSData.length()), 0, data, 1, _DAData.BBSData.length());
        
        // ECR (Cash register)
        System.arraycopy(Conversions.charArr2ByteArr(_DAData.ECRData.toCharArray(), _DAData.ECRData.length()), 0, data, 1 + _DAData.BBSData.length(), _DAData.ECRData.length());
        
        // PW (Printer Width)        
        String strTemp = "" + _DAData.PrinterWidth;
        // Single-digit widths get a leading zero, e.g. 8 becomes "08"; a width of 100 or more
        // yields three characters and shifts every later field.
        if(strTemp.length() == 1) strTemp = "0"+strTemp;
        // Conversion of an int never gives an empty string, so this fallback never applies.
        if(1 > strTemp.length()) strTemp = "00"; 
        // Field offsets depend on the actual BBS and ECR lengths, so the fixed 51-byte buffer only
        // fits when those strings have their expected lengths; longer strings overflow the
        // arraycopy.
        int fieldStartIndex = 1 + _DAData.BBSData.length() + _DAData.ECRData.length();
        System.arraycopy(Conversions.charArr2ByteArr(strTemp.toCharArray(), strTemp.length()), 0, data, fieldStartIndex, strTemp.length());
        fieldStartIndex += strTemp.length(); // next field
        
        // DW (Display Width)
        strTemp = "" + _DAData.DisplayWidth;
        if(strTemp.length() == 1) strTemp = "0"+strTemp;
        if(1 > strTemp.length()) strTemp = "00";
        System.arraycopy(Conversions.charArr2ByteArr(strTemp.toCharArray(), strTemp.length()), 0, data, fieldStartIndex, strTemp.length());
        fieldStartIndex += strTemp.length(); // next field
        
        // fixed value '2', followed by first flag field
        data[fieldStartIndex] = 50;
        data[fieldStartIndex+1] = 0;
        final byte C1 = 0x01;
        final byte C2 = 0x02;
        final byte C5 = 0x20;
        // Bit C1 is set when split display text is off, which is the inverse of the other flags.
        if (0 == _DAData.UseSplitDisplayText) {
            data[fieldStartIndex+1] |= C1;
        }
        if (1 == _DAData.AlwaysUseTotalAmountInExtendedLM) {
            data[fieldStartIndex+1] |= C2;
        }
        // Bit C5 is always set, whatever the settings are.
        data[fieldStartIndex+1] |= C5;
        
        // second flag field
        data[fieldStartIndex+2] = 0;
        final byte C6 = 0x01;
        final byte C7 = 0x02;
        final byte C8 = 0x04;
        final byte C9 = 0x08;
        final byte C10 = 0x10;
        final byte C11 = 0x20;
        final byte C12 = 0x40;
        // The cast is needed because 0x80 does not fit in a signed byte; the value stored is -128.
        final byte C13 = (byte)0x80;
        if (1 == _DAData.IndicateEotTransaction) {
            data[fieldStartIndex+2] |= C6;
        }
        // Bit C7 is always set, like C11 below.
        data[fieldStartIndex+2] |= C7;
        if (1 == _DAData.AutoGetCustomerInfo){
            data[fieldStartIndex+2] |= C8;
        }
        if (1 == _DAData.TerminalReady) {
            data[fieldStartIndex+2] |= C9;
        }
        if (1 == _DAData.UseDisplayTextID) {
           data[fieldStartIndex+2] |= C10; 
        }
        
        // always set
        data[fieldStartIndex+2] |= C11;
        
        if (1 == _DAData.UseExtendedLocalMode) {
            data[fieldStartIndex+2] |= C12; 
        }
        if (1 == _DAData.mPosReceipt) {
            data[fieldStartIndex+2] |= C13;
        }
        
        // Cutter support
        fieldStartIndex += 3; // next field
        // The cutter flag is ASCII '1' when supported and a space otherwise, not a binary flag.
        if (1 == _DAData.CutterSupport) {
            data[fieldStartIndex] = 0x31;
        } else {
            data[fieldStartIndex] = 0x20;
        }
        
        // Bytes after the cutter field stay zero unless BBS and ECR together are longer than 45
        // characters.
        return data;
    }
}
