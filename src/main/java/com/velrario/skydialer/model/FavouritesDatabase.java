/*
 * Stores favourites in an SQLite table named favourites at schema version 4. getFavourites reads
 * every row sorted by favOrder and passes each row's order to SkyDialer.trackFavOrder.
 * addFavourite, removeFavourite and updateFavourite each open the database, run one statement and
 * close it again. New installs get the full table from onCreate, while onUpgrade brings older
 * files forward step by step.
 */
package com.velrario.skydialer.model;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

import com.velrario.skydialer.SkyDialer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FavouritesDatabase extends SQLiteOpenHelper {
    private Context context;

    public FavouritesDatabase(Context context) {
        // Raising this version number makes SQLiteOpenHelper call onUpgrade with the stored old
        // number on the next open.
        super(context, "FeedReader.db", null, 4);
        this.context = context;
    }

    /**
     * Sets OldUser to true and resets InstallDate to now; apply writes the preferences in the
     * background.
     */
    private void markExistingUser(SQLiteDatabase db) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("OldUser", true);
        editor.putLong("InstallDate", new Date().getTime());
        editor.apply();
    }

    private void renumberFavourites(SQLiteDatabase db) {
        /*  Renumbers the favourites sequentially so the order is correctly maintained.
         */
        String[] favColumns = {"_id"};
        Cursor favCursor = db.query("favourites", favColumns, null, null, null, null, "favOrder ASC");
        // Orders start at 1000 and rise by one, following the current favOrder order. Rows at 5, 2
        // and 9 become 1001, 1000 and 1002, so their relative order survives while the gaps close.
        int i = 1000;
        while (favCursor.moveToNext()) {
            long favId = favCursor.getLong(0);

            // Update the favOrder value
            ContentValues values = new ContentValues();
            values.put("favOrder", i);

            // Which row to update, based on the ID
            String where = "_id = ?";
            String whereArgs[] = {Long.toString(favId)};

            db.update("favourites", values, where, whereArgs);
            i++;
        }

        favCursor.close();
    }

    private void addContactNameColumn(SQLiteDatabase db) {
        String alterSQL = "ALTER TABLE favourites ADD COLUMN contactName TEXT";
        db.execSQL(alterSQL);
    }

    public List<Favourite> getFavourites() {
        List<Favourite> favourites = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();

        String[] favColumns = {"_id", "contactId", "phoneNumber", "favOrder", "contactName"};
        Cursor favCursor = db.query("favourites", favColumns, null, null, null, null, "favOrder ASC");
        while (favCursor.moveToNext()) {
            Favourite fav = new Favourite();
            fav.setId(favCursor.getLong(0));
            fav.setContactId(favCursor.getLong(1));
            fav.setPhoneNumber(favCursor.getString(2));
            fav.setFavOrder(favCursor.getLong(3));
            fav.setContactName(favCursor.getString(4));
            favourites.add(fav);

            // Each order is handed to SkyDialer.trackFavOrder as its row is read.
            SkyDialer.trackFavOrder(fav.getFavOrder());
        }

        favCursor.close();
        db.close();

        return favourites;
    }

    public void addFavourite(Favourite fav) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("contactId", fav.getContactId());
        values.put("phoneNumber", fav.getPhoneNumber());
        values.put("favOrder", fav.getFavOrder());
        values.put("contactName", fav.getContactName());

        // insert returns the new row id, or -1 when the insert fails, and that value becomes the
        // favourite's id either way.
        long newRowId = db.insert("favourites", null, values);
        fav.setId(newRowId);
        db.close();
    }

    public void removeFavourite(Favourite fav) {
        SQLiteDatabase db = this.getWritableDatabase();

        // Define 'where' part of query.
        String where = "_id = ?";

        // Specify arguments in placeholder order.
        String[] whereArgs = {Long.toString(fav.getId())};

        // Issue SQL statement.
        db.delete("favourites", where, whereArgs);
        db.close();
    }

    public void updateFavourite(Favourite fav) {
        SQLiteDatabase db = this.getWritableDatabase();

        // Create a new map of values, where column names are the keys
        ContentValues values = new ContentValues();
        // Only favOrder and contactId are written; the phone number and name keep their stored
        // values.
        values.put("favOrder", fav.getFavOrder());
        values.put("contactId", fav.getContactId());

        // Which row to update, based on the ID
        String where = "_id = ?";
        String whereArgs[] = {Long.toString(fav.getId())};

        db.update("favourites", values, where, whereArgs);

        db.close();
    }

    public void onCreate(SQLiteDatabase db) {
        // The table is created with contactName already present, so addContactNameColumn is
        // reached only through onUpgrade.
        db.execSQL("CREATE TABLE favourites (_id INTEGER PRIMARY KEY,contactId INTEGER,phoneNumber TEXT,favOrder INTEGER,contactName TEXT )");

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // Only InstallDate is set here; OldUser is written only by the version 3 upgrade step.
        editor.putLong("InstallDate", new Date().getTime());
        editor.apply();
    }

    /**
     * The steps are cumulative and run in order. A version 1 file is renumbered, marked as an
     * existing user and given the contactName column, while a version 3 file only gets the column.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 2) {
            renumberFavourites(db);
        }

        if (oldVersion < 3) {
            markExistingUser(db);
        }

        if (oldVersion < 4) {
            addContactNameColumn(db);
        }
    }
}
