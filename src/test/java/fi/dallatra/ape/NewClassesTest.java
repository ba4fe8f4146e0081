/*
 * Unit checks run under Robolectric for three helpers: ApeCommMsg message framing,
 * TravelPaymentManager's "prefix/number" id counters and the XML events it builds, and
 * LocationsContainer's station lookup by radius. The XML events are parsed back with the JDK DOM
 * parser. The two private helpers then read single elements, so the assertions compare element
 * text, not raw markup.
 */
package fi.dallatra.ape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import fi.dallatra.ape.comm.ApeCommMsg;
import fi.dallatra.ape.tds.Coordinate;
import fi.dallatra.ape.tds.LocationsContainer;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Document;

@RunWith(RobolectricTestRunner.class)
public class NewClassesTest {
	@Test
	public void messageFraming() {
		ApeCommMsg msg = new ApeCommMsg("SEND_EMAIL").addParam("a@b.fi").addParamBase64("rivi 1\nä");
		// The expected frame joins the command and each parameter with newlines and has no newline
		// after the last one. The Base64 part uses NO_WRAP, so the multi-line UTF-8 text cannot
		// add line breaks of its own to the frame.
		assertEquals("SEND_EMAIL\na@b.fi\n" + Base64.encodeToString("rivi 1\nä".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP),
				msg.getTmcpMsgNoEOF());
		// getTmcpBytes is the same frame with "<EOF>" appended, encoded as UTF-8.
		assertEquals(msg.getTmcpMsgNoEOF() + "<EOF>", new String(msg.getTmcpBytes(), StandardCharsets.UTF_8));
		// An empty last argument still gets its own field, which is why the expected frame ends in
		// a newline: the command plus ten parameters, with the numbers written as plain decimals.
		assertEquals("AUTH\nu1\nABC-1\n1234\n10\n80\n9999\n35\ndev\naid\n",
				ApeCommMsg.createAUTH("u1", "ABC-1", "1234", 10, 80, "9999", 35, "dev", "aid", "").getTmcpMsgNoEOF());
	}

	@Test
	public void travelAndPaymentIdsAndXml() throws Exception {
		TravelPaymentManager tpm = new TravelPaymentManager(RuntimeEnvironment.getApplication(), 7, 41, 100, "Y1");
		// With 41 and 100 passed in, the next ids are 7/42 and 7/101. Peeking gives 7/42 twice
		// without moving the counter; only nextTravelId advances it to 7/43. Payment ids count on
		// their own.
		assertEquals("7/42", tpm.peekNextTravelId());
		assertEquals("7/42", tpm.nextTravelId().FullId);
		assertEquals("7/43", tpm.peekNextTravelId());
		ID pay = tpm.nextPaymentId();
		assertEquals("7/101", pay.FullId);
		assertEquals("7/102", tpm.peekNextPaymentId());

		Document travel = parse(tpm.createTravelEvent(new ID(7, 42), new Date(0), new Date(60000), 2.5f, "u1", "ABC-1",
				"normaali", null, null, 60.17f, 24.94f));
		assertEquals("7/42", text(travel, "TRAVEL_ID"));
		assertEquals("2.5", text(travel, "DISTANCE_KM"));
		// BRIEF holds angle brackets, so this parse succeeds only if the event escapes or wraps
		// that text, and text() returns it unescaped. The id keeps its letter suffix and the sum
		// stays negative.
		Document payment = parse(tpm.createPaymentEvent("7/101H", new Date(0), -12.5f, 0, 0, 0, 0, "kateinen", "<palautus>",
				"7/42", null, 14f, 0, null, 0, 0, null, null, 0));
		assertEquals("7/101H", text(payment, "PAYMENT_ID"));
		assertEquals("-12.5", text(payment, "SUM"));
		assertEquals("<palautus>", text(payment, "BRIEF"));
	}

	@Test
	public void stationFoundOnlyWithinItsRadius() throws Exception {
		LocationsContainer loc = new LocationsContainer();
		loc.loadLocationsXml(new ByteArrayInputStream(("<locations version=\"3\"><stations>"
				+ "<station id=\"S5\" name=\"Rautatientori\" lat=\"60.1710\" lon=\"24.9440\" radius=\"250\"/>"
				+ "</stations><areas/></locations>").getBytes(StandardCharsets.UTF_8)));
		// 0.0018 degrees of latitude is about 200 m, 0.0036 about 400 m
		assertEquals(5, loc.runPoiTest(new Coordinate(60.1728f, 24.9440f)).id);
		// The id attribute S5 comes back as the number 5, and the range reported for the nearer
		// point is above 0.15.
		assertTrue(loc.runPoiTest(new Coordinate(60.1728f, 24.9440f)).resultRange > 0.15f);
		// The farther point lies outside the 250 radius, so runPoiTest returns null, not a
		// station.
		assertNull(loc.runPoiTest(new Coordinate(60.1746f, 24.9440f)));
	}

	private static Document parse(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	private static String text(Document d, String tag) {
		// Reads the first element with that tag. A missing tag makes item(0) null, so the call
		// throws and the test fails.
		return d.getElementsByTagName(tag).item(0).getTextContent();
	}
}
