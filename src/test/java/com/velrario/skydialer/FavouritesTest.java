/*
 * Tests favourites from both pages: starring and unstarring numbers, reused number rows, how
 * stored favourites are checked against contacts at start, drag reordering, and tapping a
 * favourite. It also covers the context menu's open-contact, make-shortcut and delete items.
 * saved() reads the database directly as "contactId number" strings, so assertions check what is
 * stored, not only what is shown.
 */
package com.velrario.skydialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.velrario.skydialer.activities.ShortcutHandlerActivity;
import com.velrario.skydialer.favourites.FavouritesManager;
import com.velrario.skydialer.model.Favourite;
import com.velrario.skydialer.model.FavouritesDatabase;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class FavouritesTest extends AppTest {
    /**
     * A new FavouritesDatabase is opened on each call, so it reflects every write made so far.
     */
    private List<String> saved() {
        List<String> numbers = new ArrayList<>();
        for (Favourite favourite : new FavouritesDatabase(context).getFavourites())
            numbers.add(favourite.getContactId() + " " + favourite.getPhoneNumber());
        return numbers;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Long-presses the row and picks the context menu item. */
    private static void pickFromContextMenu(ListView list, View row, int itemId) {
        // Under Robolectric the context menu is shown as an AlertDialog with a list of menu items.
        list.showContextMenuForChild(row);
        AlertDialog menu = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListView items = menu.getListView();
        // The loop clicks every item whose id matches and does nothing if none match.
        for (int i = 0; i < items.getCount(); i++)
            if (((MenuItem) items.getItemAtPosition(i)).getItemId() == itemId)
                items.performItemClick(null, i, i);
    }

    private Intent shortcut() {
        List<Intent> broadcasts = shadowOf(context).getBroadcastIntents();
        // Only the last broadcast is checked, so each shortcut is read right after the action that
        // made it.
        Intent shortcut = broadcasts.get(broadcasts.size() - 1);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
        return shortcut;
    }

    @Test
    public void starringANumberShowsItInFavouritesAndSavesIt() throws Exception {
        launch();
        // CHLOE has a single number, so child 0 is its row.
        View star = openContact("Chloe Dunn").getChildAt(0).findViewById(R.id.favorite_button);
        star.performClick();
        pager().setCurrentItem(0);
        waitFor(() -> row(favouritesList(), "Chloe Dunn") != null);
        assertEquals(List.of(CHLOE + " 0161 496 0002"), saved());

        pager().setCurrentItem(1);
        // Clicking the same star again removes the favourite; the database is empty at once, but
        // the list only updates after the page is shown again.
        star.performClick();
        assertEquals(List.of(), saved());
        pager().setCurrentItem(0);
        waitFor(() -> favouritesList().getCount() == 0);
    }

    @Test
    public void aReusedNumberRowStarsItsOwnNumber() throws Exception {
        launch();
        ListView numbers = openContact("Alan Archer");
        numbers.getChildAt(0).findViewById(R.id.favorite_button).performClick();
        // The list may hand the starred row back to show another number in it.
        View reused = numbers.getAdapter().getView(1, numbers.getChildAt(0), numbers);
        reused.findViewById(R.id.favorite_button).performClick();
        // Both of ALAN's numbers end up saved, in the order they were starred.
        assertEquals(List.of(ALAN + " 07700 900001", ALAN + " 020 7946 0001"), saved());
    }

    @Test
    public void favouritesShowNameAndLabelAndAreMendedOrRemoved() throws Exception {
        // Of the five saved favourites, three survive. ALAN's is kept as is, and the one with id
        // 999 is re-linked to CHLOE by its number. BRIAN's, whose number is gone, and 998's are
        // removed. The contactless one keeps its own name.
        saveFavourites(new Favourite(ALAN, "07700 900001", null),
                new Favourite(999, "0161 496 0002", null), // stale contact id: found by number
                new Favourite(BRIAN, "020 0000 0000", null), // number left the contact
                new Favourite(998, "0800 000 000", null), // contact and number both gone
                new Favourite(0, "0113 496 0000", "Old Friend")); // never had a contact
        launch();
        waitFor(() -> favouritesList().getCount() == 3 && row(favouritesList(), "Chloe Dunn") != null);
        assertEquals("Mobile", text(row(favouritesList(), "Alan Archer"), R.id.phone_label));
        assertEquals("Boat", text(row(favouritesList(), "Chloe Dunn"), R.id.phone_label));
        assertEquals("0113 496 0000", text(row(favouritesList(), "Old Friend"), R.id.phone_number));
        // The re-linked favourite is rewritten with CHLOE's id. The contactless one is stored with
        // id 0.
        assertEquals(List.of(ALAN + " 07700 900001", CHLOE + " 0161 496 0002", "0 0113 496 0000"), saved());
        // The contact store holds exactly one entry per surviving favourite.
        assertEquals(3, SkyDialer.getContactStore().size());
    }

    @Test
    public void draggingAFavouriteSavesTheNewOrder() throws Exception {
        saveFavourites(new Favourite(ALAN, "07700 900001", null), new Favourite(BRIAN, "+1 212 555 0100", null),
                new Favourite(CHLOE, "0161 496 0002", null));
        launch();
        // The rearrange item turns drag mode on and shows the handles.
        shadowOf(app).clickMenuItem(R.id.action_rearrange);
        ListView list = favouritesList();
        waitFor(() -> row(list, "Chloe Dunn") != null);
        View handle = row(list, "Alan Archer").findViewById(R.id.drag_handle);
        assertEquals(View.VISIBLE, handle.getVisibility());

        int[] at = new int[2];
        handle.getLocationOnScreen(at);
        int[] listAt = new int[2];
        list.getLocationOnScreen(listAt);
        // The press starts at the centre of ALAN's handle, the first row.
        float x = at[0] + handle.getWidth() / 2f, y = at[1] + handle.getHeight() / 2f;
        // getBottom is relative to the list, so adding the list's screen top gives a screen y.
        // Minus 2 keeps the point just inside CHLOE's row, the last one.
        float bottom = listAt[1] + row(list, "Chloe Dunn").getBottom() - 2;
        touch(list, listAt, MotionEvent.ACTION_DOWN, x, y);
        // Moving in 10-pixel steps lets the list track the drag instead of jumping.
        for (float to = y; to < bottom; to += 10)
            touch(list, listAt, MotionEvent.ACTION_MOVE, x, to);
        touch(list, listAt, MotionEvent.ACTION_MOVE, x, bottom);
        touch(list, listAt, MotionEvent.ACTION_UP, x, bottom);

        // Dropping the first row at the bottom turns A, B, C into B, C, A.
        assertEquals(List.of("+1 212 555 0100", "0161 496 0002", "07700 900001"),
                numbers(new FavouritesManager().getFavourites()));
    }

    private static void touch(ListView list, int[] listAt, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // The event is built in screen coordinates. The offset then makes it relative to the list,
        // since dispatchTouchEvent expects view-local positions.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        event.offsetLocation(-listAt[0], -listAt[1]);
        list.dispatchTouchEvent(event);
        // The list scrolls and animates by posting itself again: step it a bounded number of times.
        for (int step = 0; step < 10; step++) {
            // Advancing the clock 20 ms each step makes time-delayed posts due before the next
            // task runs.
            ShadowSystemClock.advanceBy(Duration.ofMillis(20));
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    @Test
    public void tappingAFavouriteOpensTheContactOnTheContactsPage() throws Exception {
        saveFavourites(new Favourite(CHLOE, "0161 496 0002", null));
        launch();
        ListView list = favouritesList();
        waitFor(() -> row(list, "Chloe Dunn") != null);
        View favourite = row(list, "Chloe Dunn");
        // CHLOE is the only favourite, so its row is at position 0.
        list.performItemClick(favourite, 0, list.getItemIdAtPosition(0));
        // The tap switches to the contacts page at once.
        assertEquals(1, pager().getCurrentItem());
        waitFor(() -> ((ListView) row(contactsList(), "Chloe Dunn").findViewById(R.id.phone_number_list)).getCount() == 1);
        // In name order CHLOE comes after ALAN and BRIAN, so the selection is at position 2.
        assertEquals(2, contactsList().getSelectedItemPosition());
    }

    @Test
    public void contextMenuOpensTheContactMakesShortcutsAndDeletes() throws Exception {
        saveFavourites(new Favourite(CHLOE, "0161 496 0002", null));
        launch();
        ListView list = favouritesList();
        waitFor(() -> row(list, "Chloe Dunn") != null);

        // Item 1 opens the contact's entry in the system contacts by its id.
        pickFromContextMenu(list, row(list, "Chloe Dunn"), 1);
        Intent contact = started();
        assertEquals(Intent.ACTION_VIEW, contact.getAction());
        assertEquals("content://com.android.contacts/contacts/" + CHLOE, contact.getDataString());

        // Item 2 makes a home-screen shortcut named after the contact. Its icon is a Bitmap and
        // its intent targets ShortcutHandlerActivity with the number as an extra.
        pickFromContextMenu(list, row(list, "Chloe Dunn"), 2);
        Intent shortcut = shortcut();
        assertEquals("Chloe Dunn", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        assertNotNull((Bitmap) shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON));
        Intent call = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(ShortcutHandlerActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("0161 496 0002", call.getStringExtra("number"));

        // On the contacts page a contact with several numbers asks which one.
        pickFromContextMenu(contactsList(), row(contactsList(), "Alan Archer"), 2);
        ListView choice = ShadowAlertDialog.getLatestDialog().findViewById(R.id.phone_number_list);
        choice.performItemClick(choice.getAdapter().getView(1, null, choice), 1, 1);
        assertEquals("020 7946 0001", ((Intent) shortcut().getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).getStringExtra("number"));
        // One with none says so.
        pickFromContextMenu(contactsList(), row(contactsList(), "Dana Evans"), 2);
        assertEquals(context.getString(R.string.no_phone_msg),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Item 3 deletes the favourite from the database, and the list then empties.
        pickFromContextMenu(list, row(list, "Chloe Dunn"), 3);
        assertEquals(List.of(), saved());
        waitFor(() -> list.getCount() == 0);
    }
}
