/*
 * Manages the app's local SQLite database on Android. It holds the CREATE and DROP statements for
 * each schema version and builds or upgrades the tables when the platform opens the file. It also
 * offers reads and writes for reservations, route points, drivers' warning markers and the
 * last-update timestamp. Most methods share one cached handle from getDatabase, while init and
 * copyDatabase go straight to the parent helper and close what they get. Writes of field values
 * bind parameters into statements, while the overlap and start-warning queries paste formatted
 * timestamps into the SQL text, so every stored datetime must keep one text form for the
 * comparisons to order correctly.
 */
package fi.dallatra.ape;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;
import android.util.Pair;

import fi.dallatra.ape.db.Csv2Sql;
import fi.dallatra.ape.tds.Reservation;
import fi.dallatra.ape.util.ApeFormat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.Reader;
import java.nio.channels.FileChannel;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * As a SQLiteOpenHelper, the first getReadableDatabase call on a new file runs onCreate, and on a
 * file stamped with an older version it runs onUpgrade with the stored and the current version
 * numbers.
 */
public class DatabaseHandler extends SQLiteOpenHelper {
 
    /**
     * Most messages go through this log4j logger, while getDatabase writes its create and reuse
     * lines through android.util.Log under the tag "DB".
     */
    private Logger log = LogManager.getLogger("SQLite");
    private static final String TAG = "SQLite";
 
    /**
     * Raising this number makes the platform call onUpgrade on existing installs, and onUpgrade
     * only does work for the stage numbers its switch lists, so each new number needs its own case
     * there.
     */
    private static final int DATABASE_VERSION = 5;
    private static final String DATABASE_NAME = "ape";
 
    /**
     * Set only by init: true when the integrity check passes and db_update can be read, false
     * after any exception there or before init has run.
     */
    private boolean integrityOk = false;
    /**
     * In-memory copy of the db_update row, in the same text form as the SQL datetime literals; it
     * keeps this default until init reads the table or setLastUpdateTimestamp writes a new value.
     */
    private String lastUpdateTimestamp = "1970-01-01 00:00:00";
    
    /**
     * Shared handle returned by getDatabase; finalCloseDatabase and copyDatabase set it back to
     * null so the next getDatabase call opens a new one.
     */
    private SQLiteDatabase instance = null;
    
    /**
     * Single-column table whose only column is also the primary key; the writers below keep it to
     * one row by deleting before they insert.
     */
    static final String V1_DB_UPDATE = "CREATE TABLE `db_update` (" +
    											 	"last_update_timestamp DATETIME DEFAULT NULL," +
                                                   	"PRIMARY KEY (`last_update_timestamp`) " +
                                                  ");";
    
    
    /**
     * Seed row for a new database; resetLastUpdateTimestampForFullUpdate writes the same literal,
     * so the two must change together.
     */
    static final String V1_DB_UPDATE_INSERT = "INSERT INTO db_update(last_update_timestamp) VALUES ('2000-01-01 00:00:00');";
    
    /**
     * First reservation layout, keyed by the export system id alone; onCreate and stage 4 of
     * onUpgrade replace it with the V4 layout under the same table name.
     */
    static final String V1_VEHICLE_RESERVATIONS =
                                           "CREATE TABLE `vehicle_reservations` (" +
                                                   "`reservations_export_system_id` varchar(255) NOT NULL," +
                                                   "`reservations_type` int(11) DEFAULT NULL," +
                                                   "`reservations_car_id` varchar(10) DEFAULT NULL," +
                                                   "`reservations_starttime` datetime DEFAULT '1970-01-01 00:00:00'," +
                                                   "`reservations_actual_starttime` datetime DEFAULT '1970-01-01 00:00:00'," +
                                                   "`reservations_endtime` datetime DEFAULT '1970-01-01 00:00:00'," +
                                                   "`reservations_actual_endtime` datetime DEFAULT '1970-01-01 00:00:00'," +
                                                   "`reservations_info` varchar(255) DEFAULT NULL," +
                                                   "`reservations_info_start` varchar(255) DEFAULT NULL," +
                                                   "`reservations_info_end` varchar(255) DEFAULT NULL," +
                                                   "`reservations_name` varchar(255) DEFAULT NULL," +
                                                   "`reservations_price` decimal(11,2) DEFAULT '0.00'," +
                                                   "`reservations_state` int(11) DEFAULT '0'," +
                                                   "`reservations_billing_allowed` int(11) DEFAULT '0'," +
                                                   "`reservations_data_extra1` varchar(255) DEFAULT NULL," +
                                                   "`reservations_data_extra2` varchar(255) DEFAULT NULL," +
                                                   "`reservations_data_extra3` varchar(255) DEFAULT NULL," +
                                                   "`reservations_data_extra4` varchar(255) DEFAULT NULL," +
                                                   "`reservations_sent` int(11) DEFAULT '0'," +
                                                   "`reservations_actual_kms` int(11) DEFAULT NULL," +
                                                   "PRIMARY KEY (`reservations_export_system_id`) " +
                                               ");";
    
    
    /**
     * First route-point layout, keyed by routepoints_id alone and still carrying
     * routepoints_billing_allowed, which the V4 layout no longer has.
     */
    static final String V1_VEHICLE_RESERVATIONS_ROUTEPOINTS = "CREATE TABLE `vehicle_reservations_routepoints` (" +
                                                     "`routepoints_id` int(11) NOT NULL," +
                                                     "`reservations_export_system_id` varchar(255) NOT NULL," +
                                                     "`routepoints_time` datetime DEFAULT NULL," +
                                                     "`routepoints_actual_time` datetime DEFAULT NULL," +
                                                     "`routepoints_order` int(11) DEFAULT NULL," +
                                                     "`routepoints_street` varchar(255) DEFAULT NULL," +
                                                     "`routepoints_streetnumber` varchar(255) DEFAULT NULL," +
                                                     "`routepoints_city` varchar(255) DEFAULT NULL," +
                                                     "`routepoints_zip` varchar(255) DEFAULT NULL," +
                                                     "`routepoints_address_readable` varchar(255) DEFAULT NULL," +
                                                     "`routepoints_customer_name` varchar(255) DEFAULT NULL," +
                                                     "`routepoints_phone1` varchar(255) DEFAULT NULL," +
                                                     "`routepoints_phone1description` varchar(255) DEFAULT NULL," +
                                                     "`routepoints_phone2` varchar(255) DEFAULT NULL," +
                                                     "`routepoints_phone2description` varchar(255) DEFAULT NULL," +
                                                     "`routepoints_info` varchar(255) DEFAULT NULL," +
                                                     "`routepoints_lat` float DEFAULT NULL," +
                                                     "`routepoints_lon` float DEFAULT NULL," +
                                                     "`routepoints_area_desc` varchar(244) DEFAULT NULL," +
                                                     "`routepoints_areaId` int(11) DEFAULT NULL," +
                                                     "`routepoints_type` tinyint(4) DEFAULT NULL," +
                                                     "`routepoints_cust_addr_id` int(11) DEFAULT NULL," +
                                                     "`routepoints_billing_allowed` int(11) DEFAULT NULL," +
                                                     "`routepoints_point_price` decimal(11,2) DEFAULT NULL," +
                                                     "`routepoints_point_amount` int(11) DEFAULT NULL," +
                                                     "`routepoints_point_amount_unit` varchar(255) DEFAULT NULL," +
                                                     "`routepoints_point_state` int(11) DEFAULT NULL," +
                                                     "`routepoints_data_extra1` varchar(255) DEFAULT NULL," +
                                                     "`routepoints_data_extra2` varchar(255) DEFAULT NULL," +
                                                     "`routepoints_data_extra3` varchar(255) DEFAULT NULL," +
                                                     "`routepoints_data_extra4` varchar(255) DEFAULT NULL," +
                                                     "`routepoints_customer_count` int(5) DEFAULT NULL," +
                                                     "`routepoints_actual_lat` float DEFAULT NULL," +
                                                     "`routepoints_actual_lon` float DEFAULT NULL," +
                                                     "`routepoints_state` int(11) NOT NULL DEFAULT '0'," +
                                                     "`routepoints_billing_state` int(11) NOT NULL DEFAULT '0'," +
                                                     "`routepoints_actual_brief` text," +
                                                     "`routepoints_export_id` varchar(255) DEFAULT NULL," +
                                                     "`routepoints_error_message` varchar(2048) DEFAULT NULL," +
                                                     "`routepoints_actual_starttime` DATETIME DEFAULT NULL," +
                                                     "`routepoints_actual_stoptime` DATETIME DEFAULT NULL," +
                                                     "`routepoints_destination_export_id` varchar(255) DEFAULT NULL," +
                                                     "`routepoints_destination_actual_lat` FLOAT DEFAULT NULL," +
                                                     "`routepoints_destination_actual_lon` FLOAT DEFAULT NULL," +
                                                     "`routepoints_superinfo` varchar(255) DEFAULT NULL," +
                                                     "`routepoints_customer_email` varchar(255) DEFAULT NULL," +
                                                     "`routepoints_actual_customer_count` varchar(255) DEFAULT NULL," +
                                                     "`routepoints_customer_rivi_id` int(11) DEFAULT NULL," +
                                                     "PRIMARY KEY (`routepoints_id`) );";

    

