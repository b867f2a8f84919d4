package android.support.v4.app;

import android.app.Activity;
import android.app.FragmentManager;

/**
 * Stand-in for the support library's android.support.v4.app.FragmentActivity: an activity over
 * android.app.Activity whose fragment manager is the framework one, so that
 * getSupportFragmentManager().findFragmentById(id) finds the fragments inflated from the
 * layout's &lt;fragment&gt; tags (SupportMapFragment is a framework fragment here).
 */
public class FragmentActivity extends Activity {

    public FragmentManager getSupportFragmentManager() {
        return getFragmentManager();
    }
}
