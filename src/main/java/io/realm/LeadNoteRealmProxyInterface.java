/*
 * Declares Realm's accessor pairs for a LeadNote, the element type of Lead's leadNotes list: an
 * int id, a String createdBy and note, and a Date created.
 */
package io.realm;

import java.util.Date;

public interface LeadNoteRealmProxyInterface {
    public int realmGet$id();
    public void realmSet$id(int value);
    public String realmGet$createdBy();
    public void realmSet$createdBy(String value);
    public String realmGet$note();
    public void realmSet$note(String value);
    public Date realmGet$created();
    public void realmSet$created(Date value);
}
