package eu.quamera.baxi.protocols.dfs13;

/**
 * This class is for reading and writing a TLD element of the DFS13
 * standard
 *
 */
public class TldElement {
   
	/**
	 * US and RS are static and mutable, so a setter call changes the separators only for elements
	 * constructed afterwards; existing elements keep the copy taken at construction.
	 */
	private static byte US = 0x1F;
	private static byte RS = 0x1E;
	
	public static byte getUS() {
		return US;
	}

	public static void setUS(byte us) {
		US = us;
	}

	public static byte getRS() {
		return RS;
	}

	public static void setRS(byte rs) {
		RS = rs;
	}

	/**
	* 4 bytes
	*/
	private byte[] tldTag;
	/**
	* 0x1F unit separator
	*/
	private byte UnitSeparator;
	/**
	* the field value, allocated with 1024 bytes
	*/
	private byte[] tldValue;
	/**
	* 0x1E Record separator
	*/
	private byte RecordSeparator;
	
	/**
	* The full length of the field
	* initialized to 0
	*/
	private int tldLength;

	/**
	*the position where the field starts
	* initialized to 0
	*/
	private int fieldPosition;
	
	/**
	 * The value buffer is always 1024 bytes regardless of content, so tldLength, not the array
	 * length, tells how much of it is meaningful.
	 */
	public TldElement() {
	   // initialize
	   this.tldTag = new byte[4];
	   this.UnitSeparator = US;
	   this.tldValue = new byte[1024];
	   this.RecordSeparator = RS;
	   this.tldLength = 0;
	   this.fieldPosition = 0;
	}
    /**
	* creates a TldElement with the tag taken from the first 4 bytes of the data block
	* @param fieldDetails
	*/
	public TldElement(byte[] fieldDetails) {
	   this.tldTag = new byte[4];
	   this.UnitSeparator = US;
	   this.tldValue = new byte[1024];
	   this.RecordSeparator = RS;
	   this.tldLength = 0;
	   this.fieldPosition = 0;
	   // Only the first 4 bytes are taken as the tag; a block shorter than 4 bytes makes arraycopy
	   // throw, and the rest of the block is not parsed here.
	   System.arraycopy(fieldDetails, 0, this.tldTag, 0, 4);
	}

	/**
	 * return the field tag
	 */

	public byte[] getTldTag() {
		return tldTag;
	}

	/**
	 * set the field tag
	 * @param tldTag
	 */
	
	public void setTldTag(byte[] tldTag) {
		// The array is stored as given, not copied, so later changes by the caller show through,
		// and a tag of any length is accepted.
		this.tldTag = tldTag;
	}
	
	/**
	 * return unit separator 
	 */
	
	public byte getUnitSeparator() {
		return UnitSeparator;
	}
	
	/**
	 * setUnit setSeparator
	 * @param unitSeparator
	 */
	
	public void setUnitSeparator(byte unitSeparator) {
		UnitSeparator = unitSeparator;
	}
	

	 /**
	 * return the field value
	 */
	
	public byte[] getTldValue() {
		return tldValue;
	}
	
	/**
	 * set the field value
	 * @param tldValue
	 */
	
	
	public void setTldValue(byte[] tldValue) {
		// Replaces the 1024-byte buffer with the caller's array as is, so the value array length
		// can differ from 1024 after this call.
		this.tldValue = tldValue;
	}
	
	/**
	 * return the delimiter (tag separator)
	 * 
	 */
	
	public byte getRecordSeparator() {
		return RecordSeparator;
	}
	
	/**
	 * the delimiter (tag separator) to set
	 */
	
	public void setRecordSeparator(byte recordSeparator) {
		RecordSeparator = recordSeparator;
	}
	
	/**
	 * return TLD length
	 */
	
	public int getTldLength() {
		return tldLength;
	}
	/**
	 * Setter method to set the tldLength
	 * 
	 */

	public void setTldLength(int tldLength) {
		this.tldLength = tldLength;
	}
	
	/**
	 * returns the position where the field starts
	 */

	public int getFieldPosition() {
		return fieldPosition;
	}

	
	/**
	 * setter to set the position where the field starts
	 */
	
	public void setFieldPosition(int fieldPosition) {
		this.fieldPosition = fieldPosition;
	}



}
