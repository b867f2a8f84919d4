/*
 * Stores one document record of a lead as a Realm object: its id, file name, two URL strings,
 * signed and proposal flags, type ids and creation time. All nine fields go through
 * realmGet$/realmSet$ pairs from the proxy interface, which Realm's proxy subclass overrides on
 * managed objects to reach the database.
 */
package com.tordania.solarsalestracker.RealmModels;

import io.realm.LeadDocumentRealmRealmProxyInterface;
import io.realm.RealmObject;

import java.util.Date;

/**
 * Persisted document of a lead, kept in Lead's leadDocuments list.
 */
public class LeadDocumentRealm extends RealmObject implements LeadDocumentRealmRealmProxyInterface {
    private int id;
    private String fileName;
    private String siteUrl;
    /**
     * On a new unmanaged object the flags start false and the ids 0 until they are set.
     */
    private boolean isSigned;
    private boolean isProposal;
    private int leadDocTypeId;
    private int proposalTypeId;
    /**
     * A reference, unlike the int and boolean fields, so an unset creation time stays null.
     */
    private Date created;
    private String url;

    /**
     * Public no-argument constructor that Realm needs to instantiate the class.
     */
    public LeadDocumentRealm() {
    }

    public int realmGet$id() {
        return id;
    }
    public void realmSet$id(int value) {
        this.id = value;
    }
    public String realmGet$fileName() {
        return fileName;
    }
    public void realmSet$fileName(String value) {
        this.fileName = value;
    }
    public String realmGet$siteUrl() {
        return siteUrl;
    }
    public void realmSet$siteUrl(String value) {
        this.siteUrl = value;
    }
    public boolean realmGet$isSigned() {
        return isSigned;
    }
    public void realmSet$isSigned(boolean value) {
        this.isSigned = value;
    }
    public boolean realmGet$isProposal() {
        return isProposal;
    }
    public void realmSet$isProposal(boolean value) {
        this.isProposal = value;
    }
    public int realmGet$leadDocTypeId() {
        return leadDocTypeId;
    }
    public void realmSet$leadDocTypeId(int value) {
        this.leadDocTypeId = value;
    }
    public int realmGet$proposalTypeId() {
        return proposalTypeId;
    }
    public void realmSet$proposalTypeId(int value) {
        this.proposalTypeId = value;
    }
    public Date realmGet$created() {
        return created;
    }
    public void realmSet$created(Date value) {
        this.created = value;
    }
    public String realmGet$url() {
        return url;
    }
    public void realmSet$url(String value) {
        this.url = value;
    }
}
