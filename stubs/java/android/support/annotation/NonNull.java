package android.support.annotation;

/**
 * Stand-in for the support library's android.support.annotation.NonNull (support-annotations):
 * marks a value that is never null. It has no effect at run time.
 */
public @interface NonNull {
}
