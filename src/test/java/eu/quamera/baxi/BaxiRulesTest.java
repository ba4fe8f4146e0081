package eu.quamera.baxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import eu.quamera.baxi.client.*;
import eu.quamera.baxi.io.SocketIO;
import eu.quamera.baxi.protocols.dfs13.*;
import eu.quamera.baxi.protocols.dfs13.TLDParser.enType;
import eu.quamera.baxi.threadIO.GuiCommand;
import eu.quamera.baxi.threadIO.message.Message;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.terminal.StandInTerminal;

/** The rules the jobs rest on: frames, TLD fields, input validation, the controller's states, the terminal-ID lock. */
@RunWith(RobolectricTestRunner.class)
public class BaxiRulesTest {
	private static final String US = "\u001f", RS = "\u001e", FS = "\u001c";
	private BaxiRig r;

	@After
	public void tearDown() {
		if (r != null)
			r.closeQuietly();
		StandInTerminal.cardWaitMs = 500;
		StandInTerminal.defaultTerminalId = "80012345";
	}

	private static byte[] b(String s) {
		return s.getBytes(StandardCharsets.ISO_8859_1);
	}

	private static String s(byte[] b) {
		return b == null ? null : new String(b, StandardCharsets.ISO_8859_1);
	}

	private static DFS13Message parse(String frame) {
		return DFS13Message.createMessageFromITU(Message.Type.DFS_13_FRAME, b(frame), frame.length());
	}

	@Test
	public void framesAreBuiltAndParsed() {
		GuiCommand q = new GuiCommand(GuiCommand.enCommand.GUICMD_TRANSACTION);
		q.setOperID("0042");
		q.setType1(0x30);
		q.setAmount1(1250);
		q.setOptionalData("x");
		assertEquals("Q0" + "0042" + "0" + "00000001250" + "\u0000" + "00000000000" + "\u0000" + "00000000000" + FS + FS + FS + FS + FS + "x",
				s(new DFS13TransferAmountMessage(q).getByteArray()));
		GuiCommand adm = new GuiCommand(GuiCommand.enCommand.GUICMD_ADMINISTRATION);
		adm.setOperID("0001");
		adm.setAdminCode(0x3130);
		assertEquals("S" + "00000000000000000000" + "0001" + "10" + FS, s(new DFS13AdministrationMessage(adm).getByteArray()));
		DFS13SendDataMessage req = new DFS13SendDataMessage(TLDParser.buildGuiCmdSendDataFromTLD(enType.REQUEST, b("1002")));
		assertEquals("I19200000001002", s(req.getByteArray()));
		assertEquals(DFS13SendDataMessage.SendDataCode.TLD_REQUEST_FROM_ECR_TO_ITU, req.getSendDataCode());

		GuiCommand bib = new GuiCommand(GuiCommand.enCommand.GUICMD_BIB_TRANSACTION);
		bib.setBibData("B000042" + "Info one   "); // an EMV BiB without the optional info6
		bib.setBibAmount(500);
		byte[] bibFrame = new DFS13BibTransaction(bib).getByteArray();
		assertEquals(30, bibFrame.length);
		assertTrue(s(bibFrame).endsWith("Info one   "));

		Message lm = parse("D  04************0010;20260101120000;0;001;000001123456;000001;1250;0;;0;0;80012345");
		assertEquals(Message.UsrMsgType.LOCAL_MODE, lm.getUserMessageType());
		assertEquals(0, lm.getLMResult());
		assertEquals(4, lm.getLMIssuer());
		assertEquals("************0010", lm.getLMTruncatedPan());
		assertEquals(1250, lm.getLMTotalAmount());
		assertEquals(1, parse("D 0").getLMResult()); // accepted, accumulator not updated
		assertEquals(2, parse("D!0").getLMResult());
		Message text = parse("A0011;5;Insert card");
		assertEquals("Insert card", text.getDisplayText());
		assertEquals(5, text.getDisplayTextID());
		assertEquals("K\u00c6R", parse("A000K[R").getDisplayText()); // ISO 646 letters
		assertEquals("OK", parse("B  *OK").getPrintText());
		assertEquals(ControlCommand.EnCommand.UNKNOWN_TERMINAL_FRAME, ((ControlCommand) parse("Z")).getctrlCmd());

		DFS13SendDataMessage report = (DFS13SendDataMessage) parse("I0220000000" + "0001;00000001250");
		assertEquals(DFS13SendDataMessage.SendDataCode.REC_DATA_AMOUNTS, report.getSendDataCode());
		TLDDataObject info = TLDParser.parseDFS13SendDataMessage(report);
		assertEquals("INFO", info.getTldTypeAsString());
		assertEquals("4001" + US + "0016" + US + "0001;00000001250" + RS, s(info.getTldField()));
		TLDDataObject resp = TLDParser.parseDFS13SendDataMessage((DFS13SendDataMessage) parse("I1:20000000" + "1002" + US + "0002" + US + "42" + RS));
		assertEquals("RESP", resp.getTldTypeAsString());
	}

