package io.realm;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Stand-in for Realm's io.realm.RealmResults: the objects a RealmQuery found, as a list taken when
 * findAll() ran.
 */
public class RealmResults<E> extends ArrayList<E> {

    /**
     * Taken once here; Realm's own results update live as the data changes.
     */
    RealmResults(Collection<E> found) {
        super(found);
    }
}
