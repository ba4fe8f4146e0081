/*
 * Shows a debug view of a FeeCounter handed in through the static setCounterToInspect, and
 * refreshes the text once a second from a Timer that onCreate starts and onDestroy cancels.
 */
package fi.dallatra.ape;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class CounterDebug extends Activity {
	TextView counterDebug;
	Timer timer;
	/**
	 * This is static, so it must be set before the activity opens. While it is null the timer
	 * still ticks but shows nothing.
	 */
	private static FeeCounter counter;
	private static final String TAG = "CounterDebug";

	public static void setCounterToInspect(FeeCounter counterToInspect) {
		counter = counterToInspect;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_counter_debug);
		counterDebug = (TextView) findViewById(R.id.counterDebug);
		updateTimer();
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	private void updateTimer() {
		timer = new Timer();
		final TimerTask task = new TimerTask() {
			@Override
			public void run() {
				if (counter != null) {
					// The Timer runs on its own thread, so the text update is posted to run on the
					// view's UI thread.
					counterDebug.post(new Runnable() {
						@Override
						public void run() {
							counterDebug.setText(Html.fromHtml(counter
									.toStringDbg()));
						}
					});
				}
			}
		};

		timer.scheduleAtFixedRate(task, 0, 1000);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "Dbg timer stop");
		// Without this the timer thread would keep posting updates after the activity is gone.
		timer.cancel();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_counter_debug, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		} else if (id == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
