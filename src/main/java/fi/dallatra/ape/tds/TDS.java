/*
 * Tracks the vehicle against known stand POIs and areas, holds the car state and reports both to
 * the server. start() loads locations from the app's locations.xml file and installs a parser for
 * status replies that records the queue slot. It then starts a background thread that tests the
 * current GPS coordinate against the POIs and areas every five seconds. Reaching a POI only asks
 * the registered ITdsHandler; the POI becomes current when setEnterStation receives the answer,
 * which also sends the POI and area ids. The thread and the comm callbacks work on the same
 * fields: currentPoi, currentArea, currentAreaSlot, enteringStation and carState.
 */
package fi.dallatra.ape.tds;

import android.content.Context;
import android.util.Log;

import fi.dallatra.ape.ApeLocationService;
import fi.dallatra.ape.AppGlobals;
import fi.dallatra.ape.R;
import fi.dallatra.ape.comm.ApeComm;
import fi.dallatra.ape.comm.ApeCommException;
import fi.dallatra.ape.comm.IApeCommHandler;

import java.io.InputStream;
import java.io.StringReader;
import java.util.Date;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class TDS 
{
	/**
	 * Fee type codes; getTranslatedFeeLabel turns each one into a localised label, and any code
	 * containing "taksa" counts as a fare.
	 */
	public static final String FEETYPE_GOODS = "extra4"; // tavaran kuljetuslisä
	public static final String FEETYPE_FEE = "taksa"; // taksahinta
	public static final String FEETYPE_FEE_ZERO = "taksa0"; // taksahinta
	public static final String FEETYPE_FEE_ONE = "taksa1"; // taksahinta
	public static final String FEETYPE_FEE_TWO = "taksa2"; // taksahinta
	public static final String FEETYPE_FEE_THREE = "taksa3"; // taksahinta
	
	public static final String FEETYPE_FEE_FOUR = "taksa4"; // taksahinta
	public static final String FEETYPE_FEE_FIVE = "taksa5"; //  taksahinta
	
	public static final String FEETYPE_WHEELCHAIR = "extra1"; // avustamislisä
	public static final String FEETYPE_WAITING = "odotus"; // odotusaika €/h
	public static final String FEETYPE_INITIALFEE_DAY = "perus1"; // aloitusmaksu päiväaikaan
	public static final String FEETYPE_INITIALFEE_NIGHT = "perus2"; // aloitusmaksu yöaikaan
	public static final String FEETYPE_STAIRCLIMBER = "extra2"; // Porrasvetolisä
	public static final String FEETYPE_STRETCHER = "extra5"; // Paarilisä
	public static final String FEETYPE_PREORDER = "extra3"; // ennakkotilaus € / tilaus
	public static final String FEETYPE_EXTRA = "extra"; // Yleinen extra kumminpäin sitten mikäkin onkaan
	
	public static final String FEETYPE_GOODS_LABEL = "Tavara";
	public static final String FEETYPE_WAITING_LABEL = "Odotus \u20AC/h";
	public static final String FEETYPE_INITIALFEE_DAY_LABEL = "Aloitusmaksu pv";
	public static final String FEETYPE_INITIALFEE_NIGHT_LABEL = "Aloitusmaksu yö";
	public static final String FEETYPE_STAIRCLIMBER_LABEL = "Porrasvetolisä";
	public static final String FEETYPE_STRETCHER_LABEL = "Paarilisä";
	public static final String FEETYPE_PREORDER_LABEL = "Ennakkotilaus";
	public static final String FEETYPE_WHEELCHAIR_LABEL = "Avustamislisä";
	
	public static final int LOCATION_AREA = 0;
	public static final int LOCATION_POI = 1;
	
	public static final int RESERVATION_TYPE_DISPATCH = 2;
	public static final int RESERVATION_TYPE_SCHOOL_TRANSPORT = 4;
	public static final int RESERVATION_TYPE_GOODS_TRANSPORT = 5;
	public static final int RESERVATION_TYPE_SERVICE = 6;
	
	public static final int RESERVATION_PRICING_TYPES_METER = 1;
	public static final int RESERVATION_PRICING_TYPES_FIXED = 2;
	public static final int RESERVATION_PRICING_TYPES_JYVASKYLA = 3;
	
	public static final String RESERVATION_STATUS_WAITING			= "0";
	public static final String RESERVATION_STATUS_TRIPSTARTED = "1";
	public static final String RESERVATION_STATUS_FINISHED			= "2";
	public static final String RESERVATION_STATUS_CANCELED			= "9";
	
	public static final String ORDER_STATUS_WAITING				= "2";
	public static final String ORDER_STATUS_TRIPSTARTED	  		= "5";
	public static final String ORDER_STATUS_LIMO_STARTED   		= "7";
	public static final String ORDER_STATUS_LIMO_AT_CUSTOMER 	= "8";
	public static final String ORDER_STATUS_FINISHED			= "6";
	public static final String ORDER_STATUS_CANCELED			= "9";
	
	public static final String PAYMENT_TYPE_CASH = "cash";
	public static final String PAYMENT_TYPE_PREPAID = "prePaid";
	public static final String PAYMENT_TYPE_BILLING = "billing";
	public static final String PAYMENT_TYPE_DEBITCREDITCARD = "debitCreditCard";
	public static final String PAYMENT_TYPE_TAXICARD = "taxiCard";
	public static final String PAYMENT_TYPE_SCHOOLBILLING = "schoolBilling";
	public static final String PAYMENT_TYPE_SVEABILLING = "sveaBilling";
	
	public static final String CUSTOMER_VIRHE  = "-2";
	public static final String CUSTOMER_PERUTTU = "-1";
	public static final String CUSTOMER_TOIMITTAMATTA  = "0";
	public static final String CUSTOMER_TOIMITETTU  = "1";
	public static final String CUSTOMER_POIKKEAMA  = "2";
	public static final String CUSTOMER_NOUDETTU  = "3";
	
	/**
	 * Car states; setCarState accepts only these ten values, and isAcceptingOrders treats 0, 3, 7
	 * and 9 as able to take orders.
	 */
	public static final int CAR_AVAILABLE		  = 0;
	public static final int CAR_OCCUPIED          = 1;
	public static final int CAR_ON_BREAK          = 2;
	public static final int CAR_IN_STATION        = 3;
	public static final int CAR_SHUTDOWN          = 4;
	public static final int CAR_OWNDRIVE          = 5;
	public static final int CAR_REPAIRDRIVE       = 6;
	public static final int CAR_ONTHEWAY          = 7;
	public static final int CAR_STARTINGPOINT     = 8;
	public static final int CAR_DRIVING           = 9;
	
	public static final int TOKEN_WHEELCHAIR = 1;
	public static final int TOKEN_STRETCHER = 2;
	public static final int TOKEN_STAIRCLIMBER = 3;
	public static final int TOKEN_SEDAN = 4;
	public static final int TOKEN_ANIMAL = 5;
	public static final int TOKEN_VAN = 6;
	
	public static final String LOCATIONS_XML_FILE = "locations.xml";
	
	private 
	    ApeComm comm;
						                                                     
	private Context		context;

	/**
	 * Starts in a state that does not accept orders, so no POI entry is handled and no area is
	 * reported until the state changes.
	 */
	private int 			carState = CAR_STARTINGPOINT;
	private Thread 			locatorThread = null;
	/**
	 * Read by the locator thread before and after each sleep; stop() clears it to end the loop.
	 */
	private boolean			running = false;
	/**
	 * True while a question about a new POI is pending with the handler, so the same question is
	 * not asked on every tick.
	 */
	private boolean			enteringStation = false;
	private LocationsContainer locationsManager;
        
	private Area 			currentArea = null;
	private Poi 			currentPoi = null;
	
	/**
	 * Queue place taken from the last status reply; every area update clears it until the server
	 * sends a new one.
	 */
	private String     		currentAreaSlot = null;
		
	private XmlPullParserFactory xppfactory = null;
	/**
	 * One parser reused by every status reply; if creation fails in the constructor it stays null
	 * and each reply ends in the handler's catch block.
	 */
	private XmlPullParser 		clxpp;
	
	private ITdsHandler tdsEventHandler = null;
	
	private Logger log = LogManager.getLogger(TAG);
	
	private static final String TAG = "TDS";
	
	/**
	 * Constructor
	 * @param context
	 */
	public TDS(Context context, ApeComm comm )
	{
		this.comm	 	= comm;
		this.context 	= context;
		
		this.locationsManager = new LocationsContainer();		
		
		try
		{
			// A failure here is only printed; the object is still built, and location tracking
			// still works.
			xppfactory = XmlPullParserFactory.newInstance();                     
			xppfactory.setNamespaceAware(false);
			xppfactory.setValidating(false);
			clxpp = xppfactory.newPullParser();                                  
			
		} 
		catch (XmlPullParserException e) 
		{
		  
		  e.printStackTrace();
		}		
	}
        
	/**
	 * stop() sets this back to null, so every callback checks for null first.
	 */
	public void setTdsEventHandler(ITdsHandler handler)
	{
			this.tdsEventHandler = handler;
	}
	
	public void start()
	{
		// The flag is set before the thread starts so its loop condition holds. Locations are
		// loaded and the status handler is installed first, so the first test has data and the
		// thread's status requests have a receiver.
		running = true;
		
		loadLocations();
		
		myStatusHandler();
		
		log.debug("TDS initialized.");
				
		runLocatorThread();
	}

	public void fetchLocations(boolean fetch)
	{
		// The update message is only logged; the reload reads locations.xml from storage again.
		comm.setLocationsUpdateHandler(new IApeCommHandler() {
                    
			@Override
			public void handleLocationsUpdate(String message) 
			{
				log.debug("Locations update received: " + message);
				
				loadLocations();
			}		
		});
		
		if ( fetch )
		{
			try 
			{
				// Passes the version string of the currently loaded set; a failed request is
				// logged and nothing else changes.
				comm.getLocationsXml( getLocationsVersion() );
			}
			catch (Exception e)
			{
				log.error("getLocationsXml", e);
			}
		}
	}
	
	/**
	 * (re)Load locations from imported file locations.xml
	 */
	public void loadLocations()
	{
            // Any failure, such as a missing file or bad XML, is logged and not thrown. The stream
            // is closed in all cases.
            InputStream is = null;
            try
            {
                log.info("** TDS loading locations db: "+LOCATIONS_XML_FILE);
                is = context.openFileInput(LOCATIONS_XML_FILE);
                
                locationsManager.loadLocationsXml(is);

                log.info("Total POIs loaded: " + locationsManager.getNumPOIs());
                log.info("Total areas loaded: " + locationsManager.getNumAreas());
            }
            catch (Exception e)
            {
                log.error("Loading locations", e);
            }
            finally 
            {
                try 
                {
                    if ( is != null )
                       is.close();
                } 
                catch (Exception e) {}
            }
	}
	
	private void runLocatorThread()
	{
		locatorThread = new Thread(new Runnable() 
		{
			@Override
			public void run() 
			{
				int tick = 0;
				
				log.debug("LocatorThread started");
				
				while (running)
				{
					try 
					{
						// Sleeping comes first, so the first test runs five seconds after start.
						// The check after the sleep keeps a stop() made during it from running one
						// more round.
						Thread.sleep(5000);
					
						tick++;
									
						if ( ! running ) 
						{
							break;
						}
						
						Coordinate c = new Coordinate(ApeLocationService.getLatitude(), ApeLocationService.getLongitude());
							
						Poi poi = locationsManager.runPoiTest(c);
						
						// A POI counts only while orders are accepted; otherwise the car is
						// treated as outside every POI and is taken out of any current one.
						if ( poi != null && isAcceptingOrders() )
						{
							// Staying at the current POI does nothing. A different POI is offered
							// to the handler once, and enteringStation blocks repeats until
							// setEnterStation or leaving clears it.
							if ( currentPoi == null || currentPoi.id != poi.id )
							{
								log.debug(String.format("Enter POI: %s at range %.3f", poi.name, poi.resultRange));
								
								if ( ! enteringStation )
								{
									enterStation(poi);

									enteringStation = true;
								}
							}
						}
						else 
						{
							// Captured before leaveStation resets the flag, so the handler hears
							// about leaving only when a question was still pending.
							boolean wasEntering = enteringStation;
							
							if ( currentPoi != null  )
							{
								leaveStation();
							}
							
							if ( wasEntering && tdsEventHandler != null )
							{
								tdsEventHandler.tds_handleLeaveStation();
							}
							
							enteringStation = false;
						}

						// The area test runs separately from the POI result. Finding no area keeps
						// the old currentArea, and the same area id is not sent again.
						Area a = locationsManager.runAreaTest(c);
						
						if ( a != null && (currentArea == null || currentArea.getId() != a.getId()) )
						{
							enterArea(a);
						}
					
						
						// Ticks 4, 8, 12 and so on, so every 20 seconds; the reply comes back
						// through the handler set in myStatusHandler.
						if ( (tick % 4) == 0 )
						{
							//every 4th iteration send myStatus-commmand
							AppGlobals.getDefaultComm().getMyStatus();
						}
					} 
					catch (ApeCommException e)
					{
						// Comm errors go only to the Android log, other errors to log4j; in both
						// cases the loop keeps running.
						Log.d(TAG, "runLocatorThread: " + e.getMessage());
					}
					catch (Exception e) 
					{
						log.error("runLocatorThread: ", e);
					}				
				}
				
				Log.d( TAG, "LocatorThread ends.");
			}
		});

		locatorThread.start();
	}
	
	/**
	 * Only notifies the handler; currentPoi stays unchanged until setEnterStation is called with
	 * the answer.
	 */
	protected void enterStation(Poi poi)
	{
			Log.d(TAG, "enterStation? " + poi);
	
			if ( tdsEventHandler != null )
			{
				tdsEventHandler.tds_handleEnterStation(poi);
			}
	}
	
	protected void leaveStation()
	{
		// Clears the POI, returns a queued car to available, sends the position over every
		// connection, then reports the area with POI id 0.
		log.debug("Leave POI: " + currentPoi );
		
		this.currentPoi = null;
		this.enteringStation = false;
		
		// A car queued in the stand is vacant again once it has left it.
		if ( carState == CAR_IN_STATION )
		{
			// setCarState also sends the new state to the server.
			setCarState(CAR_AVAILABLE);
		}
		
		try 
		{	
			// An exception from any connection skips the connections after it and is ignored, so
			// the area update below still runs.
			for ( ApeComm comm : AppGlobals.Comm.values() ) 
			{
				if ( ApeLocationService.getWaypointLocation() != null )
				{
					
					// Speed is converted from metres per second to whole km/h, so 10 m/s is sent
					// as 36. The state falls back to 0 when no global TDS exists.
					comm.sendWaypoint(
						(float) ApeLocationService.getWaypointLocation().getLatitude(), 
						(float) ApeLocationService.getWaypointLocation().getLongitude(), 
						(AppGlobals.TDS != null ? AppGlobals.TDS.getCarState() : 0), 
						(int) (ApeLocationService.getWaypointLocation().getSpeed() * 3.6f), // km/h 
						ApeLocationService.getWaypointLocation().getBearing(), 
						
						new Date(ApeLocationService.getWaypointLocation().getTime()), ApeLocationService.getWaypointLocation().getAccuracy()); 
					
					Log.d("waypoint", "waypoint sent. speed: " + ApeLocationService.getCurrentSpeed() + ", state: " + AppGlobals.TDS.getCarState());
				
				}

				// The current position is sent over each connection even when no waypoint location
				// is available.
				comm.sendRtIPOSG(ApeLocationService.getLatitude(), ApeLocationService.getLongitude(), ApeLocationService.getBearing(), ApeLocationService.getCurrentSpeed());		
			
			}	
		} 
		catch ( Exception e) {}
		
		try 
		{
			// currentPoi is already null here, so the server receives POI id 0 with the current
			// area id.
			sendAreaUpdateToServer();
		} 
		catch ( Exception e) 
		{
			log.warn("leaveStation: " + e.getMessage());
		}
	}
	
	protected void enterArea(Area a) throws ApeCommException
	{
		// Stored even when orders are not accepted, so the location name can still show it; the
		// server hears about it only while accepting.
		currentArea = a;
		
		if ( isAcceptingOrders() )
		{
			log.debug("Enter Area: " + currentArea.getId() + " " + currentArea.getName());
			
			sendAreaUpdateToServer();
		}
	}
	
	private void myStatusHandler()
	{
		comm.setMyStatusHandler(new IApeCommHandler() 
		{
			@Override
			public void handleMyStatus(String message) 
			{
				try 
				{
					// Walks the whole reply. The text of an aqslot element becomes the queue
					// place, and locationName is only logged.
					StringReader ss = new StringReader(message);
					
					clxpp.setInput(ss);
					int eventType = clxpp.getEventType();
					
					while ( eventType != XmlPullParser.END_DOCUMENT ) 
					{
						if ( eventType == XmlPullParser.START_TAG && clxpp.getName().equals("aqslot") ) 
						{
							currentAreaSlot = clxpp.nextText();						
							
							Log.d( TAG, "aq slot: " + currentAreaSlot);
						}	
						else if ( eventType == XmlPullParser.START_TAG && clxpp.getName().equals("locationName") ) 
						{
							Log.d( TAG, "locname: " + clxpp.nextText());						
						}							
						
						eventType = clxpp.next();
					}
					
					// Detaches the shared parser from this reply's reader before the reader is
					// closed.
					clxpp.setInput(null);
					ss.close();
				} 
				catch (Exception e) 
				{
					Log.e ( TAG, "myStatusHandler error", e);
				}
			}		
		});
	}
	
	public void stop()
	{
		// The thread ends after its current sleep, not at once; dropping the handler keeps it from
		// receiving station events after this.
		running = false;
		
		tdsEventHandler = null;
		
		log.debug("TDS stopped.");
	}
	
	public boolean isLocationsReady()
	{
		return locationsManager.isLocationsReady();
	}
	
	/**
	 * Name of the current POI with distance, or of the current area
	 */
	public String getCurrentLocationName()
	{
		if ( currentPoi != null )
		{
			Coordinate c = new Coordinate(ApeLocationService.getLatitude(), ApeLocationService.getLongitude());

			// The range is multiplied by 1000 and truncated for the metres label, so 0.1234
			// becomes 123.
			int dist = (int) (currentPoi.rangeTo(c) * 1000 );

			// The queue place from the last status reply follows once the server has told it.
			String name = String.format("%s (%d m)", currentPoi.name, dist);

			// The queue place is added only after a status reply has set it; area updates clear it
			// until then.
			return currentAreaSlot == null ? name : context.getString(R.string.tds_queue_place, name, currentAreaSlot);
		}
		else if ( currentArea != null )
		{
			return  currentArea.name;
		}
		else
		{
			// Used when neither a POI nor an area has been entered yet.
			return "Ei alueella";
		}
	}
	
	/**
	 * Can orders be received
	 */
	public boolean isAcceptingOrders()
	{
		// Only available, in-station, on-the-way and driving states take orders, and only while the
		// default connection is up.
		return ( carState == CAR_AVAILABLE || carState == CAR_IN_STATION || carState == CAR_ONTHEWAY || carState == CAR_DRIVING) &&  AppGlobals.getDefaultComm().isConnected();
	}

	/**
	 * Let's server know currentPoi and currentArea
	 * @throws ApeCommException 
	 */
	protected void sendAreaUpdateToServer() throws ApeCommException
	{
		// An old queue place no longer applies once the position is reported again; a missing POI
		// or area is sent as id 0.
		currentAreaSlot = null;
		
		int poiId = (currentPoi != null) ? currentPoi.id : 0;
		int areaId = (currentArea != null) ? currentArea.getId() : 0;

		AppGlobals.getDefaultComm().sendAcceptTds(poiId, areaId);
	}

	public String getLocationsVersion()
	{
		return locationsManager.getVersionString();
	}

	public void setEnterStation(Poi enterStation) 
	{
		
		// Clearing the flag lets the thread ask again. A null answer leaves currentPoi empty, so
		// if the car is still at that POI the question repeats on the next tick.
		this.enteringStation = false;
		
		log.debug("enterStation? answer: " + enterStation);

		this.currentPoi = enterStation;
		
		try 
		{
			sendAreaUpdateToServer();
		} 
		catch (Exception e) 
		{
			log.error("setEnterStation: " + e.getMessage() );
		}
	}
	
	/**
	 * Set car state
	 * @param carState
	 */
	public void setCarState(int carState)
	{
		// Setting the same state sends nothing. An unknown value is logged and leaves the state
		// unchanged.
		if ( carState == this.carState )
		{
			return;
			
		}
		
		try 
		{
			switch ( carState ) 
			{
				case TDS.CAR_AVAILABLE :
				case TDS.CAR_OCCUPIED :
				case TDS.CAR_ON_BREAK :
				case TDS.CAR_IN_STATION :
				case TDS.CAR_SHUTDOWN :
				case TDS.CAR_OWNDRIVE :
				case TDS.CAR_REPAIRDRIVE :
				case TDS.CAR_ONTHEWAY :
				case TDS.CAR_STARTINGPOINT :
				case TDS.CAR_DRIVING :
					
					this.carState = carState;
					this.sendCarStateToServer();	
					break;
				
				default :
					throw new Exception("Invalid Car state " + carState);
					
			}
		}
		catch (Exception e) 
		{
          log.error("Error setting car state: ", e);
        }		
	}

	/**
	 * Update car state to the server
	 */
	public void sendCarStateToServer()
	{
		// Sends the stored state over the default connection only; a comm error is logged and
		// printed, with no retry.
		if ( this.carState < 0 )
		{
			return;
		}
		
		try 
		{
			AppGlobals.getDefaultComm().sendCarState(this.carState);
		} 
		catch (ApeCommException e) 
		{
			log.error(e.getMessage(), e);
			e.printStackTrace();
		}
	}
	
	/**
	 * @return the carState
	 */
	public int getCarState() 
	{
		return carState;
	}

	/**
	 * feeType must not be null, because a switch on a null String throws. Exact codes are matched
	 * first. Any other code containing "taksa", such as taksa0 to taksa5, becomes the fare label,
	 * and anything else, including the plain "extra" code, returns customLabel.
	 */
	public static String getTranslatedFeeLabel(String feeType, Context context, String customLabel) {
		switch (feeType) {
			case FEETYPE_INITIALFEE_DAY:
				return context.getString(R.string.fee_type_label_starting_day);
			case FEETYPE_INITIALFEE_NIGHT:
				return context.getString(R.string.fee_type_label_starting_night);
			case FEETYPE_WAITING:
				return context.getString(R.string.receipt_wait_drive);
			case FEETYPE_WHEELCHAIR:
				return context.getString(R.string.received_reservation_extra1_fee);
			case FEETYPE_STAIRCLIMBER:
				return context.getString(R.string.received_reservation_extra2_fee);
			case FEETYPE_PREORDER:
				return context.getString(R.string.received_reservation_extra3_fee);
			case FEETYPE_GOODS:
				return context.getString(R.string.received_reservation_extra4_fee);
			case FEETYPE_STRETCHER:
				return context.getString(R.string.received_reservation_extra5_fee);
		}

		if (feeType.contains(FEETYPE_FEE)) {
			return context.getString(R.string.receipt_fare);
		}

		return customLabel;
	}


}
