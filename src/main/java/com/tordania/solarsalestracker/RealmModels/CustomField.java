package com.tordania.solarsalestracker.RealmModels;

import io.realm.CustomFieldRealmProxyInterface;
import io.realm.RealmObject;

/**
 * Persisted custom field of a lead (an account-defined name and its value), kept in Lead's
 * customFields list.
 */
public class CustomField extends RealmObject implements CustomFieldRealmProxyInterface {
    /**
     * Each field is accessed through its realmGet$/realmSet$ pair from
     * CustomFieldRealmProxyInterface. Renaming a field means renaming its pair.
     */
    private int id;
    private String name;
    private String value;

    /**
     * Realm needs a public no-argument constructor.
     */
    public CustomField() {
    }

    public int realmGet$id() {
        return id;
    }
    public void realmSet$id(int value) {
        this.id = value;
    }
    public String realmGet$name() {
        return name;
    }
    public void realmSet$name(String value) {
        this.name = value;
    }
    public String realmGet$value() {
        return value;
    }
    public void realmSet$value(String value) {
        this.value = value;
    }
}
