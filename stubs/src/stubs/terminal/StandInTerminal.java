// Stand-in for a DFS13 payment terminal (the Ingenico reader behind PCL, or a terminal on the
// "ip" driver), which can't be had here. It connects as a TCP client to the library's listener on
// 127.0.0.1 and speaks the frames eu.quamera.baxi builds and parses: each frame is a 2-byte
// big-endian length and the message, whose first byte is the command; length 0 is a heartbeat.
package stubs.terminal;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * What it answers, every reply a frame of its own:
 * <ul>
 * <li>device attributes 'a': status 'c' with TLD records (1001 status, 1002 terminal id, 1003
 * site, 1004 version, 1005 software version, 1010 serial), then the local mode "D 0" that takes
 * the library from bank mode back to local mode;</li>
 * <li>transfer amount 'Q': "[00]", display "Insert card", then after cardWaitMs (or at once when
 * card data 'R' comes) display, receipt 'B' and the local mode result 'D', approved when
 * 0 &lt; amount 1 &lt;= AMOUNT_LIMIT;</li>
 * <li>administration 'S' (code after the 21 header bytes and the 4-digit oper ID): its own codes
 * ADM_RECONCILIATION, ADM_X_REPORT, ADM_Z_REPORT send the totals of approved purchases as a send
 * data frame and a receipt; ADM_CANCEL rejects the purchase waiting for a card; every admin ends
 * with a local mode frame;</li>
 * <li>send data 'I': TLD requests "19" and commands "1&lt;" get a TLD response "1:" (tags starting
 * '2' or '3' run in bank mode), card number requests "08"/"0:" get "09"/"0;", JSON requests "1&gt;"
 * get a JSON response "1?"; a bank-mode session ends with "D 0" once no request came for
 * BM_QUIET_MS;</li>
 * <li>BiB 0xAA: administration (second byte ' ') or transaction (second byte the subtype, amount
 * at 8..18), each ending with a local mode frame.</li>
 * </ul>
 * When the device attributes ask for it, every local mode frame is followed by terminal ready
 * ("1="), display texts carry source/text IDs, and results use the extended local mode fields.
 * Like a real terminal it sends a heartbeat (length 0) when it has sent nothing for HEARTBEAT_MS;
 * the library's reader thread only sees that it is being closed when a frame comes in.
 */
public class StandInTerminal extends Thread {
	public static volatile String defaultTerminalId = "80012345";
	public static volatile String defaultSerialNo = "17212345";

	/** How long a purchase waits for card data 'R' before it goes on with the test card. */
	public static volatile int cardWaitMs = 500;
	/** Whether the last device attributes asked for EOT transactions to be indicated (flag C6). */
	public static volatile boolean eotIndicationAsked;
	static final int HEARTBEAT_MS = 200;
	static final int BM_QUIET_MS = 300;
	static final int AMOUNT_LIMIT = 100000000;
	static final int ADM_RECONCILIATION = 0x3130;
	static final int ADM_CANCEL = 0x3132;
	static final int ADM_X_REPORT = 0x3136;
	static final int ADM_Z_REPORT = 0x3137;
	static final String TEST_PAN = "4571999900000010";
	static final char US = 0x1F;
	static final char RS = 0x1E;
	static final char FS = 0x1C;
	static final String FIXED_FIELD_TAIL = "20000000";

	private final String host;
	private final int port;
	private final String terminalId;
	private final String serialNo;
	private final String siteId = "0001";
	private final String version = "3205";
	private final String swVersion = "SW1.00";

	private volatile boolean running = true;
	private Socket socket;
	private DataInputStream in;
	private OutputStream out;

	private boolean terminalReadyFlag;
	private boolean displayTextIdFlag;
	private boolean extendedLocalModeFlag;

	private Purchase pending;
	private long bankSessionEnd;
	private long lastSent;
	private int sequenceNo;
	private int approvedCount;
	private long approvedTotal;

	private static class Purchase {
		String operId;
		int type1;
		int amount;
		String optionalData;
		String pan;
		long deadline;
	}

	public StandInTerminal(String host, int port) {
		this(host, port, defaultTerminalId, defaultSerialNo);
	}

