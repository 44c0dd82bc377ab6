/*
 * Tests the contacts side of the launcher: the three titled pages, name-ordered contacts and the
 * filter with its highlight, back handling, the empty state, fallback on an undecodable photo, and
 * removal of content observers on destroy. It also covers opening a contact into its numbers,
 * auto-expansion of favourite contacts, and calling from a number row. Contact data comes from
 * Host.installContacts, with rows read back through the helpers from AppTest.
 */
package com.velrario.skydialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velrario.skydialer.activities.ContactList;
import com.velrario.skydialer.model.Favourite;
import com.velrario.skydialer.model.PhoneNumber;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

public class ContactsTest extends AppTest {
    /**
     * Only laid-out children are read, and a child without a contact_name view throws
     * NullPointerException.
     */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.contact_name)).getText().toString());
        return names;
    }

    /**
     * This overloads the inherited numbers(List) by parameter type. It reads adapter items, not
     * children, so numbers that are not laid out are included, each as label, space, number.
     */
    private static List<String> numbers(ListView numbers) {
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < numbers.getCount(); i++) {
            PhoneNumber number = (PhoneNumber) numbers.getItemAtPosition(i);
            shown.add(number.getLabel() + " " + number.getNumber());
        }
        return shown;
    }

    @Test
    public void startShowsTheThreeTitledPagesAndTheSavedFavourites() throws Exception {
        // Saved before launch so the favourites page loads it at start.
        saveFavourites(new Favourite(BRIAN, "+1 212 555 0100", null));
        launch();
        assertEquals(3, pager().getAdapter().getCount());
        assertEquals("Favourites", pager().getAdapter().getPageTitle(0));
        assertEquals("All Contacts", pager().getAdapter().getPageTitle(1));
        assertEquals("Dialer", pager().getAdapter().getPageTitle(2));
        waitFor(() -> row(favouritesList(), "Brian Cole") != null);
    }

    @Test
    public void contactsWithNumbersAreListedInNameOrderAndTheFilterNarrowsThem() throws Exception {
        launch();
        assertEquals(List.of("Alan Archer", "Brian Cole", "Chloe Dunn", "Dana Evans"), names(contactsList()));

        shadowOf(app).clickMenuItem(R.id.action_search);
        EditText filter = (EditText) page(1).findViewById(R.id.filter_contact);
        assertEquals(View.VISIBLE, filter.getVisibility());
        // Matching is by substring. "an" keeps three names and drops CHLOE's, which has no "an".
        filter.setText("an");
        waitFor(() -> contactsList().getCount() == 3);
        assertEquals(List.of("Alan Archer", "Brian Cole", "Dana Evans"), names(contactsList()));
        Spanned brian = (Spanned) ((TextView) row(contactsList(), "Brian Cole").findViewById(R.id.contact_name)).getText();
        BackgroundColorSpan highlight = brian.getSpans(0, brian.length(), BackgroundColorSpan.class)[0];
        // In "Brian Cole" the match sits at characters 3 and 4, so the span runs from 3 to the
        // exclusive end 5.
        assertEquals(3, brian.getSpanStart(highlight));
        assertEquals(5, brian.getSpanEnd(highlight));

        // Back hides the filter and lists everyone again; a second back leaves.
        app.onBackPressed();
        // The first back press only hides the filter and restores all four rows; the activity
        // keeps running.
        assertEquals(View.GONE, filter.getVisibility());
        waitFor(() -> contactsList().getCount() == 4);
        assertFalse(app.isFinishing());
        app.onBackPressed();
        assertEquals(true, app.isFinishing());
    }

    @Test
    public void withNoContactsTheButtonOpensTheContactsApp() throws Exception {
        // All contacts are deleted before launch, so launch returns after its timeout with an
        // empty list.
        context.getContentResolver().delete(ContactsContract.Contacts.CONTENT_URI, null, null);
        launch();
        assertEquals(0, contactsList().getCount());
        assertEquals(View.VISIBLE, page(1).findViewById(R.id.empty_contacts_message).getVisibility());
        page(1).findViewById(R.id.goto_contacts_button).performClick();
        Intent contacts = started();
        assertEquals(Intent.ACTION_VIEW, contacts.getAction());
        // The button opens the contacts directory URI with ACTION_VIEW.
        assertEquals(ContactsContract.Contacts.CONTENT_URI, contacts.getData());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPhotoThatCannotBeDecodedGivesTheDefaultPicture() throws Exception {
        ContentValues abe = new ContentValues();
        abe.put(ContactsContract.Contacts.DISPLAY_NAME, "Abe Ford");
        abe.put(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI, ContactsContract.AUTHORITY_URI + "/photos/contacts.json");
        // parseId reads the new contact's id from the URI that the insert returns.
        long id = ContentUris.parseId(context.getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, abe));
        ContentValues number = new ContentValues();
        // The phone row is linked to the new contact through CONTACT_ID.
        number.put(ContactsContract.Data.CONTACT_ID, id);
        number.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        number.put(Phone.NUMBER, "0161 496 0003");
        context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, number);
        launch();
        View row = row(contactsList(), "Abe Ford");
        // The photo task clears its tag once it has shown the picture.
        waitFor(() -> row.getTag(R.id.contact_image) == null);
    }

    @Test
    public void closingTheAppStopsWatchingContacts() throws Exception {
        ActivityController<ContactList> controller = Robolectric.buildActivity(ContactList.class).setup();
        // Turning the phone makes the pages anew.
        controller.recreate();
        controller.pause().stop().destroy();
        // Any observer left on the Contacts URI after destroy makes this count non-zero.
        assertEquals(0, shadowOf(context.getContentResolver()).getContentObservers(ContactsContract.Contacts.CONTENT_URI).size());
    }

    @Test
    public void tappingAContactOpensItsNumbers() throws Exception {
        launch();
        // The row view is kept so it can be checked again after the second tap.
        View dana = row(contactsList(), "Dana Evans");
        // DANA has no numbers, so the open row shows the no-numbers label instead.
        assertEquals(0, openContact("Dana Evans").getCount());
        assertEquals(View.VISIBLE, dana.findViewById(R.id.no_phone_numbers_label).getVisibility());
        // A second tap closes it again.
        openContact("Dana Evans");
        assertEquals(View.GONE, dana.findViewById(R.id.no_phone_numbers_label).getVisibility());
        // Closing a row removes its number adapter, not just hides it.
        assertNull(((ListView) dana.findViewById(R.id.phone_number_list)).getAdapter());

        // Primary first, the repeated number once, the Skype name last.
        assertEquals(List.of("Mobile 07700 900001", "Work 020 7946 0001"), numbers(openContact("Alan Archer")));
        assertEquals(List.of("Mobile +1 212 555 0100", "Skype brian.cole"), numbers(openContact("Brian Cole")));
        assertEquals(List.of("Boat 0161 496 0002"), numbers(openContact("Chloe Dunn")));
    }

    @Test
    public void autoExpandOpensFavouriteContactsByThemselves() throws Exception {
        // commit writes the preference before the app starts and reads it.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("AutoExpandFavourites", true).commit();
        saveFavourites(new Favourite(CHLOE, "0161 496 0002", null));
        launch();
        pager().setCurrentItem(1);
        waitFor(() -> row(contactsList(), "Chloe Dunn") != null);
        ListView chloe = (ListView) row(contactsList(), "Chloe Dunn").findViewById(R.id.phone_number_list);
        // CHLOE is a favourite, so the row opens on its own with the single number.
        assertNotNull(chloe.getAdapter());
        assertEquals(1, chloe.getCount());
        // ALAN is not a favourite and stays closed.
        assertNull(((ListView) row(contactsList(), "Alan Archer").findViewById(R.id.phone_number_list)).getAdapter());
    }

    @Test
    public void callButtonCallsTheInternationalNumber() throws Exception {
        launch();
        ListView numbers = openContact("Alan Archer");
        // The first number, 07700 900001, loses its trunk zero and gains +44, giving
        // +447700900001.
        numbers.getChildAt(0).findViewById(R.id.call_button).performClick();
        Intent call = started();
        assertEquals(Intent.ACTION_VIEW, call.getAction());
        assertEquals("skype:+447700900001?call", call.getDataString());
    }
}
