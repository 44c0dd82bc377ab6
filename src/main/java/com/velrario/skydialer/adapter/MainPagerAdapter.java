/*
 * Supplies the three pages of the main screen in a fixed order (favourites, all contacts and the
 * dialer), with titles taken from string resources. Each fragment is created on its first request
 * and kept in a field, so repeated getItem calls for a position return the same instance.
 */
package com.velrario.skydialer.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.velrario.skydialer.R;
import com.velrario.skydialer.feedback.ContactListFragment;
import com.velrario.skydialer.feedback.FavouritesFragment;

import dialpad.ui.fragment.DialerFragment;

public class MainPagerAdapter extends FragmentPagerAdapter {
    FavouritesFragment favouritesFragment;
    ContactListFragment contactsFragment;
    DialerFragment dialerFragment;
    private final Context context;

	public MainPagerAdapter(FragmentManager fm, Context context) {
		super(fm);
		this.context = context;
	}

	@Override
	public int getCount() {
		// Must match the cases in getItem and getPageTitle; positions outside 0 to 2 give a null
		// fragment and an empty title.
		return 3;
	}

	@Override
	public Fragment getItem(int position) {
        Fragment fragment;

        // Example: the first call with position 1 builds a ContactListFragment and stores it in
        // contactsFragment; a later call with 1 returns that same object.
        switch (position) {
            case 0:
                if (favouritesFragment != null) {
                    fragment = favouritesFragment;
                } else {
                    favouritesFragment = new FavouritesFragment();
                    fragment = favouritesFragment;
                }
                break;
            case 1:
                if (contactsFragment != null) {
                    fragment = contactsFragment;
                } else {
                    contactsFragment = new ContactListFragment();
                    fragment = contactsFragment;
                }
                break;
            case 2:
                if (dialerFragment != null) {
                    fragment = dialerFragment;
                } else {
                    dialerFragment = new DialerFragment();
                    fragment = dialerFragment;
                }
                break;
            default:
                return null;
        }

		return fragment;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		switch (position) {
		case 0:
			return context.getString(R.string.favourites_title);
		case 1:
			return context.getString(R.string.all_contacts_title);
		case 2:
			return context.getString(R.string.dialer_title);
		}

		return "";
	}
}
