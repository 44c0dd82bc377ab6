/*
 * Keeps the favourites list in memory and writes each change through to FavouritesDatabase so the
 * two stay in step. The constructor loads the list once; after that, adds, removes, moves and
 * contact-id updates change the in-memory objects and then persist the changed rows. Adds and
 * removes call notifyListeners, which also sets the dirty flag that callers read and clear with
 * isDirty and setDirty; moves and contact-id updates do neither.
 */
package com.velrario.skydialer.favourites;

import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;
import com.velrario.skydialer.SkyDialer;
import com.velrario.skydialer.model.Favourite;
import com.velrario.skydialer.model.FavouritesDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.List;

public class FavouritesManager {

    /**
     * Set only by notifyListeners and by setDirty; nothing here clears it, so it stays true until
     * a caller resets it.
     */
    private boolean dirty;
    private ArrayList<FavouritesListener> listeners = new ArrayList<>();
    /**
     * Sorted by favOrder after each move. getFavourites hands out this same list, so changes made
     * through it bypass the database and the listeners.
     */
    private List<Favourite> favourites;

    public FavouritesManager() {
        loadFavourites();
    }

    private void loadFavourites() {
        FavouritesDatabase favouritesDatabase = new FavouritesDatabase(SkyDialer.getAppContext());
        favourites = favouritesDatabase.getFavourites();
    }

    /**
     * This and the other getBy methods scan linearly and return the first match in list order, or
     * null when nothing matches.
     */
    public Favourite getById(long id) {
        for(Favourite favourite : favourites) {
            if(favourite.getId() == id) {
                return favourite;
            }
        }
        return null;
    }

    public Favourite getByContactAndNumber(long contactId, String phoneNumber) {
        for(Favourite favourite : favourites) {
            // Numbers must match exactly as strings, so the same number stored with different
            // spacing or prefix counts as a different favourite.
            if(favourite.getContactId() == contactId && favourite.getPhoneNumber().equals(phoneNumber)) {
                return favourite;
            }
        }
        return null;
    }

    public Favourite getByNumber(String phoneNumber) {
        for(Favourite favourite : favourites) {
            if(favourite.getPhoneNumber().equals(phoneNumber)) {
                return favourite;
            }
        }
        return null;
    }

    /**
     * start and end are list positions, not order values. Worked example with orders 10, 20, 30:
     * moving position 0 to 2 gives startOrder 10 and endOrder 30. The first item takes 30, and the
     * items at 20 and 30 drop to 19 and 29. After sorting, the list reads 19, 29, 30, so the moved
     * item is last. Only rows whose order changed are written, every favourite whose order equals
     * startOrder moves, and listeners are not notified.
     */
    public void moveFavourite(int start, int end) {
        long startOrder = favourites.get(start).getFavOrder();
        long endOrder = favourites.get(end).getFavOrder();
        for (Favourite favourite : favourites) {
            boolean shouldUpdateDb = true;
            long currentOrder = favourite.getFavOrder();
            if (favourite.getFavOrder() == startOrder) {
                favourite.setFavOrder(endOrder);
            } else if (startOrder < endOrder) {
                // Order has increased
                if (currentOrder > startOrder && currentOrder <= endOrder) {
                    // This element will get an lower order.
                    favourite.setFavOrder(currentOrder - 1);
                } else {
                    shouldUpdateDb = false;
                }
            } else {
                // Order has decreased
                if (currentOrder < startOrder && currentOrder >= endOrder) {
                    // This element will get a higher order.
                    favourite.setFavOrder(currentOrder + 1);
                } else {
                    shouldUpdateDb = false;
                }
            }
            if (shouldUpdateDb) {
                FavouritesDatabase db = new FavouritesDatabase(SkyDialer.getAppContext());
                db.updateFavourite(favourite);
            }
        }

        // Sorting ascending by favOrder makes list positions match the new order values, which the
        // next call's start and end positions rely on.
        Collections.sort(favourites, new Comparator<Favourite>() {
            @Override
            public int compare(Favourite a, Favourite b) {
                return (int) (a.getFavOrder() - b.getFavOrder());
            }
        });

        SkyDialer.getInstance().getTracker(SkyDialer.TrackerId.APP_TRACKER)
                .send(new HitBuilders.EventBuilder()
                .setCategory("Favourites")
                .setAction("ReArrange")
                .setLabel("Favourites ReArranged")
                .setValue(favourites.size())
                .build());
    }

