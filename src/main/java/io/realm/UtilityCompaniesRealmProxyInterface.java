/*
 * Declares Realm's accessor pairs for UtilityCompanies: a String name and an int zipcode.
 */
package io.realm;

public interface UtilityCompaniesRealmProxyInterface {
    public String realmGet$name();
    public void realmSet$name(String value);
    public int realmGet$zipcode();
    public void realmSet$zipcode(int value);
}
