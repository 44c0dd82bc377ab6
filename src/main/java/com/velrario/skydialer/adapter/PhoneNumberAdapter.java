/*
 * Lists one contact's phone numbers, each with a label, the number, a call button and a favourite
 * star. Outside Numbers mode, the star shows whether the store holds a favourite for that contact
 * and number, and tapping it adds or removes the favourite and swaps the icon. In Numbers mode
 * both buttons are hidden and no context menu is registered for the row. Row ids come from a map
 * of each number to its position in the list passed to the constructor.
 */
package com.velrario.skydialer.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.velrario.skydialer.R;
import com.velrario.skydialer.SkyDialer;
import com.velrario.skydialer.favourites.ContactUtils;
import com.velrario.skydialer.favourites.SkypeCallTask;
import com.velrario.skydialer.model.Favourite;
import com.velrario.skydialer.model.PhoneNumber;

import java.util.HashMap;
import java.util.List;

public class PhoneNumberAdapter extends ArrayAdapter<PhoneNumber> {
	private final Context context;
	/**
	 * Maps each number to its index in the constructor's list; if two entries are equal under
	 * PhoneNumber's equals, the later index replaces the earlier one.
	 */
	private final HashMap<PhoneNumber, Integer> favouriteIndex;
    private final ViewMode mode;

	public PhoneNumberAdapter(Context context, List<PhoneNumber> phoneNumbers, ViewMode mode) {
		super(context, android.R.layout.simple_list_item_1, phoneNumbers);

		favouriteIndex = new HashMap<PhoneNumber, Integer>();
		this.context = context;
        this.mode = mode;

		for (int index = 0; index < phoneNumbers.size(); index++) {
			favouriteIndex.put(phoneNumbers.get(index), index);
		}
	}

    public enum ViewMode {Contacts, Numbers}

	@Override
	public long getItemId(int position) {
		PhoneNumber phoneNumber = getItem(position);

		// The id is the number's position in the original list, so it stays the same even if the
		// adapter's list is reordered later.
		return favouriteIndex.get(phoneNumber);
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;

		if (v == null) {
			LayoutInflater li = LayoutInflater.from(getContext());
			v = li.inflate(R.layout.phone_number_item, null);
		}

        // Registered on every bind; the cast requires context to be an Activity.
        if (mode != ViewMode.Numbers) {
            ((Activity) context).registerForContextMenu(v);
        }

		PhoneNumber phoneNumber = getItem(position);
	
		if (phoneNumber != null) {
			TextView labelView = (TextView) v.findViewById(R.id.phone_label);
			TextView numberView = (TextView) v.findViewById(R.id.phone_number);
			ImageButton callButton = (ImageButton) v.findViewById(R.id.call_button);
			final ImageButton favouriteButton = (ImageButton) v.findViewById(R.id.favorite_button);

            // In Numbers mode the star is neither looked up nor tagged.
            if (mode == ViewMode.Numbers) {
                callButton.setVisibility(View.GONE);
                favouriteButton.setVisibility(View.GONE);
            } else {
                Favourite favourite = SkyDialer.getContactStore().getByContactAndNumber(phoneNumber.getContactId(), phoneNumber.getNumber());

                if (favourite != null) {
                    favouriteButton.setImageResource(ContactUtils.resolveThemeAttribute(context, R.attr.star_on_image));
                    // The plain tag holds the favourite id when the number is starred and null
                    // when it is not; the click listener uses it to choose between remove and add.
                    favouriteButton.setTag(favourite.getId());
                } else {
                    favouriteButton.setImageResource(ContactUtils.resolveThemeAttribute(context, R.attr.star_off_image));
                    favouriteButton.setTag(null);
                }

                // The contact id and number are kept on the button so the listener can build a new
                // Favourite without the row's data.
                favouriteButton.setTag(R.id.contact_name, phoneNumber.getContactId());
                favouriteButton.setTag(R.id.phone_number, phoneNumber.getNumber());
            }

            favouriteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Object data = v.getTag();

                    // If the contact is currently favourited by the user...
                    if (data != null) {
                        // Disable the favourite
                        v.setTag(null);
                        // The tag holds a Long, set either at bind time or by the add branch
                        // below.
                        SkyDialer.getContactStore().removeFavourite((Long) data);

                        favouriteButton.setImageResource(ContactUtils.resolveThemeAttribute(context, R.attr.star_off_image));
                    // Otherwise
                    } else {
                        long contactId = (Long) v.getTag(R.id.contact_name);
                        String phoneNumber = (String) v.getTag(R.id.phone_number);
                        Favourite favourite = new Favourite(contactId, phoneNumber, null);

                        SkyDialer.getContactStore().addFavourite(favourite);
                        // Tagging the button with the new favourite's id makes the next tap take
                        // the remove branch.
                        v.setTag(favourite.getId());

                        favouriteButton.setImageResource(ContactUtils.resolveThemeAttribute(context, R.attr.star_on_image));
                    }
                }
            });

			callButton.setTag(phoneNumber.getNumber());
			v.setTag(phoneNumber.getNumber());

			callButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String phoneNumber = (String) v.getTag();

					// The number comes from the button's tag, set just above for the row's current
					// number.
					new SkypeCallTask(context, phoneNumber, false).execute();

                    SkyDialer.getInstance().getTracker(SkyDialer.TrackerId.APP_TRACKER).send(
                            new HitBuilders.EventBuilder()
                                    .setCategory("Call")
                                    .setAction("Call Contact")
                                    .setLabel("Call Contact")
                                    .build()
                    );
				}
			});
	
			labelView.setText(phoneNumber.getLabel());
			numberView.setText(phoneNumber.getNumber());
	
			// Reset for a non-primary number, so a recycled view does not keep the bold typeface.
			if (phoneNumber.isPrimary()) {
				numberView.setTypeface(null, Typeface.BOLD);
			} else {
				numberView.setTypeface(null, Typeface.NORMAL);
			}
		}
	
		return v;
	}
}