	@Test
	public void aHostThatHasClosedIsNotConnected() throws Exception {
		try (ServerSocket host = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			SocketIO link = new SocketIO(host.getLocalPort(), "127.0.0.1");
			assertTrue(link.connect());
			Socket peer = host.accept();
			assertTrue(link.isConnected());
			peer.close();
			Thread.sleep(100);
			assertFalse(link.isConnected());
			link.socketClose();
		}
	}

	@Test
	public void tldFieldsAreFoundValidatedAndBuilt() {
		byte[] stream = b("1002" + US + "0008" + US + "80012345" + RS + "1010" + US + "0008" + US + "17212345" + RS);
		assertEquals("17212345", s(TLDParser.getTLDTag(TLDParser.TLD_TAG_ITU_SERIAL_NO, stream)));
		assertNull(TLDParser.getTLDTag(TLDParser.TLD_TAG_SITE_ID, stream));
		assertNull(TLDParser.getTLDTag(TLDParser.TLD_TAG_TERMINAL_ID, b("1002" + US + "0008" + US + "8001234"))); // no RS
		// BaxiCtrl takes (data, tag) and hands them to TLDParser in its (tag, data) order
		assertEquals("80012345", s(new BaxiCtrl(RuntimeEnvironment.getApplication()).getTLDTag(stream, TLDParser.TLD_TAG_TERMINAL_ID)));

		assertTrue(TLDParser.validateTldField(enType.REQUEST, b("1002")));
		assertFalse(TLDParser.validateTldField(enType.COMMAND, b("1002"))); // a bare tag only asks
		assertTrue(TLDParser.validateTldField(enType.COMMAND, b("2001" + US + "0001" + US + "1" + RS)));
		assertFalse(TLDParser.validateTldField(enType.COMMAND, b("2001" + US + "0001" + US + "1" + US)));

		// the fixed field of a send data frame is 10 characters: code, then "20000000"
		assertEquals("0820000000", TLDParser.buildGuiCmdSendDataFromTLD(enType.REQUEST, TLDParser.TLD_TAG_ENC_CARD_NO).getData());
		assertEquals("0:20000000", TLDParser.buildGuiCmdSendDataFromTLD(enType.REQUEST, TLDParser.TLD_TAG_ENC_CARD_NO_AND_ISSUER).getData());
		assertEquals("1<20000000" + "2001" + US + "0001" + US + "1" + RS,
				TLDParser.buildGuiCmdSendDataFromTLD(enType.COMMAND, b("2001" + US + "0001" + US + "1" + RS)).getData());
		assertEquals(GuiCommand.enCommand.GUICMD_INVALID, TLDParser.buildGuiCmdSendDataFromTLD(enType.RESPONSE, b("1002")).getCmd());
	}

