package com.quanevel.mobrookfone.data;

import android.graphics.Bitmap;

/**
 * Plain holder. starred can be set but has no getter here.
 */
public class Contact {
    private String name;
    private String number;
    private String contactId;
    private Bitmap photo;
    private String phoneLabel;
    private int starred;

    public String getName() {
        return name;
    }

    public void setStarred(int starred) {
        this.starred = starred;
    }

    public void setPhoto(Bitmap photo) {
        this.photo = photo;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getContactId() {

        return contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public Bitmap getPhoto() {
        return photo;
    }

    public void setPhoneLabel(String phoneLabel) {
        this.phoneLabel = phoneLabel;
    }

    /**
     * Prints only name and number, under the keys phname and phnumber. contactId, phoneLabel, photo
     * and starred are left out.
     */
    @Override
    public String toString() {
        return "ContactsPojo{" +
                "phname='" + name + '\'' +
                ", phnumber='" + number + '}';
    }

    public String getPhoneLabel() {
        return phoneLabel;
    }

}
