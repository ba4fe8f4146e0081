/*
 * Logs its own construction, and Hello logs the creation timestamp taken then together with
 * Summa(5, 2), which is 7.
 */
package fi.dallatra.ape;

import android.util.Log;

import java.util.Date;

public class TestClass {

	static final String LOG = "TestClass";
	private Date created = new Date();
	
	public TestClass() {
		Log.d(LOG, "TestClass construct");
	}
	
	public void Hello(){
		Log.d(LOG, "Hello. TestClass luotu " + created + " " + Summa(5,2));
	}
	
	public int Summa(int a, int b) {
		return a + b;
	}
}
