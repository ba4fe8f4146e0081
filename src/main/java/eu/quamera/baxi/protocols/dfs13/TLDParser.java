package eu.quamera.baxi.protocols.dfs13;

import eu.quamera.baxi.log.NetsError;
import eu.quamera.baxi.threadIO.GuiCommand;
import eu.quamera.baxi.util.Conversions;

import java.io.UnsupportedEncodingException;



public class TLDParser {
public final static int MAX_LENGTH_TLD_DATA   = 10000;
  public final static byte    RS                = 0x1E;
  public final static byte    US                = 0x1F;
  public static enum enType{NOT_SET, REQUEST, RESPONSE, COMMAND, STATUS, INFO};
  public final static int     TLD_FIELD_MAX_LENGTH  = 1000;
  public final static int     TLD_FIELD_MIN_LENGTH  = 10;
  private static int          _fieldPosition        = 0;
  private static int          _currentTldTagValueLength     = 0;
  public static byte [] TLD_TAG_TEST_INFO               = {(byte)0x31, (byte)0x30, (byte)0x30, (byte)0x30};
  public static byte [] TLD_TAG_STATUS_INFO             = {(byte)0x31, (byte)0x30, (byte)0x30, (byte)0x31};
  public static byte [] TLD_TAG_TERMINAL_ID             = {(byte)0x31, (byte)0x30, (byte)0x30, (byte)0x32};
  public static byte [] TLD_TAG_SITE_ID                 = {(byte)0x31, (byte)0x30, (byte)0x30, (byte)0x33};
  public static byte [] TLD_TAG_TERMINAL_VERSION        = {(byte)0x31, (byte)0x30, (byte)0x30, (byte)0x34};
  public static byte [] TLD_TAG_SWC_VERSION             = {(byte)0x31, (byte)0x30, (byte)0x30, (byte)0x35};
  public static byte [] TLD_TAG_ITU_SERIAL_NO           = {(byte)0x31, (byte)0x30, (byte)0x31, (byte)0x30};
  public static byte [] TLD_TAG_ENC_CARD_NO             = {(byte)0x33, (byte)0x30, (byte)0x30, (byte)0x37};
  public static byte [] TLD_TAG_ENC_CARD_NO_AND_ISSUER  = {(byte)0x33, (byte)0x30, (byte)0x30, (byte)0x38};
  public static byte [] TLD_TAG_REPORTS_DATA_HEADER     = {(byte)0x34, (byte)0x30, (byte)0x30, (byte)0x30};
  public static byte [] TLD_TAG_RECONC_AMOUNTS          = {(byte)0x34, (byte)0x30, (byte)0x30, (byte)0x31};
  public static byte [] TLD_TAG_X_REPORT_AMOUNTS        = {(byte)0x34, (byte)0x30, (byte)0x30, (byte)0x32};
  public static byte [] TLD_TAG_Z_REPORT_AMOUNTS        = {(byte)0x34, (byte)0x30, (byte)0x30, (byte)0x33};
  public static byte [] TLD_TAG_INFO_FIELD              = {(byte)0x34, (byte)0x30, (byte)0x30, (byte)0x34};
  public static byte [] TLD_TAG_TOPUP_CODE_DATA         = {(byte)0x34, (byte)0x30, (byte)0x30, (byte)0x35};
  public static byte [] TLD_TAG_TERMINAL_REBOOT         = {(byte)0x31, (byte)0x30, (byte)0x31, (byte)0x36};

  
  public static boolean createTldFieldFromReceivedSendData(DFS13SendDataMessage givenDFS13SendDataMessage, byte[][] outTLDField, String[] outType){
    boolean returnValue = false;
    outType[0] = "INFO";
    outTLDField[0] = null;    
    byte[] sendDataBuffer = givenDFS13SendDataMessage.getDataFieldInSendDataBuffer();
    DFS13SendDataMessage.SendDataCode sendDataType = givenDFS13SendDataMessage.getSendDataCode();
    if(sendDataBuffer.length > 0) {
      switch(sendDataType){
      case TLD_RESPONSE_FROM_ITU_TO_ECR:
        outTLDField[0] =sendDataBuffer;
        outType[0] ="RESP";
        returnValue = true;
        break;
      case TLD_TERM_STAT_FROM_ITU_TO_ECR:
        outTLDField[0] =sendDataBuffer;
        outType[0] ="STATUS";
        returnValue = true;
        break;
       case REC_DATA_AMOUNTS:
         buildTLDField(TLD_TAG_RECONC_AMOUNTS, sendDataBuffer, outTLDField);
         returnValue = true;
        break;
       case REPORTS_DATA_HEADER:
         buildTLDField(TLD_TAG_REPORTS_DATA_HEADER, sendDataBuffer, outTLDField);
         returnValue = true;
        break;
       case X_REPORT_DATA_AMOUNTS:
         buildTLDField(TLD_TAG_X_REPORT_AMOUNTS, sendDataBuffer, outTLDField);
         returnValue = true;
        break;
       case Z_REPORT_DATA_AMOUNTS:
         buildTLDField(TLD_TAG_Z_REPORT_AMOUNTS, sendDataBuffer, outTLDField);
         returnValue = true;
       break;
       case TOPUP_DATA_FROM_ITU_TO_ECR:
         buildTLDField(TLD_TAG_TOPUP_CODE_DATA, sendDataBuffer, outTLDField);
         returnValue = true;
        break;
       case INFO_FIELD:
         buildTLDField(TLD_TAG_INFO_FIELD, sendDataBuffer, outTLDField);
         returnValue = true;
         break;
       case ENCR_CARD_NUM:
         outType[0] ="RESP";
         buildTLDField(TLD_TAG_ENC_CARD_NO, sendDataBuffer, outTLDField);
         returnValue = true;
        break;
       case ENCR_CARD_NUM_AND_ISSUER_ID:
         outType[0] ="RESP";
         buildTLDField(TLD_TAG_ENC_CARD_NO_AND_ISSUER, sendDataBuffer, outTLDField);
         returnValue = true;
        break;
        default:
            break;
      }
    }
    return returnValue;      
  }
  
