/*
 * Declares Realm's accessor pairs for a MapLocation: an int locationId, the int leadId it refers
 * to, double latitude and longitude, and an int statusId.
 */
package io.realm;

public interface MapLocationRealmProxyInterface {
    public int realmGet$locationId();
    public void realmSet$locationId(int value);
    public int realmGet$leadId();
    public void realmSet$leadId(int value);
    public double realmGet$latitude();
    public void realmSet$latitude(double value);
    public double realmGet$longitude();
    public void realmSet$longitude(double value);
    public int realmGet$statusId();
    public void realmSet$statusId(int value);
}
