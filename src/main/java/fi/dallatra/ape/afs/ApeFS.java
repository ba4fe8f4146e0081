/*
 * Manages app-private files through Android Context file calls. It parses XML with one shared
 * DocumentBuilder and writes DOM documents as .sto files through a Transformer. It stores plain
 * misc files, Java-serialized reservations, fee counters and string maps, and a JSON file of
 * custom addresses. The constructor logs the file listing, purges receipt files older than about
 * 31 days, and only then builds the XML parser that both readXmlDocument overloads need. Several
 * file names embed UserId and CarId from AppGlobals.getDefaultComm().getSessionInfo(), so a file
 * is found again only under the same session, and map and JSON writers load, merge one entry, then
 * overwrite the whole file.
 */
package fi.dallatra.ape.afs;

import android.content.Context;
import android.util.Log;

import fi.dallatra.ape.ApeLocationService;
import fi.dallatra.ape.AppGlobals;
import fi.dallatra.ape.FeeCounter;
import fi.dallatra.ape.comm.ApeComm;
import fi.dallatra.ape.tds.Reservation;
import fi.dallatra.ape.util.ApeFormat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * APEFileSystem
 * 
 * Tool for working with files as XML documents.
 */
public class ApeFS {
	/**
	 * Reservation files are named this prefix + UserId + "_" + CarId + "_" + id with spaces turned
	 * into underscores + ".txt"; writeReservationToFile, loadReservationFromFile,
	 * deleteSavedTravelInfo and unfinishedReservations each rebuild that name and must stay in
	 * step.
	 */
	public static final String RESERVATION_FILE_PREFIX = "saved_reservation_v2_";
	public static final String FEECOUNTER_FILE_PREFIX = "saved_counter_v2_";
	/**
	 * Suffix that queueListFiles requires, so a travel or payment file counts only if it also ends
	 * in .que.
	 */
	public static final String EXTENSION = ".que";
	/**
	 * Appended by both storageSaveFile overloads and storageDeleteFile, and required by
	 * storageListFiles.
	 */
	public static final String EXTENSION_STORAGE = ".sto";
	
	/**
	 * Name prefixes: TRAVEL_FILE and PAYMENT_FILE are counted in the apecomm0 queue, and
	 * RECEIPT_FILE is purged by the constructor.
	 */
	public static final String MISC_FILE = "misc_";
	public static final String TRAVEL_FILE = "travel_";
	public static final String PAYMENT_FILE = "payment_";
	public static final String ORDER_FILE = "order_";
	public static final String RECEIPT_FILE = "receipt_";
	
	/**
	 * Holds one JSON object whose keys come from CustomAddressJSONForm and whose values are
	 * [latitude, longitude] arrays of strings.
	 */
	private static final String CUSTOM_ADDRESSES = "custom_adresses.json";
	/**
	 * Despite the .txt suffix the content is a Java-serialized HashMap from customer number to
	 * code, not readable text.
	 */
	private static final String AUTHENTICATION_CODES = "authentication_codes.txt";

	/**
	 * Document builder for XML, created from
	 * {@link DocumentBuilderFactory#newInstance()}, then
	 * {@link DocumentBuilderFactory#newDocumentBuilder()}
	 */
	private DocumentBuilder documentBuilder;

	private Logger log;

	/**
	 * AFS root as given in construction
	 */
	private String AbsoluteRoot;
	
	/**
	 * Context whose openFileInput, openFileOutput, fileList and deleteFile resolve bare names
	 * inside the app's private files directory, not inside AbsoluteRoot.
	 */
	private Context mContext;
	
	/**
	 * Rescans apecomm0 on every call, so the count reflects the directory now and is 0 when the
	 * subdirectory does not exist.
	 */
	public int getNumOfTravelFilesAtStartup() {
		return queueListFiles(TRAVEL_FILE).length;
	}
	
	/**
	 * Same scan as the travel count, with the payment prefix.
	 */
	public int getNumOfPaymentFilesAtStartup() {
		return queueListFiles(PAYMENT_FILE).length;
	}

