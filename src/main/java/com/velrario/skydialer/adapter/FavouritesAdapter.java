/*
 * Shows the stored favourites as list rows, each with its number, a call button and a drag handle
 * that appears only when the fragment allows dragging. For a favourite linked to a contact, a
 * background task loads the contact, falls back to a lookup by number when the stored id finds
 * nothing, and writes any newly found id back to the store; the UI step then fills in the name,
 * label and photo. A favourite whose number is no longer among its contact's numbers is removed
 * from the store. An unlinked favourite shows its stored name and the image PhotoCache returns for
 * no URI, both set straight away.
 */
package com.velrario.skydialer.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.velrario.skydialer.R;
import com.velrario.skydialer.SkyDialer;
import com.velrario.skydialer.favourites.ContactUtils;
import com.velrario.skydialer.favourites.SkypeCallTask;
import com.velrario.skydialer.feedback.FavouritesFragment;
import com.velrario.skydialer.model.Contact;
import com.velrario.skydialer.model.Favourite;
import com.velrario.skydialer.model.PhoneNumber;
import com.velrario.skydialer.model.PhotoCache;

import java.util.List;

public class FavouritesAdapter extends BaseAdapter {
	private final Context context;
    private final FavouritesFragment fragment;
	/**
	 * Obtained once in the constructor; getCount, getItemId and getView all read it by position.
	 */
	private final List<Favourite> favourites;

	public FavouritesAdapter(Context context, FavouritesFragment fragment) {
		this.context = context;

		favourites = SkyDialer.getContactStore().getFavourites();
        this.fragment = fragment;
	}

    public Favourite getFavourite(int position) {
        return favourites.get(position);
    }

	@Override
	public int getCount() {
		return favourites.size();
	}

	@Override
	public Object getItem(int position) {
		return getFavourite(position);
	}

	@Override
	public long getItemId(int position) {
		// Item ids are favourite ids, not contact ids, so one contact with two favourite numbers
		// gives two distinct ids.
		return favourites.get(position).getId();
	}

    class FavouriteViewResult {
        public View view;
        public long contactId;
        public String name;
        public String phoneLabel;
        public Bitmap photo;
        public long favouriteId;
        public boolean matched;
    }

    class FavouriteRequest {
        public View view;
        public long contactId;
        public String phoneNumber;
        public long favouriteId;
    }

    private class FavouriteLoadTask extends AsyncTask<FavouriteRequest, Void, FavouriteViewResult> {
		/**
		 * Runs on a worker thread. Example: stored contact 12 no longer exists,
		 * findContactIdByNumber returns 30 and contact 30 loads, so the store is updated to 30 and
		 * result.contactId is 30.
		 */
		protected FavouriteViewResult loadFavourite(FavouriteRequest... requests) {
            FavouriteRequest request = requests[0];
            FavouriteViewResult result = new FavouriteViewResult();

            result.view = request.view;
            result.favouriteId = request.favouriteId;

            long contactId = request.contactId;
            Contact contact = ContactUtils.loadContactGroup(context, contactId);

            // The stored contact ID may be stale; look the contact up by its number instead
            if (contact == null) {
                contactId = ContactUtils.findContactIdByNumber(context, request.phoneNumber);
                contact = ContactUtils.loadContactGroup(context, contactId);

                if (contact == null) {
                    // Returned with only the view and favourite id set; showFavourite then sets
                    // null text and image, and matched stays false, so the favourite is removed.
                    return result;
                } else {
                    // Writing the found id back lets later loads reach the contact directly.
                    SkyDialer.getContactStore()
                            .updateContactId(request.favouriteId, contactId);
                }
            }

            String photoUri = contact.getPhotoUri();
            String label = "";
            boolean matched = false;

            for (PhoneNumber phone : contact.getPhoneNumbers()) {
                // Numbers are compared as exact strings, so a copy of the same number formatted
                // differently leaves matched false.
                if (request.phoneNumber.equals(phone.getNumber())) {
                    label = phone.getLabel();
                    matched = true;
                    break;
                }
            }

            // Checked after the contact lookup but before the photo load; a cancelled task's
            // result goes to onCancelled, so showFavourite is not called.
            if (isCancelled())
                return null;

            result.contactId = contactId;
            result.name = contact.getName();
            result.phoneLabel = label;
            result.photo = PhotoCache.loadBitmap(context, photoUri);
            result.matched = matched;

			return result;
		}