    /**
     * First customer layout keyed by companies_id only; V4_CUSTOMERS recreates the same table name
     * with apecomm added to the key.
     */
    static final String V1_CUSTOMERS = "CREATE TABLE `customer_companies2` (" +
                                                "companies_id INTEGER," +
                                                "companies_name TEXT," +
                                                "companies_res_id TEXT," +
                                                "companies_extra TEXT," +
                                                "companies_extra2 TEXT," +
                                                "companies_email TEXT," +
                                                "PRIMARY KEY(companies_id) );";
    
    /**
     * Table holding just reservation export ids; stage 3 of onUpgrade adds it, and UpdateSchema
     * recreates it empty after dropAll.
     */
    static final String V3_COMPLETED_RESERVATIONS = "CREATE TABLE 'completed_reservations' (" +
			"completed_export_system_id varchar(255)," +
			"PRIMARY KEY(completed_export_system_id));";
    
    /**
     * Run by dropAll; it fails when the table is absent, which dropAll logs and then moves on.
     */
    static final String V3_COMPLETED_RESERVATIONS_DROP = "DROP TABLE completed_reservations;";

    
 // Version 4 schema
    
    static final String V4_CUSTOMERS = "CREATE TABLE `customer_companies2` (" +
            "companies_id INTEGER," +
            "companies_name TEXT," +
            "companies_res_id TEXT," +
            "companies_extra TEXT," +
            "companies_extra2 TEXT," +
            "companies_email TEXT," +
            "apecomm varchar(20) DEFAULT NULL," + 
            "PRIMARY KEY(companies_id, apecomm) );";


    
    /**
     * Runs before V4_CUSTOMERS in onCreate and onUpgrade because the V4 create reuses the V1 table
     * name and would fail while the old table exists; all customer rows are lost by this step.
     */
    static final String V4_CUSTOMERS_DROP = "DROP TABLE customer_companies2;";
    
    /**
     * V4 reservation layout: adds pricing columns, billing_email, warning_issued and apecomm,
     * drops reservations_billing_allowed, and keys rows on export id plus apecomm, so one export
     * id can appear once per apecomm value. warning_issued defaults to the 1970 literal so a
     * never-warned row passes the warning_issued cutoff test in getStartingReservations.
     */
    static final String V4_VEHICLE_RESERVATIONS = "CREATE TABLE `vehicle_reservations` (" +
            "`reservations_export_system_id` varchar(255) NOT NULL," +
            "`reservations_type` int(11) DEFAULT NULL," +
            "`reservations_car_id` varchar(10) DEFAULT NULL," +
            "`reservations_starttime` datetime DEFAULT '1970-01-01 00:00:00'," +
            "`reservations_actual_starttime` datetime DEFAULT '1970-01-01 00:00:00'," +
            "`reservations_endtime` datetime DEFAULT '1970-01-01 00:00:00'," +
            "`reservations_actual_endtime` datetime DEFAULT '1970-01-01 00:00:00'," +
            "`reservations_info` varchar(255) DEFAULT NULL," +
            "`reservations_info_start` varchar(255) DEFAULT NULL," +
            "`reservations_info_end` varchar(255) DEFAULT NULL," +
            "`reservations_name` varchar(255) DEFAULT NULL," +
            "`reservations_price` decimal(11,2) DEFAULT '0.00'," +
            "`reservations_state` int(11) DEFAULT '0'," +
            "`reservations_data_extra1` varchar(255) DEFAULT NULL," +
            "`reservations_data_extra2` varchar(255) DEFAULT NULL," +
            "`reservations_data_extra3` varchar(255) DEFAULT NULL," +
            "`reservations_data_extra4` varchar(255) DEFAULT NULL," +
            "`reservations_pricing_types_id` int(11) DEFAULT NULL," +
            "`reservations_sent` int(11) DEFAULT '0'," +
            "`reservations_actual_kms` int(11) DEFAULT NULL," +
            "`billing_email` varchar(255) DEFAULT NULL," +
            "`warning_issued` datetime DEFAULT '1970-01-01 00:00:00'," +
            "`reservations_price_km_with_customers` decimal(7,2) DEFAULT NULL," +
            "`reservations_price_km_no_customers` decimal(7,2) DEFAULT NULL," +
            "`reservations_price_hourly_with_customers` decimal(7,2) DEFAULT NULL," +
            "`reservations_price_hourly_no_customers` decimal(7,2) DEFAULT NULL," +
            "`reservations_price_startfee` decimal(7,2) DEFAULT NULL," +
            "`apecomm` VARCHAR(20) DEFAULT NULL," +
            "PRIMARY KEY (reservations_export_system_id, apecomm));";
                                              