	/**
	 * @param c
	 *            context used for file access
	 * @param root
	 *            path to the application root folder
	 */
	public ApeFS(Context c, String root) throws IOException {
		// Listing and purge methods work from AbsoluteRoot but delete through mContext by bare
		// name, so root is expected to be the same directory as mContext.getFilesDir().
		AbsoluteRoot = root;

		mContext = c;

		log = LogManager.getLogger("AFS");
		log.info("AFS root mounted at: " + mContext.getFilesDir().getPath());

		/*
		 * LS all internal files
		 */
		String[] fileList = mContext.fileList();

		// Diagnostic dump only; nothing here changes state.
		log.info("*** LS OF AFS ROOT ***");
		for (int i = 0; i < fileList.length; i++)
			log.info("* " + fileList[i]);

		// Counts come from the apecomm0 subdirectory, while the Total line counts entries at the
		// top level, so the numbers are not parts of one sum.
		log.info("Tr    : " + queueListFiles(ApeFS.TRAVEL_FILE).length);
		log.info("Pa    : " + queueListFiles(ApeFS.PAYMENT_FILE).length);
		log.info("Total : " + fileList.length + " files.");

		/*
		 * delete old receipt files
		 */
		Calendar cal = Calendar.getInstance();
		// Cutoff is midnight 31 days back; built at 14:20 on day 40 it becomes day 9 at 00:00:00,
		// and receipts last modified before that are deleted. Milliseconds are not reset.
		cal.add(Calendar.DATE, -31);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		// Runs before the document builder exists, so purging must not touch XML.
		purgeOldFiles(ApeFS.RECEIPT_FILE, cal.getTime());
		
		/*
		 * Create the XML document builder
		 */
		try {
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities where the parser supports turning them off
			try {
				// If the parser rejects either feature, the empty catch lets construction go on
				// with that parser's defaults.
				documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException ignored) {
			}
			// Any failure here is wrapped in IOException, so no ApeFS is created without a working
			// builder.
			documentBuilder = documentBuilderFactory.newDocumentBuilder();
		} catch (Exception ex) {
			throw (new IOException("XML DocumentBuilder/Transformer init failed.", ex));
		}

		return;
	}

	/**
	 * Read XML document from inputstream and return it in DOM format or throw
	 * an exception.
	 * 
	 * This assumes the InputStream is closed by caller even on exception, if
	 * needed.
	 * 
	 * @param is
	 *            InputStream
	 * @return DOM document
	 * @throws SAXException
	 *             Thrown on error parsing XML
	 * @throws IOException
	 *             Thrown on lower level I/O error
	 */
	public Document readXmlDocument(InputStream is) throws IOException, SAXException {
		// Uses the single shared builder; DocumentBuilder is not guaranteed thread-safe, so parses
		// on one ApeFS must not run at the same time.
		return documentBuilder.parse(is);
	}

	/**
	 * Read XML document from String
	 * 
	 * @param xmlSource
	 * @return
	 * @throws IOException
	 * @throws SAXException
	 */
	public Document readXmlDocument(String xmlSource) throws IOException, SAXException {
		// Holds IO and SAX exceptions until the reader is closed, then rethrows them; any other
		// exception, such as a null source, is only logged and null is returned, so callers must
		// handle a null Document.
		StringReader strReader = null;
		IOException ioExept = null;
		SAXException saxExept = null;
		Document doc = null;
		try {
			strReader = new StringReader(xmlSource);
			InputSource is = new InputSource(strReader);
			doc = documentBuilder.parse(is);
		} catch (IOException e) {
			ioExept = e;
		} catch (SAXException e) {
			saxExept = e;
		} catch (Exception e) {
			log.error("Error reading XmlDocument", e);
		} finally {
			if (null != strReader)
				strReader.close();
		}

		// At most one of the two is set, since each catch ends the try block.
		if (null != ioExept)
			throw ioExept;
		if (null != saxExept)
			throw saxExept;

		return doc;
	}

    /**
     * Looks in getFilesDir()/apecomm0, not in AbsoluteRoot, and returns bare names; with prefix
     * "travel_" a file "travel_12.que" matches but "travel_12.sto" does not.
     */
    public String[] queueListFiles(String prefix) {
        Vector<String> qFiles = new Vector<String>();
        
        File file = new File(mContext.getFilesDir(), "apecomm0");
        
        if (file.exists() && file.isDirectory()) {
        	String[] files = file.list();
        	
            for (int i = 0; i < files.length; i++)
                if (files[i].startsWith(prefix) && files[i].endsWith(EXTENSION))
                    qFiles.add(files[i]);			
		}
        
		String[] files = new String[qFiles.size()];
		qFiles.toArray(files);
		return files;
    }

	/**
	 * List files that start with given prefix from the root of application
	 * 
	 * @param prefix
	 * @return
	 */
	public String[] storageListFiles(String prefix) {
		// Scans only the top level of the private files directory; prefix "misc_" matches
		// "misc_a.sto" but not "misc_a.que".
		Vector<String> qFiles = new Vector<String>();

		String[] files = mContext.fileList();

		for (int i = 0; i < files.length; i++)
			if (files[i].startsWith(prefix) && files[i].endsWith(EXTENSION_STORAGE))
				qFiles.add(files[i]);

		files = new String[qFiles.size()];
		qFiles.toArray(files);
		return files;
	}

