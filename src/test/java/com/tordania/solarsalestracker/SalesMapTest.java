package com.tordania.solarsalestracker;

import android.app.AlertDialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import backend.BackendServer;
import backend.Seed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The tablet sales map (J11-J20) as the setter uses it, with the host doing the map, location and geocoder. */
@Config(qualifiers = "xlarge-land", shadows = AppTestBase.DeviceGeocoder.class)
public class SalesMapTest extends AppTestBase {

    /**
     * Kept so tests can pause, resume and recreate the same activity.
     */
    private ActivityController<SalesMapActivity> controller;

    /** Signs the setter in, puts the device at the seed's point inside area 1 and opens the map. */
    private SalesMapActivity openMap(String from) {
        Intent intent = signIn("setter@example.com", "setter123");
        assertEquals(SalesMapActivity.class.getName(), intent.getComponent().getClassName());
        // A null from leaves the extra absent, which the back button treats like coming from
        // login.
        if (from != null) intent.putExtra("from", from);
        placeDevice(Seed.IN_LAT, Seed.IN_LNG);
        controller = Robolectric.buildActivity(SalesMapActivity.class, intent).setup();
        SalesMapActivity map = controller.get();
        // Waits for both areas, the last seeded pin and the lead list. Asserting earlier would
        // race the fetches that fill them.
        waitFor(() -> GoogleMap.last() != null && GoogleMap.last().getPolygons().size() == 2
                && titles().contains("location507") && leads(map).getAdapter() != null);
        return map;
    }

    private static List<String> titles() {
        List<String> out = new ArrayList<>();
        for (Marker m : GoogleMap.last().getMarkers()) out.add(m.getTitle());
        return out;
    }

    private static Marker marker(String title) {
        List<String> titles = titles();
        // A missing title gives -1 for both indexes, so this passes and the get below throws
        // instead. Two markers with one title fail here.
        assertEquals(title + " drawn once", titles.indexOf(title), titles.lastIndexOf(title));
        return GoogleMap.last().getMarkers().get(titles.indexOf(title));
    }

    private static ListView leads(SalesMapActivity map) {
        return (ListView) map.findViewById(R.id.leadListView);
    }

    private static String text(SalesMapActivity map, int id) {
        return ((TextView) map.findViewById(id)).getText().toString();
    }

    private static void click(SalesMapActivity map, String text) {
        ArrayList<View> found = new ArrayList<>();
        map.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Only a Button is clicked, so a label or field holding the same text is skipped. The
        // first matching button wins.
        for (View v : found) if (v instanceof Button) { v.performClick(); return; }
        throw new AssertionError("no button " + text);
    }

    private static boolean popupShown(SalesMapActivity map) {
        return map.findViewById(R.id.mapWindowPopupLayout).getVisibility() == View.VISIBLE;
    }

    private static long count(String path) {
        // This is a substring match, so "locations/index" counts every index request.
        return BackendServer.requests().stream().filter(r -> r.path.contains(path)).count();
    }

    private static void tapInsideArea() {
        // The geocoder answer must be set before the tap, because the popup fills its address from
        // it.
        geocodeTo("1000 N 1st Ave", "85003");
        GoogleMap.last().tapMap(new LatLng(Seed.IN_LAT, Seed.IN_LNG));
    }

    // J11 + J19: areas, pins with their status icons and the lead list load; Follow / Show Me / Reset bearing
    @Test
    public void mapLoadsAreasPinsAndLeadsAndItsButtonsWork() {
        SalesMapActivity map = openMap(null);
        GoogleMap google = GoogleMap.last();
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, google.getMapType());
        assertTrue(titles().containsAll(Arrays.asList("1001", "1002", "1003", "location504", "location505", "location506")));
        // status1 is the Not Home icon, the same one a newly saved Not Home pin gets.
        assertEquals(R.drawable.status1, marker("location504").getIconResId());
        assertEquals(R.drawable.status5, marker("location507").getIconResId());
        // The top byte is the alpha, so the areas are drawn see-through over the hybrid map.
        assertEquals(0x4B1f77b4, google.getPolygons().get(0).getFillColor());
        assertEquals(3, leads(map).getAdapter().getCount());
        assertEquals("Sales Map", text(map, R.id.tvActivityTitle));

