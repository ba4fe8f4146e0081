/*
 * After the launch, prints the activity's class and title and then every visible text view in the
 * window, in tree order. It ends with the comm keys and the address and port read from the
 * configuration, when a configuration was loaded.
 */
package fi.dallatra.ape;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start in its host, Robolectric: starts the stand-in dispatch server on loopback, points client.conf at it,
 * launches the manifest's launcher activity and prints its screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void run() throws Exception {
		AppDriver driver = new AppDriver(true);
		System.out.println("== dispatch stand-in on 127.0.0.1:" + driver.server.getPort());
		Activity activity = driver.start();
		System.out.println("== " + activity.getClass().getName() + ": " + activity.getTitle());
		print(activity.getWindow().getDecorView(), "");
		// Conf is null if the configuration was not read at start, and then the comm line is
		// skipped.
		if (AppGlobals.Conf != null)
			System.out.println("ApeComm " + AppGlobals.Comm.keySet() + " -> " + AppGlobals.Conf.getString("tmcpAddrs") + ":"
					+ AppGlobals.Conf.getInt("tmcpPort"));
	}

	/**
	 * Walks the view tree depth first and returns early on a view that is not VISIBLE, so its
	 * whole subtree is left out. Buttons and edit texts extend TextView, so they print too, with
	 * their hint when there is one. The indent is passed down unchanged, so every line gets the
	 * same prefix.
	 */
	static void print(View v, String indent) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			String name = "";
			// An id that has no entry in the resources throws during the lookup; the name then
			// stays empty.
			if (v.getId() != View.NO_ID)
				try { name = v.getResources().getResourceEntryName(v.getId()); } catch (Exception e) { }
			System.out.println(indent + v.getClass().getSimpleName() + " " + name + ": \"" + t.getText() + "\""
					+ (t.getHint() != null ? " (" + t.getHint() + ")" : ""));
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), indent);
	}
}
