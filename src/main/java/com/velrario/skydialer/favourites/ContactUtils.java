/*
 * Loads a contact's phone numbers from the Android contacts provider, binds them into an
 * expandable list row, and stores the default country code in shared preferences. loadContactGroup
 * is the core path. On a cache miss it reads the contact's phone rows, drops blank and repeated
 * numbers, puts primary numbers first, appends any Skype IM handle from getSkypeHandle and stores
 * the result in PhotoCache. getContactPhoneNumbers and bindNumberList build on it, so later calls
 * for the same contact reuse the cached Contact.
 */
package com.velrario.skydialer.favourites;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velrario.skydialer.R;
import com.velrario.skydialer.adapter.PhoneNumberAdapter;
import com.velrario.skydialer.model.Contact;
import com.velrario.skydialer.model.PhoneNumber;
import com.velrario.skydialer.model.PhotoCache;

import java.util.ArrayList;

public class ContactUtils {

    /**
     * Columns requested for each phone row in loadContactGroup. The name and thumbnail URI are
     * read from the first row only, and the cursor is handed to the PhoneNumber constructor at
     * every row.
     */
    @SuppressLint("InlinedApi")
    private static final String[] contactProjection = new String[]
            {
                    ContactsContract.Data._ID,
                    ContactsContract.Data.LOOKUP_KEY,
                    ContactsContract.Data.DISPLAY_NAME,
                    ContactsContract.Contacts.PHOTO_THUMBNAIL_URI,
                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.CommonDataKinds.Phone.TYPE,
                    ContactsContract.CommonDataKinds.Phone.LABEL,
                    ContactsContract.CommonDataKinds.Phone.IS_PRIMARY,
                    ContactsContract.Data.CONTACT_ID
            };

    /**
     * Columns for the IM data rows scanned by getSkypeHandle: PROTOCOL selects the Skype entry and
     * DATA holds its handle.
     */
    @SuppressLint("InlinedApi")
    private static final String[] dataProjection = new String[]
            {
                    ContactsContract.Data._ID,
                    ContactsContract.CommonDataKinds.Im.PROTOCOL,
                    ContactsContract.CommonDataKinds.Im.DATA
            };

    public static int resolveThemeAttribute(Context context, int attribute) {
        TypedValue outValue = new TypedValue();
        // References are followed, so an attribute that points at another resource yields the
        // final resource id. If the theme lacks the attribute, the TypedValue stays unset and 0 is
        // returned.
        context.getTheme().resolveAttribute(attribute, outValue, true);
        return outValue.resourceId;
    }

