/*
 * Loads semicolon-separated table blocks from a text stream into SQLite. insertCsv scans for lines
 * starting "BEG_CSV_TABLE:" and passes the shared reader to ProcessTableElement. That method reads
 * the header row, builds one REPLACE statement, and writes each data row plus commName into an
 * extra apecomm column. It stops at "END_CSV_TABLE:", and scanning then resumes. The line counter,
 * error flag and row total are fields shared by both methods and reset on each insertCsv call.
 * Errors inside a block are logged and flagged, not thrown.
 */
package fi.dallatra.ape.db;

import android.database.sqlite.SQLiteDatabase;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class Csv2Sql {

	final String DELIMITER = ";";

	private Logger log;
	private SQLiteDatabase db = null;

	/**
	 * Lines consumed so far by either method, quoted in error messages.
	 */
	private int linesRead;
	private int totalRowsInserted;
	/**
	 * Set when a block fails or a row is skipped.
	 */
	private boolean haveErrors;
	private String commName;
	private boolean updateSingleReservation = false;
	private int affectedRows;

	public Csv2Sql() {
	}

	public int getTotalRowsInserted() {
		return totalRowsInserted;
	}

	public void insertCsv(Reader reader, SQLiteDatabase db,
			boolean updateSingleReservation, String commName) throws IOException {
		this.updateSingleReservation = updateSingleReservation;
		log = LogManager.getLogger("Csv2Sql");
		BufferedReader br = new BufferedReader(reader);
		String line;
		linesRead = 0;
		haveErrors = false;
		totalRowsInserted = 0;
		this.commName = commName;
		this.db = db;

		// Lines outside a block are ignored. An IOException from this read goes to the caller,
		// while failures inside a block are only logged.
		while ((line = br.readLine()) != null) {
			log.debug(linesRead + ":" + line);
			linesRead++;
			if (line.startsWith("BEG_CSV_TABLE:")) {
				// 14 is the length of the "BEG_CSV_TABLE:" prefix, so the rest of the line is the
				// table name.
				ProcessTableElement(br, line.substring(14));
			}
		}
	}

	private void ProcessTableElement(BufferedReader br, String tableName) {
		String line;
		try {
			// A name under 3 characters aborts the block before its header is read. insertCsv then
			// reads the block's lines and ignores them until the next begin marker.
			if (tableName == null || tableName.length() < 3) {
				throw new Exception("BEG_CSV_TABLE: invalid tableName (line "
						+ linesRead + ")");
			}

			line = br.readLine();
			linesRead++;
			if (line == null)
				throw new Exception("unexpected EOF (line " + linesRead + ")");

			// table def line
			String[] fields = line.split(DELIMITER, -1);
			if (fields.length < 1)
				throw new Exception(
						"table has zero columns (line " + linesRead + ")");

			// prepare insert sql
			StringBuilder sql = new StringBuilder("REPLACE INTO ");
			// Example: table "items" with header "id;name" gives REPLACE INTO
			// "items"("id","name",apecomm) VALUES(?,?,?).
			sql.append(quoteIdentifier(tableName));
			sql.append("(");
			sql.append(quoteIdentifier(fields[0]));
			for (int i = 1; i < fields.length; i++) {
				sql.append(',');
				sql.append(quoteIdentifier(fields[i]));
			}
			sql.append(",apecomm)");
			sql.append(" VALUES(");
			sql.append("?");
			for (int i = 1; i < fields.length; i++)
				sql.append(",?");
			sql.append(",?)");

			// One transaction per table block: if a row fails, the remaining rows of that block
			// are not read and nothing from the block is committed or counted in totalRowsInserted.
			int rowsBefore = totalRowsInserted;
			db.beginTransaction();
			try {
				while ((line = br.readLine()) != null) {
					linesRead++;

					// If the stream ends before this marker, the loop ends normally and the rows
					// read are still committed.
					if (line.startsWith("END_CSV_TABLE:"))
						break;

					String[] rowFields = line.split(DELIMITER, -1);
					// Data rows are split the same way as the header, so trailing empty fields
					// count toward the comparison.
					if (rowFields.length != fields.length) {
						haveErrors = true;
						log.warn("Different number of columns on line "
								+ linesRead + ": " + rowFields.length + "/"
								+ fields.length);
						log.info("CSV: " + line);
						continue;
					}

					// The extra last slot carries commName for the apecomm column.
					String[] values = new String[rowFields.length + 1];
					System.arraycopy(rowFields, 0, values, 0, rowFields.length);
					values[rowFields.length] = commName;

					db.execSQL(sql.toString(), values);
					totalRowsInserted++;
				}
				log.debug("COMMIT:" + sql);
				db.setTransactionSuccessful();
				log.debug("COMMIT SUCCESS!");
			} catch (Exception ex) {
				haveErrors = true;
				totalRowsInserted = rowsBefore;
				log.error("ProcessTableElement error", ex);
			} finally {
				// Unless the success mark was set, ending the transaction rolls back every row of
				// the block.
				db.endTransaction();
			}

		} catch (Exception ex) {
			haveErrors = true;
			log.error("ProcessTableElement: " + tableName, ex);
		}
	}

	/**
	 * Trims the name, doubles embedded quotes and wraps it in double quotes, so ` a"b ` becomes
	 * "a""b".
	 */
	private static String quoteIdentifier(String name) {
		return "\"" + name.trim().replace("\"", "\"\"") + "\"";
	}
}