    /**
     * Run before V4_VEHICLE_RESERVATIONS, which reuses the same table name; every stored
     * reservation row is discarded.
     */
    static final String V4_VEHICLE_RESERVATIONS_DROP = "DROP TABLE vehicle_reservations;";
    
    /**
     * V4 route-point layout: adds routepoints_estimated_stoptime and apecomm, leaves out
     * routepoints_billing_allowed, and keys rows on routepoints_id plus apecomm. updateLocalDB
     * matches rows on routepoints_id and reservations_export_system_id without apecomm, so its
     * UPDATE reaches each apecomm copy of a point.
     */
    static final String V4_VEHICLE_RESERVATIONS_ROUTEPOINTS = "CREATE TABLE `vehicle_reservations_routepoints` (" +
            "`routepoints_id` int(11) NOT NULL," +
            "`reservations_export_system_id` varchar(255) NOT NULL," +
            "`routepoints_time` datetime DEFAULT NULL," +
            "`routepoints_actual_time` datetime DEFAULT NULL," +
            "`routepoints_order` int(11) DEFAULT NULL," +
            "`routepoints_street` varchar(255) DEFAULT NULL," +
            "`routepoints_streetnumber` varchar(255) DEFAULT NULL," +
            "`routepoints_city` varchar(255) DEFAULT NULL," +
            "`routepoints_zip` varchar(255) DEFAULT NULL," +
            "`routepoints_address_readable` varchar(255) DEFAULT NULL," +
            "`routepoints_customer_name` varchar(255) DEFAULT NULL," +
            "`routepoints_phone1` varchar(255) DEFAULT NULL," +
            "`routepoints_phone1description` varchar(255) DEFAULT NULL," +
            "`routepoints_phone2` varchar(255) DEFAULT NULL," +
            "`routepoints_phone2description` varchar(255) DEFAULT NULL," +
            "`routepoints_info` varchar(255) DEFAULT NULL," +
            "`routepoints_lat` float DEFAULT NULL," +
            "`routepoints_lon` float DEFAULT NULL," +
            "`routepoints_area_desc` varchar(244) DEFAULT NULL," +
            "`routepoints_areaId` int(11) DEFAULT NULL," +
            "`routepoints_type` tinyint(4) DEFAULT NULL," +
            "`routepoints_cust_addr_id` int(11) DEFAULT NULL," +
            "`routepoints_point_price` decimal(11,2) DEFAULT NULL," +
            "`routepoints_point_amount` int(11) DEFAULT NULL," +
            "`routepoints_point_amount_unit` varchar(255) DEFAULT NULL," +
            "`routepoints_point_state` int(11) DEFAULT NULL," +
            "`routepoints_data_extra1` varchar(255) DEFAULT NULL," +
            "`routepoints_data_extra2` varchar(255) DEFAULT NULL," +
            "`routepoints_data_extra3` varchar(255) DEFAULT NULL," +
            "`routepoints_data_extra4` varchar(255) DEFAULT NULL," +
            "`routepoints_customer_count` int(5) DEFAULT NULL," +
            "`routepoints_actual_lat` float DEFAULT NULL," +
            "`routepoints_actual_lon` float DEFAULT NULL," +
            "`routepoints_state` int(11) NOT NULL DEFAULT '0'," +
            "`routepoints_billing_state` int(11) NOT NULL DEFAULT '0'," +
            "`routepoints_actual_brief` text," +
            "`routepoints_export_id` varchar(255) DEFAULT NULL," +
            "`routepoints_error_message` varchar(2048) DEFAULT NULL," +
            "`routepoints_actual_starttime` DATETIME DEFAULT NULL," +
            "`routepoints_actual_stoptime` DATETIME DEFAULT NULL," +
            "`routepoints_destination_export_id` varchar(255) DEFAULT NULL," +
            "`routepoints_destination_actual_lat` FLOAT DEFAULT NULL," +
            "`routepoints_destination_actual_lon` FLOAT DEFAULT NULL," +
            "`routepoints_superinfo` varchar(255) DEFAULT NULL," +
            "`routepoints_customer_email` varchar(255) DEFAULT NULL," +
            "`routepoints_actual_customer_count` varchar(255) DEFAULT NULL," +
            "`routepoints_customer_rivi_id` int(11) DEFAULT NULL," +
            "`routepoints_estimated_stoptime` DATETIME DEFAULT NULL," +
            "apecomm varchar(20) DEFAULT NULL," + 
            "PRIMARY KEY (routepoints_id, apecomm) );";
    
    /**
     * First statement dropAll runs, and also the step before the V4 route-point create in onCreate
     * and stage 4.
     */
    static final String V4_ROUTEPOINTS_DROP = "DROP TABLE vehicle_reservations_routepoints;";
    
    
    /**
     * Links each reservation export id to its payment type ids; the three-part key lets one
     * reservation hold several payment types per apecomm value.
     */
    static final String V4_RESERVATION_PAYMENT_TYPES = "CREATE TABLE `vehicle_reservations_payment_types` (" +
			"`reservations_export_system_id` varchar(255) NOT NULL," +
			"`payment_type_id` varchar(30) NOT NULL," +
			"apecomm varchar(20) DEFAULT NULL," + 
			"PRIMARY KEY (reservations_export_system_id, payment_type_id, apecomm)" + 
			");";
    
    /**
     * Run by dropAll, each drop in its own transaction.
     */
    static final String V4_RESERVATION_PAYMENT_TYPES_DROP = "DROP TABLE vehicle_reservations_payment_types;";
    
    
    /**
     * Payment types per route point, keyed by reservation id, route point export id, payment type
     * and apecomm, so one point may list several types.
     */
    static final String V4_ROUTEPOINTS_PAYMENT_TYPES = "CREATE TABLE `vehicle_reservations_routepoints_payment_types` (" +
    		"`reservations_export_system_id` varchar(255) NOT NULL," +
    		"`routepoints_export_id` varchar(255) NOT NULL," +
    		"`payment_type_id` varchar(30) NOT NULL," +
    		"apecomm varchar(20) DEFAULT NULL," + 
    		"PRIMARY KEY (reservations_export_system_id, routepoints_export_id, payment_type_id, apecomm)" + 
    		");";
    