  public static enType getTldTypeFromString(String tagTypeStr){
    enType retTldTld = enType.NOT_SET;
    if("REQ".equals(tagTypeStr)) retTldTld = enType.REQUEST;
    else if("RESP".equals(tagTypeStr)) retTldTld = enType.RESPONSE;
    else if("CMD".equals(tagTypeStr)) retTldTld = enType.COMMAND;
    else if("STATUS".equals(tagTypeStr)) retTldTld = enType.STATUS;
    else if("INFO".equals(tagTypeStr)) retTldTld = enType.INFO;
    return retTldTld;
  }
  
  static void buildTLDField(byte[] tag, byte[] data, byte[][] result){
    result[0] = null;
    if(tag.length == 4){
      byte[] byteLenBuffer = {0x30, 0x30, 0x30, 0x30};
      String lenWoPadding = Integer.toString(data.length);
      char[] charLen = {'0', '0', '0', '0'};
      for(int i=0; i < lenWoPadding.length(); i++)charLen[4-lenWoPadding.length() + i] = lenWoPadding.toCharArray()[i];
      byteLenBuffer = Conversions.charArr2ByteArr(charLen, byteLenBuffer.length);
      result[0] = new byte[tag.length + 1 + byteLenBuffer.length + 1 + data.length + 1];
      System.arraycopy(tag, 0, result[0], 0, tag.length);
      result[0][4] = US;
      System.arraycopy(byteLenBuffer, 0, result[0], 5, byteLenBuffer.length);
      result[0][9] = US;
      System.arraycopy(data, 0, result[0], 10, data.length);
      result[0][result[0].length-1] = RS;
    }else{
      NetsError.getInstance().fatal("TLDType unexp length");
    }
  }
  
  private static boolean isEqualByteArrays(byte[] a1, byte[] a2){
    boolean retVal = false;
    if(a1.length == a2.length){
      retVal = true;
      for(int i=0; retVal && i< a1.length; i++){
        if(a1[i] != a2[i])retVal = false;
      }
    }
    return retVal;
  }
  

  
  public static GuiCommand buildGuiCmdSendDataFromTLD(enType type, byte[] tldData){
    GuiCommand retCommand = new GuiCommand(GuiCommand.enCommand.GUICMD_SENDDATA);
    if(type==enType.REQUEST){
      if(isEqualByteArrays(tldData, TLD_TAG_ENC_CARD_NO)){
        retCommand.setData("0820000000");
      }else if(isEqualByteArrays(tldData, TLD_TAG_ENC_CARD_NO_AND_ISSUER)){
        retCommand.setData("0:20000000");
      }else {
        retCommand.setData("1920000000".concat(new String(Conversions.byteArr2CharArr(tldData, tldData.length))));
      }
    }else if(type==enType.COMMAND){
      retCommand.setData("1<20000000".concat(new String(Conversions.byteArr2CharArr(tldData, tldData.length))));
    }else{
      retCommand.setCmd(GuiCommand.enCommand.GUICMD_INVALID);
    }
    return retCommand;
  }


  public static boolean validateTldField(enType inOutType, byte[] tlsData){
    boolean returnValue = true;
    if(tlsData.length < 4 || (tlsData.length != 4 && tlsData.length < 11)){
      returnValue = false;
    }
    if(returnValue){
      for(int i=0; i < 4; i++){
        if(!isInRange(tlsData[i], 0x30, 0x39)) returnValue = false;
      }
    }
    if(returnValue){
      if(tlsData.length == 4){
        if(inOutType != enType.REQUEST){
          returnValue = false;
        }
      }else{
        if(tlsData[4] != US || tlsData[9] != US) returnValue = false;
        if(returnValue){
          for(int i=5; i < 9; i++){
            if(!isInRange(tlsData[i], 0x30, 0x39)) returnValue = false;
          }
        }
        if(returnValue){
          int tldDataLen = (tlsData.length - 11);
          if(tldDataLen < 0 || tldDataLen > MAX_LENGTH_TLD_DATA) returnValue = false; 
        }
        if(returnValue && tlsData[tlsData.length-1] != RS) returnValue = false;
      }
    }
    return returnValue;
  }
  
