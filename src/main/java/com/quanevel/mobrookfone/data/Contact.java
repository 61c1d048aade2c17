package com.quanevel.mobrookfone.data;

import android.graphics.Bitmap;

/**
 * Plain holder. type can be set but has no getter here.
 */
public class Contact {
    private String name;
    private String number;
    private String label;
    private Bitmap photo;
    private String email;
    private int type;

    public String getName() {
        return name;
    }

    public void setType(int type) {
        this.type = type;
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

    public String getLabel() {

        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public Bitmap getPhoto() {
        return photo;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * Prints only name and number, under the keys phname and phnumber. label, email, photo and
     * type are left out.
     */
    @Override
    public String toString() {
        return "ContactsPojo{" +
                "phname='" + name + '\'' +
                ", phnumber='" + number + '}';
    }

    public String getEmail() {
        return email;
    }

}
