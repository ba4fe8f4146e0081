/*
 * Builds the outgoing frame for a bib transaction from the string that the GUI command carries.
 * The constructor fixes the command byte. getByteArray reads the first character of the bib data
 * to choose a layout, and the get helpers slice fixed-width fields out of the data into instance
 * fields. The frame is then packed as the command byte, the selector character, operID and an
 * 11-digit amount, followed by that layout's fields, in a byte array sized for the layout. In each
 * case the helpers must run before the packing, because the packing reads only the fields they
 * set.
 */
package eu.quamera.baxi.protocols.dfs13;

import eu.quamera.baxi.threadIO.GuiCommand;
import eu.quamera.baxi.threadIO.message.Message;
import eu.quamera.baxi.util.Conversions;

public class DFS13BibTransaction extends DFS13Message
{
	/**
	 * Widths of the fixed-width fields in the bib data. Every offset adds 7 to skip the selector
	 * at index 0 and the six operID characters at indices 1 to 6. INFO_4_LEN is only skipped over,
	 * except in case '7', where that block is read as kid.
	 */
	private static final int INFO_1_LEN = 11;
	
	private static final int INFO_2_LEN = 11;
	
	private static final int INFO_3_LEN = 11;
	
	private static final int INFO_4_LEN = 25;
	
	private static final int INFO_5_LEN = 4;
	
	private static final int INFO_6_LEN = 6;
	
	/**
	 * Slices of the bib data, filled by the get helpers during each getByteArray call and read
	 * back by the same call; kid is set only in case '7'.
	 */
	private String info1;
	private String info2;
	private String info3;
	private String info5;
	private String info6;
	private String kid;
	private String operID;
	

	
	/**
	 * Stores the command whose bib data and amount are encoded later; 0xAA becomes the first byte
	 * of every non-null frame that getByteArray returns.
	 */
	public DFS13BibTransaction(GuiCommand guiCmd)
	{
		super(Message.Type.DFS_13_FRAME);
		_GuiCmd = guiCmd;
		_cmd = (byte)0xAA;
	}
	
