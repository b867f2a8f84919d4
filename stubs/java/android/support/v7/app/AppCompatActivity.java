package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

/**
 * Stand-in for the support library's android.support.v7.app.AppCompatActivity: a plain activity
 * over the framework one (through FragmentActivity); the app uses no AppCompat member of its own.
 */
public class AppCompatActivity extends FragmentActivity {
}
