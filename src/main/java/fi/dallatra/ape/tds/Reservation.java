/*
 * Holds one vehicle reservation and its ordered route points, read from local SQLite tables keyed
 * by the reservation's export system id. Loading runs loadCursor first, for the reservation row,
 * its payment types and its allowed fees. Then loadRoutepointsFromDatabase reads the points and
 * does several lookups per point. It ends with a grouping pass that links points sharing place and
 * time, or heading to the same destination. Static helpers list and count the car's open
 * reservations, and FinishReservation marks a reservation completed locally before reporting it to
 * the server. The object is Serializable, and its transient logger is rebuilt on deserialization.
 */
package fi.dallatra.ape.tds;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.util.Log;

import fi.dallatra.ape.AppGlobals;
import fi.dallatra.ape.util.ApeFormat;
import fi.dallatra.ape.util.ApeMath;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

@SuppressWarnings("serial")
public class Reservation implements Serializable {
	/**
	 * Transient, so it is not serialized; every constructor path and readObject call initLogger to
	 * set it, and createToDatabase and FinishReservation use it directly.
	 */
	transient private Logger logger;
	public static final int RESERVATION_TYPE_SCHOOL = 4;
	
	public String id;
	public String exportSystemId;
	/**
	 * Filled in routepoints_order order and replaced on each load; the grouping pass stores
	 * indexes into this list, so reordering it afterwards breaks samePointIds and
	 * destinationPosition.
	 */
	public ArrayList<RoutePoint> routePoints;
	public String startAddress;
	/**
	 * Coordinates are kept as decimal strings; the empty string set by the constructor means
	 * unset, which lets the first route point fill the start fields.
	 */
	public String startLat;
	public String startLon;
	public String startTime;
	public String endAddress;
	/**
	 * The end fields are overwritten by each route point whose state is not -2, -1 or 2, so after
	 * loading they hold the last such point in list order.
	 */
	public String endLat;
	public String endLon;
	public String endTime;
	public String area;
	public String info;
	public String selite;
	public boolean ruokakuljetus;
	/**
	 * Set to true by loadCursor, so it marks objects read from a reservation row; the no-argument
	 * constructor leaves it false.
	 */
	public boolean isReservationType;
	public int type;
	public String customerName;
	public String carId;
    public String actualStartTime;
    public String actualEndTime;
    /**
     * Reservation-level payment type ids from vehicle_reservations_payment_types; billing is
     * derived from whether this list contains "billing".
     */
    public ArrayList<String> paymentTypes;
    /**
     * Keyed by tm_fee_type_id; when two rows share an id, the row read later replaces the earlier
     * one.
     */
    public Map<String, AllowedFees> allowedFees;
    public float discount;
    public float contractPrice;
    public boolean billing;
    public String billingEmail;
    public float price_hourly_no_customers;
    public float price_hourly_with_customers;
    public float price_km_no_customers;
    public float price_km_with_customers;
    public float price_startfee;
    /**
     * Holds the raw routepoints_customer_count string of the last route point read, because the
     * route point loop overwrites it on every row.
     */
    public String customerCount;
    public String state; //"2" = completed
    public String infoStart; //Additional info for the start of the reservation
    public String infoEnd; //Additional info for the end of the reservation
    public float actualKms;
    public int extraFlags = 0;
    public ArrayList<RoutePoint> originalRoutePoints;
    public float companyDiscount = 0f;
    public String customerId;
    /**
     * Null means no pricing type: loadCursor maps a stored 0 to null, and createToDatabase leaves
     * the column out when it is null.
     */
    public Integer pricingTypesId = null;
    public String name;
    /**
     * Overwritten with each route point's routepoints_phone1, so after loading it holds the last
     * point's value.
     */
    public String customerPhone;
    /**
     * Written as reservations_sent by createToDatabase; it is 1 both from the initializer and from
     * the constructor.
     */
    public int reservationsSent = 1;
    
    public String dataExtra1;
    public String dataExtra2;
    public String dataExtra3;
    public String dataExtra4;
	/**
	 * Grouping radius: two points of the same type count as one stop only when distanceMeters
	 * gives less than this, so 30 m groups them but exactly 50 m does not.
	 */
	private static final int MAX_DISTANCE_BETWEEN_POINTS_METERS = 50;
	
	/**
	 * Key passed to AppGlobals.Comm.get when a finish is reported; read from the apecomm column.
	 */
	public String apecomm;

	/**
	 * Addresses and coordinates start as empty strings rather than null, because
	 * loadRoutepointsFromDatabase fills the start fields only while they are empty or null.
	 */
	public Reservation() {
		initLogger();
		startAddress = "";
		endAddress = "";
		info = "";
		ruokakuljetus = false;
		isReservationType = false;
		startLat = "";
		startLon = "";
		endLat = "";
		endLon = "";
        routePoints = new ArrayList<>();
        this.extraFlags = 0;
        this.companyDiscount = 0;
        this.pricingTypesId = null;
        this.reservationsSent = 1;
	}
	
	/**
	 * Used for each row by loadReservationsFromDatabase. this() must run first for the defaults,
	 * and loadCursor must run before the route point load, because the route point queries filter
	 * on the exportSystemId that loadCursor sets.
	 */
	private Reservation(Cursor c, Context mainContext) {
		this();
		loadCursor(c, mainContext);
		loadRoutepointsFromDatabase(mainContext);
	}
	
	private void initLogger() {
		logger = LogManager.getLogger("Reservation");
	}
	
	/**
	 * Deserialization hook: the default fields are restored, then the transient logger is
	 * recreated so later logging calls do not hit a null logger.
	 */
	private void readObject(ObjectInputStream aInputStream) throws IOException,
	ClassNotFoundException {
    	aInputStream.defaultReadObject();
    	initLogger();
	}
	
	/**
	 * Requires exportSystemId to be set already. Only the first matching row is used; when no row
	 * matches, every field keeps its current value and no route points are loaded.
	 */
	public void loadFromDatabase(Context context) {
		SQLiteDatabase db = AppGlobals.Database.getDatabase();

		StringBuilder sql = new StringBuilder("SELECT * FROM ");
		sql.append("vehicle_reservations");
		sql.append(" WHERE ");
		sql.append("reservations_export_system_id");
		sql.append(" = ?");
		Cursor c = db.rawQuery(sql.toString(), new String[] { String.valueOf(exportSystemId) });
		
		c.moveToFirst();
		if (!c.isAfterLast()) {
			loadCursor(c, context);
			
			loadRoutepointsFromDatabase(context);
		}
	}
	
