package com.quanevel.mobrookfone.data;

import android.graphics.Bitmap;

import java.io.Serializable;

/**
 * Plain Serializable holder. With no serialVersionUID declared, the stream ID derives from the
 * class shape, so adding or removing fields stops older serialized copies from reading back.
 */
public class UserProfile implements Serializable {
    private String avatarUrl;
    private String name;
    private String email;
    private String address;
    private String phone;
    private boolean active;
    /**
     * Timestamps are stored as raw longs. The setters neither convert them nor check their order.
     */
    private long lastSeen;
    private long createdAt;
    private long updatedAt;
    private boolean verified;
    private boolean premium;
    private int level;
    /**
     * photo and premium can be set but have no getter here.
     */
    private Bitmap photo;
    /**
     * setCount stores any int, with no link to other fields.
     */
    private int count;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public void setPhoto(Bitmap photo) {

        this.photo = photo;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setLastSeen(long lastSeen) {
        this.lastSeen = lastSeen;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setPremium(boolean premium) {
        this.premium = premium;
    }

    public String getName() {
        return name;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public long getLastSeen() {

        return lastSeen;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public long getUpdatedAt() {

        return updatedAt;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public String getAddress() {
        return address;
    }

    public int getLevel() {
        return level;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public boolean isVerified() {

        return verified;
    }

    public String getEmail() {
        return email;
    }

    public boolean isActive() {
        return active;
    }
}
