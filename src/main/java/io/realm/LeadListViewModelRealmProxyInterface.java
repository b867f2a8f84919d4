/*
 * Declares Realm's accessor pairs for LeadListViewModel: six String fields holding a name, one
 * combined address, an email and cell, home and work phone numbers, with no id among them.
 */
package io.realm;

public interface LeadListViewModelRealmProxyInterface {
    public String realmGet$name();
    public void realmSet$name(String value);
    public String realmGet$address();
    public void realmSet$address(String value);
    public String realmGet$cellPhoneNum();
    public void realmSet$cellPhoneNum(String value);
    public String realmGet$email();
    public void realmSet$email(String value);
    public String realmGet$homePhoneNum();
    public void realmSet$homePhoneNum(String value);
    public String realmGet$workPhoneNum();
    public void realmSet$workPhoneNum(String value);
}
