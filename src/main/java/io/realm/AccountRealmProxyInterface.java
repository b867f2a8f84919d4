/*
 * Declares the get/set pairs that Realm uses to read and write each of the twelve stored Account
 * fields. Each getter's return type matches its setter's parameter, so each pair maps to one
 * column.
 */
package io.realm;

public interface AccountRealmProxyInterface {
    public int realmGet$key();
    public void realmSet$key(int value);
    public int realmGet$adminUserId();
    public void realmSet$adminUserId(int value);
    public int realmGet$accountId();
    public void realmSet$accountId(int value);
    public int realmGet$zip();
    public void realmSet$zip(int value);
    public String realmGet$name();
    public void realmSet$name(String value);
    public String realmGet$addressLine1();
    public void realmSet$addressLine1(String value);
    public String realmGet$addressLine2();
    public void realmSet$addressLine2(String value);
    public String realmGet$city();
    public void realmSet$city(String value);
    public String realmGet$state();
    public void realmSet$state(String value);
    public String realmGet$phone();
    public void realmSet$phone(String value);
    /**
     * active is a primitive boolean, so unlike the String accessors here it can never return null.
     */
    public boolean realmGet$active();
    public void realmSet$active(boolean value);
    public String realmGet$logoFileName();
    public void realmSet$logoFileName(String value);
}
