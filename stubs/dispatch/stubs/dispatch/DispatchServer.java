// Stand-in for the app's dispatch server (the peer of comm.ApeComm), which can't be had here.
// Speaks the client's TLS framing on 127.0.0.1 and answers from DispatchData and what the clients send.
package stubs.dispatch;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;
import java.util.zip.InflaterInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

public class DispatchServer {

	static final byte[] EOF = "<EOF>".getBytes(StandardCharsets.US_ASCII);
	static final Pattern QUEUE_FILE = Pattern.compile("(travel|payment)_(\\d+)(H?)_\\d+\\.que");

	private final DispatchData data;
	private File keystore = new File("stubs/dispatch/server.p12");
	private SSLServerSocket server;
	private final List<Session> sessions = new CopyOnWriteArrayList<Session>();
	private final List<Msg> received = new CopyOnWriteArrayList<Msg>();
	/** Cars in a taxi stand (SETLOCATION stand id not 0), in order of arrival. */
	private final List<Session> standQueue = new CopyOnWriteArrayList<Session>();
	/** "carId/receiptNo" -> payment received by QSEND. */
	public final Map<String, Payment> payments = new ConcurrentHashMap<String, Payment>();
	public volatile boolean verbose;

	public DispatchServer(File dataDir) throws Exception {
		this(DispatchData.load(dataDir));
	}

	public DispatchServer(DispatchData data) {
		this.data = data;
	}

	public DispatchData data() {
		return data;
	}

	public DispatchServer keystore(File p12) {
		keystore = p12;
		return this;
	}