	/**
	 * Builds an INSERT statement from the current values and logs it, doesn't actually insert anything!
	 * @throws ParseException 
	 */
	public void createToDatabase() throws ParseException {
        // Each time field is parsed and formatted again with the SQL date-time format, so a value
        // that does not fit that format throws ParseException before anything is logged.
        SimpleDateFormat f = ApeFormat.sqlDateTimeFormat();
		AppGlobals.Database.getDatabase();
        
        // Columns and values are appended in step so each position lines up; text fields go inside
        // single quotes, while numbers and state are appended bare.
        StringBuilder cols = new StringBuilder("reservations_export_system_id");
        cols.append(",");
        cols.append("reservations_type");
        cols.append(",");
        cols.append("reservations_car_id");        
        StringBuilder vals = new StringBuilder();
        vals.append("'");
        vals.append(this.exportSystemId);
        vals.append("',");
        vals.append(this.type);
        vals.append(",'");
        vals.append(this.carId);
        vals.append("'");        
            
        // Optional columns are added only when their field is non-null, so a null field is absent
        // from both lists.
        if (this.startTime != null) {
        	cols.append(",");
        	cols.append("reservations_starttime");
        	vals.append(",'");
        	vals.append(f.format(f.parse(this.startTime)));
        	vals.append("'");
        }
        if (this.actualStartTime != null) {
        	cols.append(",");
        	cols.append("reservations_actual_starttime");
        	vals.append(",'");
        	vals.append(f.format(f.parse(this.actualStartTime)));
        	vals.append("'");
        }        
        if (this.actualEndTime != null) {
        	cols.append(",");
        	cols.append("reservations_endtime");
        	vals.append(",'");
        	vals.append(f.format(f.parse(this.actualEndTime)));
        	vals.append("'");
        }   
        if (this.actualEndTime != null) {
        	cols.append(",");
        	cols.append("reservations_actual_endtime");
        	vals.append(",'");
        	vals.append(f.format(f.parse(this.actualEndTime)));
        	vals.append("'");
        }  
        if (this.info != null) {
        	cols.append(",");
        	cols.append("reservations_info");
        	vals.append(",'");
        	vals.append(this.info);
        	vals.append("'");
        }    
        if (this.infoStart != null) {
        	cols.append(",");
        	cols.append("reservations_info_start");
        	vals.append(",'");
        	vals.append(this.infoStart);
        	vals.append("'");
        }                
        if (this.infoEnd != null) {
        	cols.append(",");
        	cols.append("reservations_info_end");
        	vals.append(",'");        	
        	vals.append(this.infoEnd);
        	vals.append("'");

        }
        if (this.name != null) {
        	cols.append(",");
        	cols.append("reservations_name");
        	vals.append(",'");        	
        	vals.append(this.name);
        	vals.append("'");

        }
        
        // These price columns, state, reservations_sent and reservations_actual_kms are always
        // written; floats print as Java float text, so 12.5f becomes 12.5 and 0f becomes 0.0.
        cols.append(",");
        cols.append("reservations_price");
        cols.append(",");
        cols.append("reservations_price_km_with_customers");
        cols.append(",");
        cols.append("reservations_price_km_no_customers");
        cols.append(",");
        cols.append("reservations_price_hourly_with_customers");
        cols.append(",");
        cols.append("reservations_price_hourly_no_customers");
        cols.append(",");
        cols.append("reservations_price_startfee");
        cols.append(",");
        cols.append("reservations_state");
        
        vals.append(",");
        vals.append(this.contractPrice);
        vals.append(",");
        vals.append(this.price_km_with_customers);
        vals.append(",");
        vals.append(this.price_km_no_customers);
        vals.append(",");
        vals.append(this.price_hourly_with_customers);
        vals.append(",");
        vals.append(this.price_hourly_no_customers);
        vals.append(",");
        vals.append(this.price_startfee);
        vals.append(",");
        vals.append(this.state);  
        
        if (this.dataExtra1 != null) {
        	cols.append(",");
        	cols.append("reservations_data_extra1");
        	vals.append(",'");        	
        	vals.append(this.dataExtra1);
        	vals.append("'");
        }
        
        if (this.dataExtra2 != null) {
        	cols.append(",");
        	cols.append("reservations_data_extra2");
        	vals.append(",'");        	
        	vals.append(this.dataExtra2);
        	vals.append("'");
        }
        
        if (this.dataExtra3 != null) {
        	cols.append(",");
        	cols.append("reservations_data_extra3");
        	vals.append(",'");        	
        	vals.append(this.dataExtra3);
        	vals.append("'");
        }
        
        if (this.dataExtra4 != null) {
        	cols.append(",");
        	cols.append("reservations_data_extra4");
        	vals.append(",'");        	
        	vals.append(this.dataExtra4);
        	vals.append("'");
        }
        
        if (this.pricingTypesId != null) {
        	cols.append(",");
        	cols.append("reservations_pricing_types_id");
        	vals.append(",'");        	
        	vals.append(this.pricingTypesId);
        	vals.append("'");
        }
     
		cols.append(",");
		cols.append("reservations_sent");
		cols.append(",");
		cols.append("reservations_actual_kms");        
		vals.append(",");
		vals.append(this.reservationsSent);
		vals.append(",");
		vals.append(this.actualKms);      
			
        if (this.billingEmail != null) {
        	cols.append(",");
        	cols.append("billing_email");
        	vals.append(",'");        	
        	vals.append(this.billingEmail);
        	vals.append("'");
        }
        if (this.billingEmail != null) {
        	cols.append(",");
        	cols.append("warning_issued");
        	vals.append(",'");        	
        	vals.append(this.billingEmail);
        	vals.append("'");
        }   

     
        if (this.apecomm != null) {
        	cols.append(",");
        	cols.append("apecomm");
        	vals.append(",'");
        	vals.append(this.apecomm);
        	vals.append("'");
        } 
        
        
        // The result has the shape INSERT INTO vehicle_reservations
        // (reservations_export_system_id,reservations_type,...) VALUES ('id',3,'car',...), with
        // columns and values in matching order.
        String sql = "INSERT INTO vehicle_reservations (" + cols.toString() + ") VALUES (" + vals.toString() + ")";
        
        logger.debug("sql: " + sql);
	}
	