    public static long findContactIdByNumber(Context context, String number) {
        // The number is URI-encoded so characters such as '#' or '/' stay inside one path segment
        // of the lookup URI.
        Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        String[] projection = new String[]
                {
                        ContactsContract.Contacts.Data._ID
                };

        Cursor cursor = context.getContentResolver().query(lookupUri, projection, null, null, null);
        if (cursor != null) {
            try {
                // Only the first match is used. With a null cursor or no match the method falls
                // through and returns 0.
                if (cursor.getCount() > 0) {
                    cursor.moveToNext();
                    return cursor.getLong(cursor.getColumnIndex(projection[0]));
                }

            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return 0L;
    }

    public static String getDefaultCountryCode(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // An empty string means no code has been set, and SkypeCallTask then opens the settings
        // screen instead of calling.
        return prefs.getString("DefaultCountryCode", "");
    }

    public static ArrayList<PhoneNumber> getContactPhoneNumbers(Context context, long contact_id) {
        Contact contact = loadContactGroup(context, contact_id);

        // The result is never null: a contact with no phone rows, for which loadContactGroup gives
        // null, yields an empty list.
        if (contact != null)
            return contact.getPhoneNumbers();

        return new ArrayList<>();
    }

    public static void bindNumberList(Context context, View contactGroupView, long contact_id, boolean expanded) {
        int numbers_length = 0;
        PhoneNumberAdapter phoneNumbersAdapter = null;

        // A collapsed row loads nothing, so the count stays 0, the list height becomes 0 and the
        // adapter is set to null.
        if (expanded) {
            ArrayList<PhoneNumber> numbers = getContactPhoneNumbers(context, contact_id);
            numbers_length = numbers.size();
            phoneNumbersAdapter = new PhoneNumberAdapter(context, numbers, PhoneNumberAdapter.ViewMode.Contacts);
        }


        if (contactGroupView != null) {
            final ListView phoneNumberListView = (ListView) contactGroupView.findViewById(R.id.phone_number_list);
            // The cast applies to the dimension before the multiply. A row_height of 48.5px with 3
            // numbers gives 48 * 3 = 144px, enough height to show every row at once.
            phoneNumberListView.getLayoutParams().height = (int) context.getResources().getDimension(R.dimen.row_height) * numbers_length;

            phoneNumberListView.setAdapter(phoneNumbersAdapter);

            ImageView downImage = (ImageView) contactGroupView.findViewById(R.id.down_image);
            if (expanded)
                downImage.setVisibility(View.GONE);
            else
                downImage.setVisibility(View.VISIBLE);

            TextView noNumbersView = (TextView) contactGroupView.findViewById(R.id.no_phone_numbers_label);
            // The empty label appears only for an expanded contact with no numbers; a collapsed
            // row always hides it.
            if (numbers_length == 0 && expanded)
                noNumbersView.setVisibility(View.VISIBLE);
            else
                noNumbersView.setVisibility(View.GONE);
        }
    }

    /**
     * Null and empty numbers count as duplicates, so the caller drops them. Matching is exact
     * string equality over a linear scan, so '555-1234' and '5551234' are both kept.
     */
    private static boolean isDuplicateNumber(PhoneNumber number, ArrayList<PhoneNumber> numbers) {
        if (number.getNumber() == null)
            return true;
        if (number.getNumber().equals(""))
            return true;

        for (PhoneNumber current : numbers) {
            if (number.getNumber().equals(current.getNumber()))
                return true;
        }

        return false;
    }

    public static Contact loadContactGroup(Context context, long contact_id) {
        ArrayList<PhoneNumber> phoneNumbers = null;
        // A cached Contact is returned as it is, without querying the provider.
        Contact contact = PhotoCache.getContact(contact_id);
        if (contact == null) {
            phoneNumbers = new ArrayList<>();
            ContentResolver resolver = context.getContentResolver();
            Cursor cursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, contactProjection,
                    ContactsContract.Data.CONTACT_ID + " = " + contact_id, null, null);

            // With no phone rows nothing is built or cached, so null is returned and the next call
            // queries again. In that case the Skype handle is not looked up either.
            if (cursor.moveToFirst() && !cursor.isAfterLast()) {
                String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
                String image_uri = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI));

                while (!cursor.isAfterLast()) {
                    PhoneNumber number = new PhoneNumber(cursor, context);
                    if (!isDuplicateNumber(number, phoneNumbers)) {
                        // Primary numbers are inserted at index 0, so with several primary rows
                        // the last one read ends up first.
                        if (number.isPrimary())
                            phoneNumbers.add(0, number);
                        else
                            phoneNumbers.add(number);
                    }
                    cursor.moveToNext();
                }

                // The handle goes after all phone numbers and is labelled "Skype".
                String skypeHandle = getSkypeHandle(context, contact_id);
                if (skypeHandle != null)
                    phoneNumbers.add(new PhoneNumber(contact_id, skypeHandle, "Skype"));

                contact = new Contact();
                contact.setName(name);
                contact.setPhotoUri(image_uri);
                contact.setPhoneNumbers(phoneNumbers);

                PhotoCache.putContact(contact_id, contact);
            }

            cursor.close();
        }

        return contact;
    }

    public static void setDefaultCountryCode(Context context, String code) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // This is the key getDefaultCountryCode reads. apply writes to disk in the background, but
        // later reads see the new value at once.
        editor.putString("DefaultCountryCode", code);
        editor.apply();
    }

    public static String getSkypeHandle(Context context, long contact_id) {
        String skypeHandle = null;
        ContentResolver resolver = context.getContentResolver();
        // The contact id is concatenated into the selection, while the IM mimetype is passed as a
        // bound argument. Together they limit the rows to this contact's IM entries.
        Cursor cursor = resolver.query(ContactsContract.Data.CONTENT_URI, dataProjection,
                ContactsContract.Data.CONTACT_ID + " = " + contact_id + " AND " + ContactsContract.Data.MIMETYPE + " = ?",
                new String[]{ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE}, null);
        while (cursor.moveToNext()) {
            int protocol = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Im.PROTOCOL));
            // The loop stops at the first Skype entry, and null is returned when the contact has
            // none.
            if (protocol == ContactsContract.CommonDataKinds.Im.PROTOCOL_SKYPE) {
                skypeHandle = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Im.DATA));
                break;
            }
        }
        cursor.close();
        return skypeHandle;
    }

}