	/** Listens on 127.0.0.1:port (0 = any free port). */
	public synchronized DispatchServer start(int port) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keystore)) {
			ks.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "changeit".toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		server = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		daemon(this::acceptLoop, "dispatch-accept");
		return this;
	}

	static void daemon(Runnable r, String name) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		t.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public synchronized void stop() {
		try {
			server.close();
		} catch (Exception e) {}
		for (Session s : sessions) {
			s.close();
		}
	}

	private void acceptLoop() {
		while (!server.isClosed()) {
			try {
				Session s = new Session((SSLSocket) server.accept());
				sessions.add(s);
				daemon(s, "dispatch-session");
			} catch (Exception e) {
				if (!server.isClosed()) System.err.println("dispatch accept: " + e);
			}
		}
	}

	// ---- what the clients sent ----

	public List<Msg> received() {
		return new ArrayList<Msg>(received);
	}

	public void clearReceived() {
		received.clear();
	}

	public Msg waitFor(String type, long timeoutMs) throws InterruptedException {
		return waitFor(m -> m.type.equals(type), timeoutMs);
	}

	/** The first recorded message that matches, waiting up to timeoutMs; null if none came. */
	public Msg waitFor(Predicate<Msg> p, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		synchronized (received) {
			while (true) {
				for (Msg m : received) {
					if (p.test(m)) return m;
				}
				long left = end - System.currentTimeMillis();
				if (left <= 0) return null;
				received.wait(left);
			}
		}
	}

	public List<Session> sessions() {
		return new ArrayList<Session>(sessions);
	}

	/** The newest logged-in connection of the driver, waiting up to timeoutMs. */
	public Session waitForSession(String userId, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		do {
			for (int i = sessions.size() - 1; i >= 0; i--) {
				Session s = sessions.get(i);
				if (s.authed && !s.closed && userId.equals(s.userId)) return s;
			}
			Thread.sleep(50);
		} while (System.currentTimeMillis() < end);
		return null;
	}

	// ---- pushes ----

	public boolean send(String userId, String type, String... fields) throws InterruptedException {
		Session s = waitForSession(userId, 0);
		return s != null && s.send(type, fields);
	}

	/** To every logged-in connection; returns how many got it. */
	public int sendAll(String type, String... fields) {
		int n = 0;
		for (Session s : sessions) {
			if (s.authed && !s.closed && s.send(type, fields)) n++;
		}
		return n;
	}

	public static String b64(String text) {
		return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}

	public static String unb64(String b64) {
		return new String(Base64.getDecoder().decode(b64), StandardCharsets.UTF_8);
	}

	public static String gzipB64(String text) {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			try (GZIPOutputStream gz = new GZIPOutputStream(bos)) {
				gz.write(text.getBytes(StandardCharsets.UTF_8));
			}
			return Base64.getEncoder().encodeToString(bos.toByteArray());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	// ---- data answers ----

	/** CSV blocks of the app tables; reservation rows only those of the car (reservations_car_id is its registration, as the app queries it; exportId set = only that reservation). */
	String csv(String carReg, String exportId) {
		Set<String> resIds = new HashSet<String>();
		Set<String> rpIds = new HashSet<String>();
		DispatchData.Table res = data.tables.get("vehicle_reservations");
		if (res != null) {
			for (String[] r : res.rows) {
				String id = res.get(r, "reservations_export_system_id");
				String car = res.get(r, "reservations_car_id");
				if (exportId != null ? exportId.equals(id) : car == null || car.isEmpty() || car.equalsIgnoreCase(carReg)) resIds.add(id);
			}
		}
		DispatchData.Table rps = data.tables.get("vehicle_reservations_routepoints");
		if (rps != null) {
			for (String[] r : rps.rows) {
				if (resIds.contains(rps.get(r, "reservations_export_system_id"))) rpIds.add(rps.get(r, "routepoints_id"));
			}
		}
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, DispatchData.Table> e : data.tables.entrySet()) {
			DispatchData.Table t = e.getValue();
			int resCol = t.col("reservations_export_system_id"), rpCol = t.col("routepoints_id");
			if (exportId != null && resCol < 0 && rpCol < 0) continue;
			sb.append("BEG_CSV_TABLE:").append(e.getKey()).append('\n').append(String.join(";", t.header)).append('\n');
			for (String[] r : t.rows) {
				if ((resCol < 0 || resIds.contains(r[resCol])) && (resCol >= 0 || rpCol < 0 || rpIds.contains(r[rpCol]))) {
					sb.append(String.join(";", r)).append('\n');
				}
			}
			sb.append("END_CSV_TABLE:\n");
		}
		return sb.toString();
	}

	static String xml(String root, String[] header, String[] row) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><" + root + ">");
		for (int i = 0; i < header.length && i < row.length; i++) {
			sb.append('<').append(header[i]).append('>').append(esc(row[i])).append("</").append(header[i]).append('>');
		}
		return sb.append("</").append(root).append('>').toString();
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	String openOrders() {
		String x = data.openOrdersXml == null ? "<Orders/>" : data.openOrdersXml;
		for (String id : data.takenOrders.keySet()) {
			x = x.replaceAll("(?s)<Order\\b[^>]*\\bid=\"" + Pattern.quote(id) + "\"[^>]*?(/>|>.*?</Order>)", "");
		}
		return x;
	}

	/** Name of the taxi stand S<id> in the locations, or "". */
	String stationName(String id) {
		Matcher m = Pattern.compile("<station\\b[^>]*\\bid=\"S" + Pattern.quote(id) + "\"[^>]*\\bname=\"([^\"]*)\"").matcher(String.valueOf(data.locationsXml));
		return m.find() ? m.group(1) : "";
	}

	boolean isOpenOrder(String id) {
		return data.openOrdersXml != null && data.openOrdersXml.matches("(?s).*<Order\\b[^>]*\\bid=\"" + Pattern.quote(id) + "\".*");
	}

	String vcard(String no) {
		DispatchData.Table t = data.vcards;
		String[] r = t.first("CardNo", no);
		if (r == null) return "<?xml version=\"1.0\" encoding=\"utf-8\"?><VCard><Valid>0</Valid></VCard>";
		r = r.clone();
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		String exp = t.get(r, "Expires"), uses = t.get(r, "CardUses");
		if (exp != null && exp.compareTo(today) < 0 || "0".equals(uses)) t.set(r, "Valid", "0");
		String[] h = Arrays.copyOfRange(t.header, 1, t.header.length);
		return xml("VCard", h, Arrays.copyOfRange(r, 1, r.length));
	}

	/** Text of the first <name>..</name> in the XML, or def. */
	static String tag(String xml, String name, String def) {
		Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(xml);
		return m.find() ? m.group(1) : def;
	}

	/** A payment_ XML from TravelPaymentManager; a refund (id + "H") marks it refunded. */
	public static class Payment {
		public String sum, type = "", travelId, xml;
		public boolean refunded;
	}

	public static class Msg {
		public final Session from;
		public final String type;
		public final String[] fields;
		/** Decoded text of QSEND, BTLK, MTLK, SEND_EMAIL and CHCONF_RESULT(_DEFLATE); else null. */
		public final String payload;
		public final long time = System.currentTimeMillis();

		Msg(Session from, String[] fields, String payload) {
			this.from = from;
			this.type = fields[0];
			this.fields = fields;
			this.payload = payload;
		}

		public String field(int i) {
			return i < fields.length ? fields[i] : "";
		}
	}

	/** One client connection. */
	public class Session implements Runnable {
		final SSLSocket socket;
		OutputStream out;
		public volatile boolean authed, closed;
		public volatile String userId, shortId, name, carReg, carId, yid, km, androidId, poiId, areaId, lat, lon;
		public volatile int apeVersionCode, state = -1;
		String[] car;
		private long quietUntil;

		Session(SSLSocket socket) {
			this.socket = socket;
		}

		public void run() {
			try {
				socket.startHandshake();
				out = socket.getOutputStream();
				InputStream in = socket.getInputStream();
				ByteArrayOutputStream buf = new ByteArrayOutputStream();
				byte[] b = new byte[8192];
				int len;
				while ((len = in.read(b)) > 0) {
					buf.write(b, 0, len);
					byte[] all = buf.toByteArray();
					int start = 0, eof;
					while ((eof = indexOf(all, start)) >= 0) {
						handle(new String(all, start, eof - start, StandardCharsets.UTF_8));
						start = eof + EOF.length;
					}
					buf.reset();
					buf.write(all, start, all.length - start);
				}
			} catch (Exception e) {
				if (!closed && verbose) System.err.println("dispatch session " + userId + ": " + e);
			} finally {
				close();
			}
		}

		int indexOf(byte[] a, int from) {
			outer: for (int i = from; i <= a.length - EOF.length; i++) {
				for (int j = 0; j < EOF.length; j++) {
					if (a[i + j] != EOF[j]) continue outer;
				}
				return i;
			}
			return -1;
		}

		void close() {
			closed = true;
			authed = false;
			standQueue.remove(this);
			try {
				socket.close();
			} catch (Exception e) {}
		}

		/** Writes one frame: type, "\n"+field each, "<EOF>". */
		public boolean send(String type, String... fields) {
			StringBuilder sb = new StringBuilder(type);
			for (String f : fields) {
				sb.append('\n').append(f);
			}
			sb.append("<EOF>");
			try {
				synchronized (this) {
					// the client reads AREP with a buffer of its own: nothing may share its read
					long wait = quietUntil - System.currentTimeMillis();
					if (wait > 0) Thread.sleep(wait);
					out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
					out.flush();
				}
				if (verbose) System.out.println("-> " + userId + " " + type + " " + String.join("|", fields));
				return true;
			} catch (Exception e) {
				close();
				return false;
			}
		}

		/** Answers one frame, then records it. */
		void handle(String frame) {
			String[] f = frame.split("\n");
			String type = f[0], payload = null;
			try {
				if (type.equals("QSEND") || type.equals("BTLK") || type.equals("CHCONF_RESULT")) {
					payload = unb64(f(f, 1));
				} else if (type.equals("MTLK")) {
					payload = unb64(f[f.length - 1]);
				} else if (type.equals("SEND_EMAIL")) {
					payload = unb64(f(f, 2)) + "\n" + unb64(f(f, 3));
				} else if (type.equals("CHCONF_RESULT_DEFLATE")) {
					payload = new String(new InflaterInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(f(f, 1)))).readAllBytes(), StandardCharsets.UTF_8);
				}
				if (verbose) System.out.println("<- " + userId + " " + frame.replace('\n', '|'));
				if (type.equals("AUTH")) {
					auth(f);
				} else if (type.equals("ACAR")) {
					acar(f);
				} else if (authed) {
					answer(type, f, payload);
				}
			} catch (Exception e) {
				System.err.println("dispatch: " + type + " not answered: " + e);
			}
			synchronized (received) {
				received.add(new Msg(this, f, payload));
				received.notifyAll();
			}
		}

		String f(String[] f, int i) {
			return i < f.length ? f[i] : "";
		}

		void auth(String[] f) {
			// userId, carReg, carPIN, km, apeVersionCode, userPIN, sdkInt, deviceName, androidId, authCode
			DispatchData.Table drivers = data.table("drivers", DispatchData.DRIVER_COLUMNS);
			String[] driver = null;
			for (String[] r : drivers.rows) {
				if (f(f, 1).equals(drivers.get(r, "kayttajaTunnus")) && f(f, 6).equals(drivers.get(r, "salasana"))) driver = r;
			}
			String[] c = null;
			for (String[] r : data.cars.rows) {
				if (data.cars.get(r, "carReg").equalsIgnoreCase(f(f, 2)) && data.cars.get(r, "carPIN").equals(f(f, 3))) c = r;
			}
			String code = c == null ? "" : data.cars.get(c, "authCode");
			String sentCode = f(f, 10).trim();
			String fail = driver == null ? "error_userid_or_pin_incorrect" : c == null ? "error_car_unknown"
					: code.isEmpty() || code.equals(sentCode) ? null : sentCode.isEmpty() ? "error_auth_code_missing" : "error_auth_code_incorrect";
			if (fail != null) {
				send("FAIL", fail);
				return;
			}
			car = c;
			userId = f(f, 1);
			shortId = drivers.get(driver, "henkiloId");
			name = (drivers.get(driver, "etunimi") + " " + drivers.get(driver, "sukunimi")).trim();
			carReg = data.cars.get(c, "carReg");
			carId = data.cars.get(c, "carId");
			yid = data.cars.get(c, "YID");
			km = f(f, 4);
			apeVersionCode = Integer.parseInt("0" + f(f, 5).replaceAll("\\D", ""));
			androidId = f(f, 9);
			send("AREP", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), "0", shortId,
					carId + "/" + data.cars.get(c, "lastTravelId"), carId + "/" + data.cars.get(c, "lastReceiptId"), yid, carId);
			quietUntil = System.currentTimeMillis() + 300;
			authed = true;
		}

		void acar(String[] f) {
			// carReg, oneTimeToken, androidId, 0|1 new phone
			for (String[] r : data.cars.rows) {
				DispatchData.Table t = data.cars;
				if (t.get(r, "carReg").equalsIgnoreCase(f(f, 1)) && t.get(r, "regToken").equals(f(f, 2))) {
					if (t.get(r, "authCode").isEmpty()) {
						send("ACARREP", "1", t.get(r, "carPIN"), t.get(r, "carId"), t.get(r, "carReg"), t.get(r, "YID"));
					} else {
						send("ACARREP", "1", t.get(r, "carPIN"), t.get(r, "carId"), t.get(r, "carReg"), t.get(r, "YID"), "1");
					}
					return;
				}
			}
			send("ACARREP", "0");
		}

		void answer(String type, String[] f, String payload) throws Exception {
			switch (type) {
			case "QUIT":
				km = f(f, 1);
				authed = false;
				break;
			case "SET_STATE":
				state = Integer.parseInt(f(f, 1).trim());
				break;
			case "SETLOCATION":
				if (!f(f, 1).equals(poiId)) {
					// a car joins the end of a stand's queue when it enters it, and leaves the queue when it leaves the stand
					standQueue.remove(this);
					if (!f(f, 1).equals("0")) standQueue.add(this);
				}
				poiId = f(f, 1);
				areaId = f(f, 2);
				break;
			case "IPOSG":
				lat = f(f, 1);
				lon = f(f, 2);
				break;
			case "QSEND":
				qsend(f(f, 3), payload);
				break;
			case "GET_COMPANY_INFO":
				send("COMPANY_INFO", data.prop("company.name", ""), data.prop("company.id", ""), data.prop("company.phone", ""), data.prop("company.email", ""));
				break;
			case "GET_FEETABLE_VALID":
				if (data.feeTableXml != null) send("FEETABLE", b64(data.feeTableXml));
				break;
			case "A_SQLiteUpdateRequest":
				send("A_SQLiteUpdateRequest", gzipB64(csv(carReg, null)));
				break;
			case "A_SQLiteChangeUpdateRequest":
				send("A_SQLiteChangeUpdate", f(f, 1), gzipB64(csv(carReg, f(f, 1))));
				break;
			case "GETLOCATIONS_NODTD":
				if (data.locationsXml != null) send("LOCATIONS", gzipB64(data.locationsXml));
				break;
			case "GET_APP_VERSION_UPDATE":
				String ver = data.prop("app.versionName", ""), url = data.prop("app.url", "");
				if (apeVersionCode < Integer.parseInt(data.prop("app.minVersionCode", "0"))) {
					send("OBSOLETE_APE_VERSION", ver, url);
				} else if (apeVersionCode < Integer.parseInt(data.prop("app.latestVersionCode", "0"))) {
					send("APP_VERSION_UPDATE", ver, url);
				} else {
					send("APP_VERSION_OK");
				}
				break;
			case "GET_STATUS_BULLETINS":
				send("BULLETINS", b64(data.bulletinsXml == null ? "<Bulletins/>" : data.bulletinsXml));
				break;
			case "GETP":
				send("PHBK", b64(phoneBook()));
				break;
			case "BTLK":
			case "MTLK":
				Set<String> to = null;
				if (type.equals("MTLK")) {
					int n = Integer.parseInt(f(f, 2).trim());
					to = new HashSet<String>(Arrays.asList(f).subList(3, Math.min(3 + n, f.length)));
				}
				for (Session s : sessions) {
					// a multicast reaches the ids it lists, the sender's own too (its copy of a reply)
					if (s.authed && !s.closed && (to == null ? s != this : to.contains(s.shortId))) {
						s.send("TALK", "0", shortId, b64(name + "\n" + payload));
					}
				}
				break;
			case "GETA":
				account(f(f, 3), f(f, 4));
				break;
			case "GetPolttoaineInfo":
				String[] d = data.table("drivers", DispatchData.DRIVER_COLUMNS).first("kayttajaTunnus", userId);
				if (d == null || !f(f, 1).equals(data.table("drivers").get(d, "salasana"))) {
					send("FAIL", "error_pin_incorrect");
				} else {
					send("PolttoaineInfo", b64(data.prop("fuel." + userId, data.prop("fuel.default", ""))));
				}
				break;
			case "VCARD_VERIFY":
				send("VCARD_RESULT", b64(vcard(f(f, 1))));
				break;
			case "GETRECEIPT2":
				Payment p = payments.get(f(f, 1));
				if (p == null || p.refunded || p.xml == null || !p.type.toLowerCase().endsWith(f(f, 2).toLowerCase())) {
					send("RECEIPT", "NOTFOUND");
				} else {
					send("RECEIPT", p.sum, p.travelId);
				}
				break;
			case "GETORDERMANUALLY":
				boolean ok = isOpenOrder(f(f, 1)) && data.takenOrders.putIfAbsent(f(f, 1), carId) == null;
				send("GETORDERMANUALLY", ok ? "1" : "0");
				break;
			case "GETMYSTATUS":
				// the car's place among the cars in its stand, in order of arrival; 0 outside a stand
				long place = standQueue.subList(0, standQueue.indexOf(this) + 1).stream().filter(s -> s.poiId.equals(poiId)).count();
				send("MYSTATUS", b64(xml("status", new String[] { "aqslot", "locationName" }, new String[] { "" + place, place > 0 ? stationName(poiId) : "" })));
				break;
			case "TDS_GETOPENORDERS":
				send("TDS_OPENORDERS", b64(openOrders()));
				break;
			default:
				// recorded only
			}
		}

		void qsend(String fname, String payload) {
			Matcher m = QUEUE_FILE.matcher(fname);
			if (m.matches() && car != null && m.group(3).isEmpty()) {
				// AREP hands out the last travel and receipt numbers used
				String col = m.group(1).equals("travel") ? "lastTravelId" : "lastReceiptId";
				synchronized (data.cars) {
					if (Integer.parseInt(m.group(2)) > Integer.parseInt(data.cars.get(car, col))) data.cars.set(car, col, m.group(2));
				}
			}
			String pid = tag(payload, "PAYMENT_ID", null);
			if (fname.startsWith("payment_") && pid != null) {
				if (pid.endsWith("H")) {
					payments.computeIfAbsent(pid.substring(0, pid.length() - 1), k -> new Payment()).refunded = true;
				} else {
					Payment p = new Payment();
					p.xml = payload;
					p.sum = tag(payload, "SUM", "0");
					p.type = tag(payload, "PAYMENT_TYPE", "");
					p.travelId = tag(payload, "TRAVEL_ID", pid);
					Payment old = payments.put(pid, p);
					p.refunded = old != null && old.refunded;
				}
			}
			if (!fname.isEmpty()) send("QSENDREP", fname);
		}

		String phoneBook() {
			DispatchData.Table t = data.table("drivers", DispatchData.DRIVER_COLUMNS);
			StringBuilder sb = new StringBuilder();
			for (String[] r : t.rows) {
				String id = t.get(r, "henkiloId");
				if (id.equals(shortId)) continue;
				boolean on = false;
				for (Session s : sessions) {
					on |= s.authed && !s.closed && id.equals(s.shortId);
				}
				sb.append(on ? '1' : '0').append(' ').append(String.format("%-4s", id)).append(' ')
						.append(t.get(r, "etunimi")).append(' ').append(t.get(r, "sukunimi")).append('\n');
			}
			return sb.toString();
		}

		void account(String sid, String pin) {
			DispatchData.Table t = data.table("drivers", DispatchData.DRIVER_COLUMNS);
			String[] d = t.first("henkiloId", sid);
			if (d == null || !pin.equals(t.get(d, "salasana"))) {
				send("FAIL", "error_pin_incorrect");
				return;
			}
			String[] row = data.accounts.first("shortUserId", sid);
			if (row == null) {
				row = new String[data.accounts.header.length];
				Arrays.fill(row, "0");
				data.accounts.set(row, "kuljettaja_nimi", t.get(d, "etunimi") + " " + t.get(d, "sukunimi"));
			}
			String[] h = data.accounts.header;
			send("ACCT", b64(xml("Report", Arrays.copyOfRange(h, 1, h.length), Arrays.copyOfRange(row, 1, row.length))));
		}
	}

	/** Usage: DispatchServer [port [dataDir [keystore.p12]]], defaults 16668 stubs/dispatch/data stubs/dispatch/server.p12. */
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 16668;
		DispatchServer s = new DispatchServer(new File(args.length > 1 ? args[1] : "stubs/dispatch/data"));
		if (args.length > 2) s.keystore(new File(args[2]));
		s.verbose = true;
		s.start(port);
		System.out.println("dispatch stand-in listening on 127.0.0.1:" + s.getPort());
		Thread.currentThread().join();
	}
}
