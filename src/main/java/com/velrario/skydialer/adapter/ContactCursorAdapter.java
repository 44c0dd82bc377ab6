/*
 * Binds rows of a contacts cursor to list items, giving each row its name with any filter match
 * highlighted, its number list (expanded or collapsed) and a photo loaded off the UI thread. Each
 * bind cancels the image task left on a recycled view, tags the view with the new contact id and
 * starts a new task. When a task finishes, it sets the bitmap only if the view's tag still equals
 * that contact id. Whether favourites auto-expand comes from a shared preference that is read at
 * construction and again on every cursor swap.
 */
package com.velrario.skydialer.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.velrario.skydialer.R;
import com.velrario.skydialer.SkyDialer;
import com.velrario.skydialer.favourites.ContactUtils;
import com.velrario.skydialer.model.PhotoCache;

public class ContactCursorAdapter extends ResourceCursorAdapter {
	private SharedPreferences prefs;
	/**
	 * Cached preference, refreshed in swapCursor, so a changed setting applies on the next data
	 * load and not on each bind.
	 */
	private boolean autoExpand;
	private Context context;
	/**
	 * Text the list is filtered by; null or empty means no highlight.
	 */
	private String filter;

	public ContactCursorAdapter(Context context) {
		// The adapter starts with no cursor, so data arrives later through swapCursor; flags 0
		// register no auto-requery or content observer.
		super(context, R.layout.contact_details_item, null, 0);
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		autoExpand = prefs.getBoolean("AutoExpandFavourites", false);
		this.context = context;
	}

    /**
     * Short-circuits: when auto-expand is off, the favourites store is never queried.
     */
    private boolean isFavourite(long contactId) {
        return autoExpand && SkyDialer.getContactStore().getByContactId(contactId) != null;
    }

	public void setFilter(String filter) {
		this.filter = filter;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		TextView nameView = (TextView) view.findViewById(R.id.contact_name);

		// Column order is assumed: 0 is the contact id, 2 the display name, 4 the photo URI.
		final long contactId = cursor.getLong(0);
        final String name = cursor.getString(2);
		final String photoUri = cursor.getString(4);

		// Locks the view so cancelling the old task, retagging the view and starting the new task
		// happen together against showImage, which locks the same view.
		synchronized (view) {
			// Cancel any image load still pending for this recycled view
			ImageLoadTask task = (ImageLoadTask) view.getTag(R.id.contact_image);

			if (task != null) {
				// Not interrupting: a load that is already running finishes, but a cancelled
				// AsyncTask delivers to onCancelled instead of onPostExecute, so its image is
				// never shown.
				task.cancel(false);
			}

			// The plain tag holds the contact id (autoboxed to Long) that showImage compares
			// against.
			view.setTag(contactId);

			ImageRequest request = new ImageRequest();
			request.view = view;
			request.contactId = contactId;
			request.photoUri = photoUri;
			
			task = new ImageLoadTask();
			view.setTag(R.id.contact_image, task);
			task.execute(request);
		}

		Spannable spannable = new SpannableString(name);

		// Highlight the part of the name matching the filter
		if (filter != null && !filter.isEmpty()) {
			// Case-insensitive search. Example: for the name "Anna Bell" and the filter "bel",
			// start is 5 and end is 8, so "Bel" is highlighted.
			int start = name.toLowerCase().indexOf(filter.toLowerCase());
			int length = filter.length();
			int end = start + length;
	
			// start is -1 when nothing matches, and end is checked against the original name
			// because lowercasing can change a string's length.
			if (start >= 0 && end <= name.length()) {
				spannable.setSpan(new BackgroundColorSpan(Color.LTGRAY), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}

		nameView.setText(spannable);

        boolean expanded = PhotoCache.isExpanded(contactId) || isFavourite(contactId);

        // Once a contact is expanded it stays set in the cache, even if the preference is
        // later turned off.
        PhotoCache.setExpanded(contactId, expanded);

		// Runs after the expanded flag is stored, so a later bind of the same contact shows the
		// same state.
		ContactUtils.bindNumberList(context, view, contactId, expanded);
	}

	@Override
	public long getItemId(int position) {
		Cursor cursor = getCursor();

		// With no cursor, every position reports id 0.
		if (cursor == null)
			return 0;

		cursor.moveToPosition(position);

		// Column 0 is the contact id, as in bindView, so SkyDialer.showContact can match rows by
		// contact id.
		return cursor.getLong(0);
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public Cursor swapCursor(Cursor cursor) {
		// Re-read here so a preference change takes effect when the list reloads.
		autoExpand = prefs.getBoolean("AutoExpandFavourites", false);

		return super.swapCursor(cursor);
	}

	class ImageRequest {
		public View view;
		public long contactId;
		public String photoUri;
	}

	class ImageResult {
		public View view;
		public long contactId;
		public Bitmap bitmap;
	}

	private class ImageLoadTask extends AsyncTask<ImageRequest, Void, ImageResult> {
		/**
		 * Runs on a worker thread. The null returned for a cancelled task goes to onCancelled, so
		 * showImage never receives it.
		 */
		protected ImageResult loadImage(ImageRequest... requests) {
			ImageRequest request = requests[0];
			View view = request.view;
			ImageResult result = new ImageResult();

			result.view = view;
			result.contactId = request.contactId;

			if (isCancelled())
				return null;

			result.bitmap = PhotoCache.loadBitmap(context, request.photoUri);

			return result;
		}

		protected void showImage(ImageResult result) {
			super.onPostExecute(result);

			View view = result.view;

			synchronized (view) {
				// Only apply the image if the view still shows the same contact
				if (view.getTag() != null && view.getTag().equals(result.contactId)) {
					// Clears the finished task so the next bind has nothing to cancel.
					view.setTag(R.id.contact_image, null);
					ImageView imageView = (ImageView) view.findViewById(R.id.contact_image);
					imageView.setImageBitmap(result.bitmap);
				}
			}
		}

		@Override
		protected ImageResult doInBackground(ImageRequest... params) {
			return loadImage(params);
		}

		@Override
		protected void onPostExecute(ImageResult imageResult) {
			showImage(imageResult);
		}
	}
}
