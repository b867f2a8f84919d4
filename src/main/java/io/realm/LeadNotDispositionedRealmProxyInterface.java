/*
 * Declares Realm's accessor pairs for LeadNotDispositioned: an int leadId paired with a String
 * customerId.
 */
package io.realm;

public interface LeadNotDispositionedRealmProxyInterface {
    public int realmGet$leadId();
    public void realmSet$leadId(int value);
    public String realmGet$customerId();
    public void realmSet$customerId(String value);
}
