/*
 * Declares Realm's get/set pairs for a CustomField, the element type of Lead's customFields list:
 * an int id plus a String name and a String value, so each record pairs a name with its text.
 */
package io.realm;

public interface CustomFieldRealmProxyInterface {
    public int realmGet$id();
    public void realmSet$id(int value);
    public String realmGet$name();
    public void realmSet$name(String value);
    public String realmGet$value();
    public void realmSet$value(String value);
}
