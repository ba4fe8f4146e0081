/*
 * Holds a fee price list parsed into JSON, with one lazily created instance for a car table and
 * one for a reservation table, each tied to its own file name. setCurrentFeetable picks the type
 * and reloads, and getInstance returns the instance for the current type. The parsed object sits
 * in a static field shared by both instances, so whichever load ran last is what every getter
 * reads. Each section is an object keyed by group name that holds one array keyed by item name,
 * such as Fees/Fee or Extras/Extra, and loading also pushes the VAT percents into Alv.
 */
package fi.dallatra.ape;

import android.util.Log;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FeeTable implements Serializable {
	// One shared instance per fee table type
	private static FeeTable carFeeTable = null;
	private static FeeTable reservationFeeTable = null;
	/**
	 * Decides which instance getInstance returns; it starts as the car table.
	 */
	private static Feetables currentFeetable = Feetables.CAR_FEETABLE;
	/**
	 * Every getter reads this field, so a load must run before any lookup.
	 */
	private static JSONObject feeTable;
	private static final String FEETABLE_FILE = "feetable.json";
	private static final String RESERVATION_FEETABLE_FILE = "reservation_feetable.json";
	private String feetableFileName = FEETABLE_FILE;

	/**
	 * Creates the instance for currentFeetable on first request and stamps it with its file name;
	 * later calls return the same object.
	 */
	public static FeeTable getInstance() {
		FeeTable ft = null;
		switch (currentFeetable) {
			case CAR_FEETABLE:	
				if (carFeeTable == null) {
					carFeeTable = new FeeTable();
					carFeeTable.feetableFileName = FEETABLE_FILE;
				}
				ft = carFeeTable;
				break;
			case RESERVATION_FEETABLE:
				if(reservationFeeTable == null) {
					reservationFeeTable = new FeeTable();
					reservationFeeTable.feetableFileName = RESERVATION_FEETABLE_FILE;
				}
				ft = reservationFeeTable;
				break;
		}
		return ft;
	}
	
	public static void setCurrentFeetable(Feetables type) {
		currentFeetable = type;
		// The load runs on every switch, even to the type already current, and replaces the shared
		// table.
		getInstance().loadFeeTable();
	}

	public void loadFeeTable() {
		BufferedReader reader = null;
		InputStream is = null;
		try {
			// A FileNotFoundException from the stored file falls back to the bundled resource. Any
			// other failure, including bad JSON, goes to the outer catch and leaves the previous
			// table in place, because feeTable is assigned only after a successful parse.
			try {
				// First try to load from the first-time copy of the feetable
				Log.i("FEETABLE", "Trying first-time load..");
				is = AppGlobals.AFS.openMiscFile(feetableFileName);
			} catch (FileNotFoundException e) {
				// Last resort, load the feetable from the app resource
				Log.w("FEETABLE", "First-time load failed");
				Log.i("FEETABLE", "Trying resource load..");
				is = FeeTable.class.getClassLoader().getResourceAsStream("res/raw/feetable.json");
			}
			reader = new BufferedReader(new InputStreamReader(is));
			StringBuilder builder = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				builder.append(line);
			}
			feeTable = new JSONObject(builder.toString());
			Log.d("FEETABLE", feeTable.toString());
			// The VAT lookup has its own try, so a table without the ALV sections still stays
			// loaded.
			try {
				// Takes the value of the entry with id alv1 from the ALV1 array. If no entry
				// matches, i reaches arr.length(), the read at that index throws, Alv1 keeps its
				// old value and the ALV2 step is skipped as well.
				JSONArray arr = feeTable.getJSONObject("ALV1").getJSONArray("ALV1");
				JSONObject obj = null;
				int i = 0;
				while (i < arr.length()) {
					obj = arr.getJSONObject(i);
					if (obj.getString("id").equals("alv1"))
						break;
					i++;
				}
				Alv.setAlv1(arr.getJSONObject(i).getDouble("value"));
				Log.d("FEETABLE", "VAT1 set to " + Alv.getAlv1());
				arr = feeTable.getJSONObject("ALV2").getJSONArray("ALV2");
				i = 0;
				while (i < arr.length()) {
					obj = arr.getJSONObject(i);
					if (obj.getString("id").equals("alv2"))
						break;
					i++;
				}
				Alv.setAlv2(arr.getJSONObject(i).getDouble("value"));
				Log.d("FEETABLE", "VAT2 set to " + Alv.getAlv2());
			} catch (Exception exalv) {
				Log.d("FEETABLE", "Exception when setting vat percents" + exalv.getMessage());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {		
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Builds the same JSON shape from an XML file. Each child of the root that has child nodes
	 * becomes a key holding an object with one array. For example, <Fees><Fee id="taksa1"
	 * price="2.5"/></Fees> yields {"Fees":{"Fee":[{"id":"taksa1","price":"2.5"}]}}. Attribute
	 * values are stored as strings, which getDouble later parses.
	 */
	public void loadFeeTableXml(String filename) throws Exception {
		final Document doc = AppGlobals.AFS.readXmlDocument(filename);
		JSONObject obj = new JSONObject();
		NodeList nl = doc.getDocumentElement().getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			
			if (nl.item(i).hasChildNodes()) {
				Element e = (Element)nl.item(i);
				JSONArray arr = new JSONArray();
				JSONObject sub = new JSONObject();
				// The array is named after the last element child's tag, so if a group mixes tag
				// names, only the last one counts.
				String lastOuterName = "";
				NodeList nl_in = e.getChildNodes();
				for (int j = 0; j < nl_in.getLength(); j++) {
					if (nl_in.item(j).getNodeType() == Node.ELEMENT_NODE) {
						Element child = (Element)nl_in.item(j);
						lastOuterName = child.getTagName();
						// ALV1 and ALV2 elements set the VAT in Alv at once and are still added to
						// the array like any other entry.
						if (child.getTagName().equals("ALV1")) {
							Log.d("FEETABLE", "Alv1 set to : " + Float.parseFloat(child.getAttribute("value")));
							Alv.setAlv1(Float.parseFloat(child.getAttribute("value")));
						} else if (child.getTagName().equals("ALV2")) {
							Log.d("FEETABLE", "Alv2 set to : " + Float.parseFloat(child.getAttribute("value")));
							Alv.setAlv2(Float.parseFloat(child.getAttribute("value")));
						}
						
						JSONObject oe = new JSONObject();
						oe.put("id", child.getAttribute("id"));
						if (child.hasAttribute("price")) 
							oe.put("price", child.getAttribute("price"));
						if (child.hasAttribute("label")) 
							oe.put("label", child.getAttribute("label"));
						if (child.hasAttribute("value"))
							oe.put("value", child.getAttribute("value"));
						arr.put(oe);
					}
				}
				sub.put(lastOuterName, arr);
				obj.put(e.getTagName(), sub);
			}
		}
		
		// This replaces the shared table only after the whole document has converted. Nothing is
		// written here; saveFeeTable stores it under feetableFileName.
		feeTable = obj;
	}
	
	public void saveFeeTable() throws Exception {
		if (feeTable == null)
			throw new NullPointerException("no feeTable is loaded, so cannot save, either!");

		// toString(1) indents each nested level by one space.
		AppGlobals.AFS.saveMiscFile(feetableFileName, feeTable.toString(1));
	}
	
	/**
	 * A JSON error, such as a missing section, stops the loop and returns the entries gathered so
	 * far, possibly none. The other list getters below behave the same way.
	 */
	public List<Pair<String, String>> getFeeIdsAndLabels() {
		List<Pair<String, String>> ret = new ArrayList<Pair<String, String>>();
		try {
			final JSONArray arr = feeTable.getJSONObject("Fees").getJSONArray("Fee");
			for (int i = 0; i < arr.length(); i++) { 
				ret.add(i, new Pair(arr.getJSONObject(i).getString("id"), arr.getJSONObject(i).getString("label")));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	public List<String> getFeeLabels() {
		List<String> ret = new ArrayList<String>();
		try {
			final JSONArray arr = feeTable.getJSONObject("Fees").getJSONArray("Fee");
			for (int i = 0; i < arr.length(); i++) { 
				ret.add(i, arr.getJSONObject(i).getString("label"));				
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	public List<String> getFeeIds() {
		List<String> ret = new ArrayList<String>();
		try {
			final JSONArray arr = feeTable.getJSONObject("Fees").getJSONArray("Fee");
			for (int i = 0; i < arr.length(); i++) { 
				ret.add(i, arr.getJSONObject(i).getString("id"));				
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * An index at or past the list size gives an empty string. The label list is rebuilt once for
	 * the check and again for the read.
	 */
	public String getExtraLabel(int extra) {
		if (getExtraLabels().size() > extra)
			return getExtraLabels().get(extra);
		else
			return "";
	}
	
	/**
	 * Returns the label of the first Extra whose id matches, or an empty string when none matches
	 * or the section is missing.
	 */
	public String getExtraLabel(String id) {
		try {
			final JSONArray arr = feeTable.getJSONObject("Extras").getJSONArray("Extra");
			for (int i = 0; i < arr.length(); i++) { 
				if (arr.getJSONObject(i).getString("id").equals(id))
					return arr.getJSONObject(i).getString("label");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * This is the reverse of getExtraLabel(String): the first Extra with an equal label gives its
	 * id, and otherwise an empty string is returned.
	 */
	public String getExtraId(String label) {
		try {
			final JSONArray arr = feeTable.getJSONObject("Extras").getJSONArray("Extra");
			for (int i = 0; i < arr.length(); i++) { 
				if (arr.getJSONObject(i).getString("label").equals(label))
					return arr.getJSONObject(i).getString("id");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "";
	}
	
	public List<String> getExtraLabels() {
		List<String> ret = new ArrayList<String>();
		try {
			final JSONArray arr = feeTable.getJSONObject("Extras").getJSONArray("Extra");
			for (int i = 0; i < arr.length(); i++) { 
				ret.add(i, arr.getJSONObject(i).getString("label"));				
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ret;
	}
	public List<String> getExtraIds() {
		List<String> ret = new ArrayList<String>();
		try {
			final JSONArray arr = feeTable.getJSONObject("Extras").getJSONArray("Extra");
			for (int i = 0; i < arr.length(); i++) { 
				ret.add(i, arr.getJSONObject(i).getString("id"));				
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Picks the Fee whose id, split on "taksa", has the smallest number after it. For ids taksa3,
	 * taksa1, taksa2 the pair ends as (1, 1) and the price at index 1 is returned. On a tie the
	 * earlier entry stays, since only a strictly smaller number replaces it. With no such id the
	 * result is 0.
	 */
	public float getFirstFee() {
		double fee = 0d;
		try {
			final JSONArray arr = feeTable.getJSONObject("Fees").getJSONArray("Fee");
			Pair<Integer, Integer> pair = null;
			for (int i = 0; i < arr.length(); i++) { 
				String p[] = arr.getJSONObject(i).getString("id").split("taksa");
				if (p.length > 1) {
					
					// An id that does not contain "taksa" has only one part, so it is skipped.
					int num = Integer.parseInt(p[1].trim());
					if (pair == null) {
						pair = new Pair(i, num);
					} else {
						if (num < pair.second) {
							pair = new Pair(i, num);
						}
					}
				}
			}
			if (pair != null)
				fee = arr.getJSONObject(pair.first).getDouble("price");
		} catch (JSONException e) {	e.printStackTrace(); }
		return (float)fee;
	}
	
	/**
	 * This is a linear search by id. If none matches, i ends at arr.length(), the read at that
	 * index throws JSONException and 0 is returned.
	 */
	public float getFee(String id) {
		double price = 0d;
		try {
			final JSONArray arr = feeTable.getJSONObject("Fees").getJSONArray("Fee");
			int i = 0;
			while (i < arr.length()) {
				if (arr.getJSONObject(i).getString("id").equals(id))
					break;
				i++;
			}
			return (float) arr.getJSONObject(i).getDouble("price");
		} catch (JSONException e) { e.printStackTrace(); }
		
		return (float)price;
	}
	
	/**
	 * It uses the same search as getFee, and a missing id gives an empty string.
	 */
	public String getFeeLabel(String id) {
		try {
			final JSONArray arr = feeTable.getJSONObject("Fees").getJSONArray("Fee");
			int i = 0;
			while (i < arr.length()) {
				if (arr.getJSONObject(i).getString("id").equals(id))
					break;
				i++;
			}
			return arr.getJSONObject(i).getString("label");
		} catch (JSONException e) { e.printStackTrace(); }
		
		return "";
	}
	
	/**
	 * On a missing id the read past the end throws, and price stays 0.
	 */
	public float getExtraPrice(String id) {
		double price = 0;
		try {
			final JSONArray arr = feeTable.getJSONObject("Extras").getJSONArray("Extra");
			int i = 0;
			while (i < arr.length()) {
				if (arr.getJSONObject(i).getString("id").equals(id))
					break;
				i++;
			}
			price = arr.getJSONObject(i).getDouble("price");
		} catch (JSONException e) { e.printStackTrace(); Log.d("testi", "sdfdsf");  }
		
		return (float)price;
	}
	
	/**
	 * Reads from the InitialFees/InitialFee section with the same search, returning 0 on a missing
	 * id.
	 */
	public float getInitialFee(String id) {
		double price = 0;
		
		try {
			final JSONArray arr = feeTable.getJSONObject("InitialFees").getJSONArray("InitialFee");
			int i = 0;
			while (i < arr.length()) {
				if (arr.getJSONObject(i).getString("id").equals(id))
					break;
				i++;
			}
			price = arr.getJSONObject(i).getDouble("price");
		} catch (JSONException e) { e.printStackTrace(); }
		
		return (float)price;
	}

	
	/**
	 * Returns the live shared object, so changes made through it alter what every getter and
	 * saveFeeTable see.
	 */
	public JSONObject getFeeTable() {
		return feeTable;
	}
	
	/**
	 * Selects which instance and file name getInstance uses.
	 */
	public static enum Feetables {
		CAR_FEETABLE,
		RESERVATION_FEETABLE,
	};
}
