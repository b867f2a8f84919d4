package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/**
 * Stand-in for Realm's io.realm.RealmQuery: filters the objects of one class kept by a Realm,
 * comparing the model's declared field of the given name (by reflection).
 */
public class RealmQuery<E> {
    private final Class<E> clazz;
    private final List<E> candidates;

    RealmQuery(Class<E> clazz, List<E> objects) {
        this.clazz = clazz;
        this.candidates = new ArrayList<>(objects);
    }

    /**
     * Values are compared with equals, so only an int or Integer field can match here; Realm also
     * compares long, short and byte fields with an Integer.
     */
    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        Field field = Realm.field(clazz, fieldName);
        for (Iterator<E> it = candidates.iterator(); it.hasNext(); ) {
            if (!Objects.equals(value, Realm.read(field, it.next()))) it.remove();
        }
        return this;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(candidates);
    }

    /** The largest value of a numeric field, null if there is no object. */
    public Number max(String fieldName) {
        Field field = Realm.field(clazz, fieldName);
        Number max = null;
        for (E object : candidates) {
            Number v = (Number) Realm.read(field, object);
            if (max == null || v.doubleValue() > max.doubleValue()) max = v;
        }
        return max;
    }
}
