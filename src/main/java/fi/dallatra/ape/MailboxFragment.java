/*
 * One pager page listing the shared Mailbox through an expandable list, with only one message
 * expanded at a time. When the arguments ask for it, group 0 is expanded. Mailbox inserts new
 * entries at index 0, so group 0 is the newest message.
 */
package fi.dallatra.ape;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import androidx.fragment.app.Fragment;

public class MailboxFragment extends Fragment {
	private ExpandableListView listview;
	private boolean autoExpandNewest = false;

	public static MailboxFragment newInstance(Bundle args) {
		MailboxFragment m = new MailboxFragment();
		m.setArguments(args);
		return m;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View fragmentView = inflater.inflate(R.layout.fragment_mailbox, container, false);
		listview = (ExpandableListView) fragmentView.findViewById(R.id.activity_mailbox_messagelist);
		listview.setAdapter(AppGlobals.Mailbox);

		// Keep only one message expanded at a time
		listview.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

			@Override
			public void onGroupExpand(int groupPosition) {

				// getCount counts visible rows, expanded children included, not only groups.
				for (int i = 0; i < listview.getCount(); i++) {

					if (i != groupPosition) {
						listview.collapseGroup(i);
					}
				}
			}
		});

		Bundle args = getArguments();
		// expandGroup also runs the listener above, and getGroupView then marks that message read.
		if (args != null && args.getBoolean("autoExpandNewest")) {
			listview.expandGroup(0);
		}

		return fragmentView;
	}
}