	public StandInTerminal(String host, int port, String terminalId, String serialNo) {
		super("StandInTerminal:" + port);
		this.host = host;
		this.port = port;
		this.terminalId = terminalId;
		this.serialNo = serialNo;
		setDaemon(true);
	}

	public void shutdown() {
		running = false;
		closeSocket();
	}

	/**
	 * Sends a barcode reader frame (0xBC + text), as when a code is scanned.
	 */
	public void sendBarcode(String text) throws IOException {
		send((char) 0xBC + text);
	}

	@Override
	public void run() {
		try {
			connect();
			while (running) {
				long due = lastSent + HEARTBEAT_MS;
				if (pending != null) {
					due = Math.min(due, pending.deadline);
				} else if (bankSessionEnd > 0) {
					due = Math.min(due, bankSessionEnd);
				}
				int timeout = (int) Math.max(1, due - System.currentTimeMillis());
				byte[] frame;
				try {
					frame = readFrame(timeout);
				} catch (SocketTimeoutException e) {
					onTimeout();
					continue;
				}
				if (frame == null) {
					break;
				}
				if (frame.length > 0) {
					handle(frame);
				}
			}
		} catch (IOException e) {
			// connection gone: the terminal stops
		} finally {
			closeSocket();
		}
	}

	private void connect() throws IOException {
		IOException last = null;
		for (int i = 0; i < 100 && running; i++) {
			try {
				socket = new Socket(host, port);
				in = new DataInputStream(socket.getInputStream());
				out = socket.getOutputStream();
				lastSent = System.currentTimeMillis();
				return;
			} catch (IOException e) {
				last = e;
				try {
					sleep(100);
				} catch (InterruptedException ie) {
					break;
				}
			}
		}
		throw last != null ? last : new IOException("not connected");
	}