		protected void showFavourite(FavouriteViewResult result) {
			// Runs on the UI thread and clears the task tag so the next getView has nothing to
			// cancel.
			super.onPostExecute(result);

            View view = result.view;

			synchronized (view) {
                view.setTag(R.id.contact_image, null);
                TextView nameView = (TextView) view.findViewById(R.id.contact_name);
                ImageView imageView = (ImageView) view.findViewById(R.id.contact_image);
                TextView phoneLabelView = (TextView) view.findViewById(R.id.phone_label);

                nameView.setText(result.name);
                phoneLabelView.setText(result.phoneLabel);
                imageView.setImageBitmap(result.photo);
			}

            // The favourite's number no longer belongs to the contact
            if (!result.matched) {
                // Runs after the row is filled. It is also reached when no contact was found at
                // all, because matched defaults to false.
                SkyDialer.getContactStore().removeFavourite(result.favouriteId);
            }
		}

		@Override
		protected FavouriteViewResult doInBackground(FavouriteRequest... params) {
			return loadFavourite(params);
		}

		@Override
		protected void onPostExecute(FavouriteViewResult vr) {
			showFavourite(vr);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;

		if (v == null) {
			v = LayoutInflater.from(context).inflate(R.layout.favourite_details_item, null);
		}

		TextView numberView = (TextView) v.findViewById(R.id.phone_number);
		ImageButton callButton = (ImageButton) v.findViewById(R.id.call_button);
		ImageView handle = (ImageView) v.findViewById(R.id.drag_handle);

        Favourite favourite = getFavourite(position);

		String phoneNumber = favourite.getPhoneNumber();
		long contactId = favourite.getContactId();
        long favouriteId = favourite.getId();
        String contactName = favourite.getContactName();

		numberView.setText(phoneNumber);

		// Locks the view as showFavourite does, so cancelling the old task and tagging the new one
		// cannot interleave with a result being applied.
		synchronized (v) {
			FavouriteLoadTask task = (FavouriteLoadTask) v.getTag(R.id.contact_image);

			if (task != null) {
				task.cancel(false);
			}

			// The plain tag holds the contact id and the phone_number tag holds the number.
			v.setTag(contactId);
			v.setTag(R.id.phone_number, phoneNumber);
	
			// Contact id 0 means the favourite has no linked contact, so no background load is
			// started.
			if (contactId != 0) {
				FavouriteRequest request = new FavouriteRequest();
				request.view = v;
				request.contactId = contactId;
				request.phoneNumber = phoneNumber;
                request.favouriteId = favouriteId;

				task = new FavouriteLoadTask();
	
				v.setTag(R.id.contact_image, task);
				task.execute(request);
			} else {
                // No linked contact: show the stored name and the default image
                v.setTag(R.id.contact_image, null);
                v.setTag(R.id.contact_name, contactName);
                TextView nameView = (TextView) v.findViewById(R.id.contact_name);
                ImageView imageView = (ImageView) v.findViewById(R.id.contact_image);
                TextView phoneLabelView = (TextView) v.findViewById(R.id.phone_label);
                nameView.setText(contactName);
                phoneLabelView.setText("");
                // Passing null asks the photo cache for its image with no photo URI.
                imageView.setImageBitmap(PhotoCache.loadBitmap(context, null));
			}
		}

		// The number travels on the button's tag, so the listener reads the value for the row the
		// button is bound to now.
		callButton.setTag(phoneNumber);
		callButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String phoneNumber = (String) v.getTag();

				new SkypeCallTask(context, phoneNumber, false).execute();

                // The event is sent right after the call task starts, whatever the outcome of the
                // call.
                SkyDialer.getInstance().getTracker(SkyDialer.TrackerId.APP_TRACKER).send(
                        new HitBuilders.EventBuilder()
                                .setCategory("Call")
                                .setAction("Call Favourite")
                                .setLabel("Call Favourite")
                                .build()
                );
			}
		});

        // Set on every bind so a recycled row picks up the current drag state.
        if (fragment.isDragEnabled()) {
            handle.setVisibility(View.VISIBLE);
        } else {
            handle.setVisibility(View.GONE);
        }

		return v;
	}

	@Override
	public boolean hasStableIds() {
		// Holds because getItemId returns favourite ids.
		return true;
	}
}
