/*
 * Drives the sign-in screen under Robolectric and checks where each kind of user lands, what the
 * "prefs" store holds afterwards, and how remember me, forgot password, the location permission
 * answer and the debug menu behave. Most tests sign in, then read either the intent the login
 * screen started or the stored preferences. Screen size is chosen per test with a Robolectric
 * qualifier, so the same account can reach a tablet or a phone home screen. Tests that press the
 * login button either grant location first or answer the permission request themselves.
 */
package com.tordania.solarsalestracker;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.tordania.solarsalestracker.Phone.PhoneMapActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign-in, the home screen of each user, remember me, forgot password and the debug menu (J1-J4, J6, J10). */
public class LoginTest extends AppTestBase {

    /**
     * Opens the preferences file the sign-in fills, so the assertions read back what the app
     * stored; mode 0 is Context.MODE_PRIVATE.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0);
    }

    /**
     * Runs the full create/start/resume cycle, with the given launch intent or none when null is
     * passed, and types the credentials without pressing the button, so each caller decides when
     * and how the click happens.
     */
    private static LoginActivity typed(Intent intent, String email, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        ((EditText) login.findViewById(R.id.user_email)).setText(email);
        ((EditText) login.findViewById(R.id.user_password)).setText(password);
        return login;
    }

    // the manifest's launcher is the sign-in screen with its fields
    @Test
    public void launcherShowsSignInFields() {
        // The launcher intent comes from the package manager, so the check below covers the
        // manifest's launcher entry rather than a hand-built intent.
        String app = RuntimeEnvironment.getApplication().getPackageName();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(app);
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        // All four controls must be visible straight after setup, before anything is typed.
        for (int id : new int[] {R.id.user_email, R.id.user_password, R.id.rememberMeCheckBox, R.id.loginButton}) {
            assertEquals(View.VISIBLE, login.findViewById(id).getVisibility());
        }
    }

    // J1, J3: an app setter on a tablet lands on the sales map; the prefs hold the server's values
    @Test
    @Config(qualifiers = "xlarge-land")
    public void setterSignsInToSalesMap() {
        Intent next = signIn("setter@example.com", "setter123");
        assertEquals(SalesMapActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("login", next.getStringExtra("from"));
        // position_id is stored as the string "3", while user_id and account_id are ints; reading
        // either kind with the other getter would throw ClassCastException.
        assertEquals("app_setter", prefs().getString("user_position", null));
        assertEquals("3", prefs().getString("position_id", null));
        assertEquals(11, prefs().getInt("user_id", 0));
        assertEquals(1, prefs().getInt("account_id", 0));
        assertEquals("token-11", prefs().getString("api_token", null));
    }

    // J3, J10: tablets by position: installer -> its static dashboard, any other position -> app setter dashboard
    @Test
    @Config(qualifiers = "xlarge-land")
    public void tabletHomeFollowsPosition() {
        // Only the installer position gets a dashboard of its own; the admin account below falls
        // through to the app setter dashboard.
        Intent installer = signIn("installer@example.com", "installer123");
        assertEquals(InstallerDashActivity.class.getName(), installer.getComponent().getClassName());
        // The dashboard is built from the very intent sign-in produced, and its content view being
        // shown means it sets up from that intent alone.
        InstallerDashActivity dash = Robolectric.buildActivity(InstallerDashActivity.class, installer).setup().get();
        assertTrue(dash.findViewById(android.R.id.content).isShown());
        assertEquals(AppSetDashActivity.class.getName(), signIn("admin@example.com", "admin123").getComponent().getClassName());
    }

    // J3: a phone-sized screen lands on the phone map whatever the position
    @Test
    public void phoneSignsInToPhoneMap() {
        // With no qualifier Robolectric's default, normal-sized screen applies, so even a closer
        // lands on the phone map.
        assertEquals(PhoneMapActivity.class.getName(), signIn("closer@example.com", "closer123").getComponent().getClassName());
    }

    // J1 mistakes: empty fields, then a wrong password (the server's auth.message)
    @Test
    public void badSignInShowsMessages() {
        grantLocation();
        LoginActivity login = typed(null, "", "");
        login.findViewById(R.id.loginButton).performClick();
        // The empty-field check runs before any request is made, so its toast is already there
        // right after the click, with no wait.
        assertEquals("Enter a valid email and password.", ShadowToast.getTextOfLatestToast());
        ((EditText) login.findViewById(R.id.user_email)).setText("setter@example.com");
        ((EditText) login.findViewById(R.id.user_password)).setText("wrong");
        login.findViewById(R.id.loginButton).performClick();
        // The wrong-password reply arrives asynchronously; waiting for a count of two keeps the
        // check from reading the earlier empty-field toast.
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("Invalid email or password.", ShadowToast.getTextOfLatestToast());
        // A refused sign-in starts no activity at all.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    // J2: with remember me ticked, the next start fills in both fields
    @Test
    public void rememberMeFillsNextStart() {
        grantLocation();
        LoginActivity login = typed(null, "setter@example.com", "setter123");
        // Ticking by click, not setChecked, runs the checkbox's own listener exactly as a user tap
        // would.
        login.findViewById(R.id.rememberMeCheckBox).performClick();
        login.findViewById(R.id.loginButton).performClick();
        // A started activity means sign-in completed, so the remembered values are in place before
        // a second, fresh login screen reads them at setup.
        waitFor(() -> shadowOf(login).getNextStartedActivity() != null);
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("setter@example.com", ((EditText) again.findViewById(R.id.user_email)).getText().toString());
        assertEquals("setter123", ((EditText) again.findViewById(R.id.user_password)).getText().toString());
        assertTrue(((CheckBox) again.findViewById(R.id.rememberMeCheckBox)).isChecked());
    }

    // J4: forgot password toasts the server's text; a malformed address gets the app's own message
    @Test
    public void forgotPasswordToastsServerText() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.forgotPasswordButton).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("not-an-email");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A malformed address is rejected inside the app, so draining the main looper is enough
        // and no server reply is awaited.
        idle();
        assertEquals("You must enter a valid email address to use this function.", ShadowToast.getTextOfLatestToast());

        // The button opens a new dialog each time, and getLatestDialog now returns that one rather
        // than the first.
        login.findViewById(R.id.forgotPasswordButton).performClick();
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("setter@example.com");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The reset text comes from the server asynchronously; counting two toasts separates it
        // from the earlier validation toast.
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("A password reset link has been sent to setter@example.com.", ShadowToast.getTextOfLatestToast());
    }