		static final String V4_ROUTEPOINTS_PAYMENT_TYPES_DROP = "DROP TABLE vehicle_reservations_routepoints_payment_types;";
		
		
		/**
		 * Pairs dmd_tokens_id with routepoints_id per apecomm value; emptyDatabase does not clear
		 * this table, only dropAll removes it.
		 */
		static final String V4_DMD_TOKENS_RESERVATIONS_ROUTEPOINTS = "CREATE TABLE `dmd_tokens_reservations_routepoints` (" +
				"`dmd_tokens_id` int(11) NOT NULL," +
				"`routepoints_id` int (11) NOT NULL," +
				"apecomm varchar(20) DEFAULT NULL," + 
				"PRIMARY KEY (dmd_tokens_id, routepoints_id, apecomm)" + 
				");";
		
		static final String V4_DMD_TOKENS_RESERVATIONS_ROUTEPOINTS_DROP = "DROP TABLE dmd_tokens_reservations_routepoints;";
		
		
		/**
		 * Per-point fee steps keyed by routepoints_id, meters and apecomm, so one point can hold
		 * several meter thresholds; emptyDatabase leaves its rows in place.
		 */
		static final String V4_CUSTOMER_DEDUCTIBLE_FEETABLE = "CREATE TABLE 'tm_deductible_fee' (" +
				"`routepoints_id` int (11) NOT NULL," +
				"`meters` int (11) NOT NULL," +
				"`fee` float NOT NULL," +
				"apecomm varchar(20) DEFAULT NULL," + 
				"PRIMARY KEY (routepoints_id, meters, apecomm)" + 
			");";
		
		static final String V4_CUSTOMER_DEDUCTIBLE_FEETABLE_DROP = "DROP TABLE tm_deductible_fee;";
		
		/**
		 * Fee types a reservation may use, with a unit price and an optional customer count range;
		 * emptyDatabase leaves its rows in place.
		 */
		static final String V4_RESERVATION_ALLOWED_FEES = "CREATE TABLE 'vehicle_reservations_allowed_fees' (" +
				"`reservations_export_system_id` varchar(255) NOT NULL," +
				"`tm_fee_type_id` varchar(255) NOT NULL," +
				"`unit_price` float DEFAULT NULL," +
				"`customer_count_min` int(11) DEFAULT NULL," +
				"`customer_count_max` int(11) DEFAULT NULL," +
				"`tm_fee_label` varchar(255) DEFAULT NULL," +
				"apecomm varchar(20) DEFAULT NULL," + 
				"PRIMARY KEY (reservations_export_system_id, tm_fee_type_id, apecomm)" + 
				");";
		
		static final String V4_RESERVATION_ALLOWED_FEES_DROP = "DROP TABLE vehicle_reservations_allowed_fees;";
		
		
    
 // Version 5 schema
		
		static final String V5_DRIVERS = "CREATE TABLE `drivers` (" +
				"`henkiloId` int (11)," +
				"`novatunnus` int (11)," +
				"`etunimi` varchar (765)," +
				"`sukunimi` varchar (765)," +
				"`lempinimi` varchar (765)," +				
				"`puhelin` varchar (45)," +
				"`tyosuhdealku` date ," +
				"`tyosuhdeloppu` date ," +
				"`kayttajaTunnus` varchar (30)," +
				"`yritysId` int (11)," +				
				"`salasana` varchar (48)," +
				"`kuljettajaTunnus` varchar (135)," +
				"apecomm varchar(20) DEFAULT NULL," + 
				"PRIMARY KEY (henkiloId));" + 
			");";
		
		/**
		 * Run by dropAll before UpdateSchema recreates drivers from V5_DRIVERS.
		 */
		static final String V5_DRIVERS_DROP = "DROP TABLE drivers;";
		
    
    /**
     * Formatter made once in the constructor and used only by setLastUpdateTimestamp; the other
     * methods ask ApeFormat for a new formatter on each call.
     */
    private SimpleDateFormat sdf = null;
	
