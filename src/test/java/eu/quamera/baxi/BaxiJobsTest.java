/*
 * Runs each BaxiCtrl job end to end through a BaxiRig talking to StandInTerminal. A test opens the
 * rig with a driver and settings, calls one BaxiCtrl method, then awaits the terminal's events in
 * the order they arrive, reading the last awaited event's args from r.got to check its fields.
 * tearDown shares two things with every test: the rig in r, which it closes, and the static
 * StandInTerminal.cardWaitMs, which it resets. Amounts are in hundredths, so purchase(1250) prints
 * as 12.50.
 */
package eu.quamera.baxi;

import static eu.quamera.baxi.protocols.dfs13.TLDParser.getTLDTag;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import eu.quamera.baxi.client.*;
import eu.quamera.baxi.protocols.dfs13.TLDParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.terminal.StandInTerminal;

/** Each job of BaxiCtrl, as an ECR runs it, against the stand-in terminal. */
@RunWith(RobolectricTestRunner.class)
public class BaxiJobsTest {
	private BaxiRig r;

	@After
	public void tearDown() {
		if (r != null)
			r.closeQuietly();
		// cardWaitMs is static, so the 10000 set by cardDataCompletesTheWaitingPurchase would
		// otherwise carry into later tests.
		StandInTerminal.cardWaitMs = 500;
	}

	@Test
	public void settingsAreReadFromBaxiPropertiesAndWrittenBack() throws Exception {
		r = new BaxiRig().settings("ip", "PrinterWidth=32");
		assertEquals("ip", r.baxi.getSerialDriver());
		assertEquals(r.port, r.baxi.getSocketListenerPort());
		assertEquals(32, r.baxi.getPrinterWidth());
		assertEquals(9670, r.baxi.getHostPort()); // not in the file: the default
		r.baxi.setPrinterWidth(40);
		r.baxi.writePropertiesToFile();
		// The written file is read back raw to check that writePropertiesToFile keeps the file's
		// own layout.
		File properties = new File(r.app.getExternalFilesDir(null), "baxi.properties");
		String file = new String(Files.readAllBytes(properties.toPath()), StandardCharsets.ISO_8859_1);
		// The comment line, the key order and the CRLF line ends all survive the write.
		assertTrue(file, file.startsWith("# ECR test settings\r\nSerialDriver=ip\r\n"));
		// Only the changed key is rewritten; HostPort is absent from the file, so it is not added
		// even though getHostPort returned its default.
		assertTrue(file, file.contains("\r\nPrinterWidth=40\r\n") && !file.contains("HostPort"));
		assertEquals(40, new BaxiCtrl(r.app).getPrinterWidth());

		// a file with LF line ends keeps its other lines too
		Files.write(properties.toPath(), file.replace("\r\n", "\n").getBytes(StandardCharsets.ISO_8859_1));
		r.baxi.setPrinterWidth(24);
		r.baxi.writePropertiesToFile();
		file = new String(Files.readAllBytes(properties.toPath()), StandardCharsets.ISO_8859_1);
		// Once the file has LF ends, the next write keeps LF and the lines around PrinterWidth.
		assertTrue(file, file.startsWith("# ECR test settings\nSerialDriver=ip\nSocketListenerPort=" + r.port + "\n") && file.contains("\nPrinterWidth=24\n"));

		// with only baxi.xml, in the properties XML form, its settings are read and written back
		properties.delete();
		File xml = new File(r.app.getExternalFilesDir(null), "baxi.xml");
		Properties p = new Properties();
		p.setProperty("PrinterWidth", "28");
		try (FileOutputStream o = new FileOutputStream(xml)) {
			p.storeToXML(o, null);
		}
		// With baxi.properties deleted, BaxiCtrl reads baxi.xml, written here with
		// Properties.storeToXML.
		BaxiCtrl fromXml = new BaxiCtrl(r.app);
		assertEquals(28, fromXml.getPrinterWidth());
		fromXml.setPrinterWidth(36);
		fromXml.writePropertiesToFile();
		p.clear();
		try (FileInputStream i = new FileInputStream(xml)) {
			p.loadFromXML(i);
		}
		xml.delete();
		// The XML holds only the one key it had, now 36, so the write-back added nothing.
		assertEquals("{PrinterWidth=36}", p.toString());
	}

	@Test
	public void indicateEotTransactionSettingReachesTheTerminal() throws Exception {
		// Each pass opens a new rig with the setting 0, then 1, and closes it, so the static flag
		// reflects only that open.
		for (int on = 0; on <= 1; on++) {
			r = new BaxiRig().open("ip", "IndicateEotTransaction=" + on);
			assertEquals(on == 1, StandInTerminal.eotIndicationAsked);
			r.close();
		}
	}

	@Test
	public void openPurchaseCloseOverIp() throws Exception {
		openPurchaseClose("ip");
	}

	@Test
	public void openPurchaseCloseOverIngenico() throws Exception {
		openPurchaseClose("ingenico");
	}

