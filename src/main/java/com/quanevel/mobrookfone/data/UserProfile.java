/*
 * Holds the fields of one call-log entry, filled by setters from outside; no method derives one
 * field from another. Display flags such as firstOfDay, groupCount and selected sit beside the raw
 * call data and change only when their setters are called.
 */
package com.quanevel.mobrookfone.data;

import android.graphics.Bitmap;

import java.io.Serializable;

/**
 * One call_logs row, as a plain Serializable holder. With no serialVersionUID declared, the stream
 * ID derives from the class shape, so adding or removing fields stops older serialized copies from
 * reading back.
 */
public class UserProfile implements Serializable {
    /**
     * date is a String kept apart from timestamp; setting one does not update the other, so
     * callers must set both to keep them in step.
     */
    private String date;
    private String number;
    /**
     * numberWithZeros is stored independently of number; nothing here builds it from number.
     */
    private String numberWithZeros;
    private String username;
    private String contactId;
    /**
     * selected and firstOfDay default to false, and groupCount and the longs to 0, until set.
     */
    private boolean selected;
    private long timestamp;
    private long id;
    private long callDuration;
    private boolean firstOfDay;
    private boolean incoming;
    /**
     * groupCount is any int the caller passes; zero or negatives are stored as given.
     */
    private int groupCount;
    /**
     * photo and incoming can be set but have no getter here.
     */
    private Bitmap photo;
    /**
     * setCallType stores any int, with no link to other fields.
     */
    private int callType;

    public int getCallType() {
        return callType;
    }

    public void setCallType(int callType) {
        this.callType = callType;
    }

    /**
     * id is a plain long with no uniqueness check; two entries can share one.
     */
    public void setId(long id) {
        this.id = id;
    }

    public void setPhoto(Bitmap photo) {

        this.photo = photo;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setFirstOfDay(boolean firstOfDay) {
        this.firstOfDay = firstOfDay;
    }

    public long getId() {
        return id;
    }

    public void setGroupCount(int groupCount) {
        this.groupCount = groupCount;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public void setIncoming(boolean incoming) {
        this.incoming = incoming;
    }

    public String getNumber() {
        return number;
    }

    public void setCallDuration(long callDuration) {
        this.callDuration = callDuration;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Returns the raw long exactly as set; no time unit or zone is applied here.
     */
    public long getTimestamp() {

        return timestamp;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public long getCallDuration() {

        return callDuration;
    }

    public void setNumberWithZeros(String numberWithZeros) {
        this.numberWithZeros = numberWithZeros;
    }

    public String getContactId() {
        return contactId;
    }

    public String getUsername() {
        return username;
    }

    public int getGroupCount() {
        return groupCount;
    }

    public String getDate() {
        return date;
    }

    public boolean isFirstOfDay() {

        return firstOfDay;
    }

    public String getNumberWithZeros() {
        return numberWithZeros;
    }

    public boolean isSelected() {
        return selected;
    }
}
