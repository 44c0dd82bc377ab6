/*
 * Hosts the three-page pager and routes menu, back and page-change events to the favourites page
 * at position 0 and the contacts page at position 1. Each page is fetched by asking the adapter
 * for that position and casting, so the adapter must keep the order favourites, contacts, dialer.
 * Selecting a page refreshes it. The favourites page re-reads its list, and the contacts page
 * reloads with false. refreshList switches to contacts and reloads with true. On creation the
 * activity registers itself with SkyDialer before building the pager, then starts country-code
 * detection and the Skype install prompt.
 */
package com.velrario.skydialer.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

import com.velrario.skydialer.R;
import com.velrario.skydialer.SkyDialer;
import com.velrario.skydialer.adapter.MainPagerAdapter;
import com.velrario.skydialer.favourites.CountryCodes;
import com.velrario.skydialer.favourites.SkypeCallTask;
import com.velrario.skydialer.feedback.ContactListFragment;
import com.velrario.skydialer.feedback.FavouritesFragment;
import com.velrario.skydialer.feedback.FeedbackDialog;

/**
 * Launcher activity: a pager with the favourites, all contacts and the dialer.
 */
public class ContactList extends FragmentActivity {
    private ViewPager pager;
    private MainPagerAdapter pagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_list);
        // Registered before the pages exist, so SkyDialer holds this instance from the start of
        // onCreate.
        SkyDialer.setContactList(this);

        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager(), this);
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);
        // The dialer at position 2 has no branch, so selecting it triggers no refresh.
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (position == 0)
                    getFavouritesPage().refreshList();
                else if (position == 1)
                    getContactsPage().reloadContacts(false);
            }
        });

        // onCreate runs again whenever the activity is recreated, so detection and the install
        // prompt also repeat then.
        CountryCodes.detectCountryCode(this);
        SkypeCallTask.promptInstallSkype(this);
    }

    private FavouritesFragment getFavouritesPage() {
        // If the adapter's order changes, this cast throws ClassCastException on the first page
        // change or menu action.
        return (FavouritesFragment) pagerAdapter.getItem(0);
    }

    private ContactListFragment getContactsPage() {
        return (ContactListFragment) pagerAdapter.getItem(1);
    }

    public boolean isOnFavouritesPage() {
        return pager.getCurrentItem() == 0;
    }

    /**
     * Shows the contacts page and has it rebind its rows.
     */
    public void refreshList() {
        pager.setCurrentItem(1);
        getContactsPage().reloadContacts(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.contact_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_search:
                pager.setCurrentItem(1);
                getContactsPage().showFilter();
                return true;
            case R.id.action_rearrange:
                pager.setCurrentItem(0);
                // Switching to page 0 first makes the list whose drag mode is toggled the visible
                // one; each tap on the item flips the mode.
                getFavouritesPage().setDragEnabled(!getFavouritesPage().isDragEnabled());
                return true;
            case R.id.action_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
            case R.id.action_feedback:
                // Uses the platform fragment manager, not the support one that holds the pages.
                new FeedbackDialog().show(getFragmentManager(), "feedback");
                return true;
        }
        // Items not matched above go to the superclass, which returns false for unknown items.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back closes the filter first; only when no filter is shown does the default back
        // handling finish the activity.
        if (getContactsPage().isFilterVisible())
            getContactsPage().hideFilter();
        else
            super.onBackPressed();
    }
}
