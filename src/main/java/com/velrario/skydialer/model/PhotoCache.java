/*
 * Holds process-wide static state: contact details by id, expanded flags per contact, and contact
 * photos scaled into a 64dp square in an LRU cache keyed by photo URI. loadBitmap returns a cached
 * photo when there is one. Otherwise it reads the photo through MediaStore, scales it and caches
 * it, and it falls back to the themed default image when the read fails. ContactListFragment flips
 * the expanded flags on tap and clears the contacts when the provider changes.
 */
package com.velrario.skydialer.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.util.LruCache;
import android.util.TypedValue;

import com.velrario.skydialer.R;
import com.velrario.skydialer.SkyDialer;

import java.io.IOException;
import java.util.Dictionary;
import java.util.Hashtable;

/**
 * Process-wide static store of contacts, expanded flags and scaled contact photos, shared by
 * every caller.
 */
public class PhotoCache {
    private static Dictionary<Long, Boolean> expandedFlags;
    private static Hashtable<Long, Contact> contacts = new Hashtable<>();
    private static Bitmap defaultImage;
    private static LruCache<String, Bitmap> bitmapCache;

    static {
        // Get the Max available memory
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        // Use 1/8th of the available memory for this memory cache.
        final int cacheSize = maxMemory / 8;
        // sizeOf reports kilobytes to match a capacity given in kilobytes. With a 256 MB heap the
        // cap is 262144 / 8 = 32768 KB, and a 192x192 photo (64dp at density 3) at four bytes per
        // pixel costs 147456 / 1024 = 144 KB.
        bitmapCache = new LruCache(cacheSize) {
            protected int sizeInKb(String k, Bitmap v) {
                return v.getByteCount() / 1024;
            }

            @Override
            protected int sizeOf(Object k, Object v) {
                return sizeInKb((String) k, (Bitmap) v);
            }
        };
    }

    private static Bitmap loadDefaultBitmap(Context context)
    {
        // Resolved once, from the theme of the first context passed in; resetDefaultImage clears
        // it so the next call resolves it again.
        if(defaultImage==null) {
            TypedValue typedValue = new TypedValue();
            context.getTheme().resolveAttribute(R.attr.contact_default_image, typedValue, true);
            defaultImage = BitmapFactory.decodeResource(context.getResources(), typedValue.resourceId);
        }
        return defaultImage;
    }

    /**
     * A null URI, or an IOException while reading, yields the default image. A cache hit is
     * returned as is, and a miss is read and scaled once, then cached under its URI.
     */
    public static Bitmap loadBitmap(Context context, String photoUri) {
        Bitmap src = null;
        Bitmap scaledBitmap = null;

        if (photoUri != null) {
            try {

                src = bitmapCache.get(photoUri);

                if (src == null) {
                    int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64, SkyDialer.getAppContext().getResources().getDisplayMetrics());
                    RectF rect = new RectF(0, 0, size, size);

                    src = MediaStore.Images.Media.getBitmap(SkyDialer.getAppContext().getContentResolver(), Uri.parse(photoUri));
                    // Data that does not decode gives null; it falls back like a failed read.
                    if (src == null)
                        throw new IOException("Cannot decode image " + photoUri);
                    Matrix m = new Matrix();
                    // CENTER scales uniformly to fit inside the square. With size 192, a 400x300
                    // photo scales by 0.48 to 192x144.
                    m.setRectToRect(new RectF(0, 0, src.getWidth(), src.getHeight()), rect, Matrix.ScaleToFit.CENTER);

                    scaledBitmap = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), m, true);
                    // createBitmap can return the source itself when nothing changes, and
                    // recycling is skipped then so the bitmap that gets cached stays usable.
                    if (scaledBitmap != src)
                        src.recycle();

                    bitmapCache.put(photoUri, scaledBitmap);
                } else
                    scaledBitmap = src;
            } catch (IOException e) {
                // The failure is only logged; scaledBitmap stays null, so the default image is
                // returned below.
                Log.e("SkyDialer", "Error while opening image "+photoUri);
            }
        }

        if (scaledBitmap == null)
            scaledBitmap = loadDefaultBitmap(context);

        return scaledBitmap;
    }

    public static Contact getContact(Long contactId) {
        return contacts.get(contactId);
    }

    public static void clearContacts() {
        contacts.clear();
    }

    /**
     * The flag map is created on first write; isExpanded treats a missing map or key as false.
     */
    public static void setExpanded(long contactId, boolean expanded) {
        if(expandedFlags==null)
            expandedFlags = new Hashtable<>();

        expandedFlags.put(contactId, expanded);
    }

    /**
     * Hashtable rejects a null key or value with a NullPointerException.
     */
    public static void putContact(Long contactId, Contact contact) {
        contacts.put(contactId, contact);
    }

    public static boolean isExpanded(long contactId) {
        boolean isExpanded = false;
        if(expandedFlags!=null) {
            Boolean val = expandedFlags.get(contactId);
            // A missing key gives null, which counts as collapsed.
            if(val!=null && val==true)
                isExpanded = true;
        }
        return isExpanded;
    }

    public static void resetDefaultImage() {
        defaultImage = null;
    }
}
