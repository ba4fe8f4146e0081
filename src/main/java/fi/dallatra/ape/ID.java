/*
 * Holds an id number and its full string form, category/id plus an optional postfix; for example,
 * ID(3, 12, "a") gives "3/12a".
 */
package fi.dallatra.ape;

import java.io.Serializable;

public class ID implements Serializable {
	public int Id;
	public String FullId;
	
	public ID(int categoryId, int id) {
		Id = id;
		FullId = String.format("%d/%d", categoryId, id);
	}
	
	public ID(int categoryId, int id, String postfix) {
		Id = id;
		FullId = String.format("%d/%d%s", categoryId, id, postfix);
	}
}
