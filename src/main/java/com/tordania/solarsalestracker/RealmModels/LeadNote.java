/*
 * Stores one note on a lead as a Realm object: its id, author text, note body and creation time.
 * Each field goes through a realmGet$/realmSet$ pair that Realm's proxy subclass overrides on
 * managed objects.
 */
package com.tordania.solarsalestracker.RealmModels;

import io.realm.LeadNoteRealmProxyInterface;
import io.realm.RealmObject;

import java.util.Date;

/**
 * Persisted note on a lead, kept in Lead's leadNotes list.
 */
public class LeadNote extends RealmObject implements LeadNoteRealmProxyInterface {
    private int id;
    private String createdBy;
    private String note;
    /**
     * A Date reference, so it stays null until set, while id starts at 0.
     */
    private Date created;

    public LeadNote() {
    }

    public int realmGet$id() {
        return id;
    }
    public void realmSet$id(int value) {
        this.id = value;
    }
    public String realmGet$createdBy() {
        return createdBy;
    }
    public void realmSet$createdBy(String value) {
        this.createdBy = value;
    }
    public String realmGet$note() {
        return note;
    }
    public void realmSet$note(String value) {
        this.note = value;
    }
    public Date realmGet$created() {
        return created;
    }
    public void realmSet$created(Date value) {
        this.created = value;
    }
}
