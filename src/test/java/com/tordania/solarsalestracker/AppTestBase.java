package com.tordania.solarsalestracker;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Starts the backend stand-in for every test and gives the waits and the sign-in that the tests share. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    @Before
    public void startBackend() {
        // Runs before every test. reset always follows start.
        BackendServer.start();
        BackendServer.reset();
    }

    /** Runs what is queued on the main looper. */
    protected static void idle() {
        // Robolectric runs main-looper tasks only when idled, and AsyncTask results are posted
        // there.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets AsyncTasks finish: idles the main looper until the condition holds, failing after 20 s. */
    protected static void waitFor(BooleanSupplier what) {
        // Uses wall-clock time because AsyncTask bodies run on real threads. 20000 ms is the 20 s
        // limit.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            // The condition is checked before the deadline, so a result landing right at the limit
            // still passes.
            if (what.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting");
            try {
                // 20 ms between polls allows at most about 1000 polls before the timeout.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Location allowed, as a user who has said yes before. */
    protected static void grantLocation() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** Signs in through the real LoginActivity and returns the screen it opens next. */
    protected static Intent signIn(String email, String password) {
        grantLocation();
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = controller.get();
        ((EditText) login.findViewById(R.id.user_email)).setText(email);
        ((EditText) login.findViewById(R.id.user_password)).setText(password);
        // Calls the button handler directly, with the password field as its view argument.
        login.login(login.findViewById(R.id.user_password));
        return next(login);
    }

    /** Waits for the screen that the activity starts next and returns its intent. */
    protected static Intent next(Activity activity) {
        // peek checks without taking. get then removes the intent, so a later next() waits for a
        // new start.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * The device's reverse geocoder (a test class takes it with @Config(shadows = DeviceGeocoder.class)):
     * the app makes a new Geocoder for every tap, so the address the host hands back is kept here.
     */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        /**
         * Static, so it survives between tests. Until geocodeTo is called it is empty, meaning no
         * address is found.
         */
        static List<Address> found = new ArrayList<>();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return found;
        }
    }

    /** What the device's geocoder answers for the next tap: a Phoenix street address. */
    protected static void geocodeTo(String street, String zip) {
        Address a = new Address(Locale.US);
        a.setAddressLine(0, street);
        // City, state and zip, e.g. "Phoenix, AZ 85004".
        a.setAddressLine(1, "Phoenix, AZ " + zip);
        a.setAddressLine(2, "USA");
        a.setFeatureName(street);
        a.setLocality("Phoenix");
        a.setAdminArea("Arizona");
        a.setPostalCode(zip);
        a.setCountryCode("US");
        a.setCountryName("United States");
        // A later call replaces this list instead of adding to it.
        DeviceGeocoder.found = Collections.singletonList(a);
    }

    /** The device's last GPS fix. */
    protected static void placeDevice(double latitude, double longitude) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider gets a fix.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }
}
