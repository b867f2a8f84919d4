/*
 * Declares Realm's accessor pairs for a Configs record: an int key, a boolean proposalsAreRequired
 * flag and a Date dbLastModified.
 */
package io.realm;

import java.util.Date;

public interface ConfigsRealmProxyInterface {
    public int realmGet$key();
    public void realmSet$key(int value);
    public boolean realmGet$proposalsAreRequired();
    public void realmSet$proposalsAreRequired(boolean value);
    public Date realmGet$dbLastModified();
    public void realmSet$dbLastModified(Date value);
}