	/**
	 * Overwrites string .sto file into phone storage
	 * 
	 * @param fillPrefix
	 * @param fileName
	 * @param content
	 */
	public void storageSaveFile(String fillPrefix, String fileName, String content) {
		// The name carries no mode part, so the name built by storageDeleteFile matches files from
		// the Document overload, not from this one. Failures are logged, not thrown, and
		// MODE_PRIVATE truncates any earlier content first.
		FileOutputStream fos = null;
		String absdir = fillPrefix + fileName + ApeFS.EXTENSION_STORAGE;
		log.debug(".sto save: " + absdir);

		try {
			fos = mContext.openFileOutput(absdir, Context.MODE_PRIVATE);
			// Always UTF-8, so a character like "ä" takes two bytes on disk.
			fos.write(content.getBytes("UTF-8"));
		} catch (IOException ex) {
			log.error("Error storageSaveFile " + fillPrefix + " " + fileName, ex);
		} finally {
			try {
				if (fos != null)
					fos.close();
			} catch (IOException ex) {
				log.error("Error closing FileOutputStream", ex);
			}
		}
	}

	/**
	 * Overwrites XML .sto file into phone storage
	 * 
	 * @param fillPrefix
	 * @param fileName
	 * @param doc
	 * @param mode
	 *            suffix appended to the file name
	 */
	public void storageSaveFile(String fillPrefix, String fileName, Document doc, String mode) {
		FileOutputStream fos = null;
		// With prefix "order_", name "42" and mode "a" the file is "order_42_a.sto".
		String absdir = fillPrefix + fileName + "_" + mode + ApeFS.EXTENSION_STORAGE;
		log.debug(".sto save: " + absdir);

		try {
			fos = mContext.openFileOutput(absdir, Context.MODE_PRIVATE);
			// A new factory and transformer are made per call; newTransformer() without a
			// stylesheet is an identity transform, so the DOM is serialized as it is.
			TransformerFactory tf = TransformerFactory.newInstance();

			Transformer transformer = tf.newTransformer();

			StreamResult drf = new StreamResult(fos);
			DOMSource domSource = new DOMSource(doc);

			transformer.transform(domSource, drf);
			// Because the file was opened and truncated before the transform, a transform error
			// caught below can leave an empty or partial file.
			fos.flush();
		} catch (Exception ex) {
			log.error("Error storageSaveFile " + fillPrefix + " " + fileName, ex);
		} finally {
			try {
				if (fos != null)
					fos.close();
			} catch (IOException ex) {
				log.error("Error closing FileOutputStream", ex);
			}
		}
	}

	/**
	 * Rebuilds the Document overload's name; Context.deleteFile returns false for a missing file,
	 * and that result is ignored here.
	 */
	public void storageDeleteFile(String fillPrefix, String fileName, String mode) {
		mContext.deleteFile(fillPrefix + fileName + "_" + mode + ApeFS.EXTENSION_STORAGE);
		
		String absdir = fillPrefix + fileName + "_" + mode + ApeFS.EXTENSION_STORAGE;
		log.debug(".sto delete: " + absdir);
	}
	
	/**
	 * Takes a bare name in the private files directory; whether anything was deleted is not
	 * reported.
	 */
	public void deleteFile(String fileName) {
		mContext.deleteFile(fileName);
		log.debug("delete file: " + fileName);
	}

	/**
	 * Open XML document from android phone storage
	 * 
	 * @param absFile
	 * @return XML Document
	 * @throws Exception
	 */
	public Document storageOpenXmlFile(String absFile) throws Exception {
		// absFile is a bare name; openFileInput rejects path separators. A missing file or a parse
		// error propagates, and the stream is closed in every case.
		FileInputStream fis = null;
		Document doc = null;

		if (absFile == null)
			throw new NullPointerException("storageOpenXmlFile filename is null");

		try {
			fis = mContext.openFileInput(absFile);

			doc = readXmlDocument(fis);
		} finally {
			if (fis != null)
				fis.close();
		}

		return doc;
	}

	/**
	 * This saves a file directly to the AFS root, as a String.
	 */
	public void saveMiscFile(String absFile, String content) throws Exception {
		// Unlike storageSaveFile, this rethrows the write failure after closing; close failures
		// are only logged. No extension is added to the name.
		FileOutputStream fos = null;
		Exception exep = null;

		log.debug("misc save: " + absFile);

		try {
			fos = mContext.openFileOutput(absFile, Context.MODE_PRIVATE);
			fos.write(content.getBytes("UTF-8"));
			fos.flush();
		} catch (Exception ex) {
			exep = ex;
		} finally {
			try {
				if (fos != null)
					fos.close();
			} catch (IOException ex) {
				log.error("Error closing FileOutputStream", ex);
			}
		}

		if (exep != null)
			throw exep;
	}

