// Stand-in for the app's dispatch server, which can't be had here: the data the stand-in answers from.
package stubs.dispatch;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Data folder layout (every file optional):
 * server.properties (company.*, app.*, fuel.<userId>), cars.csv, accounts.csv, vcards.csv,
 * feetable.xml, locations.xml, bulletins.xml, openorders.xml and tables/<table>.csv, the tables
 * of the app's database that A_SQLiteUpdateRequest sends (tables/drivers.csv is also the login
 * list). CSV files are ';'-separated with a header line; lines starting with '#' are skipped.
 */
public class DispatchData {

	public static final String[] CAR_COLUMNS = { "carReg", "regToken", "carPIN", "carId", "YID", "authCode", "lastTravelId", "lastReceiptId" };
	public static final String[] DRIVER_COLUMNS = { "henkiloId", "novatunnus", "etunimi", "sukunimi", "kayttajaTunnus", "salasana" };

	public final Properties props = new Properties();
	/** Tables sent to the app, in file name order. */
	public final Map<String, Table> tables = new ConcurrentSkipListMap<String, Table>();
	public final Table cars = new Table(CAR_COLUMNS);
	public final Table accounts = new Table("shortUserId", "kuljettaja_nimi", "tuottamattomat", "tuottavat", "omaajo", "kateiset", "korttimaksut", "laskutukset", "brutto", "netto");
	public final Table vcards = new Table("CardNo", "Valid", "CardText", "CName", "Expires", "CardTypeName", "CardUses", "CustId", "CardDiscount", "CardPayAmount", "CardType");
	public volatile String feeTableXml, locationsXml, bulletinsXml, openOrdersXml;
	/** Open order id -> car id that took it (GETORDERMANUALLY). */
	public final Map<String, String> takenOrders = new ConcurrentHashMap<String, String>();

	public static DispatchData load(File dir) throws Exception {
		DispatchData d = new DispatchData();
		File f = new File(dir, "server.properties");
		if (f.exists()) {
			try (Reader r = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8)) {
				d.props.load(r);
			}
		}
		d.cars.load(new File(dir, "cars.csv"));
		d.accounts.load(new File(dir, "accounts.csv"));
		d.vcards.load(new File(dir, "vcards.csv"));
		d.feeTableXml = text(new File(dir, "feetable.xml"));
		d.locationsXml = text(new File(dir, "locations.xml"));
		d.bulletinsXml = text(new File(dir, "bulletins.xml"));
		d.openOrdersXml = text(new File(dir, "openorders.xml"));
		File[] csvs = new File(dir, "tables").listFiles();
		if (csvs != null) {
			for (File c : csvs) {
				if (c.getName().endsWith(".csv")) {
					Table t = new Table();
					t.load(c);
					d.tables.put(c.getName().substring(0, c.getName().length() - 4), t);
				}
			}
		}
		return d;
	}

	private static String text(File f) throws Exception {
		return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : null;
	}

	public String prop(String key, String def) {
		return props.getProperty(key, def);
	}

	/** The named app table, created with this header when missing. */
	public synchronized Table table(String name, String... header) {
		Table t = tables.get(name);
		if (t == null) {
			t = new Table(header);
			tables.put(name, t);
		}
		return t;
	}

	/** A driver row in the app's drivers table (kayttajaTunnus/salasana log in, henkiloId is the short user id). */
	public void addDriver(int henkiloId, int novatunnus, String firstName, String lastName, String userId, String pin) {
		Table t = table("drivers", DRIVER_COLUMNS);
		String[] row = new String[t.header.length];
		Arrays.fill(row, "");
		String[] vals = { "" + henkiloId, "" + novatunnus, firstName, lastName, userId, pin };
		for (int i = 0; i < vals.length; i++) {
			if (t.col(DRIVER_COLUMNS[i]) >= 0) row[t.col(DRIVER_COLUMNS[i])] = vals[i];
		}
		t.add(row);
	}

	/** authCode "" means the car needs none; lastTravelId/lastReceiptId: the last numbers used, sent in AREP. */
	public void addCar(String carReg, String regToken, String carPIN, int carId, String yid, String authCode, int lastTravelId, int lastReceiptId) {
		cars.add(carReg, regToken, carPIN, "" + carId, yid, authCode, "" + lastTravelId, "" + lastReceiptId);
	}

	/** ';'-separated rows under a header; rows are String arrays in header order. */
	public static class Table {
		public volatile String[] header;
		public final List<String[]> rows = new CopyOnWriteArrayList<String[]>();

		public Table(String... header) {
			this.header = header;
		}

		void load(File f) throws Exception {
			if (!f.exists()) return;
			boolean first = true;
			for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
				if (line.isEmpty() || line.startsWith("#")) continue;
				if (first) {
					header = line.split(";", -1);
					first = false;
				} else {
					rows.add(line.split(";", -1));
				}
			}
		}

		public int col(String name) {
			return Arrays.asList(header).indexOf(name);
		}

		public Table add(String... row) {
			if (row.length != header.length) throw new IllegalArgumentException(row.length + " values for " + header.length + " columns");
			rows.add(row);
			return this;
		}

		public String get(String[] row, String colName) {
			int i = col(colName);
			return i >= 0 && i < row.length ? row[i] : null;
		}

		public void set(String[] row, String colName, String value) {
			row[col(colName)] = value;
		}

		public String[] first(String colName, String value) {
			int i = col(colName);
			for (String[] r : rows) {
				if (i >= 0 && i < r.length && r[i].equals(value)) return r;
			}
			return null;
		}
	}
}
