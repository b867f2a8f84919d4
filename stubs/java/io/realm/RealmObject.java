package io.realm;

/**
 * Stand-in for Realm's io.realm.RealmObject, the base class of the app's models. Models stay plain
 * Java objects; an object that a Realm keeps (createObject, copyToRealmOrUpdate) is "managed": it
 * remembers its store, so that objects added to its RealmList fields are kept too.
 */
public abstract class RealmObject {
    // transient: left out of Gson and of the stand-in's own field handling
    transient Realm.Store realmStore;
}
