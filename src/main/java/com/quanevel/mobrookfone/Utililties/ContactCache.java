package com.quanevel.mobrookfone.Utililties;

import com.quanevel.mobrookfone.data.UserProfile;

import java.util.List;

/**
 * Process-wide holder of the most recently loaded call log entries.
 */
public class ContactCache {

    private static final ContactCache instance = new ContactCache();

    private List<UserProfile> contacts;

    public static ContactCache getInstance() {
        return instance;
    }

    public void setContacts(List<UserProfile> contacts) {
        this.contacts = contacts;
    }
}