    /**
     * Throws if no favourite has this id.
     */
    public void updateContactId(long favouriteId, long newContactId) {
        // Updates both the in-memory object and its database row; listeners and the dirty flag are
        // left as they are.
        Favourite favourite = getById(favouriteId);
        favourite.setContactId(newContactId);
        FavouritesDatabase db = new FavouritesDatabase(SkyDialer.getAppContext());
        db.updateFavourite(favourite);
    }

    public void addFavourite(Favourite favourite) {
        // Set before the duplicate check, so the caller's object gets a new order even when it is
        // not added.
        favourite.setFavOrder(SkyDialer.generateId());

        // Check if the contact is already in the database, if not add it.
        if (getByContactAndNumber(favourite.getContactId(), favourite.getPhoneNumber()) == null) {
            // A favourite with the same contact id and number is kept as it was; the new one is
            // appended at the end of the list only when no such match exists.
            favourites.add(favourite);
            FavouritesDatabase db = new FavouritesDatabase(SkyDialer.getAppContext());
            db.addFavourite(favourite);
        }

        // Runs even when the favourite was a duplicate, so listeners and the dirty flag fire on
        // every call.
        notifyListeners();

        SkyDialer.getInstance().getTracker(SkyDialer.TrackerId.APP_TRACKER)
                .send(new HitBuilders.EventBuilder()
                .setCategory("Favourites")
                .setAction("Add Favourite")
                .setLabel("Favourite Added")
                .setValue(favourites.size())
                .build());
    }

    public void addListener(FavouritesListener listener) {
        listeners.add(listener);
    }

    public void removeListener(FavouritesListener listener) {
        listeners.remove(listener);
    }

    public void setDirty(boolean value) {
        this.dirty = value;
    }

    public boolean isDirty() {
        return this.dirty;
    }

    public int size() {
        return favourites.size();
    }

    /**
     * The database row goes first, then the list entry. An unknown id only logs, yet listeners are
     * still notified and the event is still sent.
     */
    public void removeFavourite(long id) {
        FavouritesDatabase db = new FavouritesDatabase(SkyDialer.getAppContext());
        Favourite favourite = getById(id);
        if(favourite != null) {
            db.removeFavourite(favourite);
            favourites.remove(favourite);
        } else {
            Log.d("Remove Favourite", "Unable to remove favourite with id " + id);
        }
        notifyListeners();

        SkyDialer.getInstance().getTracker(SkyDialer.TrackerId.APP_TRACKER)
                .send(new HitBuilders.EventBuilder()
                .setCategory("Favourites")
                .setAction("Remove Favourite")
                .setLabel("Favourite Removed")
                .setValue(favourites.size())
                .build());
    }

    public void removeFavouriteByNumber(String number) {
        // Removes only the first favourite with this exact number; when none matches, nothing is
        // notified or tracked.
        Favourite favourite = getByNumber(number);
        if(favourite != null) {
            removeFavourite(favourite.getId());
        }
    }

    public Favourite getByContactId(long id) {
        for(Favourite favourite : favourites) {
            if(favourite.getContactId() == id) {
                return favourite;
            }
        }
        return null;
    }

    public class FavouritesChangedEvent extends EventObject {

        /**
         * Constructs a prototypical Event.
         *
         * @param source The object on which the Event initially occurred.
         * @throws IllegalArgumentException if source is null.
         */
        public FavouritesChangedEvent(Object source) {
            super(source);
        }
    }

    public interface FavouritesListener {
        public void onFavouritesChanged(FavouritesChangedEvent event);
    }

    protected void notifyListeners() {
        // Set before the callbacks so a listener sees isDirty as true. Listeners must not add or
        // remove listeners from inside the callback, because the for-each over the ArrayList would
        // then throw ConcurrentModificationException.
        this.dirty = true;
        for(FavouritesListener listener : listeners) {
            listener.onFavouritesChanged(new FavouritesChangedEvent(this));
        }
    }

    public List<Favourite> getFavourites() {
        return favourites;
    }
}
