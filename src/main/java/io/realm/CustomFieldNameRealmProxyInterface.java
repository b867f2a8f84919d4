/*
 * Declares Realm's get/set pairs for a CustomFieldName record's int id and String name.
 */
package io.realm;

public interface CustomFieldNameRealmProxyInterface {
    public int realmGet$id();
    public void realmSet$id(int value);
    public String realmGet$name();
    public void realmSet$name(String value);
}
