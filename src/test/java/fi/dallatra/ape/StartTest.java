/*
 * Starts from the real launcher intent and builds LoginActivity with it. The test checks that the
 * application is AppGlobals and that the login fields are visible. It also checks that the
 * configuration loaded at start points at loopback and that the default comm entry exists.
 */
package fi.dallatra.ape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void launcherShowsLoginWithCommFromSettings() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(app instanceof AppGlobals);
		// Grants fine location before the activity is built, so it is created with the permission
		// already held.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());

		Activity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
		for (int id : new int[] { R.id.editTextUserId, R.id.editTextUserPIN, R.id.editTextCarReg, R.id.btnLoginOK })
			assertEquals(View.VISIBLE, login.findViewById(id).getVisibility());
		assertTrue(login.findViewById(R.id.editTextUserId) instanceof EditText);
		// The car registration is picked with a button, not typed into an edit text.
		assertTrue(login.findViewById(R.id.editTextCarReg) instanceof Button);
		assertEquals("127.0.0.1", AppGlobals.Conf.getString("tmcpAddrs"));
		assertTrue(AppGlobals.Comm.containsKey(AppGlobals.DEFAULT_COMM_STRING));
	}
}
