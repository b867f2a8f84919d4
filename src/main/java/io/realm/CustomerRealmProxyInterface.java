/*
 * Declares Realm's accessor pairs for a Customer, the element type of Lead's customers list. Its
 * id is an int, and its contact fields, phones and extension included, are Strings.
 */
package io.realm;

public interface CustomerRealmProxyInterface {
    public boolean realmGet$isPrimary();
    public void realmSet$isPrimary(boolean value);
    public int realmGet$customerId();
    public void realmSet$customerId(int value);
    public String realmGet$firstName();
    public void realmSet$firstName(String value);
    public String realmGet$lastName();
    public void realmSet$lastName(String value);
    public String realmGet$email();
    public void realmSet$email(String value);
    public String realmGet$homePhone();
    public void realmSet$homePhone(String value);
    public String realmGet$cellPhone();
    public void realmSet$cellPhone(String value);
    public String realmGet$workPhone();
    public void realmSet$workPhone(String value);
    /**
     * workExt is a String, so an extension keeps any leading zeros or symbols exactly as set.
     */
    public String realmGet$workExt();
    public void realmSet$workExt(String value);
}