	private synchronized void closeSocket() {
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			// already closed
		}
	}

	/**
	 * @return the message, empty for a heartbeat, null at end of stream
	 */
	private byte[] readFrame(int timeoutMs) throws IOException {
		socket.setSoTimeout(timeoutMs);
		int hi = in.read();
		socket.setSoTimeout(0);
		if (hi < 0) {
			return null;
		}
		int lo = in.read();
		if (lo < 0) {
			return null;
		}
		byte[] frame = new byte[(hi << 8) | lo];
		in.readFully(frame);
		return frame;
	}

	private synchronized void send(String message) throws IOException {
		byte[] msg = message.getBytes(StandardCharsets.ISO_8859_1);
		byte[] frame = new byte[msg.length + 2];
		frame[0] = (byte) (msg.length >> 8);
		frame[1] = (byte) msg.length;
		System.arraycopy(msg, 0, frame, 2, msg.length);
		out.write(frame);
		out.flush();
		lastSent = System.currentTimeMillis();
	}

	private void handle(byte[] frame) throws IOException {
		String msg = new String(frame, StandardCharsets.ISO_8859_1);
		switch (msg.charAt(0)) {
			case 'a':
				onDeviceAttributes(frame);
				break;
			case 'Q':
				onTransferAmount(msg);
				break;
			case 'R':
				send("[00]");
				if (pending != null) {
					pending.pan = panFromTrack(msg.substring(3));
					completePurchase();
				}
				break;
			case 'S':
				onAdministration(frame);
				break;
			case 'I':
				onSendData(msg);
				break;
			case (char) 0xAA:
				onBib(msg);
				break;
			default:
				// '[' acknowledges a frame of ours; anything else is not for a terminal
				break;
		}
	}

	private void onTimeout() throws IOException {
		long now = System.currentTimeMillis();
		if (pending != null && now >= pending.deadline) {
			completePurchase();
		} else if (pending == null && bankSessionEnd > 0 && now >= bankSessionEnd) {
			bankSessionEnd = 0;
			sendLocalMode("D 0");
		} else if (now >= lastSent + HEARTBEAT_MS) {
			send("");
		}
	}

	/**
	 * Layout of the library's 'a' frame: BBS 1..10, ECR 11..42, printer width 43..44, display
	 * width 45..46, '2' at 47, flags at 48 and 49, cutter at 50.
	 */
	private void onDeviceAttributes(byte[] frame) throws IOException {
		if (frame.length >= 50 && frame[47] == '2') {
			int flags = frame[49] & 0xFF;
			eotIndicationAsked = (flags & 0x01) != 0;
			terminalReadyFlag = (flags & 0x08) != 0;
			displayTextIdFlag = (flags & 0x10) != 0;
			extendedLocalModeFlag = (flags & 0x40) != 0;
		}
		send("c" + tld("1001", "0") + tld("1002", terminalId) + tld("1003", siteId) + tld("1004", version)
				+ tld("1005", swVersion) + tld("1010", serialNo));
		sendLocalMode("D 0");
	}

	/**
	 * Layout of the library's 'Q' frame: 'Q', '0', oper ID 2..5, then type (one byte) and 11-digit
	 * amount three times (6..41), then FS-led host data, article details, payment condition code,
	 * auth code and optional data.
	 */
	private void onTransferAmount(String msg) throws IOException {
		send("[00]");
		Purchase p = new Purchase();
		p.operId = msg.substring(2, 6);
		p.type1 = msg.charAt(6);
		p.amount = Integer.parseInt(msg.substring(7, 18).trim());
		String[] fields = msg.substring(42).split(String.valueOf(FS), -1);
		p.optionalData = fields.length > 5 ? fields[5] : "";
		// A real terminal waits for a card to be presented; this one goes on with TEST_PAN once
		// cardWaitMs passes without card data 'R'.
		p.pan = TEST_PAN;
		p.deadline = System.currentTimeMillis() + cardWaitMs;
		pending = p;
		display(1, "Insert card");
	}

	private void completePurchase() throws IOException {
		Purchase p = pending;
		pending = null;
		// The decision rests only on the amount being 1 to AMOUNT_LIMIT øre, so 100000001 is
		// rejected and 1 is approved; a real terminal gets the decision from the card issuer's
		// host.
		boolean approved = p.amount > 0 && p.amount <= AMOUNT_LIMIT;
		String amountText = formatAmount(p.amount);
		if (approved) {
			approvedCount++;
			approvedTotal += p.amount;
			display(2, "Approved " + amountText);
			print("PURCHASE\nTerminal " + terminalId + "\nOperator " + p.operId + "\nCard " + truncate(p.pan)
					+ "\nAmount NOK " + amountText + "\nAPPROVED\n");
		} else {
			display(3, "Rejected");
			print("PURCHASE\nTerminal " + terminalId + "\nAmount NOK " + amountText + "\nREJECTED\n");
		}
		char acc = (p.type1 == 0x31) ? '"' : ' ';
		sendLocalMode(localMode(approved ? ' ' : '!', approved ? acc : '0', p.pan, p.amount,
				approved ? "" : "Invalid amount", approved ? "00" : "05", p.optionalData));
	}

	private void onAdministration(byte[] frame) throws IOException {
		send("[00]");
		int code = ((frame[25] & 0xFF) << 8) | (frame[26] & 0xFF);
		String totals = String.format(Locale.ROOT, "%04d;%011d", approvedCount, approvedTotal);
		switch (code) {
			case ADM_CANCEL:
				pending = null;
				display(4, "Cancelled");
				sendLocalMode(localMode('!', '0', "", 0, "Cancelled", "05", ""));
				return;
			case ADM_RECONCILIATION:
				display(5, "Reconciliation");
				send("I02" + FIXED_FIELD_TAIL + totals);
				print("RECONCILIATION\nTerminal " + terminalId + "\nCount " + approvedCount + "\nTotal NOK "
						+ formatAmount(approvedTotal) + "\n");
				approvedCount = 0;
				approvedTotal = 0;
				break;
			case ADM_X_REPORT:
				display(5, "X report");
				send("I04" + FIXED_FIELD_TAIL + totals);
				print("X REPORT\nCount " + approvedCount + "\nTotal NOK " + formatAmount(approvedTotal) + "\n");
				break;
			case ADM_Z_REPORT:
				display(5, "Z report");
				send("I05" + FIXED_FIELD_TAIL + totals);
				print("Z REPORT\nCount " + approvedCount + "\nTotal NOK " + formatAmount(approvedTotal) + "\n");
				approvedCount = 0;
				approvedTotal = 0;
				break;
			default:
				display(5, "Administration " + Integer.toHexString(code));
				break;
		}
		sendLocalMode("D 0");
	}

	/**
	 * Send data from the library: the code is at 1..2, the fixed field 1..10, the data from 11.
	 */
	private void onSendData(String msg) throws IOException {
		send("[00]");
		String code = msg.length() >= 3 ? msg.substring(1, 3) : "";
		String data = msg.length() > 11 ? msg.substring(11) : "";
		if (code.equals("08")) {
			send("I09" + FIXED_FIELD_TAIL + encrypt(TEST_PAN));
			startBankSession();
		} else if (code.equals("0:")) {
			send("I0;" + FIXED_FIELD_TAIL + "04" + encrypt(TEST_PAN));
			startBankSession();
		} else if (code.equals("19") || code.equals("1<")) {
			StringBuilder resp = new StringBuilder();
			for (String tag : tags(data)) {
				resp.append(tld(tag, code.equals("19") ? tagValue(tag) : "OK"));
			}
			send("I1:" + FIXED_FIELD_TAIL + resp);
			if (data.length() > 0 && (data.charAt(0) == '2' || data.charAt(0) == '3')) {
				startBankSession();
			}
		} else if (code.equals("1>")) {
			send("I1?" + FIXED_FIELD_TAIL + jsonResponse(data));
			startBankSession();
		}
	}

	/**
	 * BiB administration: 0xAA, ' ', oper ID 2..7, admin code 8..9. BiB transaction: 0xAA,
	 * subtype, oper ID 2..7, 11-digit amount 8..18, then subtype fields.
	 */
	private void onBib(String msg) throws IOException {
		send("[00]");
		if (msg.charAt(1) == ' ') {
			display(6, "BiB administration");
			sendLocalMode("D 0");
			return;
		}
		int amount = Integer.parseInt(msg.substring(8, 19).trim());
		boolean approved = amount > 0 && amount <= AMOUNT_LIMIT;
		display(6, approved ? "BiB approved" : "BiB rejected");
		print("BIB " + msg.charAt(1) + "\nOperator " + msg.substring(2, 8).trim() + "\nAmount NOK "
				+ formatAmount(amount) + (approved ? "\nAPPROVED\n" : "\nREJECTED\n"));
		sendLocalMode(localMode(approved ? ' ' : '!', approved ? ' ' : '0', TEST_PAN, amount,
				approved ? "" : "Invalid amount", approved ? "00" : "05", ""));
	}

	private void startBankSession() {
		bankSessionEnd = System.currentTimeMillis() + BM_QUIET_MS;
	}

	private void sendLocalMode(String frame) throws IOException {
		send(frame);
		if (terminalReadyFlag) {
			send("I1=" + FIXED_FIELD_TAIL);
		}
	}

	/**
	 * 'D', result (' ' accepted, '!' rejected), accumulator ('0' none), issuer (2 digits),
	 * truncated PAN, then ';'-separated fields; the fields from total amount on only in extended
	 * local mode.
	 */
	private String localMode(char result, char acc, String pan, int amount, String rejectionReason,
			String responseCode, String optionalData) {
		sequenceNo++;
		String stan = String.format(Locale.ROOT, "%06d", sequenceNo);
		StringBuilder sb = new StringBuilder();
		sb.append('D').append(result).append(acc).append("04").append(pan.isEmpty() ? "" : truncate(pan));
		sb.append(';').append(new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT).format(new Date()));
		sb.append(';').append(result == ' ' ? "0" : "");
		sb.append(';').append(String.format(Locale.ROOT, "%03d", sequenceNo % 1000));
		sb.append(';').append(stan).append(result == ' ' ? "123456" : "");
		sb.append(';').append(stan);
		if (extendedLocalModeFlag) {
			sb.append(';').append(amount);
			sb.append(';').append(result == ' ' ? "0" : "1");
			sb.append(';').append(rejectionReason);
			sb.append(";0;0");
			sb.append(';').append(terminalId);
			sb.append(";1234567;VISA;").append(responseCode);
			// Card scheme, application ID and the other fields here are fixed for every result; a
			// real terminal fills them from the card that was read.
			sb.append(";001;A0000000031010;0000000000;E800;").append(String.format(Locale.ROOT, "%04X", sequenceNo));
			sb.append(";;;;;");
			sb.append(pan.isEmpty() ? "" : encrypt(pan));
			sb.append(";00;").append(optionalData == null ? "" : optionalData.replace(';', ','));
		}
		return sb.toString();
	}

	private void display(int textId, String text) throws IOException {
		if (displayTextIdFlag) {
			send("A001" + "1;" + textId + ";" + text);
		} else {
			send("A000" + text);
		}
	}

	private void print(String text) throws IOException {
		send("B  *" + text);
	}

	private String tagValue(String tag) {
		Map<String, String> values = new LinkedHashMap<String, String>();
		values.put("1001", "0");
		values.put("1002", terminalId);
		values.put("1003", siteId);
		values.put("1004", version);
		values.put("1005", swVersion);
		values.put("1010", serialNo);
		values.put("3007", encrypt(TEST_PAN));
		String value = values.get(tag);
		return value == null ? "" : value;
	}

	/**
	 * Tags of a TLD request: a bare 4-character tag, or the tags of full records.
	 */
	private static String[] tags(String data) {
		if (data.length() == 4) {
			return new String[] { data };
		}
		String[] records = data.split(String.valueOf(RS));
		String[] tags = new String[records.length];
		for (int i = 0; i < records.length; i++) {
			tags[i] = records[i].length() >= 4 ? records[i].substring(0, 4) : records[i];
		}
		return tags;
	}

	private static String tld(String tag, String value) {
		return tag + US + String.format(Locale.ROOT, "%04d", value.length()) + US + value + RS;
	}

	/**
	 * Answers each member of the request object with {"result":"OK"}; a print job also gets the
	 * number of its lines printed.
	 */
	private static String jsonResponse(String request) {
		JsonObject response = new JsonObject();
		try {
			JsonObject req = JsonParser.parseString(request).getAsJsonObject();
			for (Map.Entry<String, JsonElement> member : req.entrySet()) {
				JsonObject result = new JsonObject();
				result.addProperty("result", "OK");
				if (member.getKey().equals("printmsg")) {
					result.addProperty("printed", countLines(member.getValue()));
				}
				response.add(member.getKey(), result);
			}
		} catch (RuntimeException e) {
			response.addProperty("result", "ERROR");
		}
		return response.toString();
	}

	private static int countLines(JsonElement e) {
		if (e.isJsonArray()) {
			return e.getAsJsonArray().size();
		}
		if (e.isJsonObject()) {
			int n = 0;
			for (Map.Entry<String, JsonElement> member : e.getAsJsonObject().entrySet()) {
				n += countLines(member.getValue());
			}
			return n;
		}
		return 1;
	}

	/**
	 * Track 2 data is ";PAN=expiry...?"; the PAN is the digits before '='.
	 */
	private static String panFromTrack(String track) {
		String t = track.startsWith(";") ? track.substring(1) : track;
		int end = t.indexOf('=');
		String pan = (end >= 0 ? t.substring(0, end) : t).replaceAll("[^0-9]", "");
		return pan.length() >= 4 ? pan : TEST_PAN;
	}

	private static String truncate(String pan) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < pan.length() - 4; i++) {
			sb.append('*');
		}
		return sb.append(pan.substring(pan.length() - 4)).toString();
	}

	/**
	 * This is only each character XORed with 0x5A and written as two hex digits, so "4" becomes
	 * "6E"; a real terminal encrypts card numbers with keys of its own.
	 */
	private static String encrypt(String pan) {
		StringBuilder sb = new StringBuilder();
		for (char c : pan.toCharArray()) {
			sb.append(String.format(Locale.ROOT, "%02X", (c ^ 0x5A) & 0xFF));
		}
		return sb.toString();
	}

	private static String formatAmount(long amount) {
		return String.format(Locale.ROOT, "%d.%02d", amount / 100, Math.abs(amount % 100));
	}
}
