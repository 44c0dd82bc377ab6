/*
 * Holds app-wide static state: the application instance and its context, the favourites store, a
 * shared id counter, and the contact list view and screen that are used to jump to a contact.
 * onCreate must run before getInstance, getAppContext or getContactStore return anything but null.
 * showContact sends an analytics event, then searches the list adapter for the requested contact
 * id, marks that contact expanded, refreshes the list and scrolls to the row. If setListView or
 * setContactList has not been called, it sends only the event. Analytics trackers are created on
 * first request and then cached per tracker id.
 */
package com.velrario.skydialer;

import android.app.Application;
import android.content.Context;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.velrario.skydialer.activities.ContactList;
import com.velrario.skydialer.favourites.FavouritesManager;
import com.velrario.skydialer.model.PhotoCache;

import java.util.HashMap;

public class SkyDialer extends Application {
    /**
     * Set in onCreate; null until the application object has been created.
     */
    private static SkyDialer instance;

    private static FavouritesManager contactStore;

    private static Context appContext;

    private static ListView listView;

    private static ContactList contactList;

    /**
     * Last id handed out; generateId pre-increments it, so starting from 0 the first id is 1.
     */
    private static long nextId;

    /**
     * Generates next available Id in sequence.
     */
    public static long generateId() {
        return ++nextId;
    }

    /**
     * Overwrites the counter with no check; trackFavOrder is the variant that only raises it.
     */
    public static void setNextId(long nextId) {
        SkyDialer.nextId = nextId;
    }

    /**
     * Keeps the id sequence at least at the highest favourite order read, so generateId gives a new
     * favourite an order after all the existing ones.
     */
    public static void trackFavOrder(long favOrder) {
        // Example: with nextId at 5, trackFavOrder(3) leaves it at 5 and trackFavOrder(9) sets it
        // to 9, so the next generateId returns 10.
        if (favOrder > nextId)
            setNextId(favOrder);
    }

    public static void setListView(ListView listView) {
        SkyDialer.listView = listView;
    }

    public static void setContactList(ContactList contactList) {
        SkyDialer.contactList = contactList;
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static void showContact(long contactId) {
        // The event is sent before the null checks, so it is recorded even when no list is
        // attached.
        getInstance().getTracker(TrackerId.APP_TRACKER).send(
                new HitBuilders.EventBuilder()
                        .setCategory("Shortcut")
                        .setAction("Go to Contact")
                        .setLabel("Go to Contact")
                        .build()
        );

        // Both references are set from outside; without them there is no list to search or scroll.
        if (listView == null || contactList == null)
            return;

        ListAdapter adapter = listView.getAdapter();

        // Linear search by item id; if no row matches, nothing is marked, refreshed or selected.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItemId(i) == contactId) {
                // Marks the contact as expanded in the photo cache before refreshing, so the
                // rebound row shows its numbers.
                PhotoCache.setExpanded(contactId, true);

                // The refresh comes before setSelection so the list scrolls to position i after
                // the row has been rebound in its expanded state.
                contactList.refreshList();
                listView.setSelection(i);
                break;
            }
        }
    }

    /**
     * Gets the contact store for Skype favourites.
     */
    public static FavouritesManager getContactStore() {
        return contactStore;
    }

    /**
     * Gets the current instance of this application
     */
    public static SkyDialer getInstance() {
        return instance;
    }
    public enum TrackerId {APP_TRACKER}

    /**
     * Trackers keyed by id; read and written only through the synchronized getTracker.
     */
    HashMap<TrackerId, Tracker> trackers = new HashMap<TrackerId, Tracker>();

    /**
     * containsKey is used instead of a null check, so a stored null is returned again without
     * trying to create a tracker a second time.
     */
    synchronized public Tracker getTracker(TrackerId trackerId) {
        if (!trackers.containsKey(trackerId)) {

            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            Tracker t;

            if (trackerId == TrackerId.APP_TRACKER) {
                t = analytics.newTracker(R.xml.application_tracker);
            } else {
                t = null;
            }

            trackers.put(trackerId, t);
        }
        return trackers.get(trackerId);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The instance and context are published first so the static getters work for anything
        // created afterwards, including the favourites store.
        instance = this;
        appContext = getApplicationContext();

        contactStore = new FavouritesManager();
    }
}