	/**
	 * This opens a file directly from the AFS root.
	 */
	public InputStream openMiscFile(String absFile) throws FileNotFoundException {
		// The caller owns the returned stream and must close it.
		return mContext.openFileInput(absFile);
	}

	/**
	 * List all files relative to AFS root.
	 */
	public String listFiles() {
		// Builds a text report: top-level entries with size and formatted modification time, then
		// apecomm0 to apecomm3 and logs with name and size only.
		StringBuilder sb = new StringBuilder();
		File root = new File(this.AbsoluteRoot);
		SimpleDateFormat sdf = ApeFormat.sqlDateTimeFormat();

		/*
		 * List files in the root
		 */
		File[] files = root.listFiles();
		sb.append(AbsoluteRoot).append(":\n");
		for (int i = 0; i < files.length; i++) {
			sb.append(files[i].getName());
			sb.append(" ");
			sb.append(files[i].length());
			sb.append(" ");
			sb.append(sdf.format(new Date(files[i].lastModified())));
			sb.append("\n");
		}
		sb.append("Total " + files.length + " files.\n");

		// Exactly four queue subdirectories are checked; each missing one adds a "subdir doesnt
		// exist" line that starts with a newline.
		for (int i = 0; i < 4; i++) {
			File subdir = new File(this.AbsoluteRoot, "apecomm" + i);
			if ((subdir.exists()) && (subdir.isDirectory())) {
				sb.append("apecomm" + i + "/\n");
				File[] files2 = subdir.listFiles();
				for (int j = 0; j < files2.length; j++) {
					sb.append(files2[j].getName());
					sb.append(" ");
					sb.append(files2[j].length());
					sb.append("\n");
				}
				sb.append("Total " + files2.length + " files.\n");

			} else {
				sb.append("\nsubdir doesnt exist: " + "apecomm" + i);
			}
		}
		/*
		* list files in logs subdir
		*/
		File subdir = new File(this.AbsoluteRoot, "logs");
		// A missing logs directory adds nothing to the report, unlike the apecomm directories.
		if ((subdir.exists()) && (subdir.isDirectory())) {
			sb.append("logs/\n");
			File[] files2 = subdir.listFiles();
			for (int j = 0; j < files2.length; j++) {
				sb.append(files2[j].getName());
				sb.append(" ");
				sb.append(files2[j].length());
				sb.append("\n");
			}
			sb.append("Total " + files2.length + " files.\n");
		}

		return sb.toString();
	}

	/**
	 * Delete files with the given prefix older than the given date from AFS root
	 * 
	 * @param queuePrefix
	 * @param thresholdDate
	 */
	public void purgeOldFiles(final String queuePrefix, Date thresholdDate) {
		// Matches on prefix alone, so any entry starting with it, whatever its extension, is a
		// candidate.
		FilenameFilter fileNameFilter = new FilenameFilter() {

			@Override
			public boolean accept(File dir, String filename) {
				if (filename.startsWith(queuePrefix))
					return true;
				else
					return false;
			}
		};
		
		File root = new File(this.AbsoluteRoot);
		File[] files = root.listFiles(fileNameFilter);

		log.debug("Purging files older than: " + thresholdDate);
		for (int i = 0; i < files.length; i++) {
			Date fileModified = new Date(files[i].lastModified());
			// Strictly before: a file whose modification time equals the threshold is kept.
			if (fileModified.before(thresholdDate)) {
				log.debug("PURGE: " + files[i].getName());

				// Deletes through the Context by bare name, which reaches the listed file only
				// when AbsoluteRoot is the private files directory.
				mContext.deleteFile(files[i].getName());
			}
		}
	}

	/**
	 * With UserId 7, CarId 3 and exportSystemId "AB 12" the file is
	 * "saved_reservation_v2_7_3_AB_12.txt". writeObject needs a Serializable object graph; any
	 * failure is logged, not thrown.
	 */
	public void writeReservationToFile(Context c, Reservation reservation) {
		FileOutputStream fos = null;
		ObjectOutputStream oos = null;
		try {
			ApeComm.SessionInfo mSessionInfo = AppGlobals.getDefaultComm().getSessionInfo();
			String name = RESERVATION_FILE_PREFIX + mSessionInfo.UserId + "_" + mSessionInfo.CarId
					+ "_" + reservation.exportSystemId.replace(" ", "_") + ".txt";
			
			Log.d("testiii", "write: " + name);
			
			fos = c.openFileOutput(name, Context.MODE_PRIVATE);
			oos = new ObjectOutputStream(fos);
			oos.writeObject(reservation);
		}
		catch (Exception e) {
			log.error("Error writing reservation to file", e);
		} finally {
			if (oos != null) try { oos.close(); } catch (Exception ex) { log.error("Error closing ObjectOutputStream", ex); }
			if (fos != null) try { fos.close(); }  catch (Exception ex) { log.error("Error closing FileOutputStream", ex); }
		}
	}

