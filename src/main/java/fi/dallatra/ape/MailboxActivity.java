/*
 * Screen that shows the shared mailbox, started by Mailbox.showMailbox. Two action-bar tabs are
 * kept in step with a ViewPager, whose pages come from MailboxTabsPagerAdapter along with the
 * autoExpandNewest extra. Opening the screen resets the shared new-message count. Closing it
 * through OnCloseClick, or destroying it, clears IsCurrentlyOpen and the count, so new messages
 * can show popups again.
 */
package fi.dallatra.ape;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;

import androidx.viewpager.widget.ViewPager;

import fi.dallatra.ape.util.ApeUtil;
import fi.dallatra.ape.util.MailboxTabsPagerAdapter;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class MailboxActivity extends BaseFragmentActivity implements
        ActionBar.TabListener {

    private ExpandableListView listview;
    private MailboxTabsPagerAdapter adapter;
    private ViewPager viewPager;
    private Logger log;
	private final String TAG = "MailboxActivity";
	private boolean autoExpandNewest;

    private static final int ACTIVITYRESULT_BLUETOOTH = 101;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        ApeUtil.onActivityCreateSetTheme(this);
        setContentView(R.layout.activity_mailbox);

        // AppGlobals must be set up before AppGlobals.Mailbox is used on the next lines.
        AppGlobals.initialize(getApplicationContext(), this);

        log = LogManager.getLogger(getLocalClassName());

        Intent intent = getIntent();
		// Missing extra means false, so no message is expanded automatically.
		autoExpandNewest = intent.getBooleanExtra("autoExpandNewest", false);
        AppGlobals.Mailbox.setNewMessageCount(0);
		final ActionBar actionBar;

		viewPager = (ViewPager) findViewById(R.id.activity_mailbox_viewpager);

		adapter = new MailboxTabsPagerAdapter(getSupportFragmentManager(), autoExpandNewest);

		
        viewPager.setAdapter(adapter);

		actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        // Swiping selects the matching tab, and selecting a tab moves the pager in onTabSelected,
        // which keeps the two in step.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				actionBar.setSelectedNavigationItem(position);
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

		});

		// A `String[]` of titles of the two tabs.
		String[] tabs = {getString(R.string.mailbox_inbox), getString(R.string.mailbox_send)};

		// Tabs are added in the same order as the pager's pages, so a tab's position is also its
		// page index.
		for (String tabName : tabs) {
			ActionBar.Tab createdTab = actionBar.newTab().setText(tabName).setTabListener(this);
			actionBar.addTab(createdTab);
		}

        backgroundTimer();

    }

    @Override
    public void onStart() {

        super.onStart();

    }

    @Override
    public void onStop() {

        super.onStop();

    }

    /**
     * Child clicks are only logged; returning false leaves the default click handling in place.
     */
    private void setOnClickListener() {

        ExpandableListView.OnChildClickListener oncl = new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                                        int groupPosition, int childPosition, long id) {

                Log.d(TAG, "onChildClick: " + groupPosition + " id=" + id + " "
                        + v);

                return false;
            }
        };

        listview.setOnChildClickListener(oncl);
    }

    /**
     * A repeat launch with FLAG_ACTIVITY_SINGLE_TOP lands here. It only logs, so the new
     * autoExpandNewest extra is not read.
     */
    @Override
    protected void onNewIntent(Intent intent) {

        Log.d(TAG, TAG + " reopened (NewIntent)");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        super.onCreateOptionsMenu(menu);
        // Hides the action_imsg item from the shared menu on this screen.
        MenuItem item = menu.findItem(R.id.action_imsg);
        item.setVisible(false);
        return true;
    }

    @Override
    public void onResume() {

        super.onResume();
    }

    /**
     * Clears the open flag before finishing so popups resume at once.
     */
    public void OnCloseClick(View v) {
        Log.d("Mailbox", "OnClose");
        AppGlobals.Mailbox.IsCurrentlyOpen = false;
        finish();
    }

    /**
     * Repeats the reset for every other way the screen can end, such as the back key.
     */
    @Override
    public void onDestroy() {

        super.onDestroy();
        Log.d("Mailbox", "onDestroy");
        AppGlobals.Mailbox.setNewMessageCount(0);
        AppGlobals.Mailbox.IsCurrentlyOpen = false;
    }

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
		// Switches page without animation to match the tab.
		viewPager.setCurrentItem(tab.getPosition(), false);
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
	}
}
