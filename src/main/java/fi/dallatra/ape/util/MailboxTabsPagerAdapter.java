/*
 * Supplies the pages of a two-tab pager. Position 0 is a mailbox fragment built from a bundle
 * carrying the autoExpandNewest flag, and position 1 is a phonebook fragment. getCount fixes the
 * page count at two, so the pager asks only for positions 0 and 1.
 */
package fi.dallatra.ape.util;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import fi.dallatra.ape.MailboxFragment;
import fi.dallatra.ape.PhonebookFragment;

public class MailboxTabsPagerAdapter extends FragmentPagerAdapter {

        private boolean autoExpandNewest;

        private FragmentManager fm;

        public MailboxTabsPagerAdapter(FragmentManager fm, boolean autoExpandNewest) {
            super(fm);
            this.fm = fm;
            this.autoExpandNewest = autoExpandNewest;
        }

        @Override
        public Fragment getItem(int i) {
            switch (i) {
                case 0:
                    Bundle bundle;
                    bundle = new Bundle();
                    // The flag given to the constructor reaches the mailbox fragment as an
                    // argument under this key.
                    bundle.putBoolean("autoExpandNewest", autoExpandNewest);
                    Fragment f = MailboxFragment.newInstance(bundle);
                    return f;
                case 1:
                    return new PhonebookFragment();
            }
            // Any position other than 0 or 1 yields null.
            return null;
        }

        @Override
        public int getCount() {
            return 2;
        }

    }