	/**
	 * Rebuilds routePoints from vehicle_reservations_routepoints for exportSystemId and runs up to
	 * four extra queries per point. A grouping pass over the whole list follows. As a side effect,
	 * the start fields come from the first point and the end fields from the last active point.
	 */
	public void loadRoutepointsFromDatabase(Context context) {
		SQLiteDatabase db = AppGlobals.Database.getDatabase();
		this.routePoints = new ArrayList<RoutePoint>();
		
		String sql = "SELECT * FROM vehicle_reservations_routepoints rp  WHERE rp.reservations_export_system_id=? ORDER BY rp.routepoints_order ASC";
					
		Cursor c = db.rawQuery(sql, new String[] { String.valueOf(this.exportSystemId) });
		try {
			c.moveToFirst();
			while (!c.isAfterLast()) {
				RoutePoint rp = new RoutePoint();
				
				// getColumnIndex returns -1 for an absent column; most reads here assume the
				// column exists, while the readable address, customer email and actual customer
				// count check the index first.
				rp.id = c.getInt(c.getColumnIndex("routepoints_id"));
				rp.time = c.getString(c.getColumnIndex("routepoints_time"));
				rp.setActualTime(c.getString(c.getColumnIndex("routepoints_actual_time")));
				rp.actualStartTime = c.getString(c.getColumnIndex("routepoints_actual_starttime"));
				rp.actualStopTime = c.getString(c.getColumnIndex("routepoints_actual_stoptime"));
				rp.actualBrief = c.getString(c.getColumnIndex("routepoints_actual_brief"));
				rp.customerRiviId = c.getInt(c.getColumnIndex("routepoints_customer_rivi_id"));
				rp.customerName = c.getString(c.getColumnIndex("routepoints_customer_name"));				
				rp.street = c.getString(c.getColumnIndex("routepoints_street"));
				rp.city = c.getString(c.getColumnIndex("routepoints_city"));
				rp.streetNumber = c.getString(c.getColumnIndex("routepoints_streetnumber"));
				rp.zip = c.getString(c.getColumnIndex("routepoints_zip"));
				
				String readableAddress = null;
				if (c.getColumnIndex("routepoints_address_readable") >= 0) {
					readableAddress = c.getString(c.getColumnIndex("routepoints_address_readable"));
				}
				if (readableAddress != null && !readableAddress.isEmpty()) {
					rp.addressReadable = readableAddress;
				} else {
					//Put the street number in place of the first number/comma part of the street
					String tmp = rp.street;
					if (rp.streetNumber != null && !rp.streetNumber.isEmpty()) {
						// For street "Main St 5, X" and number "7", the first " 5," becomes " 7",
						// giving "Main St 7 X". The next line drops the trailing " X" to leave
						// "Main St 7", and a city "Y" then makes "Main St 7 Y".
						tmp = Pattern.compile("[\\d\\s]*,").matcher(tmp).replaceFirst(" " + rp.streetNumber);
						tmp = tmp.replaceAll(" [\\S,]*$", "");
					}
					if (rp.city != null && !rp.city.isEmpty())
						tmp += " " + rp.city;
					rp.addressReadable = tmp;
				}
				rp.info = c.getString(c.getColumnIndex("routepoints_info"));
				rp.phone = c.getString(c.getColumnIndex("routepoints_phone1"));
				rp.phone2 = c.getString(c.getColumnIndex("routepoints_phone2"));
			
				//Get coordinates from our own database
				Location l = AppGlobals.GetCustomCoordinate(context, rp.street, rp.streetNumber, rp.city);
				if (l != null) {
					rp.lat = "" + l.getLatitude();
					rp.lon = "" + l.getLongitude();
				} else {
					rp.lat = c.getString(c.getColumnIndex("routepoints_lat"));
					rp.lon = c.getString(c.getColumnIndex("routepoints_lon"));
				}
				
				rp.actualLat = c.getString(c.getColumnIndex("routepoints_actual_lat"));
				rp.actualLon = c.getString(c.getColumnIndex("routepoints_actual_lon"));	
				rp.state = c.getString(c.getColumnIndex("routepoints_state"));
				rp.destinationExportId = c.getString(c.getColumnIndex("routepoints_destination_export_id"));
				rp.errorMessage = c.getString(c.getColumnIndex("routepoints_error_message"));
				rp.routePointType = c.getInt(c.getColumnIndex("routepoints_type"));
				rp.exportId = c.getString(c.getColumnIndex("routepoints_export_id"));
				rp.superInfo = c.getString(c.getColumnIndex("routepoints_superinfo"));
				rp.changed = false;
				rp.distanceTo = 0f;
				rp.inPOI = false;
				
				int customerEmailColIdx = c.getColumnIndex("routepoints_customer_email");
				if (customerEmailColIdx > -1) {
					rp.customerEmail = c.getString(customerEmailColIdx);
				}
				
				rp.order = c.getInt(c.getColumnIndex("routepoints_order"));
				// A negative stored price becomes null, so null marks a point without a price of
				// its own.
				rp.pointPrice = c.getFloat(c.getColumnIndex("routepoints_point_price"));
				if (rp.pointPrice < 0)
					rp.pointPrice = null;
				try {
					rp.billingState = c.getInt(c.getColumnIndex("routepoints_billing_state"));
				} catch (NumberFormatException e) {
					Log.e("Reservation", "Parse exception on billing state: ", e);
				}

				customerPhone = c.getString(c.getColumnIndex("routepoints_phone1"));

				// Kept on the reservation as well; a non-numeric value is logged and the point
				// keeps the customer count it already had.
				customerCount = c.getString(c.getColumnIndex("routepoints_customer_count"));
				try {
					rp.setCustomerCount(Integer.parseInt(customerCount));
				} catch (NumberFormatException e) {
					Log.e("Reservation", "Parse exception on customer count: ", e);
				}
				int actualCountIdx = c.getColumnIndex("routepoints_actual_customer_count");
				if (actualCountIdx > -1) {
					try {
						String actualCountStr = c.getString(actualCountIdx);
						// The pattern also accepts decimals: "3" sets 3, while "3.5" passes the
						// match but makes parseInt throw, and, like text such as "n/a", it falls
						// back to the planned count.
						if (actualCountStr.matches("-?\\d+(\\.\\d+)?")) {
							rp.setActualCustomerCount(Integer.parseInt(actualCountStr));
						} else {
							rp.setActualCustomerCount(rp.getCustomerCount());
						}
					} catch (NumberFormatException e) {
						rp.setActualCustomerCount(rp.getCustomerCount());
					}
				}
				
				Log.d("Reservation", " * routepoint " + rp.id + " read");

			// Points whose destinationExportId is blank skip the destination lookup. A null value
			// is stored as "" and treated as blank.
			if (rp.destinationExportId == null)
				rp.destinationExportId = "";
			boolean routePointExportId = rp.destinationExportId.trim().equals("");
                if(!routePointExportId)
                {
                	try
                	{
                		// Finds the destination point in the same reservation by its export id and
                		// copies its customer name, phone and planned time onto this point; with
                		// no match, those stay unset.
                		Cursor routePoints = db.rawQuery("SELECT * FROM vehicle_reservations_routepoints WHERE reservations_export_system_id=? AND routepoints_export_id=?", new String[] { String.valueOf(this.exportSystemId), rp.destinationExportId });
                    	try
                    	{
	                    	if(routePoints.moveToFirst())
	                    	{
	                    		rp.destination = routePoints.getString(routePoints.getColumnIndex("routepoints_customer_name"));
	                    		rp.destinationPhone = routePoints.getString(routePoints.getColumnIndex("routepoints_phone1"));
	                    		rp.destinationTime = routePoints.getString(routePoints.getColumnIndex("routepoints_time"));
	                    	}
                    	}
                    	catch(Exception ex)
                    	{
                    		Log.e("Reservation", "vehicle_reservations_routepoints", ex);
                    	}
                    	finally
                    	{
                    		routePoints.close();
                    	}
                	}
                	catch (Exception e)
                	{
                		Log.e("Reservation", "Virhe listassa: ", e);
                	}
                }
                //loads routepoint payment types for this point
                Cursor routePointPaytypes = db.rawQuery("SELECT payment_type_id FROM vehicle_reservations_routepoints_payment_types WHERE reservations_export_system_id = ? AND routepoints_export_id = ?", new String[] { String.valueOf(this.exportSystemId), String.valueOf(rp.exportId) });
				try
				{					
                    // Payment types match on the reservation and the point's export id, while the
                    // equipment and fee lookups below match on the numeric point id.
                    routePointPaytypes.moveToFirst();
                    rp.paymentTypes = new ArrayList<String>();
                    while (!routePointPaytypes.isAfterLast())
                    {
                        String paytype = routePointPaytypes.getString(routePointPaytypes.getColumnIndex("payment_type_id"));
                        rp.paymentTypes.add(paytype);
                        routePointPaytypes.moveToNext();
                    }
				}
				catch (Exception e)
				{
					Log.e("Reservation", "vehicle_reservations_payment_types error", e);
				}
				finally
				{
					routePointPaytypes.close();
				}

				//loads equipment requirements for this point
				routePointPaytypes = db.rawQuery("SELECT dmd_tokens_id FROM dmd_tokens_reservations_routepoints WHERE routepoints_id = ?", new String[] { String.valueOf(rp.id) });
				try
				{
                    // The same cursor variable is reused for each lookup; each cursor is closed in
                    // its own finally before the variable is reassigned.
                    routePointPaytypes.moveToFirst();
                    rp.equipmentRequirements = new ArrayList<Integer>();
                    while (!routePointPaytypes.isAfterLast())
                    {
                        int equipmentRequirement = routePointPaytypes.getInt(routePointPaytypes.getColumnIndex("dmd_tokens_id"));
                        rp.equipmentRequirements.add(equipmentRequirement);
                        routePointPaytypes.moveToNext();
                    }
				}
				catch (Exception e)
				{
					Log.e("Reservation", "dmd_tokens error", e);
				}
				finally
				{
					routePointPaytypes.close();
				}
		
				//loads deductible fees for this point
				routePointPaytypes = db.rawQuery("SELECT meters, fee FROM tm_deductible_fee WHERE routepoints_id = ?", new String[] { String.valueOf(rp.id) });
				try
				{
					routePointPaytypes.moveToFirst();
                    // Maps a distance in meters to a fee for getDeductible; if an exception occurs
                    // partway, the entries read so far stay in the table.
                    rp.feeTable = new HashMap<Integer,Float>();
					
					while (!routePointPaytypes.isAfterLast())
					{
						int meters = routePointPaytypes.getInt(routePointPaytypes.getColumnIndex("meters"));
						float fee = routePointPaytypes.getFloat(routePointPaytypes.getColumnIndex("fee"));
						rp.feeTable.put(meters, fee);
						routePointPaytypes.moveToNext();
					}
				}
				catch (Exception e)
				{
					Log.e("Reservation", "tm_deductible_fee error", e);
				}
				finally
				{
					routePointPaytypes.close();
				}
				
				routePoints.add(rp);
				
				//Set main addresses
				if (this.startAddress != null) {
					if (this.startAddress.equals("")) {
						this.startAddress = rp.addressReadable;
					}
				} else {
					this.startAddress = rp.addressReadable;
				}
				if (this.startLat != null) {
					if (this.startLat.equals("")) {
						this.startLat = rp.lat;
					}
				} else {
					this.startLat = rp.lat;
				}
				
				if (this.startLon != null) {
					if (this.startLon.equals("")) {
						this.startLon = rp.lon;
					}
				} else {
					this.startLon = rp.lon;
				}
				
		        // With point states 0, 0 and 2, the end fields come from the second point, because
		        // the third is skipped.
		        if (!rp.state.equals("-2")) {
                    if (!rp.state.equals("-1")) {
                        if (!rp.state.equals("2")) {
                            this.endAddress = rp.addressReadable;
                            this.endLat = rp.lat;
                            this.endLon = rp.lon;
                        }
                    }
                }
				c.moveToNext();
			}
		} catch (Exception e) {
			Log.e("Reservation", "vehicle_reservations_payment_types error", e);
		} finally {
			c.close();
		}

		//Point list ready, now group points that share a location and time
        for (int i = 0; i < this.routePoints.size(); i++)
        {
            //list of all connected point ids
            this.routePoints.get(i).samePointIds = new ArrayList<Integer>();
            
            // A point with a destination export id is grouped with its near twins, and its
            // destination's position is recorded; a point without one becomes a target that
            // collects the points heading to it.
            if ((this.routePoints.get(i).destinationExportId != null) && !this.routePoints.get(i).destinationExportId.trim().equals(""))
            {
                //Search for the routepoint this point is heading to
                for (int j = 0; j < this.routePoints.size(); j++)
                {
                    // Only the first matching target j is used, because of the break after the k
                    // loop; j itself is not stored, and it only proves the destination exists in
                    // this list under a different id.
                    if (this.routePoints.get(j).exportId.equals(this.routePoints.get(i).destinationExportId) && this.routePoints.get(i).id != this.routePoints.get(j).id)
                    {
                        // samePointIds holds list indexes, not point ids, and starts with the
                        // point's own index, so pointCount is raised once for the point itself.
                        this.routePoints.get(i).samePointIds.add(i);
                        this.routePoints.get(i).pointCount++;

                        // Two pickups of the same type 20 m apart with equal time strings add each
                        // other's index; at 60 m, or with different time strings, they stay apart.
                        for (int k = 0; k < this.routePoints.size(); k++)
                        {
                            //If a point of the same type is under 50m away and at the same time, group it with this point
                            if (i != k && this.routePoints.get(i).id != this.routePoints.get(k).id
                                    && this.routePoints.get(i).routePointType == this.routePoints.get(k).routePointType
                                    && !this.routePoints.get(i).lat.trim().isEmpty() && !this.routePoints.get(i).lon.trim().isEmpty()
                                    && !this.routePoints.get(k).lat.trim().isEmpty() && !this.routePoints.get(k).lon.trim().isEmpty()
                                    && distanceMeters(this.routePoints.get(i).lat, this.routePoints.get(i).lon, this.routePoints.get(k).lat, this.routePoints.get(k).lon) < MAX_DISTANCE_BETWEEN_POINTS_METERS
                                    && this.routePoints.get(i).time.equals(this.routePoints.get(k).time))
                            {
                                this.routePoints.get(i).samePointIds.add(k);
                                this.routePoints.get(i).pointCount++;
                            }

                            //Prefer a destination found after this point
                            if (this.routePoints.get(i).destinationExportId.equals(this.routePoints.get(k).exportId))
                            {
                                // destinationPosition is an index into routePoints and -1 while
                                // unset; this forward rule takes a matching point found after i.
                                if (this.routePoints.get(i).destinationPosition == -1)
                                    if (i < k)
                                        this.routePoints.get(i).destinationPosition = k;
                            }
                            // The backward scan starts at the last index, stops above index 0 and
                            // takes the first match it meets.
                            if (this.routePoints.get(i).destinationPosition == -1)
                            {
                                //destination not found after i, take the last matching point instead
                                for (int h = this.routePoints.size() - 1; h > 0; h--)
                                {
                                    if (this.routePoints.get(i).destinationExportId.equals(this.routePoints.get(h).exportId))
                                    {
                                        this.routePoints.get(i).destinationPosition = h;
                                        break;
                                    }
                                }
                            }
                        }
                        break;
                    }
                }
            }
            else
            {
                // A target lists its own export id first, then the export ids of nearby points of
                // the same type, in the same city and with the same time.
                this.routePoints.get(i).sameDestinationExportId = new ArrayList<String>();
                this.routePoints.get(i).sameDestinationExportId.add(this.routePoints.get(i).exportId);

                // The target's own destination id is stored as "".
                this.routePoints.get(i).destinationExportId = "";

                // Only type 1 targets can be hidden. The flag starts true for them and turns false
                // at the first pointing point whose state is not -1, 2 or -2. After that, the
                // outer if skips further checks. A type 1 target that no point heads to keeps the
                // flag true and is set to -1.
                boolean everyCustomersStopped = this.routePoints.get(i).routePointType == 1;
                for (int k = 0; k < this.routePoints.size(); k++)
                {
                    //If point's destination is this point
                    if (this.routePoints.get(k).destinationExportId.equals(this.routePoints.get(i).exportId))
                    {
                        // pointCount adds the points heading here plus grouped neighbours; three
                        // pickups aiming here and one nearby twin add 4.
                        this.routePoints.get(i).pointCount++;

                        if (everyCustomersStopped)
                            if ((this.routePoints.get(k).state.equals("-1")) || (this.routePoints.get(k).state.equals("2")) || (this.routePoints.get(k).state.equals("-2"))) //canceled or done
                                everyCustomersStopped = true;
                            else
                                everyCustomersStopped = false;
                    }
                    else if (i != k && this.routePoints.get(i).id != this.routePoints.get(k).id
                            && this.routePoints.get(i).routePointType == this.routePoints.get(k).routePointType
                            && !this.routePoints.get(i).lat.trim().isEmpty() && !this.routePoints.get(i).lon.trim().isEmpty()
                            && !this.routePoints.get(k).lat.trim().isEmpty() && !this.routePoints.get(k).lon.trim().isEmpty()
                            && distanceMeters(this.routePoints.get(i).lat, this.routePoints.get(i).lon, this.routePoints.get(k).lat, this.routePoints.get(k).lon) < MAX_DISTANCE_BETWEEN_POINTS_METERS
                            && this.routePoints.get(i).city.equals(this.routePoints.get(k).city)
                            && this.routePoints.get(i).time.equals(this.routePoints.get(k).time))
                    {
                        //same place, same city and same time: treat as the same destination
                        this.routePoints.get(i).sameDestinationExportId.add(this.routePoints.get(k).exportId);
                        this.routePoints.get(i).pointCount++;
                    }
                }

                //if every customer of this pickup has stopped, hide the pickup
                if (everyCustomersStopped)
                {
                    // Changes only the in-memory state; nothing here writes it back to the
                    // database.
                    this.routePoints.get(i).state = "-1";
                }
           }
        }
	}
	
