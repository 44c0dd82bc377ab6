/*
 * Builds home-screen call shortcuts and the context-menu actions that lead to them.
 * addContextMenuItems adds items with ids 1 to 3, and handleMenuAction maps the same ids to
 * opening the contact, creating a shortcut or removing a favourite. A shortcut is made by picking
 * a number (asking the user when the contact has several), reading the contact's name and photo,
 * and composing an icon in createShortcutIcon. A launcher install request is then broadcast, whose
 * intent opens ShortcutHandlerActivity with the number. Every outcome of createShortcut ends in a
 * success or failure dialog.
 */
package com.velrario.skydialer.favourites;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.firebase.crash.FirebaseCrash;
import com.velrario.skydialer.R;
import com.velrario.skydialer.SkyDialer;
import com.velrario.skydialer.activities.ShortcutHandlerActivity;
import com.velrario.skydialer.adapter.PhoneNumberAdapter;
import com.velrario.skydialer.model.PhoneNumber;
import com.velrario.skydialer.model.PhotoCache;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class ShortcutHelper {

    /**
     * Composes a square icon 48dp on a side: the contact photo is scaled to fit and centred, with
     * a grey translucent box in the bottom-right third holding the ic_launcher drawable. A photo
     * that cannot be decoded gives a null bitmap, so getWidth throws and createShortcut's catch
     * shows the failure dialog.
     */
    private static Bitmap createShortcutIcon(final Activity activity, final String photoUriString) throws IOException {
        Bitmap contactIcon;

        // Create an input stream from the contact icon uri
        if(photoUriString != null) {
            InputStream in = activity.getContentResolver().openInputStream(Uri.parse(photoUriString));
            contactIcon = BitmapFactory.decodeStream(in);
            in.close();
        } else {
            // With no photo URI the bitmap comes from PhotoCache called with a null argument; the
            // contactId 0 branch of createShortcut is the caller that takes this path.
            contactIcon = PhotoCache.loadBitmap(activity, null);
        }

        // Get the overlay icon
        String uriString = "android.resource://com.velrario.skydialer/drawable/ic_launcher";
        InputStream in = activity.getContentResolver().openInputStream(Uri.parse(uriString));
        Bitmap overlayIcon = BitmapFactory.decodeStream(in);
        in.close();

        // Sizes
        float factor = 1.0f;
        int sourceLength = 48;
        // Converts 48dp to pixels: on a screen with density 2.0 this is 96, giving a bevel of 32
        // and an overlay box from (64,64) to (96,96).
        int shortcutLength = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sourceLength,
                activity.getResources().getDisplayMetrics());

        // Make some rectangles to draw the bitmaps
        RectF iconSized = new RectF(0, 0, shortcutLength, shortcutLength);
        RectF contactSized = new RectF(0, 0, contactIcon.getWidth(), contactIcon.getHeight());
        int bevel = shortcutLength / 3;
        RectF overlaySized = new RectF(shortcutLength - bevel, shortcutLength - bevel, shortcutLength, shortcutLength);

        // Scaling matrices
        Matrix shortcutMatrix = new Matrix();
        // CENTER keeps the aspect ratio: a 200x100 photo on a 96-pixel icon is scaled by 0.48 to
        // 96x48 and shifted down 24 pixels, leaving empty bands at top and bottom.
        shortcutMatrix.setRectToRect(contactSized, iconSized, Matrix.ScaleToFit.CENTER);
        Matrix overlayMatrix = new Matrix();
        // Maps the whole shortcut square, not the overlay bitmap's own bounds, onto the corner
        // box, so the scale is one third and the overlay is drawn at a third of its own size,
        // offset into the corner.
        overlayMatrix.setRectToRect(iconSized, overlaySized, Matrix.ScaleToFit.CENTER);

        // Make our paint
        Paint shortcutPaint = new Paint();
        // With factor 1.0 the alpha is 255, so the overlay icon is drawn fully opaque.
        shortcutPaint.setAlpha((int) (255 * factor));
        Paint overlayRectPaint = new Paint();
        overlayRectPaint.setARGB(175, 175, 175, 175);
        Bitmap shortcutIcon = Bitmap.createBitmap(shortcutLength, shortcutLength, overlayIcon.getConfig());
        Canvas shortcutCanvas = new Canvas(shortcutIcon);

        // Let's Draw.
        shortcutCanvas.drawBitmap(contactIcon, shortcutMatrix, null);
        // Drawn after the photo and before the overlay icon, so the grey box dims the photo's
        // corner and sits behind the icon.
        shortcutCanvas.drawRect(overlaySized, overlayRectPaint);
        shortcutCanvas.drawBitmap(overlayIcon, overlayMatrix, shortcutPaint);

        // Release
        contactIcon.recycle();
        // Both source bitmaps are recycled once drawn and must not be used again; only the
        // composed bitmap is returned.
        overlayIcon.recycle();

        return shortcutIcon;
    }

    /**
     * Zero numbers shows an alert and creates nothing, one number is used directly, and more opens
     * a list for the user to choose from. A null name is passed, since createShortcut reads the
     * name from the contacts provider when the contact id is non-zero.
     */
    private static void showContactNumbers(final Activity activity, final long contactId) {
        final ArrayList<PhoneNumber> phoneNumbers = ContactUtils.getContactPhoneNumbers(activity, contactId);

        if(phoneNumbers.size() == 0) {
            // No Phone Numbers
            new AlertDialog.Builder(activity).setTitle(R.string.shortcut_not_created)
                    .setMessage(R.string.no_phone_msg)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(R.string.ok, null)
                    .setCancelable(true)
                    .show();

        } else if(phoneNumbers.size() == 1) {
            // Single Phone Number
            createShortcut(activity, contactId, phoneNumbers.get(0).getNumber(),  null);

        } else {
            // Ask user which number to use
            final Dialog dialog = new Dialog(activity);
            dialog.setContentView(R.layout.shortcut_phone_list);
            ListView listView = (ListView) dialog.findViewById(R.id.phone_number_list);
            PhoneNumberAdapter phoneNumberAdapter = new PhoneNumberAdapter(activity, phoneNumbers, PhoneNumberAdapter.ViewMode.Numbers);
            listView.setAdapter(phoneNumberAdapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Relies on each row view's tag holding the number string; the position
                    // argument is not used.
                    String number = (String) view.getTag();
                    createShortcut(activity, contactId, number, null);
                    if(dialog.isShowing()) dialog.dismiss();
                }
            });

            dialog.setCancelable(true);
            dialog.setTitle(R.string.shortcut_dialog_title);
            dialog.show();
        }
    }

    /**
     * The inner intent is what the shortcut fires: it starts ShortcutHandlerActivity with the
     * number under the "number" extra. The outer broadcast carries that intent, the name, and both
     * an icon resource and the composed bitmap, and is sent through the application context. The
     * send does not report whether a launcher accepted it.
     */
    private static void installShortcut(final Activity activity, final String contactName, final Bitmap shortcutIcon, final String number) {
        // Create the shortcut
        Intent action = new Intent(activity, ShortcutHandlerActivity.class);
        action.putExtra("number", number);
        action.setAction(Intent.ACTION_MAIN);

        Intent intent = new Intent();
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, action);
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, contactName);

        Intent.ShortcutIconResource res = Intent.ShortcutIconResource.fromContext(activity.getApplicationContext(), R.drawable.ic_launcher);
        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, res);
        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, shortcutIcon);
        intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        activity.getApplicationContext().sendBroadcast(intent);

        SkyDialer.getInstance().getTracker(SkyDialer.TrackerId.APP_TRACKER)
                .send(new HitBuilders.EventBuilder()
                .setCategory("Shortcut")
                .setAction("Shortcut Created")
                .setLabel("Shortcut Created")
                .build());
    }

    /**
     * The ids 1, 2 and 3 are the ones handleMenuAction switches on, so changing one needs the same
     * change there. Delete is added first, so it heads the menu when shown.
     */
    public static void addContextMenuItems(final ContextMenu menu, boolean showDelete) {
        if(showDelete) {
            menu.add(Menu.NONE, 3, Menu.NONE, R.string.delete_favourite);
        }
        menu.add(Menu.NONE, 1, Menu.NONE, R.string.open_contact);
        menu.add(Menu.NONE, 2, Menu.NONE, R.string.create_shortcut);
    }

    /**
     * Returns true when the item was handled as open or shortcut; delete and unknown ids return
     * false. With a null phoneNumber, the shortcut case asks the user to pick a number, while the
     * delete case matches no favourite and removes nothing.
     */
    public static boolean handleMenuAction(final Activity activity, final long contactId, final String phoneNumber, int itemId, final String contactName) {
        switch (itemId) {
            case 1:
                openContact(activity, contactId);
                return true;
            case 2:
                if(phoneNumber != null) {
                    createShortcut(activity, contactId, phoneNumber, contactName);
                } else {
                    showContactNumbers(activity, contactId);
                }
                return true;
            case 3:
                FavouritesManager favouritesManager = SkyDialer.getContactStore();
                favouritesManager.removeFavouriteByNumber(phoneNumber);
                break;
        }

        return false;
    }

    private static void openContact(final Activity context, final long contactId) {
        Intent view = new Intent(Intent.ACTION_VIEW);
        view.setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(contactId)));
        context.startActivity(view);

        SkyDialer.getInstance().getTracker(SkyDialer.TrackerId.APP_TRACKER)
                .send(new HitBuilders.EventBuilder()
                .setCategory("Shortcut")
                .setAction("Open Contact")
                .setLabel("Open Contact")
                .build());
    }

    /**
     * A contact id of 0 marks a number with no saved contact; the caller's name and the default
     * icon are used then. A known contact that has no phone rows gets no shortcut and the failure
     * dialog.
     */
    private static void createShortcut(final Activity activity, final long contactId, final String phoneNumber, final String name) {
        Cursor c = null;
        try {
            if(contactId != 0) {
                Uri phoneUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
                // Selects all phone rows of this contact; the first row supplies the display name
                // and photo URI.
                c = activity.getContentResolver().query(phoneUri, null,
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId, null, null);
                if (c.moveToFirst() && !c.isAfterLast()) {
                    String contactName = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                    String contactIconString = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_URI));

                    // If contact icon is null, use a default
                    if (contactIconString == null) {
                        contactIconString = "android.resource://com.velrario.skydialer/drawable/ic_contact_picture";
                    }

                    Bitmap shortcutIcon = createShortcutIcon(activity, contactIconString);
                    installShortcut(activity, contactName, shortcutIcon, phoneNumber);
                } else {
                    // Thrown inside the try so it reaches the catch below, which closes the cursor
                    // and shows the failure dialog.
                    throw new IllegalStateException("Contact " + contactId + " has no phone numbers");
                }
                c.close();
            } else {
                Bitmap shortcutIcon = createShortcutIcon(activity, null);
                installShortcut(activity, name, shortcutIcon, phoneNumber);
            }

            // Shown after the broadcast in both branches; it reports that the request was sent,
            // not that a launcher installed it.
            new AlertDialog.Builder(activity).setTitle(R.string.shortcut_created)
                    .setMessage(R.string.shortcut_success_message)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setPositiveButton(R.string.ok, null)
                    .show();
        } catch(Exception e) {
            // Any exception from the query, the icon composition or the broadcast lands here. The
            // cursor is closed if open, the error is sent to crash reporting and printed, and the
            // failure dialog is shown.
            if (c != null)
                c.close();
            FirebaseCrash.report(e);
            e.printStackTrace();
            new AlertDialog.Builder(activity).setTitle(R.string.shortcut_not_created)
                    .setMessage(R.string.shortcut_failed_message)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(R.string.ok, null)
                    .show();
        }
    }
}
