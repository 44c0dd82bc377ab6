package com.velrario.skydialer.model;

import java.util.ArrayList;

/**
 * Plain holder for one contact's name, lookup key and numbers; every field stays null until its
 * setter is called.
 */
public class Contact {
    private String name;
    private String lookupKey;
    private ArrayList<PhoneNumber> phoneNumbers;

    /**
     * Returns the stored list itself, so changes made by callers show up here.
     */
    public ArrayList<PhoneNumber> getPhoneNumbers() {
        return phoneNumbers;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPhoneNumbers(ArrayList<PhoneNumber> phoneNumbers) {
        this.phoneNumbers = phoneNumbers;
    }

    public String getName() {
        return name;
    }

    public void setLookupKey(String lookupKey) {
        this.lookupKey = lookupKey;
    }

    public String getLookupKey() {
        return lookupKey;
    }
}
