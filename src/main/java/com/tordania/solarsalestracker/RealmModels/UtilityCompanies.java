package com.tordania.solarsalestracker.RealmModels;

import io.realm.RealmObject;
import io.realm.UtilityCompaniesRealmProxyInterface;

/**
 * A utility company serving one zip code, read from the bundled utilityCompanies.realm asset by
 * the lead forms.
 */
public class UtilityCompanies extends RealmObject implements UtilityCompaniesRealmProxyInterface {
    private String name;
    /**
     * Stored as a number, "02134" reads back as 2134, so lookups must compare against the parsed
     * zip.
     */
    private int zipcode;

    /**
     * Realm needs a public no-argument constructor.
     */
    public UtilityCompanies() {
    }

    public String realmGet$name() {
        return name;
    }
    public void realmSet$name(String value) {
        this.name = value;
    }
    public int realmGet$zipcode() {
        return zipcode;
    }
    public void realmSet$zipcode(int value) {
        this.zipcode = value;
    }
}