	private void openPurchaseClose(String driver) throws Exception {
		r = new BaxiRig().open(driver);
		assertEquals("80012345", r.baxi.getTerminalID());
		assertEquals("17212345", r.baxi.getTerminalSerialNumber());
		assertEquals("3205", r.baxi.getTermType());
		assertEquals("SW1.00", r.baxi.getTerminalSwcVersion());

		// transferAmount returns 1 when the job is taken; the outcome arrives afterwards as
		// events.
		assertEquals(1, r.baxi.transferAmount(BaxiRig.purchase(1250)));
		r.await("StdRsp 00");
		r.await("Display Insert card");
		assertEquals(1, ((DisplayTextEventArgs) r.got).getDisplayTextSourceID());
		r.await("Display Approved 12.50");
		assertTrue(r.await("Print PURCHASE").contains("Amount NOK 12.50\nAPPROVED"));
		r.await("LocalMode 0");
		LocalModeEventArgs lm = (LocalModeEventArgs) r.got;
		assertEquals(1250, lm.getTotalAmount());
		// Only the last four digits of the card, 0010, stay readable.
		assertEquals("************0010", lm.getTruncatedPan());
		assertEquals("00", lm.getResponseCode());
		r.close();
		assertFalse(r.baxi.isOpen());
	}

	@Test
	public void reconciliationAndReportSendTheirTotals() throws Exception {
		r = new BaxiRig().open("ip");
		assertEquals(1, r.baxi.transferAmount(BaxiRig.purchase(1250)));
		r.await("LocalMode 0");
		AdministrationArgs a = new AdministrationArgs();
		a.OperID = "0001";
		a.AdmCode = 0x3130; // reconciliation
		assertEquals(1, r.baxi.administration(a));
		r.await("Display Reconciliation");
		r.await("TLD INFO");
		// The totals read as count;amount: one purchase, and 1250 zero-padded to 11 digits.
		assertEquals("0001;00000001250", new String(getTLDTag(TLDParser.TLD_TAG_RECONC_AMOUNTS, ((TLDReceivedEventArgs) r.got).getTldField())));
		assertTrue(r.await("Print RECONCILIATION").contains("Total NOK 12.50"));
		r.await("LocalMode");
		a.AdmCode = 0x3136; // X report, after the reconciliation has zeroed the totals
		assertEquals(1, r.baxi.administration(a));
		r.await("TLD INFO");
		assertEquals("0000;00000000000", new String(getTLDTag(TLDParser.TLD_TAG_X_REPORT_AMOUNTS, ((TLDReceivedEventArgs) r.got).getTldField())));
		r.await("Print X REPORT");
		r.await("LocalMode");
	}

	@Test
	public void cardDataCompletesTheWaitingPurchase() throws Exception {
		// The long card wait keeps the purchase at Insert card until transferCardData reaches it.
		StandInTerminal.cardWaitMs = 10000;
		r = new BaxiRig().open("ip");
		assertEquals(1, r.baxi.transferAmount(BaxiRig.purchase(700)));
		r.await("Display Insert card");
		TransferCardDataArgs c = new TransferCardDataArgs();
		c.setTrackType(0x32);
		c.setTrackData(";4571999900000028=25121010000000000000?");
		assertEquals(1, r.baxi.transferCardData(c));
		r.await("LocalMode 0");
		// The PAN ends in 0028, taken from the track data sent above.
		assertEquals("************0028", ((LocalModeEventArgs) r.got).getTruncatedPan());
	}

	@Test
	public void sendTldAsksTheTerminal() throws Exception {
		r = new BaxiRig().open("ip");
		SendTldArgs t = new SendTldArgs();
		// A REQ with a bare tag asks for that value, which comes back in a RESP TLD field.
		t.setTldType("REQ");
		t.setTldField("1010".getBytes(StandardCharsets.US_ASCII));
		assertEquals(1, r.baxi.sendTLD(t));
		r.await("TLD RESP");
		assertEquals("17212345", new String(getTLDTag(TLDParser.TLD_TAG_ITU_SERIAL_NO, ((TLDReceivedEventArgs) r.got).getTldField())));
	}

	@Test
	public void sendJsonSplitsALongPrintJob() throws Exception {
		r = new BaxiRig().open("ip");
		SendJsonArgs j = new SendJsonArgs();
		j.setJsonData("{\"status\":{}}");
		assertEquals(1, r.baxi.sendJson(j));
		assertEquals("Json {\"status\":{\"result\":\"OK\"}}", r.await("Json"));
		r.await("LocalMode");
		StringBuilder job = new StringBuilder("{\"printmsg\":{\"lines\":[\"RECEIPT\"");
		for (int i = 1; i < 200; i++)
			job.append(",\"Line ").append(i).append(" of the receipt text\"");
		j.setJsonData(job.append("]}}").toString());
		// The job is more than twice 2975 characters long, so it cannot go to the terminal in one
		// piece.
		assertTrue(job.length() > 2 * 2975);
		assertEquals(1, r.baxi.sendJson(j));
		int printed = 0, chunks = 0;
		// The digits left in each printmsg event are added up as that chunk's line count, and
		// chunks are read until 200 lines (RECEIPT plus 199) have arrived.
		for (; printed < 200; chunks++)
			printed += Integer.parseInt(r.await("Json {\"printmsg\"").replaceAll("\\D", ""));
		assertEquals(200, printed);
		assertTrue(chunks > 1);
		r.await("LocalMode");
	}

	@Test
	public void bibAdministrationAndTransaction() throws Exception {
		r = new BaxiRig().open("ip");
		BiBAdministrationArgs a = new BiBAdministrationArgs();
		a.AdmCode = 0x3130;
		a.OperID = "000001";
		assertEquals(1, r.baxi.biBAdministration(a));
		r.await("Display BiB administration");
		r.await("LocalMode");
		BiBTransactionArgs t = new BiBTransactionArgs();
		t.setAmount(500);
		t.setTransactionData("A000001");
		assertEquals(1, r.baxi.biBTransaction(t));
		assertTrue(r.await("Print BIB A").contains("Amount NOK 5.00\nAPPROVED"));
		r.await("LocalMode 0");
	}
}
