package com.velrario.skydialer.model;

import java.util.ArrayList;

/**
 * Plain holder for one contact's name, photo URI and numbers; every field stays null until its
 * setter is called.
 */
public class Contact {
    private String name;
    private String photoUri;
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

    public void setPhotoUri(String photoUri) {
        this.photoUri = photoUri;
    }

    public String getPhotoUri() {
        return photoUri;
    }
}