	@Override
	public byte[] getByteArray()
	{
		byte[] bibTransaction;
		// operID is read once for all cases; bib data shorter than 7 characters leaves it empty,
		// but an empty bib data string still throws at charAt(0) on the next line.
		getOperID();
		switch (_GuiCmd.getBibData().charAt(0))
		{
			case '1':
				//Bib I/O
				getInfo1();
				getInfo2();
				// In this layout info3 follows info2 directly at index 29, and info5 and info6
				// follow at indices 40 and 44, with no 25-character block between them.
				getInfo3(INFO_1_LEN+INFO_2_LEN+7);
				getInfo5(INFO_1_LEN+INFO_2_LEN+INFO_3_LEN+7);
				getInfo6(INFO_1_LEN+INFO_2_LEN+INFO_3_LEN+INFO_5_LEN+7);
				boolean i6isEmpty = true;
				// info6 counts as present only when its six characters exist and are not all
				// spaces; a blank value is left out of the frame instead of being sent as spaces.
				if(info6 != null && !"      ".equals(info6))
				i6isEmpty = false;
				// 55 = 1 command byte + 1 selector + 6 operID + 11 amount + 11 info1 + 10 info2 +
				// 10 info3 + 4 info5 + 1 separator; a present info6 adds 6, giving 61.
				int bibArrayLen = i6isEmpty ? 55 : 61;

				byte[] bibBuffer = new byte[bibArrayLen];
				int pos = 0;
				bibBuffer[pos++] = _cmd;
				bibBuffer[pos++] = '1';
				System.arraycopy(Conversions.charArr2ByteArr(operID.toCharArray(), operID.length()), 0, bibBuffer, pos, operID.length());
				pos += operID.length();
				String amountStr = getAmountString(_GuiCmd.getBibAmount());
				System.arraycopy(Conversions.charArr2ByteArr(amountStr.toCharArray(), amountStr.length()), 0, bibBuffer, pos, amountStr.length());
				pos += amountStr.length();
				System.arraycopy(Conversions.charArr2ByteArr(info1.toCharArray(), info1.length()), 0, bibBuffer, pos, info1.length());
				pos += info1.length();
				// Only the first 10 of the 11 characters of info2 are copied, and the same holds
				// for info3, which matches the 10-byte terms in the size.
				System.arraycopy(Conversions.charArr2ByteArr(info2.toCharArray(), info2.length()-1), 0, bibBuffer, pos, info2.length()-1);
				pos+= info2.length() -1 ;
				System.arraycopy(Conversions.charArr2ByteArr(info3.toCharArray(), info3.length()-1), 0, bibBuffer, pos, info3.length()-1);
				pos+= info3.length()-1;
				System.arraycopy(Conversions.charArr2ByteArr(info5.toCharArray(), info5.length()), 0, bibBuffer, pos, info5.length());
				pos+= info5.length();
				// Byte 28 is the ASCII file separator, written between info5 and the optional
				// info6.
				bibBuffer[pos++] =  28;
				if(!i6isEmpty){
				System.arraycopy(Conversions.charArr2ByteArr(info6.toCharArray(), info6.length()), 0, bibBuffer, pos, info6.length());
				pos+=info6.length();
				}
				bibTransaction = bibBuffer;
				break;
			case '2':
				//CDC I/O
				getInfo1();
				getInfo2();
				getInfo3(INFO_1_LEN+INFO_2_LEN+7);
				// arDetails and arFees are two 6-character slices at indices 40 to 45 and 46 to
				// 51, inside the 25-character block that comes before info5 at index 65.
				String arDetails = _GuiCmd.getBibData().substring((INFO_1_LEN + INFO_2_LEN + INFO_3_LEN +7), (INFO_1_LEN+INFO_2_LEN+INFO_3_LEN +13));
				String arFees = _GuiCmd.getBibData().substring((INFO_1_LEN + INFO_2_LEN +INFO_3_LEN +13), (INFO_1_LEN+INFO_2_LEN+INFO_3_LEN+19));
				getInfo5(INFO_1_LEN +INFO_2_LEN + INFO_3_LEN +INFO_4_LEN + 7);
				getInfo6(INFO_1_LEN+INFO_2_LEN+INFO_3_LEN+INFO_4_LEN+ INFO_5_LEN + 7);
				boolean i6isEmpty1 = true;
				if(info6 != null && !"      ".equals(info6))
				i6isEmpty1 = false;
				// 66 = 1 + 1 + 6 + 11 amount + 10 info1 + 10 info2 + 11 info3 + 6 arDetails + 6
				// arFees + 4 info5, with no separator byte; info6 adds 6, giving 72.
				int bibArrayLen1 = i6isEmpty1 ? 66 : 72;
				int pos1 = 0;
				byte[] bibBuffer1 = new byte[bibArrayLen1];
				bibBuffer1[pos1++] = _cmd;
				bibBuffer1[pos1++] = '2';
				System.arraycopy(Conversions.charArr2ByteArr(operID.toCharArray(), operID.length()), 0, bibBuffer1, pos1, operID.length());
				pos1 += operID.length();
				String amountStr1 = getAmountString(_GuiCmd.getBibAmount());
				System.arraycopy(Conversions.charArr2ByteArr(amountStr1.toCharArray(), amountStr1.length()), 0, bibBuffer1, pos1, amountStr1.length());
				pos1 += amountStr1.length();
				// Unlike case '1', here info1 and info2 lose their last character and info3 is
				// copied whole; arraycopy copies only length-1 bytes even though the whole string
				// is converted.
				System.arraycopy(Conversions.charArr2ByteArr(info1.toCharArray(), info1.length()), 0, bibBuffer1, pos1, info1.length()-1);
				pos1 += info1.length()-1;
				System.arraycopy(Conversions.charArr2ByteArr(info2.toCharArray(), info2.length()), 0, bibBuffer1, pos1, info2.length()-1);
				pos1+=info2.length()-1;
				System.arraycopy(Conversions.charArr2ByteArr(info3.toCharArray(), info3.length()), 0, bibBuffer1, pos1, info3.length());
				pos1+= info3.length();
				System.arraycopy(Conversions.charArr2ByteArr(arDetails.toCharArray(), arDetails.length()), 0, bibBuffer1, pos1, arDetails.length());
				pos1+=arDetails.length();
				System.arraycopy(Conversions.charArr2ByteArr(arFees.toCharArray(), arFees.length()), 0, bibBuffer1, pos1, arFees.length());
				pos1+= arFees.length();
				System.arraycopy(Conversions.charArr2ByteArr(info5.toCharArray(), info5.length()), 0, bibBuffer1, pos1, info5.length());
				pos1+= info5.length();
				if(!i6isEmpty1){
				System.arraycopy(Conversions.charArr2ByteArr(info6.toCharArray(), info6.length()), 0, bibBuffer1, pos1, info6.length());
				pos1+=info6.length();
				}
				bibTransaction = bibBuffer1;
				break;
			case '3':
				//RS-232
				getInfo1();
				getInfo2();
				// In this layout info6 sits right after info2 at index 29, with no info3 or info5.
				getInfo6(INFO_1_LEN+INFO_2_LEN + 7);
				// An all-space info1 is treated as absent and left out of the frame.
				boolean i1isEmpty = "           ".equals(info1);
			
				// Reuses the i6isEmpty declared under case '1'; all switch cases share one scope,
				// so it is assigned here before it is read.
				i6isEmpty = true;
				if(info6 != null && !"      ".equals(info6))
				i6isEmpty = false;
				// The base is 30 = 1 + 1 + 6 + 11 amount + 11 info2, plus a separator that is
				// always written; info1 adds 11 and info6 adds 6, giving 31, 37, 42 or 48.
				int bibArrayLen2 = i6isEmpty ? (i1isEmpty ?31 : 42) : (i1isEmpty ? 37 : 48);

				byte[] bibBuffer2 = new byte[bibArrayLen2];
				int pos2 = 0;
				bibBuffer2[pos2++] = _cmd;
				bibBuffer2[pos2++] = '3';
				System.arraycopy(Conversions.charArr2ByteArr(operID.toCharArray(), operID.length()), 0, bibBuffer2, pos2, operID.length());
				pos2 += operID.length();
				String amountStr2 = getAmountString(_GuiCmd.getBibAmount());
				System.arraycopy(Conversions.charArr2ByteArr(amountStr2.toCharArray(), amountStr2.length()), 0, bibBuffer2, pos2, amountStr2.length());
				pos2 += amountStr2.length();
				// info2 is copied whole and goes before info1 in this frame.
				System.arraycopy(Conversions.charArr2ByteArr(info2.toCharArray(), info2.length()), 0, bibBuffer2, pos2, info2.length());
				pos2+=info2.length();
				if(i1isEmpty)
				{
					if(!i6isEmpty)
					{
						bibBuffer2[pos2] = 28;
						pos2+=1;
						System.arraycopy(Conversions.charArr2ByteArr(info6.toCharArray(), info6.length()), 0, bibBuffer2, pos2, info6.length());
						pos2+=info6.length();
						
					}
					else
					{
						// The separator is the last byte of the buffer here, so pos2 needs no
						// advance.
						bibBuffer2[pos2] = 28;
					}
				}
				else
				{
					// With info1 present, the separator follows it, so in both branches info6
					// comes after the separator.
					System.arraycopy(Conversions.charArr2ByteArr(info1.toCharArray(), info1.length()), 0, bibBuffer2, pos2, info1.length());
					pos2+=info1.length();
					bibBuffer2[pos2] = 28;
					pos2+=1;
					if(!i6isEmpty)
					{
						System.arraycopy(Conversions.charArr2ByteArr(info6.toCharArray(), info6.length()), 0, bibBuffer2, pos2, info6.length());
						pos2+=info6.length();
					}
				}
				bibTransaction = bibBuffer2;
				break;
			case '4':
				//Stand Alone Mode
				getInfo1();
				getInfo2();
				getInfo6(INFO_1_LEN+INFO_2_LEN + 7);
				i6isEmpty = true;
				if(info6 != null && !"      ".equals(info6))
				i6isEmpty = false;
				// 31 = 1 + 1 + 6 + 11 amount + 1 flag byte + 11 info2, and info6 adds 6; info1
				// itself is never copied in this layout.
				int bibArrayLen3 = i6isEmpty ? 31 : 37;

				byte[] bibBuffer3 = new byte[bibArrayLen3];
				int pos3 = 0;
				bibBuffer3[pos3++] = _cmd;
				bibBuffer3[pos3++] = '4';
				System.arraycopy(Conversions.charArr2ByteArr(operID.toCharArray(), operID.length()), 0, bibBuffer3, pos3, operID.length());
				pos3 += operID.length();
				String amountStr3 = getAmountString(_GuiCmd.getBibAmount());
				System.arraycopy(Conversions.charArr2ByteArr(amountStr3.toCharArray(), amountStr3.length()), 0, bibBuffer3, pos3, amountStr3.length());
				pos3 += amountStr3.length();
				// info1 is reduced to one flag character: '1' (0x31) only when it is eleven zeros,
				// and '0' (0x30) both when it is blank and for any other value.
				if("           ".equals(info1))
				{
					bibBuffer3[pos3] = 0x30;
					pos3+=1;
				}
				else if("00000000000".equals(info1))
				{
					bibBuffer3[pos3] = 0x31;
					pos3+=1;
				}
				else
				{
					bibBuffer3[pos3] = 0x30;
					pos3+=1;
				}
				System.arraycopy(Conversions.charArr2ByteArr(info2.toCharArray(), info2.length()), 0, bibBuffer3, pos3, info2.length());
				pos3+=info2.length();
				if(!i6isEmpty){
				System.arraycopy(Conversions.charArr2ByteArr(info6.toCharArray(), info6.length()), 0, bibBuffer3, pos3, info6.length());
				pos3+=info6.length();
				}
				bibTransaction = bibBuffer3;
				break;
			case '5':
				//End Of Day
				getInfo1();
				boolean info1IsEmpty = "           ".equals(info1);
				// The frame holds only the command byte, selector and operID, 8 bytes with no
				// amount; a non-blank info1 adds 11, giving 19.
				int bibArrayLen4 = 8;
				if(!info1IsEmpty)
				bibArrayLen4 = 19;
				byte[] bibBuffer4 = new byte[bibArrayLen4];
				int pos4 = 0;
				bibBuffer4[pos4++] = _cmd;
				bibBuffer4[pos4++] = '5';
				System.arraycopy(Conversions.charArr2ByteArr(operID.toCharArray(), operID.length()), 0, bibBuffer4, pos4, operID.length());
				pos4+= operID.length();
				if(!info1IsEmpty)
				{
					System.arraycopy(Conversions.charArr2ByteArr(info1.toCharArray(), info1.length()), 0, bibBuffer4, pos4, info1.length());
					pos4+=info1.length();
				}
				bibTransaction = bibBuffer4;
				break;
			case '7':
				//CDC Sale
				getInfo1();
				getInfo2();
				getInfo3(INFO_1_LEN+INFO_2_LEN+7);
				// kid is the whole 25-character block at indices 40 to 64, and info5 follows it at
				// index 65.
				kid = _GuiCmd.getBibData().substring((INFO_1_LEN + INFO_2_LEN +INFO_3_LEN +7), (INFO_1_LEN+INFO_2_LEN+INFO_3_LEN+INFO_4_LEN +7));
				getInfo5(INFO_1_LEN+INFO_2_LEN+INFO_3_LEN+INFO_4_LEN + 7);
				// 80 = 1 + 1 + 6 + 11 amount + 11 info1 + 10 info2 + 10 info3 + 4 info5 + 25 kid +
				// 1 separator; the size is fixed because this layout has no optional info6.
				byte[] bibBuffer5 = new byte[80];
				int pos5 = 0;
				bibBuffer5[pos5++] = _cmd;
				bibBuffer5[pos5++] = '7';
				System.arraycopy(Conversions.charArr2ByteArr(operID.toCharArray(), operID.length()), 0, bibBuffer5, pos5, operID.length());
				pos5 += operID.length();
				String amountStr5 = getAmountString(_GuiCmd.getBibAmount());
				System.arraycopy(Conversions.charArr2ByteArr(amountStr5.toCharArray(), amountStr5.length()), 0, bibBuffer5, pos5, amountStr5.length());
				pos5 += amountStr5.length();
				System.arraycopy(Conversions.charArr2ByteArr(info1.toCharArray(), info1.length()), 0, bibBuffer5, pos5, info1.length());
				pos5 += info1.length();
				System.arraycopy(Conversions.charArr2ByteArr(info2.toCharArray(), info2.length()-1), 0, bibBuffer5, pos5, info2.length()-1);
				pos5+= info2.length() -1 ;
				System.arraycopy(Conversions.charArr2ByteArr(info3.toCharArray(), info3.length()-1), 0, bibBuffer5, pos5, info3.length()-1);
				pos5+= info3.length()-1;
				System.arraycopy(Conversions.charArr2ByteArr(info5.toCharArray(), info5.length()), 0, bibBuffer5, pos5, info5.length());
				pos5+= info5.length();
				System.arraycopy(Conversions.charArr2ByteArr(kid.toCharArray(), kid.length()), 0, bibBuffer5, pos5, kid.length());
				pos5+= kid.length();
				// Here the separator ends the frame after kid instead of coming before an optional
				// field.
				bibBuffer5[pos5] = 28;
				bibTransaction = bibBuffer5;
				break;
			case '8':
				//CDC I/O with ASA Venda
				getInfo1();
				getInfo2();
				getInfo3(INFO_1_LEN+INFO_2_LEN+7);
				
				// As in case '1', info5 sits directly after info3 at index 40 and info6 at index
				// 44.
				getInfo5(INFO_1_LEN+INFO_2_LEN+INFO_3_LEN+7);
				getInfo6(INFO_1_LEN+INFO_2_LEN+INFO_3_LEN+INFO_5_LEN+7);
				boolean i6isEmpty2 = true;
				if(info6 != null && !"      ".equals(info6))
				i6isEmpty2 = false;
				// 52 = 1 + 1 + 6 + 11 amount + 11 info1 + 4 info5 + 10 info2 + 8 info3, with no
				// separator; info6 adds 6, giving 58.
				int bibArrayLen7 = i6isEmpty2 ? 52 : 58;

				byte[] bibBuffer7 = new byte[bibArrayLen7];
				int pos7 = 0;
				bibBuffer7[pos7++] = _cmd;
				bibBuffer7[pos7++] = '8';
				System.arraycopy(Conversions.charArr2ByteArr(operID.toCharArray(), operID.length()), 0, bibBuffer7, pos7, operID.length());
				pos7 += operID.length();
				String amountStr7 = getAmountString(_GuiCmd.getBibAmount());
				System.arraycopy(Conversions.charArr2ByteArr(amountStr7.toCharArray(), amountStr7.length()), 0, bibBuffer7, pos7, amountStr7.length());
				pos7 += amountStr7.length();
				System.arraycopy(Conversions.charArr2ByteArr(info1.toCharArray(), info1.length()), 0, bibBuffer7, pos7, info1.length());
				pos7 += info1.length();
				// info5 is placed before info2 in this frame, although in the bib data it comes
				// after info3.
				System.arraycopy(Conversions.charArr2ByteArr(info5.toCharArray(), info5.length()), 0, bibBuffer7, pos7, info5.length());
				pos7+= info5.length();
				System.arraycopy(Conversions.charArr2ByteArr(info2.toCharArray(), info2.length()-1), 0, bibBuffer7, pos7, info2.length()-1);
				pos7+= info2.length()-1;
				// Only the first 8 characters of info3 are copied.
				System.arraycopy(Conversions.charArr2ByteArr(info3.toCharArray(), info3.length() -3), 0, bibBuffer7, pos7, info3.length()-3);
				pos7+= info3.length() -3;
				if(!i6isEmpty2)
				{
				System.arraycopy(Conversions.charArr2ByteArr(info6.toCharArray(), info6.length()), 0, bibBuffer7, pos7, info6.length());
				pos7+= info6.length();
				}
				
				bibTransaction = bibBuffer7;
				break;
			case '9':
				//Read ROM Version
				getInfo1();
				// 28 = 1 + 1 + 6 + 11 amount + 9, the first 9 characters of info1.
				byte[] bibBuffer9 = new byte[28];
				int pos9 = 0;
				bibBuffer9[pos9++] = _cmd;
				bibBuffer9[pos9++] = '9';
				System.arraycopy(Conversions.charArr2ByteArr(operID.toCharArray(), operID.length()), 0, bibBuffer9, pos9, operID.length());
				pos9+= operID.length();
				String amountStr9 = getAmountString(_GuiCmd.getBibAmount());
				System.arraycopy(Conversions.charArr2ByteArr(amountStr9.toCharArray(), amountStr9.length()), 0, bibBuffer9, pos9, amountStr9.length());
				pos9 += amountStr9.length();
				System.arraycopy(Conversions.charArr2ByteArr(info1.toCharArray(), info1.length()-2), 0, bibBuffer9, pos9, info1.length()-2);
				pos9+=info1.length()-2;
				bibTransaction = bibBuffer9;
				break;
			case('@'):
				//CDC Balance
				getInfo1();
				getInfo2();
				// info5 follows info2 directly at index 29 in this layout.
				getInfo5(INFO_1_LEN+INFO_2_LEN+7);
				// 44 = 1 + 1 + 6 + 11 amount + 11 info1 + 4 info5 + 10 info2, with info5 placed
				// before info2.
				int bibArrayLen10 = 44;

				byte[] bibBuffer10 = new byte[bibArrayLen10];
				int pos10 = 0;
				bibBuffer10[pos10++] = _cmd;
				bibBuffer10[pos10++] = '@';
				System.arraycopy(Conversions.charArr2ByteArr(operID.toCharArray(), operID.length()), 0, bibBuffer10, pos10, operID.length());
				pos10 += operID.length();
				String amountStr10 = getAmountString(_GuiCmd.getBibAmount());
				System.arraycopy(Conversions.charArr2ByteArr(amountStr10.toCharArray(), amountStr10.length()), 0, bibBuffer10, pos10, amountStr10.length());
				pos10 += amountStr10.length();
				System.arraycopy(Conversions.charArr2ByteArr(info1.toCharArray(), info1.length()), 0, bibBuffer10, pos10, info1.length());
				pos10 += info1.length();
				System.arraycopy(Conversions.charArr2ByteArr(info5.toCharArray(), info5.length()), 0, bibBuffer10, pos10, info5.length());
				pos10+= info5.length();
				System.arraycopy(Conversions.charArr2ByteArr(info2.toCharArray(), info2.length()-1), 0, bibBuffer10, pos10, info2.length()-1);
				pos10+= info2.length()-1;
				bibTransaction = bibBuffer10;
				break;
			case('A'):
				//CDC Total
				byte[] bibBuffer11 = new byte[19];
				int pos11 = 0;
				bibBuffer11[pos11++] = _cmd;
				bibBuffer11[pos11++] = 'A';
				System.arraycopy(Conversions.charArr2ByteArr(operID.toCharArray(), operID.length()), 0, bibBuffer11, pos11, operID.length());
				pos11 += operID.length();
				String amountStr11 = getAmountString(_GuiCmd.getBibAmount());
				System.arraycopy(Conversions.charArr2ByteArr(amountStr11.toCharArray(), amountStr11.length()), 0, bibBuffer11, pos11, amountStr11.length());
				pos11 += amountStr11.length();
				bibTransaction = bibBuffer11;
				break;
			case('B'):
				//EMV Transaction
			case('C'):
				//Contactless EMV Transaction
				getInfo1();
				// info6 is read at index 69, after the full-width positions of info1 through
				// info5, though info1 is the only one of those that is copied.
				getInfo6(INFO_1_LEN + INFO_2_LEN + INFO_3_LEN + INFO_4_LEN + INFO_5_LEN + 7);
				
				boolean i6isEmpty6 = true;
				if(info6 != null && !"      ".equals(info6))
				i6isEmpty6 = false;
				// 30 = 1 + 1 + 6 + 11 amount + 11 info1; info6 adds 6, giving 36.
				int bibArrayLen12 = i6isEmpty6 ? 30 : 36;
				
				byte[] bibBuffer12 = new byte[bibArrayLen12];
				int pos12 = 0;
				bibBuffer12[pos12++] = _cmd;
				// The selector byte is taken from the bib data, so 'B' and 'C' share this code and
				// their frames differ only in that byte.
				bibBuffer12[pos12++] = (byte)_GuiCmd.getBibData().charAt(0);
				System.arraycopy(Conversions.charArr2ByteArr(operID.toCharArray(), operID.length()), 0, bibBuffer12, pos12, operID.length());
				pos12 += operID.length();
				String amountStr12 = getAmountString(_GuiCmd.getBibAmount());
				System.arraycopy(Conversions.charArr2ByteArr(amountStr12.toCharArray(), amountStr12.length()), 0, bibBuffer12, pos12, amountStr12.length());
				pos12 += amountStr12.length();
				System.arraycopy(Conversions.charArr2ByteArr(info1.toCharArray(), info1.length()), 0, bibBuffer12, pos12, info1.length());
				pos12+= info1.length();
				if(!i6isEmpty6){
				System.arraycopy(Conversions.charArr2ByteArr(info6.toCharArray(), info6.length()), 0, bibBuffer12, pos12, info6.length());
				pos12+=info6.length();
				}
				bibTransaction =  bibBuffer12;
				break;
			case('D'):
				//EMV Cashier Opearation
				getInfo1();
				getInfo2();
				getInfo6(INFO_1_LEN+INFO_2_LEN + 7);
				// Reuses i1isEmpty from case '3' and i6isEmpty6 from case 'B', assigning both
				// before they are read. The layout, sizes and separator placement match case '3',
				// with 'D' as the selector.
				i1isEmpty = "           ".equals(info1);
				i6isEmpty6 = true;
				if(info6 != null && !"      ".equals(info6))
				i6isEmpty6 = false;
				int bibArrayLen6 = i6isEmpty6 ? (i1isEmpty ?31 : 42) : (i1isEmpty ? 37 : 48);
				
				byte[] bibBuffer6 = new byte[bibArrayLen6];
				int pos6 = 0;
				bibBuffer6[pos6++] = _cmd;
				bibBuffer6[pos6++] = 'D';
				System.arraycopy(Conversions.charArr2ByteArr(operID.toCharArray(), operID.length()), 0, bibBuffer6, pos6, operID.length());
				pos6 += operID.length();
				String amountStr6 = getAmountString(_GuiCmd.getBibAmount());
				System.arraycopy(Conversions.charArr2ByteArr(amountStr6.toCharArray(), amountStr6.length()), 0, bibBuffer6, pos6, amountStr6.length());
				pos6 += amountStr6.length();
				System.arraycopy(Conversions.charArr2ByteArr(info2.toCharArray(), info2.length()), 0, bibBuffer6, pos6, info2.length());
				pos6+=info2.length();
				if(i1isEmpty)
				{
					if(!i6isEmpty6)
					{
						bibBuffer6[pos6] = 28;
						pos6+=1;
						System.arraycopy(Conversions.charArr2ByteArr(info6.toCharArray(), info6.length()), 0, bibBuffer6, pos6, info6.length());
						pos6+=info6.length();
					}
					else
					{
						bibBuffer6[pos6] = 28;
					}
				}
				else
				{
					System.arraycopy(Conversions.charArr2ByteArr(info1.toCharArray(), info1.length()), 0, bibBuffer6, pos6, info1.length());
					pos6+=info1.length();
					bibBuffer6[pos6] = 28;
					pos6+=1;
					if(!i6isEmpty6)
					{
						System.arraycopy(Conversions.charArr2ByteArr(info6.toCharArray(), info6.length()), 0, bibBuffer6, pos6, info6.length());
						pos6+=info6.length();
					}
				}	
				bibTransaction = bibBuffer6;
				break;	
				// Any other selector character produces no frame, so callers receive null.
				default:
					return null;
		}
		return bibTransaction;
	}
	
