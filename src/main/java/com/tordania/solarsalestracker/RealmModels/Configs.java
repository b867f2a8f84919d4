/*
 * Realm model of app settings: whether proposals are required, and when the database was last
 * modified. The constructor sets the primary key to 0 and no setter changes it, so every object
 * built with it shares that key.
 */
package com.tordania.solarsalestracker.RealmModels;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

public class Configs extends RealmObject {
    @PrimaryKey
    private int key;

    private boolean proposalsAreRequired;
    private Date dbLastModified;

    public Configs() {
        this.key = 0;
    }

    public int getKey() { return key; }

    public boolean proposalsAreRequired() {
        return proposalsAreRequired;
    }

    public void setProposalsAreRequired(boolean proposalsAreRequired) {
        this.proposalsAreRequired = proposalsAreRequired;
    }

    public Date getDbLastModified() { return dbLastModified; }

    public void setDbLastModified(Date dbLastModified) { this.dbLastModified = dbLastModified; }

}
