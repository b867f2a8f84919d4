package android.support.v4.app;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for the support library's android.support.v4.app.ActivityCompat: the permission calls
 * go straight to the framework (API 23+), which grants, records and answers them.
 */
public class ActivityCompat {

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // This always calls the framework; below API 23 the library answers through the activity's
        // permission callback itself.
        activity.requestPermissions(permissions, requestCode);
    }
}