	/**
	 * Reads the six characters at indices 1 to 6; data shorter than 7 characters gives an empty
	 * operID instead of an exception.
	 */
	private void getOperID()
	{
		try
	{
		operID = _GuiCmd.getBibData().substring(1, 7);
	}
	catch(StringIndexOutOfBoundsException exc)
	{
		operID = "";
	}
	}

	/**
	 * Left-pads the decimal form of amount with zeros to 11 characters, so 1234 gives
	 * "00000001234". An int has at most 10 digits, or 11 with a minus sign, so charAmount never
	 * goes below zero and the result is always 11 characters. A negative value keeps its sign
	 * after the zeros, so -5 gives "000000000-5".
	 */
	private String getAmountString(int amount)
	{
		
		int charAmount = 11 - Integer.toString(amount).length();
		char[] charArr = new char[charAmount];
		
		for (int i = 0; i <charArr.length; i++)
		{
			charArr[i] = '0';
		}
		String amtStr = new String(charArr) + amount;

		return amtStr;
	}
	
	/**
	 * Reads info1 from indices 7 to 17; data shorter than 18 characters gives an empty info1.
	 */
	private void getInfo1()
	{
		try
		{
		info1 = _GuiCmd.getBibData().substring(7, INFO_1_LEN+7);
		}
		catch(StringIndexOutOfBoundsException exc)
		{
			info1 = "";
		}
	}
	
