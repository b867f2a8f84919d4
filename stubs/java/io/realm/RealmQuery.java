package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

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

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        Field field = Realm.field(clazz, fieldName);
        for (Iterator<E> it = candidates.iterator(); it.hasNext(); ) {
            Object v = Realm.read(field, it.next());
            boolean same = value == null ? v == null : v instanceof Number && ((Number) v).longValue() == value;
            if (!same) it.remove();
        }
        return this;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(candidates);
    }

    /** The largest value of a numeric field (Long, or Double for floating fields), null if none. */
    public Number max(String fieldName) {
        Field field = Realm.field(clazz, fieldName);
        Number max = null;
        for (E object : candidates) {
            Number v = (Number) Realm.read(field, object);
            if (v != null && (max == null || v.doubleValue() > max.doubleValue())) max = v;
        }
        if (max == null) return null;
        Class<?> type = field.getType();
        boolean floating = type == double.class || type == float.class || type == Double.class || type == Float.class;
        return floating ? (Number) max.doubleValue() : (Number) max.longValue();
    }
}
