/*
 * Holds one dialable entry for a contact, built either from a row of the contacts Phone data
 * cursor or from a Skype id with a label the caller supplies. The cursor constructor reads the
 * current row by column name and resolves the label, so the cursor must be positioned on a row and
 * include NUMBER, TYPE, LABEL, IS_PRIMARY and CONTACT_ID. toString joins the number and the label
 * with one space.
 */
package com.velrario.skydialer.model;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

public class PhoneNumber {
    public static enum NumberType {
        Phone,
        Skype
    }

    private String number;
    private String label;
    private boolean primary;
    private long contactId;
    private int typeCode;
    private NumberType type;

    public PhoneNumber(Cursor phone, Context c) {
        this.number = phone.getString(phone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
        this.typeCode = phone.getInt(phone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));

        // The custom type's text sits in the LABEL column rather than a built-in label.
        if (this.typeCode == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM)
            this.label = phone.getString(phone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));
        else
            this.label = (String) ContactsContract.CommonDataKinds.Phone.getTypeLabel(c.getResources(), this.typeCode, "");

        // Only a stored value of 1 counts as primary.
        this.primary = phone.getInt(phone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.IS_PRIMARY)) == 1;
        this.contactId = phone.getLong(phone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
        this.type = NumberType.Phone;
    }

    /**
     * For Skype entries the id goes in number; primary and typeCode stay at their defaults.
     */
    public PhoneNumber(long contactId, String skypeId, String label) {
        this.contactId = contactId;
        this.number = skypeId;
        this.label = label;
        this.type = NumberType.Skype;
    }

    public String getNumber() {
        return number;
    }

    public String getLabel() {
        return label;
    }

    public boolean isPrimary() {
        return primary;
    }

    public long getContactId()
    {
        return contactId;
    }

    @Override
    public String toString() {
        return number + " " + label;
    }
}