	/**
	 * Reads info2 from the fixed indices 18 to 28, unlike info3, info5 and info6, whose offsets
	 * depend on the layout.
	 */
	private void getInfo2()
	{
		try
		{
		info2 = _GuiCmd.getBibData().substring(INFO_1_LEN+7, (INFO_1_LEN + INFO_2_LEN + 7));
		}
		catch(StringIndexOutOfBoundsException exc)
		{
			info2 = "";
		}
	}
	
	/**
	 * Reads INFO_3_LEN characters starting at the index the case passes in; data too short for
	 * that range gives an empty info3.
	 */
	private void getInfo3(int offSet)
	{
		try
		{
		info3 = _GuiCmd.getBibData().substring(offSet, (offSet + INFO_3_LEN));
		}
		catch(StringIndexOutOfBoundsException exc)
		{
			info3 = "";
		}
	}
	
	/**
	 * Reads four characters starting at the index the case passes in, which varies from 29 to 65
	 * across layouts; data too short for that range gives an empty info5.
	 */
	private void getInfo5(int offSet)
	{
		try
		{
		info5 = _GuiCmd.getBibData().substring(offSet, (offSet + INFO_5_LEN));
		}
		catch(StringIndexOutOfBoundsException exc)
		{
			info5 = "";
		}
	}
	
	/**
	 * Absent data gives null, which the six-space checks treat as empty, so the size without
	 * info6 is used.
	 */
	private void getInfo6(int offSet)
	{
		try
		{
		info6 = _GuiCmd.getBibData().substring(offSet, (offSet + INFO_6_LEN));
		}
		catch(StringIndexOutOfBoundsException exc)
		{
			info6 = null;
		}
	}

}
