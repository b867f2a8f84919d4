package io.realm;

import java.util.ArrayList;

/**
 * Stand-in for Realm's io.realm.RealmList: an ArrayList. A list held by a managed object also
 * keeps, in the same Realm, each model object added to it, as Realm does.
 */
public class RealmList<E> extends ArrayList<E> {
    transient Realm.Store realmStore;

    /**
     * Only add(E) keeps the element here; a managed Realm list also keeps objects given to
     * add(index, element), set and addAll.
     */
    @Override
    public boolean add(E element) {
        boolean added = super.add(element);
        if (realmStore != null && element instanceof RealmObject) realmStore.keep(element);
        return added;
    }
}
