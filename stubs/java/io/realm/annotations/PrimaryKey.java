package io.realm.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Stand-in for Realm's io.realm.annotations.PrimaryKey: marks the field by which
 * Realm.copyToRealmOrUpdate finds the stored object to replace (read by reflection at run time).
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface PrimaryKey {
}