	/**
	 * Reads the reservation row at the cursor's current position, then runs two queries keyed by
	 * the exportSystemId just read; the caller positions and closes the cursor.
	 */
	private void loadCursor(Cursor c, Context context) {
		SQLiteDatabase db = AppGlobals.Database.getDatabase();
		
		this.isReservationType = true;

        // id, area and name are all read from reservations_name.
        id = c.getString(c.getColumnIndex("reservations_name"));
        exportSystemId = c.getString(c.getColumnIndex("reservations_export_system_id"));
		type = c.getInt(c.getColumnIndex("reservations_type"));
		Log.d("Reservation", "LoadReservation from cursor: "+exportSystemId);
		startTime = c.getString(c.getColumnIndex("reservations_starttime"));
		area = c.getString(c.getColumnIndex("reservations_name"));
		contractPrice = c.getFloat(c.getColumnIndex("reservations_price"));
    	state = c.getString(c.getColumnIndex("reservations_state"));
    	billingEmail = c.getString(c.getColumnIndex("billing_email"));
    	dataExtra1 = c.getString(c.getColumnIndex("reservations_data_extra1"));
    	dataExtra2 = c.getString(c.getColumnIndex("reservations_data_extra2"));
    	dataExtra3 = c.getString(c.getColumnIndex("reservations_data_extra3"));
    	dataExtra4 = c.getString(c.getColumnIndex("reservations_data_extra4"));
    	price_km_with_customers = c.getFloat(c.getColumnIndex("reservations_price_km_with_customers"));
    	price_km_no_customers = c.getFloat(c.getColumnIndex("reservations_price_km_no_customers"));
    	price_hourly_with_customers = c.getFloat(c.getColumnIndex("reservations_price_hourly_with_customers"));
    	price_hourly_no_customers = c.getFloat(c.getColumnIndex("reservations_price_hourly_no_customers"));
    	price_startfee = c.getFloat(c.getColumnIndex("reservations_price_startfee"));
    	

    	try {
    		// A stored 0 becomes null while 2 stays 2, and createToDatabase then leaves the column
    		// out.
    		this.pricingTypesId = c.getInt(c.getColumnIndex("reservations_pricing_types_id"));
    		if (this.pricingTypesId == 0) {
    			this.pricingTypesId = null;
    		}
    	} catch (Exception e) {
    		Log.e("Reservation", "Parse exception on pricing type: ", e);
    	}
    	
    	endTime = c.getString(c.getColumnIndex("reservations_endtime"));
    	name = c.getString(c.getColumnIndex("reservations_name"));
    	info = c.getString(c.getColumnIndex("reservations_info"));
    	this.apecomm = c.getString(c.getColumnIndex("apecomm"));
    	
    	//loads payment types for this reservation
    	StringBuilder paySql = new StringBuilder();
    	paySql.append("SELECT ");
    	paySql.append("payment_type_id");
    	paySql.append(" FROM ");
    	paySql.append("vehicle_reservations_payment_types");
    	paySql.append(" WHERE ");
    	paySql.append("reservations_export_system_id");
    	paySql.append(" = ?");
		Cursor ptypes = db.rawQuery(paySql.toString(), new String[] { String.valueOf(this.exportSystemId) });
		try
		{
			ptypes.moveToFirst();
	    	// A new list replaces any earlier one on each load, so repeated loads do not add up
	    	// ids.
	    	this.paymentTypes = new ArrayList<String>();
	    	while (!ptypes.isAfterLast()) { 
	    		String paytype = ptypes.getString(ptypes.getColumnIndex("payment_type_id"));
	    		paymentTypes.add(paytype);
	    		ptypes.moveToNext();
			}
		}
		catch(Exception ex)
		{
			Log.e("Reservation", "vehicle_reservations_payment_types error", ex);
		}
		finally
		{
			ptypes.close();
		}
		
		StringBuilder feeSql = new StringBuilder();
		feeSql.append("SELECT ");
		feeSql.append("tm_fee_type_id");
		feeSql.append(", ");
		feeSql.append("unit_price");
		feeSql.append(", ");
		feeSql.append("customer_count_min");
		feeSql.append(", ");
		feeSql.append("customer_count_max");
		feeSql.append(", ");
		feeSql.append("tm_fee_label");
    	feeSql.append(" FROM ");
    	feeSql.append("vehicle_reservations_allowed_fees");
    	feeSql.append(" WHERE ");
    	feeSql.append("reservations_export_system_id");
    	feeSql.append(" = ?");
		Cursor fees = db.rawQuery(feeSql.toString(), new String[] { String.valueOf(this.exportSystemId) });
		try
		{
			fees.moveToFirst();
	    	// Each row becomes an AllowedFees entry keyed by its fee type id.
	    	this.allowedFees = new HashMap<String, fi.dallatra.ape.tds.Reservation.AllowedFees>();
			while (!fees.isAfterLast()) { 
				String feeTypeId = fees.getString(fees.getColumnIndex("tm_fee_type_id"));
				float unitPrice = fees.getFloat(fees.getColumnIndex("unit_price"));
				int customerCountMin = fees.getInt(fees.getColumnIndex("customer_count_min"));
				int customerCountMax = fees.getInt(fees.getColumnIndex("customer_count_max"));
				String tmFeeLabel = fees.getString(fees.getColumnIndex("tm_fee_label"));
				this.allowedFees.put(feeTypeId, new AllowedFees(feeTypeId, unitPrice, customerCountMin, customerCountMax, tmFeeLabel));
				fees.moveToNext();
			}
		}
		catch(Exception ex)
		{
			Log.e("Reservation", "vehicle_reservations_allowed_fees error", ex);
		}
		finally
		{
			fees.close();
		}
		
		// billing is derived here from the payment type list, and discount is reset to 0 on every
		// load.
		this.billing = paymentTypes.contains("billing");
		this.discount = 0f;
	}