	/**
	 * A null number returns null before the session is read; a missing file, failed read or wrong
	 * class is logged and also gives null.
	 */
	public Reservation loadReservationFromFile(Context c, String reservationNumber) {
		if (reservationNumber == null) return null;

		ApeComm.SessionInfo mSessionInfo = AppGlobals.getDefaultComm().getSessionInfo();
		String name = RESERVATION_FILE_PREFIX + mSessionInfo.UserId + "_" + mSessionInfo.CarId + "_" + reservationNumber.replace(" ", "_") + ".txt";

		Reservation result = null;

		FileInputStream fis = null;
		ObjectInputStream ois = null;
		try {
			fis = c.openFileInput(name);
			ois = new ObjectInputStream(fis);
			result = (Reservation) ois.readObject();
		} catch (Exception ex) {
			log.error("Error loading reservation " + reservationNumber, ex);
		} finally {
			if (ois != null) try { ois.close(); } catch (IOException ex) { ex.printStackTrace(); }
			if (fis != null) try { fis.close(); } catch (IOException ex) { ex.printStackTrace(); }
		}

		return result;
	}

    /**
     * 3s interval for writing FeeCounter
     */
    private long writeFeeCounterLastTimeMS = 0;
    /**
     * Together with the field above, this makes a 3 s write throttle; the last-write time starts
     * at 0, so the first unforced call always writes.
     */
    private long writeFeeCounterIntervalMS = 3 * 1000;

    public void writeFeeCounterToFile(Context c, FeeCounter feeCounter, boolean forceWrite) throws IOException {
        long now = (new Date()).getTime();

        // If the last write was at 10000 ms, a call at 12500 skips (10000 <= 9500 is false) and a
        // call at 13000 writes (10000 <= 10000).
        if (forceWrite || (writeFeeCounterLastTimeMS <= (now - writeFeeCounterIntervalMS)))
        {
            // Stamped before writing, so a failed write still blocks unforced writes for the next
            // 3 s.
            writeFeeCounterLastTimeMS = now;

            FileOutputStream fos = null;
            ObjectOutputStream oos = null;
            try {
                String name = feeCounter.getSaveFileName();
                // This path serves only the debug log; the write goes through openFileOutput with
                // the bare name.
                File file = new File(AppGlobals.AppDataRoot, name);
                Log.d("testiii", "filepath: " + file.getAbsolutePath());

                fos = c.openFileOutput(name, Context.MODE_PRIVATE);
                oos = new ObjectOutputStream(fos);
                oos.writeObject(feeCounter);
            }
            catch (Exception e) {
                log.error("Error writing feecounter to file", e);
            } finally {
                // Write errors are logged above, but a failing close escapes as the declared
                // IOException.
                if (oos != null) oos.close();
                if (fos != null) fos.close();
            }
        }
    }

	/**
	 * Existence is tested under AppGlobals.AppDataRoot while the read goes through the Context, so
	 * both are expected to be the same directory; a missing file returns null before any read.
	 */
	public FeeCounter loadFeeCounterFromFile(Context c, String orderNumber) {

        AppGlobals.getDefaultComm().getSessionInfo();

        String fileName = FeeCounter.getSaveFileName(orderNumber);

        File file = new File(AppGlobals.AppDataRoot, fileName);
        if (!file.exists()) {
            log.debug("saved fc not found");
            return null;
        }

		FeeCounter result = null;

		FileInputStream fis = null;
		ObjectInputStream ois = null;
		try {
			fis = c.openFileInput(fileName);
			ois = new ObjectInputStream(fis);
			result = (FeeCounter) ois.readObject();
            // After a successful read both distance marks are reset to the location service's
            // current total and the context is attached again, so the restored counter measures
            // from now on.
            result.setDistStart(ApeLocationService.getTotalDistance());
            result.setDistLatest(ApeLocationService.getTotalDistance());
            result.setApplicationContext(c);
        }
		catch (Exception ex) {
			log.error("error loading saved fc for " + orderNumber, ex);
        }
        finally {
			if (ois != null) try { ois.close(); } catch (IOException ex) { ex.printStackTrace(); }
			if (fis != null) try { fis.close(); } catch (IOException ex) { ex.printStackTrace(); }
		}

		return result;
	}

