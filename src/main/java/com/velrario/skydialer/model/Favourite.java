/*
 * Serializable record of one favourite as stored in the favourites table: its row id, the contact
 * id, the phone number, the contact name and favOrder, the key that sorts favourites. The
 * three-argument constructor leaves id and favOrder at 0. FavouritesDatabase.addFavourite sets the
 * id from the inserted row, and getFavourites fills every field from a row.
 */
package com.velrario.skydialer.model;

import java.io.Serializable;

public class Favourite implements Serializable {

    private long id;
    private long contactId;
    private String phoneNumber;
    private String contactName;
    private long favOrder;

    public Favourite()
    {
    }

    public Favourite(long contactId, String phoneNumber, String contactName) {
        this.contactId = contactId;
        this.phoneNumber = phoneNumber;
        this.contactName = contactName;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public long getFavOrder() {
        return favOrder;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public void setFavOrder(long favOrder) {
        this.favOrder = favOrder;
    }

    public long getContactId() {
        return contactId;
    }

    public void setContactId(long contactId) {
        this.contactId = contactId;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getContactName() {
        return contactName;
    }
}