	/**
	 * Writes only the stored reservations_state for exportSystemId, leaving the in-memory state
	 * field unchanged; String.valueOf turns a null argument into the text "null".
	 */
	public void setState(String aState) {
		Log.d("Reservation", "Resv "+exportSystemId+" state update to "+aState);
		StringBuilder sql = new StringBuilder("UPDATE ");
		sql.append("vehicle_reservations");
		sql.append(" SET ");
		sql.append("reservations_state");
		sql.append("=?");
		sql.append(" WHERE ");
		sql.append("reservations_export_system_id");
		sql.append("=?");
		
		SQLiteDatabase db = AppGlobals.Database.getDatabase();
		db.execSQL(sql.toString(), new Object[] { String.valueOf(aState), String.valueOf(exportSystemId) });
	}
	
	/**
	 * Returns the fee of the smallest threshold that is at least meters, or the largest
	 * threshold's fee when meters exceeds them all. Keys are copied and sorted because a HashMap
	 * has no order. With {100:1.0, 500:2.0, 1000:3.0}, 50 gives 1.0, 300 gives 2.0, 500 gives 2.0
	 * and 2000 gives 3.0. The table must hold at least one entry.
	 */
	public static float getDeductible(int meters, HashMap<Integer, Float> feeTable) {
		
		int[] metersTable = new int[feeTable.size()];
		int i=0;
		for(Integer key : feeTable.keySet()) {
			metersTable[i] = key.intValue();
			i++;
		}
		Arrays.sort(metersTable);
		
		// At or below the smallest threshold, its fee is returned; meters 100 with first key 100
		// gives that key's fee.
		if(metersTable[0] >= meters) {
			return feeTable.get(metersTable[0]).floatValue();
		}
		
		// Finds the first window, above the previous key and up to the current one, that holds
		// meters.
		for(i=1; i<metersTable.length; i++) {
			if(metersTable[i-1] < meters) {
				if(meters <= metersTable[i]) {
					return feeTable.get(metersTable[i]).floatValue();
				}
			}
		}
		
		return feeTable.get(metersTable[feeTable.size() - 1]).floatValue();
	}
	
