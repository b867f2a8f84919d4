package android.support.annotation;

/**
 * Stand-in for the support library's android.support.annotation.RequiresApi (support-annotations):
 * the element needs at least the given API level, written as value or as api. No run-time effect.
 */
public @interface RequiresApi {
    int value() default 1;

    int api() default 1;
}