    // J36/J37 hand-off and the permission answer: a tapped notification opened the login screen, the
    // user denies location; the home screen opens, and the notification viewer with Opened="true" on top
    @Test
    @Config(qualifiers = "xlarge-land")
    public void permissionAnswerOpensHomeAndTappedNotification() {
        // Opened="true" marks a login reached by tapping a notification, and the extra has to be
        // passed on to the viewer.
        Intent tap = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class).putExtra("Opened", "true");
        LoginActivity login = typed(tap, "closer@example.com", "closer123");
        login.findViewById(R.id.loginButton).performClick();
        // Location was not granted in this test, so sign-in asks for it; the wait ends once that
        // request has been recorded.
        waitFor(() -> shadowOf(login).getLastRequestedPermission() != null);
        // The answer is delivered by hand, using the same request code the activity asked with.
        login.onRequestPermissionsResult(shadowOf(login).getLastRequestedPermission().requestCode,
                new String[]{"android.permission.ACCESS_FINE_LOCATION"}, new int[]{PackageManager.PERMISSION_DENIED});
        // A denial only produces a toast; the sign-in still goes on to start screens.
        assertEquals("Permission denied to access your location.", ShadowToast.getTextOfLatestToast());
        // Both the viewer and the closer dashboard were started; the viewer intent is read off the
        // queue first, then the dashboard one.
        Intent viewer = shadowOf(login).getNextStartedActivity();
        assertEquals(NotificationViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals("true", viewer.getStringExtra("Opened"));
        assertEquals(CloserDashActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    // J6: the debug button is hidden while debug is off; the menu lists the saved preferences
    @Test
    public void debugMenuShowsSavedPreferences() {
        // Signing in first puts values into the prefs file for the debug menu to list.
        signIn("setter@example.com", "setter123");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View debugButton = login.findViewById(R.id.debugButton);
        // assertNotEquals lets either INVISIBLE or GONE pass.
        assertNotEquals(View.VISIBLE, debugButton.getVisibility());
        // performClick fires the listener even on a hidden view, which is how the test reaches the
        // menu the button opens.
        debugButton.performClick();
        Intent debug = shadowOf(login).getNextStartedActivity();
        DebugActivity menu = Robolectric.buildActivity(DebugActivity.class, debug).setup().get();
        ListAdapter rows = ((ListView) menu.findViewById(R.id.debugPrefList)).getAdapter();
        boolean shown = false;
        // Rows are "key: value" strings; one matching row anywhere in the list is enough.
        for (int i = 0; i < rows.getCount(); i++) shown |= "user_position: app_setter".equals(rows.getItem(i));
        assertTrue(shown);
    }
}