    /**
     * Loads only the first recent fee-counter file found; File.listFiles gives no defined order,
     * so with several matches which one loads is not fixed.
     */
    public FeeCounter loadFeeCounterFromFile(Context c) {

        File[] unfinishedFeeCounterFiles = ApeFS.this.unfinishedTripsFeeCounters();
        if (unfinishedFeeCounterFiles.length > 0)
        {
            FeeCounter result = null;

            FileInputStream fis = null;
            ObjectInputStream ois = null;
            try {
                fis = c.openFileInput(unfinishedFeeCounterFiles[0].getName());
                ois = new ObjectInputStream(fis);

                try {
                    result = (FeeCounter) ois.readObject();
                }
                catch (InvalidClassException ice) {
                    result = new FeeCounter(c);
                }

                result.setDistStart(ApeLocationService.getTotalDistance());
                result.setDistLatest(ApeLocationService.getTotalDistance());
                result.setApplicationContext(c);
                Log.d("testiii", "found saved fc");
            }
            catch (Exception ex) {
                log.error("error loading saved fc", ex);
            }
            finally {
                if (ois != null) try { ois.close(); } catch (IOException ex) { ex.printStackTrace(); }
                if (fis != null) try { fis.close(); } catch (IOException ex) { ex.printStackTrace(); }
            }

            log.debug("zero saved fcs found");
            return result;
        }

        log.debug("zero saved fcs found");
        return null;
    }

    /**
     * Read-merge-write of the nickname-to-email map in "s_e_" + UserId + "_" + CarId + ".txt"; a
     * repeated nickname replaces the earlier address. IOExceptions are rethrown after closing and
     * others are only logged.
     */
    public void writeCustomerEmailToFile(Context c, String customerNickName, String emailAddress) throws IOException {
        FileOutputStream fos = null;
        ObjectOutputStream oos = null;
        IOException exception = null;

        try {
            ApeComm.SessionInfo mSessionInfo = AppGlobals.getDefaultComm().getSessionInfo();
            String name = "s_e_" + mSessionInfo.UserId + "_" + mSessionInfo.CarId + ".txt";

            // A missing or unreadable file yields null, which starts a new empty map, so
            // unreadable content is replaced by a map holding only this entry.
            HashMap<String, String> prevEmails = loadCustomersEmailsFromFile(c);
            HashMap<String, String> emails = (prevEmails == null) ? new HashMap<String, String>() : prevEmails;

            emails.put(customerNickName, emailAddress);

            fos = c.openFileOutput(name, Context.MODE_PRIVATE);
            oos = new ObjectOutputStream(fos);
            oos.writeObject(emails);
        }
        catch (IOException e) {
            exception = e;
        }
        catch (Exception e) {
            log.error("error writing email to file", e);
        } finally {
            if (oos != null) oos.close();
            if (fos != null) fos.close();
        }

        if (exception != null) throw exception;
    }

    /**
     * Null when there is no file, it cannot be read, or the nickname has no entry.
     */
    public String loadCustomerEmailFromFile(Context c, String customerNickname) {
        HashMap<String, String> emails = loadCustomersEmailsFromFile(c);

        return (emails != null) ? emails.get(customerNickname) : null;
    }

    /**
     * Only the file's name is used, so the read happens in the Context's directory. A file holding
     * something other than a HashMap fails the cast, is logged and gives null.
     */
    private HashMap<String, String> loadCustomersEmailsFromFile(Context c) {
        ApeComm.SessionInfo mSessionInfo = AppGlobals.getDefaultComm().getSessionInfo();
        File file = new File(AppGlobals.AppDataRoot, "s_e_" + mSessionInfo.UserId + "_" + mSessionInfo.CarId + ".txt");

        HashMap<String, String> result = null;

        FileInputStream fis = null;
        ObjectInputStream ois = null;
        try {
            fis = c.openFileInput(file.getName());
            ois = new ObjectInputStream(fis);
            result = (HashMap<String, String>) ois.readObject();
        }
        catch (Exception ex) {
            log.error("error loading emails", ex);
        }
        finally {
            if (ois != null) try { ois.close(); } catch (IOException ex) { ex.printStackTrace(); }
            if (fis != null) try { fis.close(); } catch (IOException ex) { ex.printStackTrace(); }
        }

        return result;
    }

    /**
     * Never returns null: a missing file only logs a warning and any other failure is logged, both
     * giving an empty map. The file name does not depend on the session.
     */
    public HashMap<String, String> loadAuthenticationCodes(Context c) {
        File file = new File(AppGlobals.AppDataRoot, AUTHENTICATION_CODES);

        HashMap<String, String> result = null;

        FileInputStream fis = null;
        ObjectInputStream ois = null;
        try {
            fis = c.openFileInput(file.getName());
            ois = new ObjectInputStream(fis);
            result = (HashMap<String, String>) ois.readObject();
        }
        catch (FileNotFoundException ex) {
			log.warn("file authentication_codes.txt not found. Is this first time to start MunLog?");
		}
        catch (Exception ex) {
            log.error("error loading authentication codes", ex);
        }
        finally {
            if (ois != null) try { ois.close(); } catch (IOException ex) { ex.printStackTrace(); }
            if (fis != null) try { fis.close(); } catch (IOException ex) { ex.printStackTrace(); }
        }

		return (result == null) ?  new HashMap<String, String>() : result;
    }

