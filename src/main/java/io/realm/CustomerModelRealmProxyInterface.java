/*
 * Declares Realm's accessor pairs for a CustomerModel, the element type of LeadModel's customers
 * list. Unlike Customer, its identifier customerID is a String and it adds a title. The rest are
 * contact details held as Strings.
 */
package io.realm;

public interface CustomerModelRealmProxyInterface {
    public String realmGet$customerID();
    public void realmSet$customerID(String value);
    /**
     * isPrimary is the only non-String field here, a primitive boolean that cannot be null.
     */
    public boolean realmGet$isPrimary();
    public void realmSet$isPrimary(boolean value);
    public String realmGet$firstName();
    public void realmSet$firstName(String value);
    public String realmGet$lastName();
    public void realmSet$lastName(String value);
    public String realmGet$title();
    public void realmSet$title(String value);
    public String realmGet$email();
    public void realmSet$email(String value);
    public String realmGet$homePhone();
    public void realmSet$homePhone(String value);
    public String realmGet$cellPhone();
    public void realmSet$cellPhone(String value);
    public String realmGet$workPhone();
    public void realmSet$workPhone(String value);
    public String realmGet$workExt();
    public void realmSet$workExt(String value);
}
