/*
 * Loads stations and areas from a locations XML stream and answers which station or area a
 * Coordinate falls in. loadLocationsXml empties both lists and clears the ready flag, then walks
 * the document. It passes the "stations" and "areas" elements to pullPois and pullAreas, which
 * read events up to their own end tags. The ready flag is set only after the whole document
 * parses; an exception leaves it false with partly filled lists. Both lookups return the first
 * match in list order, or null.
 */
package fi.dallatra.ape.tds;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class LocationsContainer
{
	// Flag to check availability of locations from locations.xml file
	private boolean locationsReady = false;

	private String locationsVersion;
	private ArrayList<Area> areas;
	private ArrayList<Poi> stations;
	private Logger log;

	public LocationsContainer()
	{
		// This default is kept until a "locations" element is read. If that element has no version
		// attribute, getAttributeValue returns null and the version becomes null.
		this.locationsVersion = "2000-01-01 00:00:00";
		this.areas = new ArrayList<>();
		this.stations = new ArrayList<>();
		this.log = LogManager.getLogger("TdsLoc");
	}

	public Poi runPoiTest(Coordinate location)
	{
		for (int i = 0; i < stations.size(); i++) {
			float range = stations.get(i).rangeTo(location);
			// Stations closer than 1.0 are logged even when they lie outside their own radius.
			if (range < 1.0f) {
				String rangeStr = String.format("%s %.2f", stations.get(i).name, range);
				Log.d("NearbyPOI", rangeStr);
			}
			// The first station in list order inside its radius wins, even if a later one is
			// closer. For example, radius 250 gives a limit of 0.25.
			if (range < stations.get(i).radius * 0.001f) {  // radius is converted to kilometers
				return stations.get(i).setRangeTo(range);
			}
		}
		return null;
	}

	public Area runAreaTest(Coordinate location)
	{
		// Areas are tested in file order, so overlapping areas resolve to the one listed first.
		for (int i = 0; i < areas.size(); i++) {
			Area area = areas.get(i);
			if (area.IsInArea(location)) {
				return area;
			}
		}
		return null;
	}

	public void loadLocationsXml(InputStream locStream) throws Exception {
		areas.clear();
		stations.clear();
		// The flag is cleared before parsing, so callers see not-ready during a reload and after a
		// failed one.
		locationsReady = false;
		XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
		xmlFactoryObject.setNamespaceAware(false);
		xmlFactoryObject.setValidating(false);
		XmlPullParser myparser = xmlFactoryObject.newPullParser();

		myparser.setInput(locStream, "UTF-8");
		int event = myparser.getEventType();
		// pullPois and pullAreas leave the parser on their closing tag, and the next() below moves
		// past it.
		while (event != XmlPullParser.END_DOCUMENT) {
			switch (event)
			{
			case XmlPullParser.START_DOCUMENT:
				Log.d("XPP", "Start document");
				break;
			case XmlPullParser.START_TAG:
				Log.d("XPP", "Start tag " + myparser.getName());
				if (myparser.getName().equals("locations")) {
					locationsVersion = myparser.getAttributeValue(null, "version");
					Log.d("XPP", "locations.xml version: " + locationsVersion);
				} else if (myparser.getName().equals("stations")) {
					pullPois(myparser);
				} else if (myparser.getName().equals("areas")) {
					pullAreas(myparser);
				}
				break;
			case XmlPullParser.END_TAG:
				Log.d("XPP", "End tag " + myparser.getName());
				break;
			}
			event = myparser.next();		
		}
		locationsReady = true;
	}

	public boolean isLocationsReady()
	{
		return locationsReady;
	}
	
	public int getNumAreas()
	{
		return areas.size();
	}

	public int getNumPOIs()
	{
		return stations.size();
	}

	public String getVersionString()
	{
		return locationsVersion;
	}

	private void pullPois(XmlPullParser xpp) throws IOException, XmlPullParserException
	{
		while (true) {
			int event = xpp.next();
			if (event == XmlPullParser.END_DOCUMENT) break;
				else if (event == XmlPullParser.START_TAG && xpp.getName().equals("station"))
				{
					// The first character of the id is dropped before parsing, so "S12" gives 12.
					// A missing attribute or a bad number throws out of loadLocationsXml.
					Poi poi = new Poi(
							Integer.valueOf(xpp.getAttributeValue(null, "id").substring(1)),
							xpp.getAttributeValue(null, "name"),
							Float.valueOf(xpp.getAttributeValue(null, "lat")),
							Float.valueOf(xpp.getAttributeValue(null, "lon")),
							Float.valueOf(xpp.getAttributeValue(null, "radius")));
					stations.add(poi);
				}
			else if (event == XmlPullParser.END_TAG && xpp.getName().equals("stations")) break;
		} 
	}
	
	private void pullAreas(XmlPullParser xpp) throws IOException, XmlPullParserException {
		// These fields hold the area now being read and are reset at each "area" start tag.
		String alueId = null, alueNimi = null;
		ArrayList<Coordinate> alueRajat = null;
		
		while (true) {
			int event = xpp.next();
			if (event == XmlPullParser.END_DOCUMENT) break;
				else if (event == XmlPullParser.START_TAG && xpp.getName().equals("area")) {
					alueId = xpp.getAttributeValue(null, "id");
					alueNimi = xpp.getAttributeValue(null, "name");
					alueRajat = new ArrayList<>();
				}
				else if (event == XmlPullParser.START_TAG && xpp.getName().equals("point")) {
					Coordinate point = new Coordinate(
							Float.valueOf(xpp.getAttributeValue(null, "lat")),
							Float.valueOf(xpp.getAttributeValue(null, "lon")));
					// "point" elements must sit inside an "area" element, because the list is only
					// created at that element's start tag.
					alueRajat.add(point);
				}
				else if (event == XmlPullParser.END_TAG && xpp.getName().equals("area")) {
					// The Area is built at the end tag, with the id's first character stripped. An
					// area with no points makes the Area constructor fail in setPoints.
					Area area = new Area(alueRajat, Integer.parseInt(alueId.substring(1)), alueNimi);
					areas.add(area);
					alueRajat = null;
				}
			else if (event == XmlPullParser.END_TAG && xpp.getName().equals("areas")) break;
		}
		return;
	}
}