        map.findViewById(R.id.followMeButton).performClick();
        assertEquals("Follow", text(map, R.id.followMeButton));
        map.findViewById(R.id.myLocationButton).performClick();
        assertEquals("Hide Me", text(map, R.id.myLocationButton));
        assertTrue(marker("Me").isVisible());
        map.findViewById(R.id.resetBearingButton).performClick();
        assertEquals(0f, google.getCameraPosition().bearing, 0f);
        // Reset bearing also sets zoom to 18.
        assertEquals(18f, google.getCameraPosition().zoom, 0f);
    }

    // J12 + J13: a tap outside the areas is refused; inside, the popup shows the device's address and a
    // Not Home pin is saved and drawn after the refetch
    @Test
    public void tapInsideAnAreaSavesANotHomePin() {
        SalesMapActivity map = openMap(null);
        geocodeTo("4000 S 40th St", "85040");
        GoogleMap.last().tapMap(new LatLng(Seed.OUT_LAT, Seed.OUT_LNG));
        assertEquals("This location is outside of the sales area.", ShadowToast.getTextOfLatestToast());
        assertFalse(popupShown(map));

        tapInsideArea();
        assertTrue(popupShown(map));
        assertEquals("1000 N 1st Ave, \nPhoenix, Arizona, 85003, USA", text(map, R.id.mapAddressEditText));
        // each status button shows its word
        for (String word : new String[]{"New Lead", "Return Later", "Not Home", "Has Solar", "Not Interested", "For Sale", "Rental", "Needs Roof", "Other"}) {
            ArrayList<View> found = new ArrayList<>();
            map.findViewById(R.id.mapWindowPopupLayout).findViewsWithText(found, word, View.FIND_VIEWS_WITH_TEXT);
            assertFalse(word, found.isEmpty());
        }
        map.findViewById(R.id.notHomeImageView).performClick();
        ((EditText) map.findViewById(R.id.mapDetailsEditText)).setText("Try evenings");
        click(map, "Save");
        assertFalse(popupShown(map));
        waitFor(() -> titles().contains("location9001"));
        Map<String, Object> saved = BackendServer.find("locations", 9001);
        assertEquals("1", saved.get("location_status_id"));
        assertEquals("Try evenings", saved.get("details"));
        assertEquals("85003", ((Map<?, ?>) saved.get("quick_lead")).get("zip"));
        assertEquals(R.drawable.status1, marker("location9001").getIconResId());

        // the next tap's popup starts on New Lead, not on the last saved status
        tapInsideArea();
        click(map, "Save");
        // With the status reset to New Lead, Save opens the lead form instead of only saving a
        // pin.
        assertEquals(AddEditLeadActivity.class.getName(), next(map).getComponent().getClassName());

        // an address with no third line keeps its commas' places and takes an edit
        geocodeTo("1000 N 1st Ave", "85003");
        // A null third address line must still leave the separators in place. See the trailing ",
        // " expected below.
        DeviceGeocoder.found.get(0).setAddressLine(2, null);
        GoogleMap.last().tapMap(new LatLng(Seed.IN_LAT, Seed.IN_LNG));
        String filled = text(map, R.id.mapAddressEditText);
        ((EditText) map.findViewById(R.id.mapAddressEditText)).setText(filled.replace("1000", "1002"));
        assertEquals("1002 N 1st Ave, \nPhoenix, Arizona, 85003, ", text(map, R.id.mapAddressEditText));
        click(map, "Save");
        Intent form = next(map);
        assertEquals("1002 N 1st Ave", form.getStringExtra("street"));
        assertEquals("85003", form.getStringExtra("zip"));
    }

    // J14: a Return Later pin sends the picked date and time
    @Test
    public void returnLaterPinSendsItsDateAndTime() {
        SalesMapActivity map = openMap(null);
        tapInsideArea();
        map.findViewById(R.id.comeBackImageView).performClick();
        // Return Later is picked twice on purpose. Only one date and time form may be added.
        map.findViewById(R.id.comeBackImageView).performClick();
        LocalDate day = LocalDate.now().plusDays(3);
        ((DatePicker) map.findViewById(R.id.returnLaterDatePicker)).updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        ((Spinner) map.findViewById(R.id.returnLaterSpinner)).setSelection(2);
        click(map, "Save");
        waitFor(() -> titles().contains("location9001"));
        Map<String, Object> saved = BackendServer.find("locations", 9001);
        // 4 is the status id sent for Return Later.
        assertEquals("4", saved.get("location_status_id"));
        Map<?, ?> event = (Map<?, ?>) saved.get("event");
        assertEquals(day.toString(), event.get("start_date"));
        assertEquals(map.getResources().getStringArray(R.array.times)[2], event.get("start_time"));
        // Return Later picked twice left one form, and the save removed it
        assertNull(map.findViewById(R.id.returnLaterDatePicker));
    }

    // J15: a bare location's new status replaces it: the old record and its pin go (S3), the new pin shows
    @Test
    public void changingABareLocationsStatusReplacesIt() {
        SalesMapActivity map = openMap(null);
        geocodeTo("1010 N 2nd St", "85004");
        Marker old = marker("location504");
        GoogleMap.last().tapMarker(old);
        assertTrue(popupShown(map));
        map.findViewById(R.id.hasSolarImageView).performClick();
        click(map, "Save");
        waitFor(() -> titles().contains("location9001") && !titles().contains("location504"));
        assertNull(BackendServer.find("locations", Seed.BARE_LOCATION));
        // The old bare location is removed with an HTTP DELETE on its own id.
        assertEquals("DELETE", BackendServer.last("locations/delete/504").method);
        assertEquals(R.drawable.status5, marker("location9001").getIconResId());
        // The replacing pin keeps the old pin's position.
        assertEquals(old.getPosition().latitude, marker("location9001").getPosition().latitude, 1e-9);
    }

    // S4: a location's popup closed unsaved leaves that location alone when another pin is saved later
    @Test
    public void closingALocationsPopupEndsItsEdit() {
        SalesMapActivity map = openMap(null);
        geocodeTo("1020 N 3rd St", "85004");
        GoogleMap.last().tapMarker(marker("location505"));
        click(map, "Close");
        tapInsideArea();
        map.findViewById(R.id.notHomeImageView).performClick();
        click(map, "Save");
        waitFor(() -> titles().contains("location9001"));
        assertNotNull(BackendServer.find("locations", 505));
        // No delete request at all, so the closed popup's location was not replaced.
        assertNull(BackendServer.last("locations/delete"));
    }

    // S1: failed location requests leave the map working: the New Lead popup stays for another try,
    // a failed edit says so and the pins are fetched again
    @Test
    public void failedLocationRequestsLeaveTheMapWorking() {
        SalesMapActivity map = openMap(null);
        // Both initial pin fetches must finish first, or the later count of 4 would include them.
        waitFor(() -> count("locations/index") == 2);
        // Every path containing "locations/" gets a null answer. This test treats that as a failed
        // request.
        BackendServer.answer("locations/", null);
        geocodeTo("1010 N 2nd St", "85004");
        GoogleMap.last().tapMarker(marker("location504"));
        click(map, "Save");
        // Waits for the progress dialog to close before checking that the popup stayed for another
        // try.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(popupShown(map));
        map.findViewById(R.id.hasSolarImageView).performClick();
        click(map, "Save");
        // The baseline of 2 from the first load, plus the refetches that follow the failed
        // requests.
        waitFor(() -> count("locations/index") == 4);
        assertEquals("Marker could not be edited at this time. Please try again later.", ShadowToast.getTextOfLatestToast());
    }

    // S1 + S2: a lead reload that fails, or whose lead misses a part, leaves the next reload working
    @Test
    public void failedOrBrokenLeadReloadsLeaveTheNextOneWorking() {
        SalesMapActivity map = openMap(null);
        View progress = map.findViewById(R.id.loadLeadProgress);
        BackendServer.answer("my_leads", null);
        controller.pause().resume();
        waitFor(() -> progress.getVisibility() == View.GONE);
        BackendServer.answer("my_leads", "{\"my_leads\": [{\"Lead\": {\"id\": \"1001\"}}], \"Closers\": []}");
        controller.pause().resume();
        waitFor(() -> progress.getVisibility() == View.GONE);
        // Row 2 is still 1003, so the reload with a one-lead answer did not shrink the list.
        shadowOf(leads(map)).performItemClick(2);
        // lead_id is passed as a string extra.
        assertEquals("1003", next(map).getStringExtra("lead_id"));
        BackendServer.answer("no/such/path", null);
        // The adapter instance is compared, because a finished reload installs a new adapter.
        ListAdapter before = leads(map).getAdapter();
        controller.pause().resume();
        waitFor(() -> leads(map).getAdapter() != before);
        assertEquals(3, leads(map).getAdapter().getCount());
    }

    // S11: a location fix, and a save of the screen's state, that come before the map is ready; with no
    // fix at the start, that first fix brings the pins in
    @Test
    public void aFixAndASaveBeforeTheMapIsReady() {
        Intent intent = signIn("setter@example.com", "setter123");
        // Only create(), so the map is not ready when the location arrives and the state is saved.
        controller = Robolectric.buildActivity(SalesMapActivity.class, intent).create();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        // The small offset lets the "Me" marker be told apart from the seed point.
        fix.setLatitude(Seed.IN_LAT + 0.001);
        fix.setLongitude(Seed.IN_LNG);
        controller.get().onLocationChanged(fix);
        controller.saveInstanceState(new Bundle());
        controller.start().resume();
        waitFor(() -> titles().contains("Me") && titles().contains("location506"));
        // The "Me" marker sits at the early location, since no device point was placed in this
        // test.
        assertEquals(Seed.IN_LAT + 0.001, marker("Me").getPosition().latitude, 1e-9);
    }

    // S12: the map turned with the tablet, before and with a location's popup open, still saves its pin
    @Test
    public void aTurnedMapStillSavesItsPin() {
        openMap(null);
        // Turned twice: once before any popup, and once below with a location's popup open.
        controller.recreate();
        idle();
        geocodeTo("1010 N 2nd St", "85004");
        LatLng at = marker("location504").getPosition();
        GoogleMap.last().tapMarker(marker("location504"));
        SalesMapActivity map = controller.recreate().get();
        assertTrue(popupShown(map));
        click(map, "Save");
        Intent form = next(map);
        assertEquals("1010 N 2nd St", form.getStringExtra("street"));
        assertEquals(at.latitude, form.getDoubleExtra("lat", 0), 1e-9);
        assertEquals("504", form.getStringExtra("oldMarkerId"));
        // The backend stores the address in its short one-line form, not the popup's multi-line
        // text.
        assertEquals("1010 N 2nd St, Phoenix, AZ 85004", BackendServer.find("locations", 9001).get("address"));
    }

    // J16: New Lead adds the location and opens the lead form with the address and the location id
    @Test
    public void newLeadOpensTheLeadFormWithTheAddress() {
        SalesMapActivity map = openMap(null);
        tapInsideArea();
        map.findViewById(R.id.newLeadImageView).performClick();
        click(map, "Save");
        Intent form = next(map);
        assertEquals(AddEditLeadActivity.class.getName(), form.getComponent().getClassName());
        assertEquals("add", form.getStringExtra("action"));
        assertEquals("9001", form.getStringExtra("location_id"));
        assertEquals("1000 N 1st Ave", form.getStringExtra("street"));
        assertEquals("Phoenix", form.getStringExtra("city"));
        assertEquals("Arizona", form.getStringExtra("state"));
        assertEquals("85003", form.getStringExtra("zip"));
        assertEquals(Seed.IN_LAT, form.getDoubleExtra("lat", 0), 1e-9);
        // 3 is the status id sent for New Lead.
        assertEquals("3", BackendServer.find("locations", 9001).get("location_status_id"));

        // New Lead from an existing pin keeps the areas and the user's marker for Show Me
        geocodeTo("1010 N 2nd St", "85004");
        GoogleMap.last().tapMarker(marker("location504"));
        click(map, "Save");
        assertEquals("504", next(map).getStringExtra("oldMarkerId"));
        idle();
        // Leaving for the lead form must not drop the two area polygons.
        assertEquals(2, GoogleMap.last().getPolygons().size());
        map.findViewById(R.id.myLocationButton).performClick();
        assertTrue(marker("Me").isVisible());
    }

    // J17: a picked place suggestion is geocoded and marked "Search"
    @Test
    public void pickedPlaceGetsTheSearchMarker() {
        SalesMapActivity map = openMap(null);
        AutoCompleteTextView search = (AutoCompleteTextView) map.findViewById(R.id.autoCompleteTextView);
        search.requestFocus();
        search.setText("1000 N 1st");
        waitFor(() -> search.getAdapter().getCount() > 0);
        // The drop-down may not open by itself after setText, so it is opened only when it is not
        // already showing.
        if (!search.isPopupShowing()) search.showDropDown();
        idle();
        ListView dropDown = ShadowListPopupWindow.getLatestListPopupWindow().getListView();
        assertEquals("1000 N 1st Ave, Phoenix, AZ 85003", dropDown.getItemAtPosition(0));
        shadowOf(dropDown).performItemClick(0);
        waitFor(() -> titles().contains("Search"));
        LatLng at = marker("Search").getPosition();
        assertEquals(Seed.IN_LAT, at.latitude, 1e-6);
        assertEquals(Seed.IN_LNG, at.longitude, 1e-6);
        assertEquals(Seed.IN_LAT, GoogleMap.last().getCameraPosition().target.latitude, 1e-6);
    }

    // J18: the lead search narrows the list; a row, or a lead's pin, opens that lead for edit
    @Test
    public void leadSearchNarrowsTheListAndOpensTheLead() {
        SalesMapActivity map = openMap(null);
        ((EditText) map.findViewById(R.id.leadsSearchEditText)).setText("garcia");
        assertEquals(1, leads(map).getAdapter().getCount());
        shadowOf(leads(map)).performItemClick(0);
        Intent edit = next(map);
        assertEquals(AddEditLeadActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("1002", edit.getStringExtra("lead_id"));
        assertEquals("edit", edit.getStringExtra("action"));

        // A lead's pin is titled with the lead id, and tapping it opens that lead rather than a
        // popup.
        GoogleMap.last().tapMarker(marker("1003"));
        assertEquals("1003", next(map).getStringExtra("lead_id"));

        // back on the map, the reloaded list still follows the search text
        ListAdapter before = leads(map).getAdapter();
        controller.pause().resume();
        // The reload runs on resume and replaces the adapter. The filter must be applied again to
        // the new list.
        waitFor(() -> leads(map).getAdapter() != before);
        assertEquals(1, leads(map).getAdapter().getCount());
        shadowOf(leads(map)).performItemClick(0);
        assertEquals("1002", next(map).getStringExtra("lead_id"));
    }

    // J20: back from "dash" opens the setter's dashboard; from "login" it asks to log out
    @Test
    public void backGoesToTheDashboardOrAsksToLogOut() {
        SalesMapActivity fromDash = openMap("dash");
        click(fromDash, "Back");
        assertEquals(AppSetDashActivity.class.getName(), next(fromDash).getComponent().getClassName());
        // Going to the dashboard also closes the map.
        assertTrue(fromDash.isFinishing());

        // A second openMap replaces the controller field, and null "from" is the login path.
        SalesMapActivity fromLogin = openMap(null);
        click(fromLogin, "Back");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Log Out", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(LoginActivity.class.getName(), next(fromLogin).getComponent().getClassName());
    }
}