	@Test
	public void invalidCallsAreRejectedWithCodeAndText() throws Exception {
		r = new BaxiRig().settings("ip");
		r.assertReject(7103, "NOT ACTIVE", r.baxi.transferAmount(BaxiRig.purchase(100)));
		r.baxi.setTraceLevel(6);
		r.assertReject(7405, "PROPERTY_TRACE_LEVEL", r.baxi.open());
		r.baxi.setTraceLevel(0);
		r.baxi.setSerialDriver("usb");
		r.assertReject(7429, "PROPERTY_COMMUNICATION_DRIVER", r.baxi.open());
		r.baxi.setSerialDriver("ip");
		r.connect();

		TransferAmountArgs a = BaxiRig.purchase(100);
		a.setType1(256);
		r.assertReject(7503, "ARG_TRANSFER_AMOUNT_INVALID_TYPE", r.baxi.transferAmount(a));
		a = BaxiRig.purchase(100);
		a.setOperID("42");
		r.assertReject(7506, "ARG_INVALID_OPERID", r.baxi.transferAmount(a));
		a = BaxiRig.purchase(100);
		a.setPaymentConditionCode("A-1");
		r.assertReject(7512, "ARG_TRANSFER_AMOUNT_PCC_NOT_ALPHA_NUMERIC", r.baxi.transferAmount(a));
		AdministrationArgs adm = new AdministrationArgs();
		adm.AdmCode = 0x2000;
		adm.OperID = "0001";
		r.assertReject(7507, "ARG_INVALID_ADMIN_CODE", r.baxi.administration(adm));
		TransferCardDataArgs card = new TransferCardDataArgs();
		card.setTrackData("");
		r.assertReject(7502, "ARG_INVALID_TRACK_LENGTH", r.baxi.transferCardData(card));
		BiBAdministrationArgs bib = new BiBAdministrationArgs();
		bib.AdmCode = 0x3130;
		bib.OperID = "00001x";
		r.assertReject(7506, "ARG_INVALID_OPERID", r.baxi.biBAdministration(bib));
		SendTldArgs tld = new SendTldArgs();
		tld.setTldType("ASK");
		tld.setTldField(b("1002"));
		r.assertReject(7508, "ARG_TLD_UNKNOWN_TYPE", r.baxi.sendTLD(tld));
		tld.setTldType("CMD");
		r.assertReject(7509, "ARG_TLD_BAD_FIELD_VALUE", r.baxi.sendTLD(tld));
		tld.setTldType("RESP");
		tld.setTldField(b("2001" + US + "0001" + US + "1" + RS));
		r.assertReject(7510, "ARG_TLD_COULD_NOT_BUILD", r.baxi.sendTLD(tld));
		SendJsonArgs json = new SendJsonArgs();
		json.setJsonData("[1]");
		r.assertReject(7515, "ARG_JSON_BAD_FIELD_VALUE", r.baxi.sendJson(json));
	}

	@Test
	public void commandsAreTakenOnlyInTheirStates() throws Exception {
		StandInTerminal.cardWaitMs = 10000;
		r = new BaxiRig().open("ip");
		r.assertReject(7102, "ALREADY_OPEN", r.baxi.open());
		TransferCardDataArgs card = new TransferCardDataArgs();
		card.setTrackData(";4571999900000028=2512?");
		r.assertReject(7101, "UNABLE_TO_PROCESS", r.baxi.transferCardData(card)); // local mode: no purchase waits
		assertEquals(1, r.baxi.transferAmount(BaxiRig.purchase(1000)));
		r.await("Display Insert card"); // bank mode: only a cancel is taken
		AdministrationArgs adm = new AdministrationArgs();
		adm.OperID = "0001";
		adm.AdmCode = 0x3136;
		r.assertReject(7101, "UNABLE_TO_PROCESS", r.baxi.administration(adm));
		adm.AdmCode = 0x3132;
		assertEquals(1, r.baxi.administration(adm));
		r.await("Display Cancelled");
		r.await("LocalMode 2");
		r.close();
		r.assertReject(7103, "NOT ACTIVE", r.baxi.transferAmount(BaxiRig.purchase(1000)));
	}

	@Test
	public void terminalIdLockRefusesAChangedTerminal() throws Exception {
		String file = TamperingProtect.getTerminalSupervisionFileName(RuntimeEnvironment.getApplication());
		r = new BaxiRig().open("ip", "TidSupervision=1");
		r.close();
		assertEquals("80012345", Files.readAllLines(Paths.get(file)).get(0));

		StandInTerminal.defaultTerminalId = "80099999";
		r = new BaxiRig().open("ip", "TidSupervision=1");
		assertEquals(TamperingProtect.getbaxiLockedString(), Files.readAllLines(Paths.get(file)).get(0));
		r.assertReject(7101, "UNABLE_TO_PROCESS", r.baxi.transferAmount(BaxiRig.purchase(1000)));
		assertEquals("Display " + TamperingProtect.getRejectOnLockedBaxi(), r.await("Display"));
		r.await("Print " + TamperingProtect.getRejectOnLockedBaxi());
		r.await("Error 6006");
		r.await("Disconnected"); // error 6006 also drops the terminal
		r.closeQuietly();

		// the first terminal again and supervision off: still locked
		StandInTerminal.defaultTerminalId = "80012345";
		r = new BaxiRig().open("ip");
		r.assertReject(7101, "UNABLE_TO_PROCESS", r.baxi.transferAmount(BaxiRig.purchase(1000)));
		r.await("Error 6006");
	}
}