    /**
     * Whole-map rewrite: a non-null code is put for the customer and a null code removes that
     * customer, so put("123", "X") followed by a call with null leaves no "123" entry.
     */
    public void writeAuthenticationCodes(Context c, String customerNumber, String authenticationCode) throws IOException {
        FileOutputStream fos = null;
        ObjectOutputStream oos = null;
        IOException exception = null;

        try {
            AppGlobals.getDefaultComm().getSessionInfo();
			String name = AUTHENTICATION_CODES;

            HashMap<String, String> codes = loadAuthenticationCodes(c);

            if (codes == null) codes = new HashMap<String, String>();

			if (authenticationCode != null)
	            codes.put(customerNumber, authenticationCode);
			else
				codes.remove(customerNumber);

            fos = c.openFileOutput(name, Context.MODE_PRIVATE);
            oos = new ObjectOutputStream(fos);
            oos.writeObject(codes);
        }
        catch (IOException e) {
            exception = e;
        }
        catch (Exception e) {
            log.error("error writing authentication code to file", e);
        } finally {
            if (oos != null) oos.close();
            if (fos != null) fos.close();
        }

        if (exception != null) throw exception;
    }

	/**
	 * Goes through the rewrite path, so the file is rewritten even when the customer had no code.
	 */
	public void deleteAuthenticationCode(Context c, String customerNumber) throws IOException {
		writeAuthenticationCodes(c, customerNumber, null);
	}

    /**
     * Lines are joined without separators, which keeps valid JSON valid since JSON strings cannot
     * hold raw line breaks; a missing file or bad JSON is logged and gives null.
     */
    public JSONObject loadCustomCoordinates(Context c) {
        JSONObject result = null;

        InputStream is = null;
        InputStreamReader isr = null;
        BufferedReader br = null;

        try {
            is = c.openFileInput(CUSTOM_ADDRESSES);
            // Uses the platform default charset, as does the writer in writeCustomCoordinate, so
            // both sides agree.
            isr = new InputStreamReader(is);
            br = new BufferedReader(isr);

            StringBuilder builder = new StringBuilder();

            String line;
            while ((line = br.readLine()) != null)
                builder.append(line);

            result = new JSONObject(builder.toString());
        }
        catch (Exception ex) {
            log.error("error loading custom coordinates", ex);
        }
        finally {
            // Closing the outermost reader also closes the readers and stream it wraps, so only
            // the outermost one that was opened is closed.
            if (br != null) try { br.close(); } catch (IOException ex) { log.error("error closing br"); }
            else {
                if (isr != null) try { isr.close(); } catch (IOException ex) { log.error("error closing isr"); }
                else {
                    if (is != null) try { is.close(); } catch (IOException ex) { log.error("error closing is"); }
                }
            }
        }

        return result;
    }

    /**
     * Name " Main St ", number "12 ", city "town" with 61.5 and 23.75 stores the key "MAIN ST 12,
     * TOWN" with ["61.50000", "23.75000"]; an existing key is overwritten.
     */
    public void writeCustomCoordinate(Context c, String name, String streetNumber, String city, float latitude, float longitude) throws IOException {

        OutputStreamWriter osw = null;
        IOException exception = null;
        try {
            JSONObject previousCustomAddresses = loadCustomCoordinates(c);
            JSONObject ca = (previousCustomAddresses != null) ? previousCustomAddresses : new JSONObject();

            JSONArray coordinates = new JSONArray();
            // Locale.US keeps the decimal point a period on every device; five decimals round the
            // float.
            coordinates.put(String.format(Locale.US, "%.5f", latitude));
            coordinates.put(String.format(Locale.US, "%.5f", longitude));

            ca.put(CustomAddressJSONForm(name, streetNumber, city), coordinates);

            osw = new OutputStreamWriter(c.openFileOutput(CUSTOM_ADDRESSES, Context.MODE_PRIVATE));
            // toString(1) indents each nesting level by one space; closing the writer below also
            // closes the file stream it wraps.
            osw.write(ca.toString(1));
        }
        catch (IOException ex) {
            exception = ex;
        }
        catch (Exception ex) {
            log.error("error writing custom address to file", ex);
        }
        finally {
            if (osw != null) osw.close();
        }

        if (exception != null) throw exception;
    }

