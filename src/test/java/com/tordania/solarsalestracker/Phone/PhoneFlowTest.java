/*
 * Walks the phone screens on Robolectric's default, phone-sized screen: the map with its areas,
 * pins and status popup, the five-section lead form, the photo page and the appointment scheduler.
 * The map helpers sign in, place the device and wait until the latest GoogleMap holds both area
 * polygons and a seeded pin, so each map test starts from a loaded map; taps go to that map, and a
 * geocodeTo call before each tap sets the address the popup will show. Results are read from the
 * backend's stored records and recorded requests, and from the intents each screen starts, which
 * later steps build into the next screen to follow the flow.
 */
package com.tordania.solarsalestracker.Phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.tordania.solarsalestracker.AppTestBase;
import com.tordania.solarsalestracker.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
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

/** The phone flow on a phone-sized screen: map, lead form, photo step and scheduler (J39-J42). */
@Config(shadows = AppTestBase.DeviceGeocoder.class)
public class PhoneFlowTest extends AppTestBase {


    // ---- host side: location, geocoder, taps ----


    private static PhoneMapActivity openMap() {
        // Sign-in and the device position come before the activity is built, so its first pin
        // query already has a user and a fix.
        signIn("setter@example.com", "setter123");
        placeDevice(Seed.IN_LAT, Seed.IN_LNG);
        PhoneMapActivity map = Robolectric.buildActivity(PhoneMapActivity.class).setup().get();
        // Waits for both area polygons and pin location506, so no test starts on a half-loaded
        // map.
        waitFor(() -> GoogleMap.last() != null && GoogleMap.last().getPolygons().size() == 2 && titles().contains("location506"));
        return map;
    }

    /**
     * Marker titles in drawing order; an index found here is the same index into getMarkers(),
     * which is how tests pick a single marker.
     */
    private static List<String> titles() {
        List<String> out = new ArrayList<>();
        for (Marker m : GoogleMap.last().getMarkers()) out.add(m.getTitle());
        return out;
    }

    /**
     * The geocoder answer is set before the tap, because the popup fills its address text from it.
     */
    private static void tapInsideArea() {
        geocodeTo("1000 N 1st Ave", "85003");
        GoogleMap.last().tapMap(new LatLng(Seed.IN_LAT, Seed.IN_LNG));
    }

