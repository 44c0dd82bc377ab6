/*
 * Checks that the favourites store upgrades old databases and keeps moves, adds and removes in
 * order, both in its own list and in the database. startOn writes a raw favourites table at a
 * chosen schema version, then restarts the application so that its upgrade runs on that table.
 */
package com.velrario.skydialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.velrario.skydialer.favourites.FavouritesManager;
import com.velrario.skydialer.model.Favourite;
import com.velrario.skydialer.model.FavouritesDatabase;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class StoreTest extends AppTest {
    /**
     * Each favourite becomes "number order name", for example "b 10 null", so that order and
     * renumbering can be compared in one list.
     */
    private static List<String> order(List<Favourite> favourites) {
        List<String> order = new ArrayList<>();
        for (Favourite favourite : favourites)
            order.add(favourite.getPhoneNumber() + " " + favourite.getFavOrder() + " " + favourite.getContactName());
        return order;
    }

    /** A database of that version, its favourites saved out of order, then the app started on it. */
    private void startOn(int version) {
        // Deleting first ensures that the raw table below is built fresh, not on a database left
        // by an earlier test.
        context.deleteDatabase("FeedReader.db");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("FeedReader.db"), null);
        db.execSQL("CREATE TABLE favourites (_id INTEGER PRIMARY KEY,contactId INTEGER,phoneNumber TEXT,favOrder INTEGER)");
        // The rows are saved out of order (a 30, b 10, c 20) and have no name column, so names
        // read back as null.
        db.execSQL("INSERT INTO favourites (contactId, phoneNumber, favOrder) VALUES (1, 'a', 30), (2, 'b', 10), (3, 'c', 20)");
        db.setVersion(version);
        db.close();
        context.onCreate();
    }

    @Test
    public void oldDatabasesAreUpgraded() {
        startOn(3);
        // From version 3, the favOrder values are kept and the rows come back sorted by them: b,
        // c, a. OldUser stays unset.
        assertEquals(List.of("b 10 null", "c 20 null", "a 30 null"), order(SkyDialer.getContactStore().getFavourites()));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("OldUser", false));

        startOn(1);
        // From version 1, the rows are renumbered from 1000 in favOrder order: b 10 becomes 1000,
        // c 20 becomes 1001 and a 30 becomes 1002. OldUser is also set.
        assertEquals(List.of("b 1000 null", "c 1001 null", "a 1002 null"), order(SkyDialer.getContactStore().getFavourites()));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("OldUser", false));
        // A new favourite goes after them all.
        SkyDialer.getContactStore().addFavourite(new Favourite(4, "d", "Dee"));
        // The new favourite d gets 1003, one past the highest order. It is read back straight from
        // the database.
        assertEquals("d 1003 Dee", order(new FavouritesDatabase(context).getFavourites()).get(3));
    }

    @Test
    public void theStoreMovesAddsAndRemovesFavourites() {
        saveFavourites(new Favourite(1, "a", null), new Favourite(2, "b", null), new Favourite(3, "c", null),
                new Favourite(4, "d", null));
        FavouritesManager store = SkyDialer.getContactStore();
        // Starting from a b c d, moving 0 to 2 gives b c a d. Moving 3 to 1 then gives b d c a.
        store.moveFavourite(0, 2);
        store.moveFavourite(3, 1);
        List<String> moved = List.of("b", "d", "c", "a");
        assertEquals(moved, numbers(store.getFavourites()));
        // A new manager reads the persisted order, which shows that the moves were saved and not
        // only held in memory.
        assertEquals(moved, numbers(new FavouritesManager().getFavourites()));

        // Adding c again, a number already stored, leaves the row count at 4.
        store.addFavourite(new Favourite(3, "c", null));
        assertEquals(4, new FavouritesDatabase(context).getFavourites().size());

        // Removing d must clear it from the lookup by number and from the database, leaving b c a.
        store.removeFavouriteByNumber("d");
        assertNull(store.getByNumber("d"));
        assertEquals(List.of("b", "c", "a"), numbers(new FavouritesDatabase(context).getFavourites()));
    }
}