	/**
	 * Lists the car's open reservations: carReg matches, the state is neither 2 nor 9, and the id
	 * is not in completed_reservations. Each row is fully loaded, route points included, and the
	 * list is sorted by startTime. On any exception, the error is logged and the list built so far
	 * is returned.
	 */
	public static ArrayList<Reservation> loadReservationsFromDatabase(Context context, boolean includeRoutes, boolean includeFixedReservations, boolean includeKmReservations) {
		
		ArrayList<Reservation> resv = new ArrayList<Reservation>();
		Cursor c = null;
		try {
	
			SQLiteDatabase db = AppGlobals.Database.getDatabase();
			
			StringBuilder sql = new StringBuilder("SELECT * FROM ");
			sql.append("vehicle_reservations");
			sql.append(" WHERE ");
			sql.append("reservations_car_id");
			sql.append(" = ?");
			sql.append(" AND ");
			sql.append("reservations_state != 2 AND reservations_state != 9 AND ");
			sql.append("reservations_export_system_id");
			sql.append(" NOT IN (SELECT ");
			sql.append("completed_export_system_id");
			sql.append(" FROM ");
			sql.append("completed_reservations");
			sql.append(")");
			
			// Type 6 rows are dropped unless includeRoutes is set.
			if ( !includeRoutes )
			{
				//Orders only, filter out route receives
				sql.append(" AND ");
				sql.append("reservations_type");
				sql.append(" != ");
				sql.append("6");

			}
			
			// With both flags, it keeps type 2 rows without a pricing type, or any row with
			// pricing type 1. With only includeKmReservations, it keeps type 2 rows or pricing
			// type 2. includeFixedReservations alone, or neither flag, adds no filter.
			if (includeFixedReservations && includeKmReservations)
			{
				sql.append(" AND ");
				sql.append("((");
				sql.append("reservations_type");
				sql.append(" =2 AND (");
				sql.append("reservations_pricing_types_id");
				sql.append(" IS NULL OR ");
				sql.append("reservations_pricing_types_id");
				sql.append(" = \"\")) OR ");
				sql.append("reservations_pricing_types_id");
				sql.append(" = 1)");
			}
			else if (includeKmReservations)
			{
				sql.append(" AND ");
				sql.append("((");
				sql.append("reservations_type");
				sql.append(" = 2) OR ");
				sql.append("reservations_pricing_types_id");
				sql.append(" = 2)");
			}
			
			c = db.rawQuery(sql.toString(), new String[] { String.valueOf(AppGlobals.Conf.get("carReg")) });
			c.moveToFirst();
	        while (!c.isAfterLast()) {
	
	            Reservation reservation = new Reservation(c, context);
	            
	            int RESERVATIONS_TYPE = c.getInt(c.getColumnIndex("reservations_type"));
	            // Type 5 sets ruokakuljetus; every other type clears it.
	            if (RESERVATIONS_TYPE == 5) {
	            	reservation.ruokakuljetus = true;
	            } else {
	            	reservation.ruokakuljetus = false;
	            }
	            
	            // Insertion sort: the new reservation goes after every entry whose startTime
	            // compares less or equal, so ties keep cursor order; the comparison is on strings,
	            // so the order is lexicographic.
	            int pos = 0;
	            // Order list by startTime
	            while ((pos < resv.size())
	                    && (reservation.startTime.compareTo(resv.get(pos).startTime) >= 0)) {
	                pos++;
	            }
	            resv.add(pos, reservation);
	            
	            c.moveToNext();
			
	        }
		} catch (Exception e) {
			LogManager.getLogger("Reservation").error("Load reservations from SQLite failed exception", e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return resv;
	}
	
	/**
	 * Counts open reservations for carReg with the same state and completed filters as the list
	 * query, leaving out ids that start with dispatch. It then adds the number of entries
	 * AFS.storageListFiles returns for order_. The file count is stored first, so if the query
	 * fails, that count alone is returned.
	 */
	public static int getReservationsListCount(boolean includeRoutes) {
		Cursor c = null;
		int resUtilsCount = 0;
		int resCount = 0;
		try {
			resUtilsCount = AppGlobals.AFS.storageListFiles("order_").length;
			resCount = resUtilsCount;
			SQLiteDatabase db = AppGlobals.Database.getDatabase();
			
			StringBuilder countSql = new StringBuilder("SELECT COUNT(*) AS lkm FROM ");
			countSql.append("vehicle_reservations");
			countSql.append(" WHERE ");
			countSql.append("reservations_car_id");
			countSql.append(" = ? AND ");
			countSql.append("reservations_state");
			countSql.append(" != 2 AND ");
			countSql.append("reservations_state");
			countSql.append(" != 9");
			if ( !includeRoutes ) {
				//Orders only, filter out route receives
				countSql.append(" AND ");
				countSql.append("reservations_type");
				countSql.append(" != ");
				countSql.append("6");
			}
			countSql.append(" AND ");
			countSql.append("reservations_export_system_id");
			countSql.append(" NOT IN (SELECT ");
			countSql.append("completed_export_system_id");
			countSql.append(" FROM ");
			countSql.append("completed_reservations");
			countSql.append(")");
			//exclude dispatch reservations
			countSql.append(" AND ");
			countSql.append("reservations_export_system_id");
			countSql.append(" NOT LIKE ?");
			
			// The second value feeds NOT LIKE, where % matches any suffix, so an id such as
			// dispatch42 is left out.
			String[] values = { AppGlobals.Conf.getString("carReg"), "dispatch%" };
			c = db.rawQuery(countSql.toString(), values);
			c.moveToFirst();
			
			// COUNT(*) always yields one row, so column 0 is read directly; 3 rows plus 2 order_
			// entries give 5.
			resCount = c.getInt(0) + resUtilsCount;
		}
		catch (Exception ex) {
			Log.e("RLA", "Database Error", ex);
		}
		finally {
			if (c!=null) {
				c.close();
			}
		}
		return resCount;
	}

    /**
     * Get count of other than route reservations
     * @return The count
     */
    public static int getStartedReservationsListCount() {
		// Builds the same query as getReservationsListCount(false), with type 6 always excluded,
		// so both return the same total.
		Cursor c = null;
		int resUtilsCount = 0;
		int resCount = 0;
		try {
			resUtilsCount = AppGlobals.AFS.storageListFiles("order_").length;
			resCount = resUtilsCount;
			SQLiteDatabase db = AppGlobals.Database.getDatabase();
			
			StringBuilder countSql = new StringBuilder("SELECT COUNT(*) AS lkm FROM ");
			countSql.append("vehicle_reservations");
			countSql.append(" WHERE ");
			countSql.append("reservations_car_id");
			countSql.append(" = ? AND ");
			countSql.append("reservations_state");
			countSql.append(" != 2 AND ");
			countSql.append("reservations_state");
			countSql.append(" != 9 AND ");
			countSql.append("reservations_type");
			countSql.append(" != ");
			countSql.append("6");
			countSql.append(" AND ");
			
			countSql.append("reservations_export_system_id");
			countSql.append(" NOT IN (SELECT ");
			countSql.append("completed_export_system_id");
			countSql.append(" FROM ");
			countSql.append("completed_reservations");
			countSql.append(")");
			//exclude dispatch reservations
			countSql.append(" AND ");
			countSql.append("reservations_export_system_id");
			countSql.append(" NOT LIKE ?");

			String[] values = { AppGlobals.Conf.getString("carReg"), "dispatch%" };
			c = db.rawQuery(countSql.toString(), values);
			c.moveToFirst();
			
			resCount = c.getInt(0) + resUtilsCount;
		}
		catch (Exception ex) {
			Log.e("RLA", "Database Error", ex);
		}
		finally {
			if (c!=null) {
				c.close();
			}
		}
		return resCount;		
	}
	
	/**
	 * Records the actual times, kilometres and state 2 on the object, marks the reservation
	 * completed locally, then reports it to the server. The local writes come first, so the
	 * reservation drops out of the list and count queries even when the report fails.
	 */
	public void FinishReservation(Date startTime, Date endTime, float kms) {		
		SimpleDateFormat f = ApeFormat.sqlDateTimeFormat();
		this.actualStartTime = f.format(startTime);
		this.actualEndTime = f.format(endTime);
		this.actualKms = kms;
		this.state = "2";

		AppGlobals.Database.updateLocalReservationState(this.exportSystemId, "2");
		// This completed_reservations entry is what the list and count queries exclude on.
		AppGlobals.Database.getDatabase().execSQL("REPLACE INTO completed_reservations('completed_export_system_id') VALUES (?)", new Object[] { String.valueOf(this.exportSystemId) });
	        
		try {
			// The server gets Date values parsed back from the strings just formatted, so it sees
			// the same values stored on the object; a ParseException is logged and the method
			// returns.
			AppGlobals.Comm.get(this.apecomm).sendReservationFinishedToServer(this.exportSystemId, f.parse(this.actualStartTime), f.parse(this.actualEndTime), this.actualKms);
		} catch (ParseException e) {
			logger.warn("Error sending reservation finish to server", e);
			return;
		}

	}
	
	/**
	 * Parses the four decimal strings and turns ApeMath's kilometres into meters, so 0.042 km
	 * becomes 42 m; non-numeric input throws NumberFormatException, and the grouping callers first
	 * skip blank coordinates.
	 */
	private double distanceMeters(String lat1, String lon1, String lat2, String lon2) {
		
		double result;
		
		double dla1 = Double.parseDouble(lat1);
		double dlo1 = Double.parseDouble(lon1);
		double dla2 = Double.parseDouble(lat2);
		double dlo2 = Double.parseDouble(lon2);
		
		
		result = ApeMath.getGpsDistanceInKm(dla1, dlo1, dla2, dlo2) * 1000;
		
		return result;
	}
	
	/**
	 * Adds a routepoint to this reservation
	 * @param routePoint the point to add
	 */
	public void addRoutepoint(RoutePoint routePoint) {
		// Appends without running the grouping pass, so the new point gets no samePointIds or
		// destination links.
		routePoints.add(routePoint);
	}
	
	
	/**
	 * Inner class holding one allowed fee row: type id, unit price, customer count range and
	 * label; loadCursor builds one per vehicle_reservations_allowed_fees row.
	 */
	public class AllowedFees implements Serializable  {
		private String tmFeeTypeID;
		private float unitPrice;
		private int customerCountMin;
		private int customerCountMax;
		private String tmFeeLabel;
		
		public AllowedFees(String tmFeeTypeID, float unitPrice, int customerCountMin, int customerCountMax, String tmFeeLabel) {
			this.tmFeeTypeID = tmFeeTypeID;
			this.unitPrice = unitPrice;
			this.customerCountMin = customerCountMin;
			this.customerCountMax = customerCountMax;
			this.tmFeeLabel = tmFeeLabel;
		}
		
		public float getUnitPrice() {
			return unitPrice;
		}
		
		public int getCustomerCountMin() {
			return this.customerCountMin;
		}
		
		public int getCustomerCountMax() {
			return this.customerCountMax;
		}
		
		public String getTmFeeTypeID() {
			return this.tmFeeTypeID;
		}
		
		public String getTmFeeLabel() {
			return this.tmFeeLabel;
		}
	}
	
	
	/**
	 * Multi-line debug text: the reservation's id, name and times, then for each route point its
	 * export ids, km readings and planned versus actual times.
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		
		sb.append("ExportSystemId: "+this.exportSystemId+"\n");
		sb.append("Name: " + this.name + "\n");
		
		sb.append("Start time: "+this.startTime+"\n");
		sb.append("End time: "+this.endTime+"\n");
		
		for (RoutePoint routePoint : this.routePoints) {
			sb.append("    Routepoint\n");
			sb.append("    ExportId: "+routePoint.exportId+"\n");
			if (routePoint.destinationExportId != null) {
				sb.append("    DestinationExportId: "+routePoint.destinationExportId+"\n");
			}
			sb.append("    StartKms: "+routePoint.startKms+"\n");
			sb.append("    EndKms: "+routePoint.totalKms+"\n");
			sb.append("    time: "+routePoint.time+" (actual: "+routePoint.getActualTime()+")\n");
			sb.append("    actual starttime: "+routePoint.actualStartTime+"\n");
			sb.append("    actual stoptime: "+routePoint.actualStopTime+"\n");
		}
		
		return sb.toString();
		
	}
}