    /**
     * FIND_VIEWS_WITH_TEXT matches text case-insensitively and by substring, so the exact
     * comparison keeps, say, "Save" from matching a longer label; no match fails the test.
     */
    private static Button button(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) if (v instanceof Button && ((Button) v).getText().toString().equals(text)) return (Button) v;
        throw new AssertionError("no button " + text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * The lead id travels as a string extra, so the int is converted here.
     */
    private static Intent editIntent(int leadId) {
        return new Intent(RuntimeEnvironment.getApplication(), PhoneAddEditLeadActivity.class)
                .putExtra("action", "edit").putExtra("lead_id", String.valueOf(leadId));
    }

    /**
     * Extras for a new lead at the in-area point, letting the form open without going through the
     * map first.
     */
    private static Intent addIntent() {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), PhoneAddEditLeadActivity.class);
        i.putExtra("street", "1000 N 1st Ave");
        i.putExtra("city", "Phoenix");
        i.putExtra("state", "Arizona");
        i.putExtra("zip", "85003");
        i.putExtra("lat", Seed.IN_LAT);
        i.putExtra("lon", Seed.IN_LNG);
        i.putExtra("action", "add");
        return i;
    }

    // J39: areas and pins load; a tap inside an area opens the popup; a Has Solar pin is saved, drawn
    // with its id (so tapping it opens the popup again, S2); back goes to the phone dashboard
    @Test
    public void mapLoadsAreasAndPinsAndSavesAStatusPin() {
        PhoneMapActivity map = openMap();
        GoogleMap google = GoogleMap.last();
        // Pins are titled either with a bare number or with "location" followed by the location's
        // id.
        assertTrue(titles().containsAll(Arrays.asList("1001", "1002", "1003", "location504", "location505", "location506", "location507")));

        tapInsideArea();
        assertEquals(View.VISIBLE, map.findViewById(R.id.mapWindowPopupLayout).getVisibility());
        // The address text puts the street first, then city, state, zip and country on a new line.
        assertEquals("1000 N 1st Ave, \nPhoenix, Arizona, 85003, USA", text(map, R.id.mapAddressEditText));
        map.findViewById(R.id.hasSolarImageView).performClick();
        button(map, "Save").performClick();
        // The popup hides straight after Save, before the server's reply arrives.
        assertEquals(View.INVISIBLE, map.findViewById(R.id.mapWindowPopupLayout).getVisibility());
        // New locations get ids from 9001 upward in the backend, and their pin appears only after
        // the save reply.
        waitFor(() -> titles().contains("location9001"));
        Map<String, Object> saved = BackendServer.find("locations", 9001);
        // Has Solar is stored as status id "5" and the latitude as a string; the quick lead
        // carries the geocoded zip.
        assertEquals("5", saved.get("location_status_id"));
        assertEquals(String.valueOf(Seed.IN_LAT), saved.get("lat"));
        assertEquals("85003", ((Map<?, ?>) saved.get("quick_lead")).get("zip"));

        // the save keeps the areas and the user's marker, and draws each pin once
        assertEquals(2, google.getPolygons().size());
        assertTrue(titles().contains("Me"));
        // A set of titles as large as the list means no pin was drawn twice.
        assertEquals(titles().size(), new HashSet<>(titles()).size());

        Marker pin = google.getMarkers().get(titles().indexOf("location9001"));
        // The pin's icon follows its status id, so status 5 draws status5.
        assertEquals(R.drawable.status5, pin.getIconResId());
        google.tapMarker(pin);
        assertEquals(View.VISIBLE, map.findViewById(R.id.mapWindowPopupLayout).getVisibility());

        // Return Later picked twice leaves one form, whose date is saved; the save removes it
        map.findViewById(R.id.comeBackImageView).performClick();
        map.findViewById(R.id.comeBackImageView).performClick();
        // DatePicker months start at 0, so LocalDate's month is lowered by one: March, month 3, is
        // passed as 2.
        LocalDate day = LocalDate.now().plusDays(3);
        ((DatePicker) map.findViewById(R.id.returnLaterDatePicker)).updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        button(map, "Save").performClick();
        waitFor(() -> titles().contains("location9002"));
        // The chosen day is stored in ISO form as the event's start_date.
        assertEquals(day.toString(), ((Map<?, ?>) BackendServer.find("locations", 9002).get("event")).get("start_date"));
        // After the save the date form is gone from the view tree, so the lookup returns null.
        assertNull(map.findViewById(R.id.returnLaterDatePicker));

        // a new popup starts on New Lead, not on the last saved status
        tapInsideArea();
        // With no status picked, Save acts as New Lead and starts the lead form.
        button(map, "Save").performClick();
        assertEquals(PhoneAddEditLeadActivity.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());

        button(map, "Back").performClick();
        assertEquals(PhoneDashboardActivity.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
    }

    // J39: the user's own marker opens nothing; a marker popup closed unsaved leaves that marker
    // alone when a new pin is saved next
    @Test
    public void theUsersMarkerAndAClosedMarkerPopupChangeNoMarker() {
        PhoneMapActivity map = openMap();
        GoogleMap google = GoogleMap.last();
        map.findViewById(R.id.myLocationButton).performClick();
        // Tapping the user's own "Me" marker leaves the popup hidden.
        google.tapMarker(google.getMarkers().get(titles().indexOf("Me")));
        assertEquals(View.INVISIBLE, map.findViewById(R.id.mapWindowPopupLayout).getVisibility());

        // The address is set for marker 504 before it is tapped, as the popup shows a geocoded
        // address.
        geocodeTo("512 N 7th Ave", "85003");
        google.tapMarker(google.getMarkers().get(titles().indexOf("location504")));
        // Closing unsaved and then saving a Not Home pin elsewhere must send no delete request and
        // leave location 504 stored.
        button(map, "Close").performClick();
        tapInsideArea();
        map.findViewById(R.id.notHomeImageView).performClick();
        button(map, "Save").performClick();
        waitFor(() -> titles().contains("location9001"));
        assertNull(BackendServer.last("locations/delete"));
        assertNotNull(BackendServer.find("locations", 504));
    }

    // J39: a failed area request leaves the map working, and with no fix at the start the first
    // location update brings the pins in
    @Test
    public void aFailedAreaRequestAndNoStartingFixStillShowThePins() {
        signIn("setter@example.com", "setter123");
        // Answering sales_areas with null makes the area request fail.
        BackendServer.answer("sales_areas", null);
        Robolectric.buildActivity(PhoneMapActivity.class).setup();
        // Without a placed fix the map still shows "Me" and has sent locations/index twice; the
        // wait counts both requests before any fix is fed in.
        waitFor(() -> GoogleMap.last() != null && titles().contains("Me")
                && BackendServer.requests().stream().filter(r -> r.path.contains("locations/index")).count() == 2);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(Seed.IN_LAT);
        here.setLongitude(Seed.IN_LNG);
        // simulateLocation delivers the fix through the location manager, as a GPS update would.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        waitFor(() -> titles().contains("location506"));
        // The pins arrive with that update, while no polygon is drawn because the areas never
        // loaded.
        assertEquals(0, GoogleMap.last().getPolygons().size());
    }

    // J39: a location fix, and a save of the screen's state, that come before the map is ready
    @Test
    public void aFixAndASaveBeforeTheMapIsReady() {
        signIn("setter@example.com", "setter123");
        placeDevice(Seed.IN_LAT, Seed.IN_LNG);
        // Only create() runs, so the map is not ready when the fix and the state save below
        // happen.
        ActivityController<PhoneMapActivity> controller = Robolectric.buildActivity(PhoneMapActivity.class).create();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        // The fix lies 0.001 degrees north of the placed device, so the "Me" marker's position
        // shows which location was used.
        fix.setLatitude(Seed.IN_LAT + 0.001);
        fix.setLongitude(Seed.IN_LNG);
        controller.get().onLocationChanged(fix);
        // Saving state before start must not fail while no map exists yet.
        controller.saveInstanceState(new Bundle());
        controller.start().resume();
        waitFor(() -> titles().contains("Me"));
        // After resume, "Me" sits at the early fix rather than the placed position, compared
        // within 1e-9 degrees.
        assertEquals(Seed.IN_LAT + 0.001, GoogleMap.last().getMarkers().get(titles().indexOf("Me")).getPosition().latitude, 1e-9);
    }

    // J39: the map turned with the phone, before and with a popup open, still saves its pin
    @Test
    public void aTurnedMapStillSavesItsPin() {
        signIn("setter@example.com", "setter123");
        placeDevice(Seed.IN_LAT, Seed.IN_LNG);
        ActivityController<PhoneMapActivity> controller = Robolectric.buildActivity(PhoneMapActivity.class).setup();
        waitFor(() -> GoogleMap.last() != null && GoogleMap.last().getPolygons().size() == 2);
        // The first recreate happens with the map loaded but no popup open.
        controller.recreate();
        // Lets the recreated activity finish its queued work before the tap reaches its map.
        idle();
        tapInsideArea();
        // The second recreate happens with the popup open after an in-area tap.
        PhoneMapActivity map = controller.recreate().get();
        idle();
        map.findViewById(R.id.hasSolarImageView).performClick();
        button(map, "Save").performClick();
        waitFor(() -> BackendServer.find("locations", 9001) != null);
        // The saved latitude is the tapped point, so the popup's point survived the recreate with
        // it open.
        assertEquals(String.valueOf(Seed.IN_LAT), BackendServer.find("locations", 9001).get("lat"));
    }

    // J39 -> J40: New Lead opens the phone form filled with the tapped address
    @Test
    public void newLeadOpensThePhoneFormWithTheAddress() {
        PhoneMapActivity map = openMap();
        tapInsideArea();
        map.findViewById(R.id.newLeadImageView).performClick();
        // New Lead followed by Save starts the form with action "add".
        button(map, "Save").performClick();
        Intent form = shadowOf(map).getNextStartedActivity();
        assertEquals(PhoneAddEditLeadActivity.class.getName(), form.getComponent().getClassName());
        assertEquals("add", form.getStringExtra("action"));

        // The form is built from the map's own intent, so the extras checked are exactly what the
        // map sent.
        PhoneAddEditLeadActivity lead = Robolectric.buildActivity(PhoneAddEditLeadActivity.class, form).setup().get();
        assertEquals("1000 N 1st Ave", text(lead, R.id.physAddressLine1EditText));
        // The city lands in the mailing city field, and both state spinners show the full name in
        // upper case, from "Arizona" in the extras.
        assertEquals("Phoenix", text(lead, R.id.mailCityEditText));
        assertEquals("85003", text(lead, R.id.physZipEditText));
        assertEquals("ARIZONA", ((Spinner) lead.findViewById(R.id.physStateSpinner)).getSelectedItem());
        assertEquals("ARIZONA", ((Spinner) lead.findViewById(R.id.mailStateSpinner)).getSelectedItem());
    }

    // J40: the five sections switch; the companies for the zip come from utilityCompanies.realm;
    // "Enter Company Manually" lets one be typed
    @Test
    public void sectionsSwitchAndUtilityCompaniesComeFromTheBundledRealm() {
        PhoneAddEditLeadActivity lead = Robolectric.buildActivity(PhoneAddEditLeadActivity.class, addIntent()).setup().get();
        // Each row pairs a button text with the title it sets; sections uses the same order, so
        // tab t must show section t and no other.
        String[][] tabs = {{"Address", "Address"}, {"Billing", "Energy Billing"}, {"Usage", "Energy Usage"},
                {"Final", "Final Info"}, {"Customer", "Customer Information"}};
        int[] sections = {R.id.customerAddressLayout, R.id.customerEnergyBillingLayout, R.id.customerEnergyUsageLayout,
                R.id.customerFinalInfoLayout, R.id.CustomerInfoScrollingLayout};
        for (int t = 0; t < tabs.length; t++) {
            button(lead, tabs[t][0]).performClick();
            assertEquals(tabs[t][1], text(lead, R.id.addEditLeadTitleTextView));
            // The other sections become INVISIBLE, not GONE.
            for (int s = 0; s < sections.length; s++)
                assertEquals(s == t ? View.VISIBLE : View.INVISIBLE, lead.findViewById(sections[s]).getVisibility());
        }

        // The zip is typed before the touch, because the company list is looked up for that zip.
        type(lead, R.id.physZipEditText, "85001");
        View utility = lead.findViewById(R.id.utilityCompaniesEditText);
        // A lone ACTION_DOWN opens the picker; the field reacts to touch events, so performClick
        // would not be enough.
        utility.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = picker.getListView();
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) items.add(list.getAdapter().getItem(i));
        assertEquals(Arrays.asList("Arizona Public Service", "Salt River Project", "Enter Company Manually"), items);
        // Checking item 1 and pressing OK writes the second company into the field.
        list.setItemChecked(1, true);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Salt River Project", text(lead, R.id.utilityCompaniesEditText));

        utility.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        picker = ShadowAlertDialog.getLatestAlertDialog();
        // Item 2, the manual entry, opens a second dialog with a text field instead of filling the
        // field directly.
        picker.getListView().setItemChecked(2, true);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        AlertDialog manual = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Enter the utility company name.", shadowOf(manual).getTitle().toString());
        ((EditText) shadowOf(manual).getView()).setText("Sunrise Power");
        manual.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Sunrise Power", text(lead, R.id.utilityCompaniesEditText));
    }

    // J40, J41: a missing name is named in the toast (S20) and nothing is sent; then adding reaches
    // leads/add and opens PhonePhotoActivity (the lead's images page), whose Done opens
    // PhoneSchedulerActivity for the same lead and customer
    @Test
    public void addingALeadOpensThePhotoStepThenTheScheduler() {
        signIn("setter@example.com", "setter123");
        PhoneAddEditLeadActivity lead = Robolectric.buildActivity(PhoneAddEditLeadActivity.class, addIntent()).setup().get();
        type(lead, R.id.cust1FirstNameEditText, "Ann");
        type(lead, R.id.cust1CellPhoneEditText, "6025550199");
        // The cell number is shown with dashes while typed, yet the server receives it as plain
        // digits, as the customer check below shows.
        assertEquals("602-555-0199", text(lead, R.id.cust1CellPhoneEditText));
        button(lead, "Usage").performClick();
        // The usage section is answered with No Usage before moving to Final.
        button(lead, "No Usage").performClick();
        button(lead, "Final").performClick();
        button(lead, "Submit Lead").performClick();
        // The toast names the missing field after a fixed heading line.
        assertEquals("Please enter the follow information:\nCustomer 1 Last Name", ShadowToast.getTextOfLatestToast());
        // Draining the looper gives any queued request a chance to run, and still no leads/add was
        // recorded.
        idle();
        assertNull(BackendServer.last("leads/add"));

        type(lead, R.id.cust1LastNameEditText, "Lee");
        button(lead, "Submit Lead").performClick();
        Intent photo = next(lead);
        assertEquals(PhonePhotoActivity.class.getName(), photo.getComponent().getClassName());
        // The new lead is the last entry in the backend's leads list.
        Map<String, Object> added = BackendServer.list("leads").get(BackendServer.list("leads").size() - 1);
        Map<?, ?> head = (Map<?, ?>) added.get("Lead");
        Map<?, ?> customer = (Map<?, ?>) ((List<?>) added.get("Customer")).get(0);
        assertEquals("Lee", customer.get("last_name"));
        assertEquals("6025550199", customer.get("cell_phone"));
        // The form's state is sent as the two-letter code AZ, and the sales owner is the signed-in
        // user's name.
        assertEquals("AZ", customer.get("state"));
        assertEquals("Sam Setter", head.get("sales_owner"));
        // The lead_id and cust_id extras are the server's new ids, as strings.
        assertEquals(String.valueOf(head.get("id")), photo.getStringExtra("lead_id"));
        assertEquals(String.valueOf(customer.get("id")), photo.getStringExtra("cust_id"));

        PhonePhotoActivity photos = Robolectric.buildActivity(PhonePhotoActivity.class, photo).setup().get();
        WebView web = photos.findViewById(R.id.photoWebView);
        // The photo page loads the lead's images page with the new lead id at the end of the path.
        assertEquals("https://app.fieldcrm.example/leads/app_view_images/" + head.get("id"), shadowOf(web).getLastLoadedUrl());
        // Done hands both ids on to the scheduler unchanged and finishes the photo page.
        photos.findViewById(R.id.btnPhotoDone).performClick();
        Intent scheduler = shadowOf(photos).getNextStartedActivity();
        assertEquals(PhoneSchedulerActivity.class.getName(), scheduler.getComponent().getClassName());
        assertEquals(photo.getStringExtra("lead_id"), scheduler.getStringExtra("lead_id"));
        assertEquals(photo.getStringExtra("cust_id"), scheduler.getStringExtra("cust_id"));
        assertTrue(photos.isFinishing());
    }

    // J40: editing loads the lead (its lead source selected from the id it was sent as, S17) and
    // leads/edit stores the change
    @Test
    public void editingLoadsTheLeadAndStoresTheChange() {
        signIn("setter@example.com", "setter123");
        Intent edit = editIntent(Seed.LEAD_WON);
        PhoneAddEditLeadActivity lead = Robolectric.buildActivity(PhoneAddEditLeadActivity.class, edit).setup().get();
        // month12 reaching "190" shows the lead reply has been applied, so the other fields are
        // read only after it.
        waitFor(() -> text(lead, R.id.month12).equals("190"));
        assertEquals("Robert", text(lead, R.id.cust1FirstNameEditText));
        assertEquals("ARIZONA", ((Spinner) lead.findViewById(R.id.physStateSpinner)).getSelectedItem());
        assertEquals("Salt River Project", text(lead, R.id.utilityCompaniesEditText));
        // The lead source, sent as id "3", is shown as spinner position 1.
        assertEquals(1, ((Spinner) lead.findViewById(R.id.leadSourceSpinner)).getSelectedItemPosition());

        type(lead, R.id.cust1FirstNameEditText, "Bob");
        button(lead, "Final").performClick();
        button(lead, "Submit Lead").performClick();
        waitFor(lead::isFinishing);
        assertEquals("The lead has been updated.", ShadowToast.getTextOfLatestToast());
        Map<String, Object> stored = BackendServer.lead(Seed.LEAD_WON);
        assertEquals("Bob", ((Map<?, ?>) ((List<?>) stored.get("Customer")).get(0)).get("first_name"));
        // After the edit the server holds the new first name and lead_source_id "3", the id rather
        // than the spinner position 1.
        assertEquals("3", ((Map<?, ?>) stored.get("Lead")).get("lead_source_id"));

        // a lead the app added shows its own state when edited; the server keeps the code
        PhoneAddEditLeadActivity add = Robolectric.buildActivity(PhoneAddEditLeadActivity.class, addIntent()).setup().get();
        type(add, R.id.cust1FirstNameEditText, "Ann");
        type(add, R.id.cust1LastNameEditText, "Lee");
        button(add, "Usage").performClick();
        button(add, "No Usage").performClick();
        button(add, "Final").performClick();
        button(add, "Submit Lead").performClick();
        // The added lead's id is read from the photo intent the form started.
        String added = next(add).getStringExtra("lead_id");
        // The edit intent is reused with that lead's id in place of the first one.
        PhoneAddEditLeadActivity again = Robolectric.buildActivity(PhoneAddEditLeadActivity.class, edit.putExtra("lead_id", added)).setup().get();
        waitFor(() -> text(again, R.id.cust1LastNameEditText).equals("Lee"));
        // Both state spinners show the full name while the server still stores the code AZ for
        // both addresses.
        assertEquals("ARIZONA", ((Spinner) again.findViewById(R.id.physStateSpinner)).getSelectedItem());
        assertEquals("ARIZONA", ((Spinner) again.findViewById(R.id.mailStateSpinner)).getSelectedItem());
        button(again, "Final").performClick();
        button(again, "Submit Lead").performClick();
        waitFor(again::isFinishing);
        Map<?, ?> customer = (Map<?, ?>) ((List<?>) BackendServer.lead(Integer.parseInt(added)).get("Customer")).get(0);
        assertEquals("AZ", customer.get("state"));
        assertEquals("AZ", customer.get("mailing_state"));
    }

    // J40: an edit the server refuses keeps the form open with the user's change
    @Test
    public void aRefusedEditKeepsTheForm() {
        signIn("setter@example.com", "setter123");
        Intent edit = editIntent(Seed.LEAD_WON);
        PhoneAddEditLeadActivity lead = Robolectric.buildActivity(PhoneAddEditLeadActivity.class, edit).setup().get();
        waitFor(() -> text(lead, R.id.month12).equals("190"));
        type(lead, R.id.cust1FirstNameEditText, "Bob");
        // The error answer is set only after loading, so it affects the submit alone.
        BackendServer.answer("leads/edit", "{\"message\":{\"type\":\"error\",\"text\":\"The lead could not be saved.\"}}");
        button(lead, "Final").performClick();
        button(lead, "Submit Lead").performClick();
        // The server's error text is toasted, the form stays open and the typed name is kept.
        waitFor(() -> "The lead could not be saved.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(lead.isFinishing());
        assertEquals("Bob", text(lead, R.id.cust1FirstNameEditText));
    }

    // J42: a date alone lists the free times that day; adding a time lists the closers free then;
    // Finish books the chosen one
    @Test
    public void schedulerListsTimesThenClosersAndBooksOne() {
        signIn("setter@example.com", "setter123");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhoneSchedulerActivity.class);
        // The lead id goes as a string; cust_id is passed as a literal string.
        intent.putExtra("lead_id", String.valueOf(Seed.LEAD_NO_APPT));
        intent.putExtra("cust_id", "2003");
        PhoneSchedulerActivity scheduler = Robolectric.buildActivity(PhoneSchedulerActivity.class, intent).setup().get();
        ListView closers = scheduler.findViewById(R.id.closerListView);
        LocalDate tomorrow = LocalDate.now().plusDays(1);

        ((DatePicker) scheduler.findViewById(R.id.datePicker)).updateDate(tomorrow.getYear(), tomorrow.getMonthValue() - 1, tomorrow.getDayOfMonth());
        waitFor(() -> closers.getAdapter() != null);
        assertEquals("8:00 AM - Carl Closer", closers.getAdapter().getItem(0));

        Spinner time = scheduler.findViewById(R.id.schedTimeSpinner);
        // The time is chosen by the position of "2:00 PM" in the times array, not by a fixed
        // index.
        time.setSelection(Arrays.asList(scheduler.getResources().getStringArray(R.array.times)).indexOf("2:00 PM"));
        // With a time set, rows hold just the closer's name, and one closer is free then.
        waitFor(() -> closers.getAdapter().getCount() == 1);
        assertEquals("Carl Closer", closers.getAdapter().getItem(0));

        shadowOf(closers).performItemClick(0);
        button(scheduler, "Finish").performClick();
        waitFor(scheduler::isFinishing);
        assertEquals("The appointment has been scheduled.", ShadowToast.getTextOfLatestToast());
        // The 11 and 1 in the booking path match the user and account ids sign-in stores for this
        // user.
        assertTrue(BackendServer.last("new_scheduler").path.endsWith("/calendars/new_scheduler/11/1/1002"));
        Map<String, Object> booked = BackendServer.list("appointments").get(BackendServer.list("appointments").size() - 1);
        // The booked record keeps the lead, the closer, the ISO date and the start time.
        assertEquals(Seed.LEAD_NO_APPT, booked.get("lead_id"));
        assertEquals(Seed.CLOSER, booked.get("closer_id"));
        assertEquals(tomorrow.toString(), booked.get("event_date"));
        assertEquals("2:00 PM", booked.get("start"));
    }

    // J42: a reply with none of the keys empties the list and forgets the tapped row; a booking
    // reply without a message takes the dialog down and keeps the screen
    @Test
    public void schedulerForgetsDroppedRowsAndClosesTheDialogOnAReplyWithoutAMessage() {
        signIn("setter@example.com", "setter123");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhoneSchedulerActivity.class);
        intent.putExtra("lead_id", String.valueOf(Seed.LEAD_NO_APPT));
        intent.putExtra("cust_id", "2003");
        PhoneSchedulerActivity scheduler = Robolectric.buildActivity(PhoneSchedulerActivity.class, intent).setup().get();
        ListView closers = scheduler.findViewById(R.id.closerListView);
        Spinner time = scheduler.findViewById(R.id.schedTimeSpinner);
        LocalDate tomorrow = LocalDate.now().plusDays(1);
        ((DatePicker) scheduler.findViewById(R.id.datePicker)).updateDate(tomorrow.getYear(), tomorrow.getMonthValue() - 1, tomorrow.getDayOfMonth());
        waitFor(() -> closers.getAdapter() != null);
        // A row is tapped before the list empties, so the test can show the tap is forgotten.
        shadowOf(closers).performItemClick(0);

        // An empty JSON object answers get_appointments with none of the keys the list is built
        // from.
        BackendServer.answer("get_appointments", "{}");
        time.setSelection(Arrays.asList(scheduler.getResources().getStringArray(R.array.times)).indexOf("3:00 PM"));
        waitFor(() -> closers.getAdapter().getCount() == 0);
        // No child views remain, so no stale row is left on screen.
        assertEquals(0, closers.getChildCount());
        button(scheduler, "Finish").performClick();
        // Finish refuses with the earlier tap gone, naming the lack of available closers.
        assertEquals("Please select a date that has available closers.", ShadowToast.getTextOfLatestToast());

        // An empty booking reply carries no message.
        BackendServer.answer("new_scheduler", "{}");
        time.setSelection(Arrays.asList(scheduler.getResources().getStringArray(R.array.times)).indexOf("2:00 PM"));
        waitFor(() -> closers.getAdapter().getCount() == 1);
        shadowOf(closers).performItemClick(0);
        button(scheduler, "Finish").performClick();
        // Waits until the booking was sent and the latest dialog is no longer showing.
        waitFor(() -> BackendServer.last("new_scheduler") != null && !ShadowDialog.getLatestDialog().isShowing());
        // The screen stays open because the reply carried no success message.
        assertFalse(scheduler.isFinishing());
    }
}
