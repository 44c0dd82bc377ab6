/*
 * Base for the app tests, run under Robolectric with PhotoDecoding as an extra shadow. Before each
 * test it empties the process-wide PhotoCache, starts an IpLookupServer over countryByAddress,
 * installs the contacts and a Skype package, and sets the default country code to +44. After the
 * test it stops that server. Subclasses save favourites before calling launch, then reach pages,
 * lists and rows through the pager's adapter. They poll with waitFor instead of sleeping, since
 * loading, calls and photo work finish later than the triggering action.
 */
package com.velrario.skydialer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.velrario.skydialer.activities.ContactList;
import com.velrario.skydialer.favourites.ContactUtils;
import com.velrario.skydialer.model.Favourite;
import com.velrario.skydialer.model.FavouritesDatabase;
import com.velrario.skydialer.model.PhotoCache;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.Host;
import stubs.IpLookupServer;
import stubs.PhotoDecoding;

/** Launches the app on the stand-ins: the contacts data file, Skype 8 and the IP lookup. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhotoDecoding.class)
public abstract class AppTest {
    /** Contact ids, in the order of the contacts data file. */
    protected static final long ALAN = 1, BRIAN = 2, CHLOE = 3, DANA = 4;
    /**
     * Each test method runs on a new instance, so countryByAddress starts empty and app is null
     * until launch.
     */
    protected final Application context = RuntimeEnvironment.getApplication();
    protected final Map<String, String> countryByAddress = new HashMap<>();
    protected IpLookupServer lookup;
    protected ContactList app;

    @Before
    public void startPhone() throws Exception {
        // PhotoCache is process-wide, and the process outlives one test here.
        PhotoCache.clearContacts();
        // expandedFlags is a static field on PhotoCache, so it is nulled by reflection. If the
        // field is renamed, getDeclaredField throws NoSuchFieldException and every test fails in
        // setup.
        Field flags = PhotoCache.class.getDeclaredField("expandedFlags");
        flags.setAccessible(true);
        flags.set(null, null);
        lookup = new IpLookupServer(countryByAddress);
        lookup.proxyHere();
        Host.installContacts();
        Host.installSkype("8.110.0.218");
        // With +44, a local number such as 020 7946 0001 loses its leading zero and becomes
        // +442079460001 in the call tests.
        ContactUtils.setDefaultCountryCode(context, "+44");
    }

    @After
    public void stopLookup() {
        lookup.stop();
    }

    /** Saves the favourites, then starts the app's store afresh, as a new process would. */
    protected void saveFavourites(Favourite... favourites) {
        for (Favourite favourite : favourites) {
            // Each favourite gets its order value from SkyDialer.generateId before it is stored.
            favourite.setFavOrder(SkyDialer.generateId());
            new FavouritesDatabase(context).addFavourite(favourite);
        }
        // Running Application.onCreate again repeats the app's start-up on the same context, after
        // the rows are written.
        context.onCreate();
    }

    protected ContactList launch() throws InterruptedException {
        app = Robolectric.buildActivity(ContactList.class).setup().get();
        // The result of Host.waitFor is not checked here. With no contacts, launch still returns
        // after the 3-second limit, which the empty-contacts test relies on.
        Host.waitFor(() -> contactsList().getCount() > 0, 3000);
        return app;
    }

    protected ViewPager pager() {
        return (ViewPager) app.findViewById(R.id.pager);
    }

    protected View page(int position) {
        // getView returns the fragment's root view, which is null until the page's view has been
        // created.
        return ((FragmentPagerAdapter) pager().getAdapter()).getItem(position).getView();
    }

    protected ListView contactsList() {
        // Both pages use the id address_list, so the page has to be picked first.
        return (ListView) page(1).findViewById(R.id.address_list);
    }

    protected ListView favouritesList() {
        return (ListView) page(0).findViewById(R.id.address_list);
    }

    /** The shown row of the list whose name reads so, or null. */
    protected static View row(ListView list, String name) {
        // Only laid-out children are searched, so a row scrolled out of view gives null, as does a
        // row without a contact_name view.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView nameView = (TextView) list.getChildAt(i).findViewById(R.id.contact_name);
            if (nameView != null && name.equals(nameView.getText().toString()))
                return list.getChildAt(i);
        }
        return null;
    }

    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Unlike launch, this fails the test if the condition is still false after 5 seconds.
        assertTrue(Host.waitFor(condition, 5000));
    }

    /** Taps the contact's row on the contacts page; gives its list of numbers. */
    protected ListView openContact(String name) throws InterruptedException {
        ListView list = contactsList();
        waitFor(() -> row(list, name) != null);
        View row = row(list, name);
        // The position comes from the view itself because the filter or a header can make it
        // differ from the child index.
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        ListView numbers = (ListView) row.findViewById(R.id.phone_number_list);
        // Returns only when every number is laid out as a child, so callers can index rows with
        // getChildAt.
        waitFor(() -> numbers.getChildCount() == numbers.getCount());
        return numbers;
    }

    protected static List<String> numbers(List<Favourite> favourites) {
        List<String> numbers = new ArrayList<>();
        for (Favourite favourite : favourites)
            numbers.add(favourite.getPhoneNumber());
        return numbers;
    }

    /** The next activity that the app started, waited for. */
    protected Intent started() throws InterruptedException {
        Intent[] next = new Intent[1];
        // The one-element array lets the lambda hand the intent out. Each call takes the next
        // started intent from the queue, so repeated calls return intents in the order they were
        // started.
        waitFor(() -> (next[0] = shadowOf(context).getNextStartedActivity()) != null);
        return next[0];
    }
}