  private static boolean getNextTLDTag(byte[] tldStreamData, byte[] returnedTagData, byte[] returnedValueData){
    boolean returnValue = false;
    _currentTldTagValueLength = 0;
    boolean validTag = false;

    if(_fieldPosition < tldStreamData.length - 4  &&  tldStreamData[_fieldPosition + 4] == US){
      validTag = true;
      for(int i = 0; i< 4; i++){
        returnedTagData[i] = tldStreamData[_fieldPosition + i];
      }
      _fieldPosition= _fieldPosition + 5;
    }
    
    if(validTag){
      byte[] hexStringStreamBuffer = new byte[10];
      if(tldStreamData[_fieldPosition + 4] == US){
        for(int i = 0; i< 4; i++){
          hexStringStreamBuffer[i] = tldStreamData[_fieldPosition + i];
        }
        _fieldPosition= _fieldPosition + 5;
        String readValueString = new String(Conversions.byteArr2CharArr(hexStringStreamBuffer, 10)).replaceAll("\\u0000", "");
        try{
          _currentTldTagValueLength = Integer.parseInt(readValueString);
        }catch(RuntimeException rte){
          validTag = false;
        }
      }else{
        validTag = false;
      }
    }
    
    try{
      if(validTag){
        if(tldStreamData[_fieldPosition + _currentTldTagValueLength] == RS){
          for(int i = 0; i< _currentTldTagValueLength; i++){
            returnedValueData[i] = tldStreamData[_fieldPosition + i];
          }
          _fieldPosition= _fieldPosition + _currentTldTagValueLength + 1;
          returnValue = true;
        }      
      }
    }catch(ArrayIndexOutOfBoundsException e){
    }
    return returnValue;
  }

  public static byte[] getTLDTag(byte[] inputTldTag, byte[] inputTldStream){
    byte[] returnByteArr = null;
    byte[] tagBufferArr = new byte[4];
    byte[] dataBuffer = new byte[1024];
    _currentTldTagValueLength = 0;
    _fieldPosition = 0;
    while(getNextTLDTag(inputTldStream, tagBufferArr, dataBuffer)){
      boolean foundTag = true;
      for(int i = 0; i< 4  &&  foundTag; i++){
        if(inputTldTag[i] != tagBufferArr[i]) foundTag = false;
      }
      if(foundTag){ 
        returnByteArr = new byte[_currentTldTagValueLength];
        System.arraycopy(dataBuffer, 0, returnByteArr, 0, returnByteArr.length);
        break;
      }
    }
    return returnByteArr;
  }
  
  
  public static String getTLDReadable(byte[] tldData){
    String outStr = new String(Conversions.byteArr2CharArr(tldData, tldData.length));
    byte[] bytesUS = {US};
    byte[] bytesRS = {RS};
    try {
      String stringUS = new String(bytesUS, "UTF-8");
      String stringRS = new String(bytesRS, "UTF-8");
      outStr = outStr.replaceAll(stringUS, " ");
      outStr = outStr.replaceAll(stringRS, "\n");
    } catch (UnsupportedEncodingException e) {
    }
    return outStr;
  }
  
  
  
  public static TLDDataObject parseDFS13SendDataMessage(DFS13SendDataMessage inpuDataObj){
    TLDDataObject retObj = null;
    byte[][] tmpTldBuff = new byte[1][];
    tmpTldBuff[0] = null;
    String[] tmpTldType = new String[1];
    tmpTldType[0] = null;
    boolean foundTLD = createTldFieldFromReceivedSendData(inpuDataObj, tmpTldBuff, tmpTldType);
    byte[] foundTLDField = tmpTldBuff[0];
    String typeName = tmpTldType[0];
    if(foundTLD){
      retObj = new TLDDataObject(foundTLDField, typeName);
    }
    
    return retObj;
  }

  public static boolean isTerminalReboot(DFS13SendDataMessage givenDFS13SendDataMessage){
    TLDDataObject tlddata =parseDFS13SendDataMessage(givenDFS13SendDataMessage);
    boolean retForReboot = tlddata != null && TLDParser.getTLDTag(TLDParser.TLD_TAG_TERMINAL_REBOOT, tlddata.getTldField()) != null;
    return retForReboot;
  }
  
  
  private static boolean isInRange(byte value, int min, int max){
    int intVal = value & 0xFF;
    return intVal <= max  && intVal >= min;
  }

  
  public static boolean isBankModeSendDataTLDRequest(GuiCommand inboundCmd) {
    return ("1920000000".equals(inboundCmd.getData().substring(0, 10)) ||
        "1<20000000".equals(inboundCmd.getData().substring(0, 10))) &&
      (inboundCmd.getData().charAt(10) == '2' || inboundCmd.getData().charAt(10) == '3');
  }

}
