/*
 * Stores a customer's id, primary flag, name, email and phone numbers as a Realm object. Each of
 * the nine fields is reached only through its realmGet$/realmSet$ pair from the proxy interface.
 * On a managed object, Realm's proxy subclass overrides these to read and write the database, so
 * the fields themselves hold values only while the object is unmanaged.
 */
package com.tordania.solarsalestracker.RealmModels;

import io.realm.CustomerRealmProxyInterface;
import io.realm.RealmObject;

/**
 * Persisted customer of a lead, kept in Lead's customers list.
 */
public class Customer extends RealmObject implements CustomerRealmProxyInterface {
    private boolean isPrimary;
    private int customerId;
    private String firstName;
    private String lastName;
    private String email;
    /**
     * Phone numbers and the extension are strings, so leading zeros and punctuation are kept as
     * given.
     */
    private String homePhone;
    private String cellPhone;
    private String workPhone;
    private String workExt;

    /**
     * Realm needs the public no-argument constructor to create instances when reading.
     */
    public Customer() {
    }

    public boolean realmGet$isPrimary() {
        return isPrimary;
    }
    public void realmSet$isPrimary(boolean value) {
        this.isPrimary = value;
    }
    public int realmGet$customerId() {
        return customerId;
    }
    public void realmSet$customerId(int value) {
        this.customerId = value;
    }
    public String realmGet$firstName() {
        return firstName;
    }
    public void realmSet$firstName(String value) {
        this.firstName = value;
    }
    public String realmGet$lastName() {
        return lastName;
    }
    public void realmSet$lastName(String value) {
        this.lastName = value;
    }
    public String realmGet$email() {
        return email;
    }
    public void realmSet$email(String value) {
        this.email = value;
    }
    public String realmGet$homePhone() {
        return homePhone;
    }
    public void realmSet$homePhone(String value) {
        this.homePhone = value;
    }
    public String realmGet$cellPhone() {
        return cellPhone;
    }
    public void realmSet$cellPhone(String value) {
        this.cellPhone = value;
    }
    public String realmGet$workPhone() {
        return workPhone;
    }
    public void realmSet$workPhone(String value) {
        this.workPhone = value;
    }
    public String realmGet$workExt() {
        return workExt;
    }
    public void realmSet$workExt(String value) {
        this.workExt = value;
    }
}