    /**
     * Passes the file name, a null cursor factory so the platform default is used, and the schema
     * version; no file is opened until the first getReadableDatabase call.
     */
    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        log.debug("DatabaseHandler construct");
        sdf = ApeFormat.sqlDateTimeFormat();
    }
 


    /**
     * The handle is opened once and cached in instance. Every later call returns the same object
     * until finalCloseDatabase or copyDatabase clears it. init and copyDatabase do not use this cache: they open
     * and close their own handle through super.getReadableDatabase.
     */
    public SQLiteDatabase getDatabase() {
    	if (instance == null) {
    		// The first call opens the file and, when needed, runs onCreate or onUpgrade;
    		// getReadableDatabase normally hands back a writable handle, which the execSQL writers
    		// in this class depend on.
    		instance = super.getReadableDatabase();
    		Log.d("DB","Creat: "+instance);
    	} else {
    		Log.d("DB","Reuse: "+instance);
    	}
    	return instance;
    }
    
    
    
    /**
     * Opens its own handle, runs the integrity check, then loads the stored update timestamp into
     * lastUpdateTimestamp. Callers read the result through getLastUpdateTimestamp afterwards, and
     * the handle is closed before the method returns.
     */
    public void init() {
    	
    	SQLiteDatabase db = super.getReadableDatabase();
    	 
        Cursor cursor = null;
        try {
        	// isDatabaseIntegrityOk runs SQLite's integrity check over the file, which can take
        	// time on a large database.
        	integrityOk = db.isDatabaseIntegrityOk();
        	log.info("Integrity check: " + integrityOk);
        	
        	String query = "SELECT * FROM db_update";
            cursor = db.rawQuery(query, null);
            // When db_update has several rows the last one read wins, and when it has none
            // lastUpdateTimestamp keeps the value it already held.
            while (cursor.moveToNext()) {
            	lastUpdateTimestamp = cursor.getString(0);
            	log.debug("Last update timestamp: " + lastUpdateTimestamp);
            }
        	
        } catch (Exception e) {
        	integrityOk = false;
           	log.error("SQLITE INTEGRITY TESTS FAILED", e);
        } finally {
        	if (cursor != null) {
        		cursor.close();
        	}
        	// Closed in finally so both the success path and the failure path release the handle.
        	db.close();
        }
    	
    }
    
    /**
     * Writes a byte copy of the database file to the app data root as the product name plus
     * ".db3". The file is first closed so no writes land mid-copy. Failures are logged and not
     * thrown.
     */
    public void copyDatabase() {
    	// Close DB, copy it to the app data root with the product name
    	
    	SQLiteDatabase db     = super.getReadableDatabase();
    	// The path is taken before close because it is needed after the handle is gone.
    	String inFileName    = db.getPath();
    	
    	db.close();
    	// Clearing the cache makes the next getDatabase call open a new handle instead of handing
    	// out one that was just closed.
    	instance = null;


    	try {
    		
    		File internalDir = new File(AppGlobals.getAppDataRoot());
    		
			// When the target directory is not writable nothing is copied; only an error line is
			// logged.
			if(internalDir.canWrite()) {
				File dbFile = new File(inFileName);
	    		File outFile = new File(internalDir, ProductInfo.getProductName() + ".db3");
	    		
	    		log.info("Trying to backup: " + dbFile.toString() + " -> " + outFile.toString());
	    		
	    		// Removes an earlier backup so the copy starts from an empty file.
	    		if (outFile.exists())
	    			outFile.delete();
	    		
	    		FileChannel inChannel = new FileInputStream(dbFile).getChannel();
				FileChannel outChannel = new FileOutputStream(outFile).getChannel();
				// A single transferFrom call copies from position 0 up to the input size, so the
				// backup holds the bytes present at that moment.
				outChannel.transferFrom(inChannel, 0, inChannel.size());
				
				inChannel.close();
				outChannel.close();
				
				log.info(ProductInfo.getProductName() + ".db3 backuped successfully to: " + outFile.toString());
				
			} else {
				log.error(ProductInfo.getProductName() + ".db3 backup: " + internalDir.toString() + " not writable!");
			}
			
			
		} catch (Exception e) {
			log.error("copyDatabase", e);
		}
    }
    
    /**
     * Drops every data table, each in its own transaction, so a drop that fails (for example on a
     * table that does not exist) is logged and the remaining drops still run. db_update is not
     * dropped, so the stored timestamp survives a schema rebuild.
     */
    private void dropAll(SQLiteDatabase db) {
		db.beginTransaction();
		try
		{
			// Route points go first; the order does not matter to SQLite here because none of
			// these tables declares foreign keys.
			db.execSQL(DatabaseHandler.V4_ROUTEPOINTS_DROP);
			db.setTransactionSuccessful();						
		}
		catch(Exception e)
		{
			// Failures in every block are logged under the tag "copyDatabase", so the log line
			// alone does not tell which drop failed; the stack trace does.
			log.error("copyDatabase", e);
		}
		finally
		{		
			db.endTransaction();
		}
		
		db.beginTransaction();
		try
		{
			db.execSQL(DatabaseHandler.V3_COMPLETED_RESERVATIONS_DROP);
			db.setTransactionSuccessful();						
		}
		catch(Exception e)
		{
			log.error("copyDatabase", e);
		}
		finally
		{		
			db.endTransaction();
		}
		
		db.beginTransaction();
		try
		{
			db.execSQL(DatabaseHandler.V4_VEHICLE_RESERVATIONS_DROP);
			db.setTransactionSuccessful();						
		}
		catch(Exception e)
		{
			log.error("copyDatabase", e);
		}
		finally
		{		
			db.endTransaction();
		}
		
		db.beginTransaction();
		try
		{
			db.execSQL(DatabaseHandler.V4_CUSTOMERS_DROP);
			db.setTransactionSuccessful();						
		}
		catch(Exception e)
		{
			log.error("copyDatabase", e);
		}
		finally
		{		
			db.endTransaction();
		}
		
		db.beginTransaction();
		try
		{
			db.execSQL(DatabaseHandler.V5_DRIVERS_DROP);
			db.setTransactionSuccessful();						
		}
		catch(Exception e)
		{
			log.error("copyDatabase", e);
		}
		finally
		{		
			db.endTransaction();
		}
		
		db.beginTransaction();
		try
		{
			db.execSQL(DatabaseHandler.V4_RESERVATION_PAYMENT_TYPES_DROP);
			db.setTransactionSuccessful();						
		}
		catch(Exception e)
		{
			log.error("copyDatabase", e);
		}
		finally
		{		
			db.endTransaction();
		}
		
		db.beginTransaction();
		try
		{
			db.execSQL(DatabaseHandler.V4_ROUTEPOINTS_PAYMENT_TYPES_DROP);
			db.setTransactionSuccessful();						
		}
		catch(Exception e)
		{
			log.error("copyDatabase", e);
		}
		finally
		{		
			db.endTransaction();
		}
		
		db.beginTransaction();
		try
		{
			db.execSQL(DatabaseHandler.V4_DMD_TOKENS_RESERVATIONS_ROUTEPOINTS_DROP);
			db.setTransactionSuccessful();						
		}
		catch(Exception e)
		{
			log.error("copyDatabase", e);
		}
		finally
		{		
			db.endTransaction();
		}
		
		db.beginTransaction();
		try
		{
			db.execSQL(DatabaseHandler.V4_CUSTOMER_DEDUCTIBLE_FEETABLE_DROP);
			db.setTransactionSuccessful();						
		}
		catch(Exception e)
		{
			log.error("copyDatabase", e);
		}
		finally
		{		
			db.endTransaction();
		}
		
		db.beginTransaction();
		try
		{
			db.execSQL(DatabaseHandler.V4_RESERVATION_ALLOWED_FEES_DROP);
			db.setTransactionSuccessful();						
		}
		catch(Exception e)
		{
			log.error("copyDatabase", e);
		}
		finally
		{		
			db.endTransaction();
		}
    }
    
    /**
     * Rebuilds the data tables in their latest layout on the shared handle. dropAll first removes
     * every data table, and then one transaction creates them all again, so all stored
     * reservations, route points, customers and drivers are lost. If any create throws, the
     * transaction rolls back and the tables stay dropped. The return inside catch still runs the
     * finally block.
     */
    public void UpdateSchema() {
    	
    	SQLiteDatabase db = this.getDatabase();
    	dropAll(db);
    	db.beginTransaction();
    	try {

    		// Creates the same set of tables onCreate ends with, minus db_update, which dropAll
    		// never removed.
    		db.execSQL(DatabaseHandler.V3_COMPLETED_RESERVATIONS);
    		db.execSQL(DatabaseHandler.V4_VEHICLE_RESERVATIONS);
    		db.execSQL(DatabaseHandler.V4_VEHICLE_RESERVATIONS_ROUTEPOINTS);
    		db.execSQL(DatabaseHandler.V4_CUSTOMERS);
    		db.execSQL(DatabaseHandler.V5_DRIVERS);
    		db.execSQL(DatabaseHandler.V4_RESERVATION_PAYMENT_TYPES);
    		db.execSQL(DatabaseHandler.V4_ROUTEPOINTS_PAYMENT_TYPES);
    		db.execSQL(DatabaseHandler.V4_DMD_TOKENS_RESERVATIONS_ROUTEPOINTS);
    		db.execSQL(DatabaseHandler.V4_CUSTOMER_DEDUCTIBLE_FEETABLE);
    		db.execSQL(DatabaseHandler.V4_RESERVATION_ALLOWED_FEES);
					
    		
    		db.setTransactionSuccessful();  		
    	}
    	catch(Exception e) {
    		log.error("copyDatabase", e);
    		return;
    	}
    	finally
    	{		
    		db.endTransaction();
    	}
    }
 
    @Override
	public void onCreate(SQLiteDatabase db) {
		// Runs once when the file has no schema yet: it builds the V1 tables and then replays each
		// later stage, so a fresh install ends with the same layout as an upgraded one. Everything
		// runs in one transaction, so an exception logs and leaves no tables created.
		log.info("onCreate SQLite schema v5");
		
		db.beginTransaction();
		try
		{
				db.execSQL(DatabaseHandler.V1_DB_UPDATE);
				// Seeds the single db_update row so init finds a timestamp on the first run.
				db.execSQL(DatabaseHandler.V1_DB_UPDATE_INSERT);
				db.execSQL(DatabaseHandler.V1_VEHICLE_RESERVATIONS);
				db.execSQL(DatabaseHandler.V1_VEHICLE_RESERVATIONS_ROUTEPOINTS);
				db.execSQL(DatabaseHandler.V1_CUSTOMERS);
				db.execSQL(DatabaseHandler.V3_COMPLETED_RESERVATIONS);
				// The V4 drops follow right after the V1 creates because the V4 tables reuse those
				// names; at this point the dropped tables are still empty.
				db.execSQL(DatabaseHandler.V4_VEHICLE_RESERVATIONS_DROP);
				db.execSQL(DatabaseHandler.V4_VEHICLE_RESERVATIONS);
				db.execSQL(DatabaseHandler.V4_ROUTEPOINTS_DROP);
				db.execSQL(DatabaseHandler.V4_VEHICLE_RESERVATIONS_ROUTEPOINTS);
				db.execSQL(DatabaseHandler.V4_CUSTOMERS_DROP);
				db.execSQL(DatabaseHandler.V4_CUSTOMERS);
				db.execSQL(DatabaseHandler.V5_DRIVERS);
				db.execSQL(DatabaseHandler.V4_RESERVATION_PAYMENT_TYPES);
				db.execSQL(DatabaseHandler.V4_ROUTEPOINTS_PAYMENT_TYPES);
				db.execSQL(DatabaseHandler.V4_DMD_TOKENS_RESERVATIONS_ROUTEPOINTS);
				db.execSQL(DatabaseHandler.V4_CUSTOMER_DEDUCTIBLE_FEETABLE);
				db.execSQL(DatabaseHandler.V4_RESERVATION_ALLOWED_FEES);
			
			db.setTransactionSuccessful();
			log.info("SQLite schema creation succeeded");
		}
		catch(Exception e)
		{
			log.error("Database create error", e);
		}
		finally
		{		
			db.endTransaction();
		}
		
	}
 
    
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Applies each schema stage from oldVersion+1 to newVersion inside one transaction. For
		// example, an install at version 2 opening version 5 runs stage 3
		// (completed_reservations), stage 4 (rebuilds reservations, route points and customers,
		// then adds the payment, token and fee tables) and stage 5 (drivers). An exception is
		// logged and rolls back every stage together.
		log.warn("onUpgrade SQLite update needed up to " + newVersion);
		
		db.beginTransaction();
		try
		{
			// Starting at oldVersion+1 skips stages the installed file already has; with old 4 and
			// new 5 only stage 5 runs.
			for (int i = oldVersion + 1; i <= newVersion; i++)
			{

				log.info("schema upgrade stage: " + i + "/" + newVersion);
				switch (i)
				{
					// Stage 2 changes nothing in the schema.
					case 2:
						break;

					case 3:	
						db.execSQL(DatabaseHandler.V3_COMPLETED_RESERVATIONS);
						break;
					
					case 4:
						// Stage 4 drops and recreates the three older tables, so their rows do not
						// carry over to the new layout.
						db.execSQL(DatabaseHandler.V4_VEHICLE_RESERVATIONS_DROP);
						db.execSQL(DatabaseHandler.V4_VEHICLE_RESERVATIONS);
						db.execSQL(DatabaseHandler.V4_ROUTEPOINTS_DROP);
						db.execSQL(DatabaseHandler.V4_VEHICLE_RESERVATIONS_ROUTEPOINTS);
						db.execSQL(DatabaseHandler.V4_CUSTOMERS_DROP);
						db.execSQL(DatabaseHandler.V4_CUSTOMERS);
						db.execSQL(DatabaseHandler.V4_RESERVATION_PAYMENT_TYPES);
						db.execSQL(DatabaseHandler.V4_ROUTEPOINTS_PAYMENT_TYPES);
						db.execSQL(DatabaseHandler.V4_DMD_TOKENS_RESERVATIONS_ROUTEPOINTS);
						db.execSQL(DatabaseHandler.V4_CUSTOMER_DEDUCTIBLE_FEETABLE);
						db.execSQL(DatabaseHandler.V4_RESERVATION_ALLOWED_FEES);
						break;
						
					case 5:
						db.execSQL(DatabaseHandler.V5_DRIVERS);
						break;
						
					// Numbers with no case, such as a future stage 6, pass through without
					// changes.
					default:
						break;
				}
			}
			db.setTransactionSuccessful();
		}
		catch(Exception e)
		{
			log.error("OnUpgrade error", e);
		}
		finally
		{		
			db.endTransaction();
		}
		log.info("Updates succeeded");
	}
	
	
	
	
	/**
	 * Hands the reader, the shared handle, the header flag and the table name to Csv2Sql, which
	 * does the parsing and inserting. Its exceptions reach the caller unchanged, and the reader is
	 * not closed here.
	 */
	public void importCSV(Reader inr, boolean firstLineFieldNames, String tablename) throws Exception {
		
		SQLiteDatabase db = this.getDatabase();
		
		Csv2Sql dbx = new Csv2Sql();
	    dbx.insertCsv(inr, db, firstLineFieldNames, tablename);

	    log.debug("Total rows processed: " + dbx.getTotalRowsInserted());
	}
	
	/**
	 * Returns the cached field with no database read, so it shows the default until init or
	 * setLastUpdateTimestamp has run.
	 */
	public String getLastUpdateTimestamp() {
		return lastUpdateTimestamp;
	}


	/**
	 * Stamps the current time into both the field and the db_update row. The two statements do not
	 * share a transaction, so if the insert fails after the delete, the table is left empty while
	 * the field already holds the new value.
	 */
	public void setLastUpdateTimestamp() {
				
		lastUpdateTimestamp = sdf.format(new Date());
		SQLiteDatabase db = this.getDatabase();
		db.execSQL("DELETE FROM db_update");
		db.execSQL("INSERT INTO db_update(last_update_timestamp) VALUES (?)", new Object[]{lastUpdateTimestamp});
	}



	/**
	 * Writes the same seed literal as a new database so the next sync treats everything as new. It
	 * leaves the lastUpdateTimestamp field unchanged, so getLastUpdateTimestamp keeps returning
	 * the old value until init runs again.
	 */
	public void resetLastUpdateTimestampForFullUpdate() {
		SQLiteDatabase db = this.getDatabase();
		db.execSQL("DELETE FROM db_update");
		db.execSQL("INSERT INTO db_update(last_update_timestamp) VALUES ('2000-01-01 00:00:00')");
		
	}
	
	/**
	 * Closes the shared handle if one is open and clears the cache; a second call finds null and
	 * only logs.
	 */
	public void finalCloseDatabase() {
		if (instance != null) {
			instance.close();
		}
		log.info("Database closed");
		instance = null;
	}


	/**
	 * Deletes all rows from eight tables on the shared handle, one statement at a time with no
	 * transaction, so an exception stops at the failing table and keeps earlier deletes.
	 * dmd_tokens_reservations_routepoints, tm_deductible_fee and vehicle_reservations_allowed_fees
	 * are not cleared. With db_update emptied, init keeps the timestamp field unchanged until
	 * setLastUpdateTimestamp writes a row again.
	 */
	public void emptyDatabase() {
		this.getDatabase().execSQL("DELETE FROM db_update");
		this.getDatabase().execSQL("DELETE FROM vehicle_reservations");
		this.getDatabase().execSQL("DELETE FROM vehicle_reservations_routepoints");
		this.getDatabase().execSQL("DELETE FROM customer_companies2");
		this.getDatabase().execSQL("DELETE FROM completed_reservations");
		this.getDatabase().execSQL("DELETE FROM drivers");
		this.getDatabase().execSQL("DELETE FROM vehicle_reservations_payment_types");
		this.getDatabase().execSQL("DELETE FROM vehicle_reservations_routepoints_payment_types");
		log.debug("Database deleted.");			
	}
	
	
	/**
	 * Update database with given reservation and routepoint values 
	 * 
	 * @param reservation Reservation instance
	 * @param cnt Index of the routepoint in the reservation
	 */
	public void updateLocalDB(Reservation reservation, int cnt) {
	
	
		// A new formatter per call, used for the parse-then-format steps below.
		SimpleDateFormat fn = ApeFormat.sqlDateTimeFormat();
		// Thirteen placeholders: eleven column values, then route point id and reservation export
		// id in the WHERE clause; the bind indexes below must stay in this order.
		SQLiteStatement stmt = this.getDatabase().compileStatement("UPDATE vehicle_reservations_routepoints" +
				" SET " +
				"routepoints_actual_time = ?," +
				"routepoints_state = ?," +
				"routepoints_actual_lat = ?," +
				"routepoints_actual_lon = ?," +
				"routepoints_actual_brief = ?," +
				"routepoints_error_message = ?," +
				"routepoints_actual_starttime = ?," +
				"routepoints_actual_stoptime = ?," +
				"routepoints_actual_customer_count = ?," +
				"routepoints_billing_state = ?, " +
				"routepoints_point_price = ? " +
				" WHERE routepoints_id = ? AND reservations_export_system_id = ?");
		
		try {
			
			// A point with no actual time gets the 1970 literal, run through parse and format so
			// it ends up in this formatter's text form.
			if (reservation.routePoints.get(cnt).getActualTime() == null) {
				stmt.bindString(1, fn.format(  fn.parse("1970-01-01 00:00:00") ));
			} else {
				stmt.bindString(1, reservation.routePoints.get(cnt).getActualTime());	
			}
			
			// The state is bound as text with no null check; Android's bindString throws on a null
			// value.
			stmt.bindString(2, reservation.routePoints.get(cnt).state);
			
			//Optional
			if (reservation.routePoints.get(cnt).actualLat == null) {
				stmt.bindNull(3);
			} else {
				stmt.bindString(3, reservation.routePoints.get(cnt).actualLat);
			}
			
			if (reservation.routePoints.get(cnt).actualLon == null) {
				stmt.bindNull(4);
			} else {
				stmt.bindString(4, reservation.routePoints.get(cnt).actualLon);
			}
			
			if (reservation.routePoints.get(cnt).actualBrief == null) {
				stmt.bindNull(5);
			} else {
				stmt.bindString(5, reservation.routePoints.get(cnt).actualBrief);
			}
			
			if (reservation.routePoints.get(cnt).errorMessage == null) {
				stmt.bindNull(6);
			} else {
				stmt.bindString(6, reservation.routePoints.get(cnt).errorMessage);
			}		
			
			if (reservation.routePoints.get(cnt).actualStartTime == null) {
				stmt.bindNull(7);
			} else {
				// Parsing and reformatting rewrites the start time in the formatter's form; text
				// it cannot parse raises ParseException, and no update is run for this point.
				stmt.bindString(7, fn.format(  fn.parse(reservation.routePoints.get(cnt).actualStartTime)));
			}
			
			if (reservation.routePoints.get(cnt).actualStopTime == null) {
				stmt.bindNull(8);
			} else {
				stmt.bindString(8, fn.format(  fn.parse(reservation.routePoints.get(cnt).actualStopTime)));
			}
			
			if (reservation.routePoints.get(cnt).getActualCustomerCount() == null) {
				stmt.bindNull(9);
			} else {
				stmt.bindString(9, ""+reservation.routePoints.get(cnt).getActualCustomerCount());
			}
			
			// billingState is bound after string concatenation, so a number such as 3 is stored as
			// the text "3".
			stmt.bindString(10, ""+reservation.routePoints.get(cnt).billingState);
			
			if(reservation.routePoints.get(cnt).pointPrice == null) {
				// A missing price is written as -1 rather than NULL, so readers of
				// routepoints_point_price see -1 for "no price".
				stmt.bindString(11, "-1");
			} else {
				stmt.bindString(11, ""+reservation.routePoints.get(cnt).pointPrice);
			}
			
			
			// The id goes through string concatenation to match the text-bound WHERE parameter.
			stmt.bindString(12, ""+reservation.routePoints.get(cnt).id);
			stmt.bindString(13, reservation.exportSystemId);
		
			
			// The update reports no row count here, so a point with no matching row changes
			// nothing and raises no error.
			stmt.execute();
			
		} catch(ParseException ex) {
			log.error(ex);
		}
	
	}
	
	
	/**
	 * Update database with given reservation and routepoint values 
	 * 
	 * @param reservation Reservation instance
	 * @param routePointId RoutePointId for identifying row
	 */
	public void updateLocalDB(Reservation reservation, final String routePointId) {
		
		// Finds the list index of the route point whose id, turned into text, equals routePointId,
		// then calls the index-based update. The comparison is on exact text, so id 42 matches
		// "42" but not "042", and the first match wins.
		int cnt = -1;
		for (int i = 0; i < reservation.routePoints.size(); i++) {
			if((reservation.routePoints.get(i).id+"").equals(routePointId)) {
				cnt = i;
				break;
			}
		}
		// When no point matches, the error is logged and the database is left untouched.
		if (cnt < 0) {
			log.error("Unable to update database: RoutepointId not found " + routePointId);
			return;
		}
		
		updateLocalDB(reservation, cnt);		
	}
	
	
	public void updateLocalReservationState(String reservationsExportSystemId, String stateToMark) {
		
		// Sets the state on every row with this export id, whatever its apecomm value, using bound
		// parameters.
		this.getDatabase().execSQL("UPDATE vehicle_reservations SET reservations_state=? WHERE reservations_export_system_id=?", new Object[]{stateToMark, reservationsExportSystemId});
		
	}
	
	/**
	 * Returns a cursor over other reservations whose times touch the window, ordered by start
	 * time, with states 2 and 9 left out. The caller owns the cursor and must close it. A
	 * reservation overlaps when its start or end falls inside the window, or it spans the whole
	 * window. For a window 10:00–12:00, a 09:00–10:30 booking matches on its end, 08:00–13:00
	 * matches as spanning, and 12:30–14:00 does not. BETWEEN includes both ends, so one ending
	 * exactly at 10:00 also counts.
	 */
	public Cursor getReservationOverlaps(String reservationsExportSystemId, String fromTS, String toTS) {
		
		// Each value passes through escapeSql before being pasted into a quoted literal, since
		// this query is built as text.
		String id = escapeSql(reservationsExportSystemId);
		String from = escapeSql(fromTS);
		String to = escapeSql(toTS);
		return this.getDatabase().rawQuery("SELECT reservations_name, reservations_starttime, reservations_endtime, reservations_export_system_id FROM vehicle_reservations WHERE " +
				"reservations_export_system_id != '"+id+"' AND reservations_state != 2 AND reservations_state != 9 AND " +
				"( " +
				"(reservations_starttime BETWEEN '"+from+"' AND '"+to+"') " +
				"OR " +
				"(reservations_endtime BETWEEN '"+from+"' AND '"+to+"') " +
				"OR " +
				"(reservations_starttime <= '"+from+"' AND reservations_endtime >= '"+to+"') " +
				") " +
				"ORDER BY reservations_starttime ASC", null);
		
	}
	
	/**
	 * Formats both Date values with the SQL datetime formatter and reuses the text-based overload,
	 * so both overloads compare the same way.
	 */
	public Cursor getReservationOverlaps(String reservationsExportSystemId, Date from, Date to)
	{
		SimpleDateFormat format = ApeFormat.sqlDateTimeFormat();
		String fromTS = format.format(from);
		String toTS = format.format(to);
		
		return getReservationOverlaps(reservationsExportSystemId, fromTS, toTS);
	}
	
	/**
	 * Collects reservations in state 0 that start within the next minutesWarning minutes and have
	 * not been warned within the last minutesWarning minutes. The map goes from export id to
	 * (type, (name, start time)). With minutesWarning 15 and now 12:00, a start between 12:00 and
	 * 12:15 qualifies when warning_issued is before 11:45, which the 1970 default satisfies. The
	 * millisecond offset is computed in int arithmetic, so values above 35791 minutes wrap around.
	 */
	public Map<String, Pair<Integer, Pair<String, Date>>> getStartingReservations(int minutesWarning)
	{
		SimpleDateFormat format = ApeFormat.sqlDateTimeFormat();
		long ms = System.currentTimeMillis();
		// SimpleDateFormat.format accepts a Number and treats it as epoch milliseconds, which is
		// why the raw long works here.
		String now = format.format(ms);
		String warningCutOff = format.format(ms - (60 * 1000 * minutesWarning));
		String warningEnd = format.format(ms + (60 * 1000 * minutesWarning));
				
		Map<String, Pair<Integer, Pair<String, Date>>> reservationIdTypeNameStartTime = new HashMap<String, Pair<Integer, Pair<String, Date>>>();
		
		// try-with-resources closes the cursor on both normal exit and exceptions.
		try(Cursor cursor = getDatabase().rawQuery("SELECT reservations_export_system_id, reservations_type, reservations_name, reservations_starttime FROM vehicle_reservations WHERE "
				+ "reservations_state = 0 "
				+ "AND warning_issued < '" + warningCutOff + "' "
				+ "AND (reservations_starttime BETWEEN '" + now + "' AND '" + warningEnd + "')", null))
		{
			// On an empty result moveToFirst leaves the cursor after the last row, so the loop is
			// skipped and an empty map is returned.
			cursor.moveToFirst();
			while(!cursor.isAfterLast())
			{
				// A repeated export id overwrites the earlier entry, and a start time that fails
				// to parse ends the loop, returning whatever rows were added before it.
				reservationIdTypeNameStartTime.put(cursor.getString(0), Pair.create(cursor.getInt(1), Pair.create(cursor.getString(2), format.parse(cursor.getString(3)))));
				cursor.moveToNext();
			}
		}
		catch (ParseException e)
		{
			// The parse failure is printed to standard error rather than sent to the log4j logger.
			e.printStackTrace();
		}
		return reservationIdTypeNameStartTime;
	}
	
	/**
	 * Records when a start warning was given; with when = 12:00 and a 15-minute window,
	 * getStartingReservations skips the row until now passes 12:15. Every row with that export id
	 * is updated, whatever its apecomm value.
	 */
	public void setReservationStartWarningIssued(String reservationId, Date when)
	{
		SimpleDateFormat format = ApeFormat.sqlDateTimeFormat();	
		getDatabase().execSQL("UPDATE vehicle_reservations SET warning_issued=? WHERE reservations_export_system_id=?", new Object[]{format.format(when), reservationId});
	}
	
	// Doubles single quotes so the value can sit inside a quoted SQL literal; null becomes "null"
	private static String escapeSql(String value)
	{
		// String.valueOf turns null into the text "null", and each ' is doubled, so O'Neil becomes
		// O''Neil.
		return String.valueOf(value).replace("'", "''");
	}
    
}