    /**
     * Returns custom address in form that is used as key in custom_adresses.json
     * Street name and city are trimmed and uppercase, street number is trimmed
     * @param streetName
     * @param streetNumber
     * @param city
     * @return
     */
    public String CustomAddressJSONForm(String streetName, String streetNumber, String city) {
        // toUpperCase() follows the default locale, so the same address can give a different key
        // under another device locale; a null argument throws.
        return streetName.trim().toUpperCase() + " " + streetNumber.trim() + ", " + city.trim().toUpperCase();
    }

    /**
     * Removes the whole file; the next load returns null and the next write starts from an empty
     * object.
     */
    public void DeleteCustomAddresses(Context c) {
        c.deleteFile(CUSTOM_ADDRESSES);
    }

    // deletes saved files even as they're old
    public void deleteSavedTravelInfo(String orderNumber) {
        // delete fc
        ApeComm.SessionInfo mSessionInfo = AppGlobals.getDefaultComm().getSessionInfo();

        // The two deletions sit in separate try blocks, so a failure on the fee counter still lets
        // the reservation file be removed.
        try {
            String fileName = FeeCounter.getSaveFileName(orderNumber);

            File file = new File(AppGlobals.AppDataRoot, fileName);
            // The first else pairs with the delete test and the second with exists, so a missing
            // file and a failed delete are logged apart.
            if (file.exists())
                if (file.delete()) Log.d("testiii", "counter deleted");
                else log.debug("counter delete failed");
            else log.debug("saved counter not found");
        }
        catch (Exception e) {
            log.error("Error deleting fee counter for order " + orderNumber);
        }

        // delete reservation properties
        try {
            // Must produce the same name as writeReservationToFile for the delete to find the
            // file.
            String fileName = ApeFS.RESERVATION_FILE_PREFIX + mSessionInfo.UserId + "_" + mSessionInfo.CarId + "_" + orderNumber.replace(" ", "_") + ".txt";

            File file = new File(AppGlobals.AppDataRoot, fileName);
            if (file.exists())
                if (file.delete()) Log.d("testiii", "saved reservation info deleted");
                else log.debug("reservation info delete failed");
            else log.debug("saved reservation not found");
        }
        catch (Exception ex) {
            log.error("Error deleting reservation info for order " + orderNumber);
        }
    }

    /**
     * Only files modified within the last 24 hours are matched and deleted, fee counters first,
     * then reservations; older files stay, and any exception stops the rest.
     */
    public void DeleteAllUnfinishedTrips() {

        try {
            // delete all unfinished fee counters
            File[] files = unfinishedTripsFeeCounters();
            for (File f : files)
                if (f.delete())
                    Log.d("testiii", "counter deleted");
                else
                    log.debug("counter all delete failed");

            // delete all unfinished reservations
            files = unfinishedReservations();
            for (File unfinishedReservationFile : files) {
                if (unfinishedReservationFile.delete())
                    Log.d("testiii", "reservation info deleted");
                else
                    log.debug("reservation info all delete failed for " + unfinishedReservationFile.getPath());
            }

        } catch (Exception e) {
            log.error("Error deleting all unfinished trips", e);
        }
    }

    private File[] unfinishedReservations() {
        // own filter object to find out files
        return new File(AppGlobals.AppDataRoot).listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                // Files older than 86,400,000 ms are skipped, so a file modified 25 hours ago is
                // not an unfinished trip.
                if (pathname.lastModified() < System.currentTimeMillis() - (1000L * 60 * 60 * 24))
                      return false;

                ApeComm.SessionInfo mSessionInfo = AppGlobals.getDefaultComm().getSessionInfo();
                // Session info is read for every file; with ids 7 and 3,
                // "saved_reservation_v2_7_3_AB_12.txt" matches, since the middle part accepts any
                // characters.
                String pattern = ApeFS.RESERVATION_FILE_PREFIX + mSessionInfo.UserId + "_" + mSessionInfo.CarId + "_" + "[\\S\\s]*" + ".txt";
                return pathname.getName().matches(pattern);
            }
        });
    }

    private File[] unfinishedTripsFeeCounters() {
        // own filter object to find out files
        return new File(AppGlobals.AppDataRoot).listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                if (pathname.lastModified() < System.currentTimeMillis() - (1000L * 60 * 60 * 24))
                    return false;
                // Same 24-hour rule as reservations, with the name pattern supplied by FeeCounter.
                return pathname.getName().matches(FeeCounter.getSaveFileNamePattern());
            }
        });
    }

    /**
     * Counts recent fee-counter files and gives 0 when the listing is null.
     */
    public int unfinishedTripFound() {
        File[] unfinishedTrips = ApeFS.this.unfinishedTripsFeeCounters();
        return (unfinishedTrips != null) ? unfinishedTrips.length : 0;
    }
}
