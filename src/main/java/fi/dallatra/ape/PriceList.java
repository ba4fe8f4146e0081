package fi.dallatra.ape;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Keeps a map of price ID + price for a combination of 
 * priceGroupId and passengerTypeId.<br>
 * <pre>
 * [PriceGroup 1]
 *   [PassengerType 1]
 *     price 1 = 4.00
 *     price 2 = 6.00
 *   [PassengerType 2]
 *     price 1 = 4.00
 *     price 2 = 6.00
 * [PriceGroup 2]
 *   [PassengerType 1]
 *     price 1 = 5.00
 *     price 2 = 9.00
 *   [PassengerType 2]
 *     price 1 = 5.00
 *     price 2 = 9.00
 * </pre>
 */
public class PriceList {
	/**
	 * One entry per priceGroup element, in document order; the vehicleType entries are kept as
	 * PassengerType.
	 */
	ArrayList<PriceGroup> priceGroups = new ArrayList<PriceGroup>();
	private static final String SECTOR_KUNTA = "Kunta+yks.";
	private static final String SECTOR_TIEHALLINTO = "Matkahuolto";
	
	public PriceList() {
		
	}
	/**
	 * Rebuilds nothing: each call appends groups to priceGroups, so loading twice keeps
	 * duplicates.
	 */
	public void load(Document doc2) {
  	  NodeList elemList = doc2.getElementsByTagName("priceGroup");
  	  // Loop priceGroups and create new PriceGroups
  	  for (int i=0; i < elemList.getLength(); i++) {
  		 /*
  		  * <priceGroup id="10">
  		  *   <vehicleType id="4">
  		  *     <price id="11">3.40</price>
  		  *     <price id="21">6.00</price>
  		  *   </vehicleType>
  		  * </priceGroup> 
  		  */
  		PriceGroup p = new PriceGroup();
  		p.passengerTypes = new ArrayList<PassengerType>();
  		Element n = (Element) elemList.item(i);
	  	p.id = n.getAttribute("id");
	  	// Create passengerTypes of this priceGroup
	  	NodeList passengerTypes = n.getElementsByTagName("vehicleType");  		
  		// getElementsByTagName searches all descendants, not only direct children, so nested tags
  		// with the same name are also collected.
  		for (int j=0; j < passengerTypes.getLength(); j++) {
  			// Create pricelist of this passengerType
  	  		Element n2 = (Element) passengerTypes.item(j);
  	  		NodeList prices = n2.getElementsByTagName("price");
	  	  	PassengerType passType = new PassengerType();
	  	  	passType.id = n2.getAttribute("id");
	  	  	passType.prices = new HashMap<String, Float>();
	  	  	
	  	  	// Create prices of this passengerType
	  	  	for (int k=0; k<prices.getLength(); k++) {
	  	  		Element n3 = (Element) prices.item(k);
	  	  		// A price text that is not a number throws NumberFormatException and stops the
	  	  		// load. A repeated price id overwrites the earlier value.
	  	  		passType.prices.put(n3.getAttribute("id"), Float.valueOf(prices.item(k).getTextContent()));
	  	  	}
	  	  	
	  	  	p.passengerTypes.add(passType);
  		}
	  	priceGroups.add(p);
  	  }
	}
    class PriceGroup {
    	String id;
    	ArrayList<PassengerType> passengerTypes;
    }
    class PassengerType {
    	String id;
    	Map<String,Float> prices;
    	
    }
}
