/*
 * A serializable holder for one stop on a route, carrying address, coordinates, timing, state and
 * billing values, mostly as public fields. The state is a string code, while point type and
 * billing state are int codes declared as constants. The customer count has a planned value and an
 * optional actual value, and getRealCustomerCount prefers the actual one when it is set. The
 * actual time can be written once unless a forced set is asked for, and toString dumps most fields
 * as aligned name and value lines.
 */
package fi.dallatra.ape.tds;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class RoutePoint implements Serializable {

	/**
	 * String codes, matching the String type of the state field; cancelled and error use negative
	 * values, apart from the 0 to 3 progress codes.
	 */
	static final public String ROUTEPOINT_STATE_READY = "0";
	static final public String ROUTEPOINT_STATE_DELIVERED = "1";
	static final public String ROUTEPOINT_STATE_UNSUCCESSFULL_DELIVERY = "2";
	static final public String ROUTEPOINT_STATE_PICKER_UP = "3";
	static final public String ROUTEPOINT_STATE_CANCELLED = "-1";
	static final public String ROUTEPOINT_STATE_ERROR= "-2";
	
	/**
	 * Int codes of the same type as the routePointType field.
	 */
	static final public int ROUTEPOINT_TYPE_PICKUP = 0;
	static final public int ROUTEPOINT_TYPE_DROPOFF = 1;
	
	/**
	 * Int codes of the same type as billingState, whose default of 0 equals the pending code.
	 */
	static final public int ROUTEPOINT_BILLING_STATE_PENDING = 0;
	static final public int ROUTEPOINT_BILLING_STATE_ACCEPTED= 1;
	static final public int ROUTEPOINT_BILLING_STATE_PAYED= 2;
	static final public int ROUTEPOINT_BILLING_STATE_PAYEDCAR= 3;
	static final public int ROUTEPOINT_BILLING_STATE_ERROR= -1;
	
	public RoutePoint() {
	}

    public int routePointType;
    public int id;
	public String exportSystemId;
	public String exportId;
	public String time;
	/**
	 * Private, so writes go through setActualTime and its write-once rule.
	 */
	private String actualTime;
	public String actualStartTime;
	public String actualStopTime;
	public String actualBrief;
     
    public int customerRiviId;
	public String customerName;
	public String street;
	public String streetNumber;
	public String city;
	public String zip;
	public String addressReadable;
	public String info;
	public String phone;
	public String phone2;

    public String lat;
	public String lon;
	public String actualLat;
	public String actualLon;
    public String state;
    public String errorMessage;

    public int order;
    public String destination;
    public String destinationPhone;
    public String destinationTime="";
    public String destinationExportId;
    public int destinationPosition=-1;

    public int pointCount=0;
    public String customerEmail="";

    public float startKms=-1;
    public float totalKms=-1;

    public String superInfo;
    public boolean changed;
    public String changeInfo;
    public boolean inPOI;
    public float distanceTo;
    public ArrayList<Integer> samePointIds;
    public ArrayList<String> sameDestinationExportId;
    /**
     * A boxed Float, so null can stand for no price; toString then prints "null".
     */
    public Float pointPrice=null;
    public int billingState=0;
    
    public ArrayList<Integer> equipmentRequirements;
    private int customerCount=0;
    /**
     * Stays null until setActualCustomerCount is called, which lets the getters tell an unset
     * count apart from a real zero.
     */
    private Integer actualCustomerCount=null;
    public HashMap<Integer, Float> feeTable;
    public ArrayList<String> paymentTypes;

    
    public void setCustomerCount(int count){
    	customerCount = count;
    }
    public int getCustomerCount(){
    	return customerCount;
    }
    public void setActualCustomerCount(int count){
    	actualCustomerCount = count;
    }
    public Integer getActualCustomerCount(){
    	return actualCustomerCount;
    }
    /**
     * Gives null, not "0", when no actual count was set; an actual count of 4 gives "4".
     */
    public String getActualCustomerCountString(){
    	if (actualCustomerCount != null){
    		return String.valueOf(actualCustomerCount);
			}
    	return null;
    }

	/**
	 * Example: with a planned count of 3 and no actual count, the result is 3; after
	 * setActualCustomerCount(0) it is 0, because any set actual value wins.
	 */
	public int getRealCustomerCount(){
		if (actualCustomerCount != null){
    		return actualCustomerCount;
    	}
		return customerCount;
	}
    
    public String getActualTime() {
		return actualTime;
	}
	/**
	 * Non-forced, so once a time is stored, later calls through this method leave it unchanged.
	 */
	public void setActualTime(String actualTime) {
		setActualTime(actualTime,false);
	}
	public void setActualTime(String actualTime,boolean forceSet) {
		// Write-once guard: a stored time is kept unless forceSet is true, and the new value is
		// then ignored without any signal to the caller.
		if (this.actualTime != null && !forceSet)
			return;
		// An empty string clears the field to null, so a forced "" resets it and allows the next
		// non-forced write. A null argument throws NullPointerException here when the guard did
		// not return first.
		if (actualTime.equals(""))
			this.actualTime = null;
		else
			this.actualTime = actualTime;
	}

	 @Override
	public String toString() {
		 // Built by repeated string concatenation, with each name padded to a fixed column; null
		 // fields print as "null".
		 String fullToString="";
		 fullToString +="id:                         "+id+"\n"; 
		 fullToString +="exportSystemId              "+exportSystemId+"\n";
		 fullToString +="exportId                    "+exportId+"\n";
		 fullToString +="time                        "+time+"\n";
		 fullToString +="actualTime                  "+actualTime+"\n";
		 fullToString +="actualStartTime             "+actualStartTime+"\n";
		 fullToString +="actualStopTime              "+actualStopTime+"\n";
		 fullToString +="actualBrief                 "+actualBrief+"\n";
		 fullToString +="customerRiviId              "+customerRiviId+"\n";
		 fullToString +="customerName                "+customerName+"\n";
		 fullToString +="street                      "+street+"\n";
		 fullToString +="streetNumber                "+streetNumber+"\n";
		 fullToString +="city                        "+city+"\n";
		 fullToString +="zip                         "+zip+"\n";
		 fullToString +="addressReadable             "+addressReadable+"\n";
		 fullToString +="info                        "+info+"\n";
		 fullToString +="phone                       "+phone+"\n";
		 fullToString +="phone2                      "+phone2+"\n";
		 fullToString +="lat                         "+lat+"\n";
		 fullToString +="lon                         "+lon+"\n";
		 fullToString +="actualLat                   "+actualLat+"\n";
		 fullToString +="actualLon                   "+actualLon+"\n";
		 fullToString +="state                       "+state+"\n";
		 fullToString +="destinationExportId         "+destinationExportId+"\n";
		 fullToString +="errorMessage                "+errorMessage+"\n"; 
		 fullToString +="routePointType              "+routePointType+"\n";
		 fullToString +="superInfo                   "+superInfo+"\n";
		 fullToString +="startKms                    "+startKms+"\n";
		 fullToString +="totalKms                    "+totalKms+"\n";
		 fullToString +="changed                     "+changed+"\n";
		 fullToString +="changeInfo                  "+changeInfo+"\n";  
		 fullToString +="inPOI                       "+inPOI+"\n";
		 fullToString +="distanceTo                  "+distanceTo+"\n";
		 fullToString +="samePointIds                "+samePointIds+"\n";
		 fullToString +="sameDestinationExportId     "+sameDestinationExportId+"\n";
		 fullToString +="destination                 "+destination+"\n";
		 fullToString +="destinationPhone            "+destinationPhone+"\n";
		 fullToString +="destinationTime             "+destinationTime+"\n";
		 fullToString +="destinationPosition         "+destinationPosition+"\n";
		 fullToString +="pointCount                  "+pointCount+"\n";
		 fullToString +="customerEmail               "+customerEmail+"\n";
		 fullToString +="order                       "+order+"\n";
		 fullToString +="pointPrice                  "+pointPrice+"\n";
		 fullToString +="billingState                "+billingState+"\n";
		 // The private counts are printed as they are stored, so an unset actual count shows
		 // "null", not the fallback that getRealCustomerCount would return.
		 fullToString +="customerCount               "+customerCount+"\n";
		 fullToString +="actualCustomerCount         "+actualCustomerCount+"\n";
		            
		 return fullToString;
	 }

}
