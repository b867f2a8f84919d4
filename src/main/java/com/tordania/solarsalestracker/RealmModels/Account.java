/*
 * Realm model of an account's phone, address, admin user, logo file name and active flag. The
 * primary key is set to 0 by the constructor, and the class has no setter for it. accountId is a
 * separate field that callers set, and it is not the key. All other members are plain getters and
 * setters with no checks, so null strings and any int values are stored as given.
 */
package com.tordania.solarsalestracker.RealmModels;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class Account extends RealmObject {
    /**
     * Realm keeps one row per primary-key value; every object made with this constructor carries
     * 0.
     */
    @PrimaryKey
    private int key;

    private int accountId;
    private String phone;
    /**
     * Held as an int, not text.
     */
    private int zip;
    private int adminUserId;
    private String name;
    private String addressLine1;
    private String addressLine2;
    private String city;
    private String state;
    private String logoFileName;
    private boolean active;

    public Account() {
        this.key = 0;
    }

    public int getKey() {
        return key;
    }
    public int getAccountId() {
        return accountId;
    }
    public void setAccountId(int accountId) {
        this.accountId = accountId;
    }
    public String getPhone() {
        return phone;
    }
    public void setPhone(String phone) {
        this.phone = phone;
    }
    public int getZip() {
        return zip;
    }
    public void setZip(int zip) {
        this.zip = zip;
    }
    public int getAdminUserId() {
        return adminUserId;
    }
    public void setAdminUserId(int adminUserId) {
        this.adminUserId = adminUserId;
    }
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public String getAddressLine1() {
        return addressLine1;
    }
    public void setAddressLine1(String addressLine1) {
        this.addressLine1 = addressLine1;
    }
    public String getAddressLine2() {
        return addressLine2;
    }
    public void setAddressLine2(String addressLine2) {
        this.addressLine2 = addressLine2;
    }
    public String getCity() {
        return city;
    }
    public void setCity(String city) {
        this.city = city;
    }
    public String getState() {
        return state;
    }
    public void setState(String state) {
        this.state = state;
    }
    public String getLogoFileName() {
        return logoFileName;
    }
    public void setLogoFileName(String logoFileName) {
        this.logoFileName = logoFileName;
    }
    public boolean isActive() {
        return active;
    }
    public void setActive(boolean active) {
        this.active = active;
    }
}
