// Stand-in for the phone's contacts provider (authority com.android.contacts), which Robolectric
// does not have. It keeps contacts and their data rows in an in-memory SQLite database, filled from
// contacts/contacts.json beside it (photos are image files in that folder), and runs the queries
// the app makes with their own projection, selection, arguments and sort.
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Scanner;

public class ContactsStub extends ContentProvider {
    public static final String DATA_FILE = "/contacts/contacts.json";
    private static final Uri CONTACTS = ContactsContract.Contacts.CONTENT_URI;
    private static final Uri DATA = ContactsContract.Data.CONTENT_URI;
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, lookup TEXT, display_name TEXT,"
                + " photo_uri TEXT, photo_thumb_uri TEXT, has_phone_number INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, mimetype TEXT, data1 TEXT,"
                + " data2 INTEGER, data3 TEXT, data4 TEXT, data5 INTEGER, is_primary INTEGER DEFAULT 0)");
        db.execSQL("CREATE VIEW data_view AS SELECT data.*, display_name, lookup, photo_uri, photo_thumb_uri"
                + " FROM data JOIN contacts ON contacts._id = data.contact_id");
        try {
            loadContacts();
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read " + DATA_FILE, e);
        }
        return true;
    }

    private void loadContacts() throws Exception {
        InputStream in = getClass().getResourceAsStream(DATA_FILE);
        JSONArray contacts = new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        in.close();
        for (int i = 0; i < contacts.length(); i++) {
            JSONObject contact = contacts.getJSONObject(i);
            ContentValues values = new ContentValues();
            values.put("display_name", contact.getString("name"));
            if (contact.has("photo")) {
                String photoUri = ContactsContract.AUTHORITY_URI + "/photos/" + contact.getString("photo");
                values.put("photo_uri", photoUri);
                values.put("photo_thumb_uri", photoUri);
            }
            long contactId = ContentUris.parseId(insert(CONTACTS, values));

            JSONArray numbers = contact.optJSONArray("numbers");
            for (int n = 0; numbers != null && n < numbers.length(); n++) {
                JSONObject number = numbers.getJSONObject(n);
                values = new ContentValues();
                values.put("contact_id", contactId);
                values.put("mimetype", Phone.CONTENT_ITEM_TYPE);
                values.put(Phone.NUMBER, number.getString("number"));
                values.put(Phone.TYPE, number.getInt("type"));
                values.put(Phone.LABEL, number.optString("label", null));
                values.put(Phone.IS_PRIMARY, number.optBoolean("primary") ? 1 : 0);
                insert(DATA, values);
            }
            if (contact.has("skype")) {
                values = new ContentValues();
                values.put("contact_id", contactId);
                values.put("mimetype", Im.CONTENT_ITEM_TYPE);
                values.put(Im.DATA, contact.getString("skype"));
                values.put(Im.PROTOCOL, Im.PROTOCOL_SKYPE);
                insert(DATA, values);
            }
        }
    }

    private static String normalize(String number) {
        // Normalizing here only strips everything but digits and "+", so no country code is ever
        // added. Android's contacts provider stores an E.164 form in NORMALIZED_NUMBER when it can
        // derive one.
        return number.replaceAll("[^+\\d]", "");
    }

    private static boolean isContacts(Uri uri) {
        return uri.getPathSegments().get(0).equals("contacts");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor;
        String first = uri.getPathSegments().get(0);
        if (first.equals("phone_lookup")) {
            // Phone lookup in this stub matches only an exact normalized number and always returns
            // just _id and display_name, ignoring the given projection, selection and sort.
            // Android's provider returns the requested columns.
            cursor = db.rawQuery("SELECT contact_id AS _id, display_name FROM data_view WHERE mimetype = ? AND data4 = ?",
                    new String[]{Phone.CONTENT_ITEM_TYPE, normalize(uri.getLastPathSegment())});
        } else if (isContacts(uri)) {
            cursor = db.query("contacts", projection, selection, selectionArgs, null, null, sortOrder);
        } else {
            // data, or data/phones for phone rows only
            if (uri.getPathSegments().size() > 1) {
                selection = (selection == null ? "" : "(" + selection + ") AND ") + "mimetype = ?";
                selectionArgs = selectionArgs == null ? new String[1] : Arrays.copyOf(selectionArgs, selectionArgs.length + 1);
                selectionArgs[selectionArgs.length - 1] = Phone.CONTENT_ITEM_TYPE;
            }
            cursor = db.query("data_view", projection, selection, selectionArgs, null, null, sortOrder);
        }
        cursor.setNotificationUri(getContext().getContentResolver(), ContactsContract.AUTHORITY_URI);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id;
        if (isContacts(uri)) {
            id = db.insert("contacts", null, values);
        } else {
            if (Phone.CONTENT_ITEM_TYPE.equals(values.getAsString("mimetype")))
                values.put(Phone.NORMALIZED_NUMBER, normalize(values.getAsString(Phone.NUMBER)));
            id = db.insert("data", null, values);
            updatePhoneFlags();
        }
        getContext().getContentResolver().notifyChange(CONTACTS, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = db.delete(isContacts(uri) ? "contacts" : "data", selection, selectionArgs);
        db.execSQL("DELETE FROM data WHERE contact_id NOT IN (SELECT _id FROM contacts)");
        updatePhoneFlags();
        getContext().getContentResolver().notifyChange(CONTACTS, null);
        return count;
    }

    /** A contact has a phone number while any phone row of it is left. */
    private void updatePhoneFlags() {
        db.execSQL("UPDATE contacts SET has_phone_number = EXISTS (SELECT 1 FROM data"
                + " WHERE contact_id = contacts._id AND mimetype = ?)", new Object[]{Phone.CONTENT_ITEM_TYPE});
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Every update throws in this stub, whereas Android's contacts provider applies updates.
        throw new UnsupportedOperationException("The app never updates contacts");
    }

    @Override
    public String getType(Uri uri) {
        // This stub gives null for every URI, unlike Android's contacts provider, which returns a
        // MIME type for the URIs it serves.
        return null;
    }

    /** Opens a photo URI from the image file of that name beside the data file. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) {
        try (InputStream in = getClass().getResourceAsStream("/contacts/" + uri.getLastPathSegment())) {
            File photo = new File(getContext().getCacheDir(), uri.getLastPathSegment());
            Files.copy(in, photo.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return ParcelFileDescriptor.open(photo, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (Exception e) {
            throw new IllegalArgumentException("No photo at " + uri, e);
        }
    }
}
