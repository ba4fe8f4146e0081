/*
 * Edits two values kept in the private "appSettings" preferences: a message time shown as a
 * two-digit number and a message-sound flag. onCreate loads the stored values, using 5 and true
 * when absent, into the views. The step buttons change the shown number, and saveSettings parses
 * the text back, commits both values and closes the screen.
 */
package fi.dallatra.ape;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

public class SettingsActivity extends BaseActivity {

	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;
	private TextView messageTime;
	private CheckBox messageSoundCheck;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		prefs = getSharedPreferences("appSettings", MODE_PRIVATE);
		// One editor is kept for the activity's lifetime and is only committed in saveSettings, so
		// leaving any other way stores nothing.
		editor = prefs.edit();
				
		getActionBar().setDisplayHomeAsUpEnabled(true);
	
		messageTime = (TextView)findViewById(R.id.appsettings_messagetime);
		messageTime.setText(String.format("%02d", prefs.getInt("messageTime", 5))); //oletuksena 5

		messageSoundCheck = (CheckBox)findViewById(R.id.appsettings_messagesound);
		messageSoundCheck.setChecked(prefs.getBoolean("messageSound", true));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		//take back button, which is fetched from action bar
		if (item.getItemId() == android.R.id.home ) {
			finish();
		}
		return true;
	}
	
	public void saveSettings(View v) {
		// The text view is the only holder of the edited time until saving; its "%02d" text parses
		// back, for example "07" to 7.
		editor.putInt("messageTime", Integer.valueOf(messageTime.getText().toString()));
		editor.putBoolean("messageSound", messageSoundCheck.isChecked());
		editor.commit();		
		
		Toast.makeText(this, getString(R.string.settings_saved), Toast.LENGTH_SHORT).show();
		finish();
	}
	
	public void increaseMessageTime(View v) {
		Integer msgTime = Integer.parseInt(messageTime.getText().toString());
		// Steps by one but never above 10 upward or below 1 downward; at 10 the same value is just
		// redrawn.
		if (msgTime < 10) {
			msgTime++;
		}
		messageTime.setText(String.format("%02d", msgTime));
	}
	
	public void decreaseMessageTime(View v) {
		Integer msgTime = Integer.parseInt(messageTime.getText().toString());
		if (msgTime > 1) {
			msgTime--;
		}
		messageTime.setText(String.format("%02d", msgTime));
	}

	public void close(View v) {
		finish();
	}
	
}
