/*
 * Declares Realm's accessor pairs for a LeadDocument, in which ids, type ids and the created time
 * are all Strings and lead_id is the only int. LeadDocumentRealm holds similar fields with int
 * type ids and a Date.
 */
package io.realm;

public interface LeadDocumentRealmProxyInterface {
    public String realmGet$docID();
    public void realmSet$docID(String value);
    public String realmGet$siteURL();
    public void realmSet$siteURL(String value);
    public int realmGet$lead_id();
    public void realmSet$lead_id(int value);
    public String realmGet$leadDocTypeID();
    public void realmSet$leadDocTypeID(String value);
    /**
     * isSigned and isProposal are the only primitive booleans here and so never return null.
     */
    public boolean realmGet$isSigned();
    public void realmSet$isSigned(boolean value);
    public String realmGet$fileName();
    public void realmSet$fileName(String value);
    public boolean realmGet$isProposal();
    public void realmSet$isProposal(boolean value);
    public String realmGet$proposalTypeID();
    public void realmSet$proposalTypeID(String value);
    public String realmGet$created();
    public void realmSet$created(String value);
    public String realmGet$url();
    public void realmSet$url(String value);
}
