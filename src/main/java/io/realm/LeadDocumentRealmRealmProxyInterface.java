/*
 * Declares Realm's accessor pairs for LeadDocumentRealm, the element type of Lead's leadDocuments
 * list.
 */
package io.realm;

import java.util.Date;

public interface LeadDocumentRealmRealmProxyInterface {
    public int realmGet$id();
    public void realmSet$id(int value);
    public String realmGet$fileName();
    public void realmSet$fileName(String value);
    public String realmGet$siteUrl();
    public void realmSet$siteUrl(String value);
    public boolean realmGet$isSigned();
    public void realmSet$isSigned(boolean value);
    public boolean realmGet$isProposal();
    public void realmSet$isProposal(boolean value);
    /**
     * leadDocTypeId and proposalTypeId are ints here, so a String type id taken from LeadDocument
     * must be parsed, for example "3" to 3, before it can be set.
     */
    public int realmGet$leadDocTypeId();
    public void realmSet$leadDocTypeId(int value);
    public int realmGet$proposalTypeId();
    public void realmSet$proposalTypeId(int value);
    /**
     * created is a Date, so ordering documents by time needs no string parsing.
     */
    public Date realmGet$created();
    public void realmSet$created(Date value);
    public String realmGet$url();
    public void realmSet$url(String value);
}
