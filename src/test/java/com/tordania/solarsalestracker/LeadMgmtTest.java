/*
 * Exercises lead management on a tablet, along with the screens it starts: list loading and
 * search, the detail tabs, dispositions, quick leads, notes, documents, the lead map, scheduling
 * and leaving the screen. The setter's list has three leads and the closer's has one. Each test
 * signs in and opens LeadMGMTActivity through a kept ActivityController, so it can pause and
 * resume the same screen to cause the reload that follows a return from another screen. Started
 * activities are read from the shadow and then built by hand. BackendServer's request log and
 * stored leads show what the app sent and saved.
 */
package com.tordania.solarsalestracker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import backend.BackendServer;
import backend.Seed;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Lead management and the screens it opens (J25-J34), on a tablet. */
@Config(qualifiers = "xlarge-land")
public class LeadMgmtTest extends AppTestBase {

    /**
     * The controller is kept so tests can pause and resume the same instance. Resuming is what
     * reloads the list.
     */
    private ActivityController<LeadMGMTActivity> controller;
    private LeadMGMTActivity mgmt;
    private ListView leads;

    /** Signs in and opens lead management with its list loaded. */
    private void open(String email, String password, int leadCount) {
        signIn(email, password);
        controller = Robolectric.buildActivity(LeadMGMTActivity.class).setup();
        mgmt = controller.get();
        leads = mgmt.findViewById(R.id.leadListView);
        // The wait needs the exact count, so a list that is still loading, or one with an
        // unexpected number of leads, keeps waitFor polling until it fails.
        waitFor(() -> leads.getAdapter() != null && leads.getAdapter().getCount() == leadCount);
    }

    private String rowName(int position) {
        // Asks the adapter for a new row view for the position, so the text matches the current
        // data whether or not that row is on screen.
        View row = leads.getAdapter().getView(position, null, leads);
        return ((TextView) row.findViewById(R.id.contactName)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) mgmt.findViewById(id)).getText().toString();
    }

    /** Taps a lead and waits for its notes and documents. */
    private void tapLead(int position) {
        ListView notes = mgmt.findViewById(R.id.leadNoteList), docs = mgmt.findViewById(R.id.leadDocList);
        // Both adapters are cleared first, so the wait below can only end once this tap's notes
        // and documents have arrived. Without this, the previous lead's adapters would end the
        // wait at once.
        notes.setAdapter(null);
        docs.setAdapter(null);
        shadowOf(leads).performItemClick(position);
        waitFor(() -> notes.getAdapter() != null && docs.getAdapter() != null);
    }

    /**
     * Returns null when the click started nothing. Tests use that to show a button had no effect.
     */
    private Intent click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    private static long count(String path) {
        // Counts every logged request whose path contains the fragment. Comparing counts taken
        // before and after an action shows whether a new request was made, whatever ids follow the
        // fragment.
        return BackendServer.requests().stream().filter(r -> r.path.contains(path)).count();
    }

    /** The stand-in's first customer of a lead. */
    private static Map<String, Object> customer(int lead) {
        // The returned map is the stored one, so changing it changes what the next load returns.
        return ((List<Map<String, Object>>) BackendServer.lead(lead).get("Customer")).get(0);
    }

    // J25
    @Test
    public void listLoadsAndSearchNarrowsIt() {
        open("setter@example.com", "setter123", 3);
        // For the setter, the disposition and documents links are hidden. The closer's test shows
        // the disposition link visible.
        assertEquals(View.GONE, mgmt.findViewById(R.id.mgmtDispositionLink).getVisibility());
        assertEquals(View.GONE, mgmt.findViewById(R.id.leadDocsLink).getVisibility());
        // Each row joins its lead's customer names with a comma.
        assertEquals("John Smith, Jane Smith", rowName(0));
        EditText search = mgmt.findViewById(R.id.leadsSearchEditText);
        // The list filters as the text changes, with no wait, and ignores case: GARCIA here and
        // garcia below both match one lead.
        search.setText("GARCIA");
        assertEquals(1, leads.getAdapter().getCount());
        assertEquals("Maria Garcia", rowName(0));
        search.setText("");
        assertEquals(3, leads.getAdapter().getCount());

        // a reload (back from editing a found lead) keeps following the search text
        search.setText("garcia");
        tapLead(0);
        // Edit only starts the form. The pause and resume that follow act as the return from it,
        // and the reloaded adapter must still hold only the matching lead.
        click(mgmt, R.id.mgmtEditLeadButton);
        // The old adapter is kept so the wait ends only once the reload installs a new one.
        ListAdapter before = leads.getAdapter();
        controller.pause().resume();
        waitFor(() -> leads.getAdapter() != before);
        assertEquals(1, leads.getAdapter().getCount());
        tapLead(0);
        assertEquals("Maria Garcia", text(R.id.leadPerson1FullNameTextView));

        // an edit that takes the found lead out of the search leaves no row to open again
        search.setText("maria garcia");
        tapLead(0);
        click(mgmt, R.id.mgmtEditLeadButton);
        // The stored name is changed before the reload, so the refreshed list no longer matches
        // "maria garcia" and shows no rows.
        customer(Seed.LEAD_NO_APPT).put("full_name", "Maria Lopez");
        ListAdapter edited = leads.getAdapter();
        controller.pause().resume();
        waitFor(() -> leads.getAdapter() != edited);
        assertEquals(0, leads.getAdapter().getCount());
    }

    // a reload whose reply holds a lead without energy usage keeps the list and the store working
    @Test
    public void unreadableReloadKeepsTheList() {
        open("setter@example.com", "setter123", 3);
        tapLead(2);
        // With EnergyUsage set to null, the next reload's reply holds a lead the screen cannot
        // read. The taps after it check that the list and the detail loading still work.
        BackendServer.lead(Seed.LEAD_WON).put("EnergyUsage", null);
        click(mgmt, R.id.mgmtEditLeadButton);
        // No wait follows the resume, because the list may not change. Taps on rows 0 and 2 must
        // still open their own leads.
        controller.pause().resume();
        tapLead(0);
        assertEquals("John Smith", text(R.id.leadPerson1FullNameTextView));
        tapLead(2);
        assertEquals("Robert Jones", text(R.id.leadPerson1FullNameTextView));
    }

    // J3: the closer dashboard's search for a customer not in the closer's list opens no lead
    @Test
    public void dashboardSearchWithoutMatchOpensNoLead() {
        signIn("closer@example.com", "closer123");
        // Coming from the closer dashboard with a search_query, the screen copies the query into
        // the search box. The closer's only lead does not match, so no rows remain.
        Intent fromDash = new Intent(RuntimeEnvironment.getApplication(), LeadMGMTActivity.class)
                .putExtra("from", "closerDashList").putExtra("search_query", "Maria Garcia");
        mgmt = Robolectric.buildActivity(LeadMGMTActivity.class, fromDash).setup().get();
        leads = mgmt.findViewById(R.id.leadListView);
        waitFor(() -> leads.getAdapter() != null);
        assertEquals("Maria Garcia", text(R.id.leadsSearchEditText));
        assertEquals(0, leads.getAdapter().getCount());
    }

    // J26
    @Test
    public void tappedLeadShowsItsDetailsAndTabs() {
        open("closer@example.com", "closer123", 1);
        tapLead(0);
        assertEquals("John Smith", text(R.id.leadPerson1FullNameTextView));
        assertEquals("602-555-0101", text(R.id.leadPersonHomePhoneTextView));
        assertEquals("Jane Smith", text(R.id.leadPerson2FullNameTextView));
        assertEquals(View.VISIBLE, mgmt.findViewById(R.id.customer2DisplayLayout).getVisibility());
        assertTrue(text(R.id.leadAddressTextView).startsWith("201 E Washington St"));
        assertEquals("Status: Unknown", text(R.id.leadStatusTextView));
        // The seeded appointment is tomorrow, so the expected date is worked out from today's date
        // in ISO form.
        assertEquals(LocalDate.now().plusDays(1).toString(), text(R.id.appointmentDateTextView));
        assertEquals("10:00 AM", text(R.id.appointmentStartTimeTextView));
        assertEquals("Carl Closer", text(R.id.appointmentCloserTextView));
        // Book appointment is INVISIBLE for this lead, which has an appointment. For the setter's
        // second lead the button is VISIBLE.
        assertEquals(View.INVISIBLE, mgmt.findViewById(R.id.bookAppointmentButton).getVisibility());
        assertTrue(shadowOf((WebView) mgmt.findViewById(R.id.leadStreetView)).getLastLoadedUrl().contains("streetview"));

        // Each link shows its own layout. Opening notes hides the energy layout with INVISIBLE,
        // not GONE.
        mgmt.findViewById(R.id.leadEnergyInfoLink).performClick();
        assertEquals(View.VISIBLE, mgmt.findViewById(R.id.leadEnergyInfoLayout).getVisibility());
        assertEquals("Arizona Public Service", text(R.id.leadUtilityCompany));
        assertEquals("150 kWh", text(R.id.leadAvgBillAmount));

        mgmt.findViewById(R.id.leadEnergyNotesLink).performClick();
        assertEquals(View.VISIBLE, mgmt.findViewById(R.id.leadtNotesLayout).getVisibility());
        assertEquals(View.INVISIBLE, mgmt.findViewById(R.id.leadEnergyInfoLayout).getVisibility());
        ListView notes = mgmt.findViewById(R.id.leadNoteList);
        assertEquals(2, notes.getAdapter().getCount());
        // A note item is one string: the date and time separated by three spaces, then the note
        // text, then its author, each part on its own line.
        assertEquals("January 15 2025   10:00 AM\nCustomer wants a quote for 20 panels.\nCreated by: Sam Setter",
                notes.getAdapter().getItem(0));

        mgmt.findViewById(R.id.leadDocsLink).performClick();
        assertEquals(View.VISIBLE, mgmt.findViewById(R.id.leadDocsLayout).getVisibility());
        ListView docs = mgmt.findViewById(R.id.leadDocList);
        assertEquals("Utility Bill.pdf", docs.getAdapter().getItem(0));
        assertEquals("Solar Proposal", docs.getAdapter().getItem(1));

        mgmt.findViewById(R.id.leadImagesLink).performClick();
        assertEquals(View.VISIBLE, mgmt.findViewById(R.id.leadImagesLayout).getVisibility());
        // The image tab loads a page whose path ends with the tapped lead's id, 1001.
        assertEquals("https://app.fieldcrm.example/leads/app_view_images/1001",
                shadowOf((WebView) mgmt.findViewById(R.id.leadImageWebView)).getLastLoadedUrl());

        // without documents, a tap on the "No documents" row does nothing
        BackendServer.list("documents").clear();
        tapLead(0);
        // With the documents list emptied, the adapter holds a single placeholder row, and tapping
        // that row starts nothing.
        assertEquals("No documents have been created.", docs.getAdapter().getItem(0));
        shadowOf(docs).performItemClick(0);
        assertNull(shadowOf(mgmt).getNextStartedActivity());
    }

    /** Picks a disposition in the first dialog and returns the second one. */
    private AlertDialog pickDisposition(int item) {
        // The first dialog lists disposition types. clickOnItem picks one, and the positive button
        // opens a second dialog for the details, which idle() lets appear before it is returned.
        mgmt.findViewById(R.id.mgmtDispositionLink).performClick();
        AlertDialog select = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Select Disposition.", shadowOf(select).getTitle().toString());
        shadowOf(select).clickOnItem(item);
        select.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void saveAndWaitForReload(AlertDialog details) {
        // Saving reloads the list, so the disposition counts as done once a new leads/my_leads
        // request is logged. The success toast is checked only after that.
        long loads = count("leads/my_leads");
        details.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> count("leads/my_leads") > loads);
        assertEquals("The lead has been dispositioned.", ShadowToast.getTextOfLatestToast());
    }

    private static Map<String, Object> disposition() {
        return (Map<String, Object>) BackendServer.lead(Seed.LEAD_WITH_APPT).get("LeadDisposition");
    }

    // J27
    @Test
    public void closersDispositionReachesServerAndReloads() {
        open("closer@example.com", "closer123", 1);
        assertEquals(View.VISIBLE, mgmt.findViewById(R.id.mgmtDispositionLink).getVisibility());
        // before the lead's notes have loaded there is no disposition record to send
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        // The row is clicked without waiting for its notes. The disposition link must then open no
        // dialog, so the latest dialog is still the one from before.
        shadowOf(leads).performItemClick(0);
        mgmt.findViewById(R.id.mgmtDispositionLink).performClick();
        assertEquals(shown, ShadowAlertDialog.getLatestAlertDialog());
        tapLead(0);

        // Item 1 opens a dialog whose only view is an EditText for the reason. It is stored with
        // disposition_type_id "2".
        AlertDialog noShow = pickDisposition(1);
        assertEquals("Enter Reason for \"Customer No Show\"", shadowOf(noShow).getTitle().toString());
        ((EditText) shadowOf(noShow).getView()).setText("Nobody home");
        saveAndWaitForReload(noShow);
        Map<String, Object> stored = disposition();
        assertEquals("2", stored.get("disposition_type_id"));
        assertEquals("Nobody home", stored.get("reason"));

        // Item 2 opens a form: a LinearLayout whose child 1 holds a DatePicker and a TimePicker,
        // and whose child 3 is the note field.
        AlertDialog callback = pickDisposition(2);
        LinearLayout form = (LinearLayout) shadowOf(callback).getView();
        LinearLayout dateAndTime = (LinearLayout) form.getChildAt(1);
        ((DatePicker) dateAndTime.getChildAt(0)).updateDate(2030, 0, 15);
        ((TimePicker) dateAndTime.getChildAt(1)).setHour(14);
        ((TimePicker) dateAndTime.getChildAt(1)).setMinute(5);
        ((EditText) form.getChildAt(3)).setText("Wants an evening call");
        saveAndWaitForReload(callback);
        stored = disposition();
        assertEquals("4", stored.get("disposition_type_id"));
        // The date and time are sent without zero padding, and the month counts from 1. DatePicker
        // month 0 becomes 1 and minute 5 stays 5, which gives 2030-1-15 and 14:5.
        assertEquals(Map.of("event_date", "2030-1-15", "start", "14:5"), stored.get("callback"));
        // Both saves go out through lead_dispositions/disposition, and the latest body carries the
        // id "5001" as a string.
        assertTrue(BackendServer.last("lead_dispositions/disposition").body.contains("\"id\":\"5001\""));
    }

    // J28
    @Test
    public void quickLeadIsStoredAndToasted() {
        open("setter@example.com", "setter123", 3);
        // Pausing the list first lets the later resume cause the reload that should show the new
        // lead.
        controller.pause();
        Intent next = click(mgmt, R.id.mgmtAddLeadButton);
        // the form is still there after the user leaves it for a moment
        QuickLeadActivity quick = Robolectric.buildActivity(QuickLeadActivity.class, next).setup().pause().resume().get();
        ((EditText) quick.findViewById(R.id.qlFirstNameEditText)).setText("Ella");
        ((EditText) quick.findViewById(R.id.qlLastNameEditText)).setText("Brown");
        ((EditText) quick.findViewById(R.id.qlAddressLine1EditText)).setText("512 N 7th Ave");
        ((EditText) quick.findViewById(R.id.qlCityEditText)).setText("Phoenix");
        ((EditText) quick.findViewById(R.id.qlZipEditText)).setText("85003");
        ((EditText) quick.findViewById(R.id.qlPhoneEditText)).setText("6025550199");
        quick.findViewById(R.id.qlSubmitButton).performClick();
        waitFor(quick::isFinishing);
        assertEquals("The quick lead has been saved.", ShadowToast.getTextOfLatestToast());
        assertEquals("Ella", BackendServer.list("quick_leads").get(0).get("first_name"));
        controller.resume();
        // After the resume the list reloads, and it goes from three leads to four with the quick
        // lead.
        waitFor(() -> leads.getAdapter().getCount() == 4);
    }

    // J28: a quick lead the server refuses or does not get keeps the form open, and says so
    @Test
    public void unsavedQuickLeadKeepsTheForm() {
        signIn("setter@example.com", "setter123");
        QuickLeadActivity quick = Robolectric.buildActivity(QuickLeadActivity.class).setup().get();
        ((EditText) quick.findViewById(R.id.qlFirstNameEditText)).setText("Ella");
        // Counting toasts lets each wait end on a new toast, even when its text matches an earlier
        // one.
        int toasts = ShadowToast.shownToastCount();
        quick.findViewById(R.id.qlSubmitButton).performClick();
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals("First and last name are required.", ShadowToast.getTextOfLatestToast());
        assertFalse(quick.isFinishing());

        ((EditText) quick.findViewById(R.id.qlLastNameEditText)).setText("Brown");
        // With both names given, a null answer makes quick_leads/add fail, and the form must say
        // so and stay open.
        BackendServer.answer("quick_leads/add", null);
        quick.findViewById(R.id.qlSubmitButton).performClick();
        waitFor(() -> ShadowToast.shownToastCount() > toasts + 1);
        assertEquals("The quick lead could not be saved. Please try again later.", ShadowToast.getTextOfLatestToast());
        assertFalse(quick.isFinishing());
    }

    // J29
    @Test
    public void addedNoteShowsWhenTheLeadIsOpenedAgain() {
        open("setter@example.com", "setter123", 3);
        tapLead(0);
        mgmt.findViewById(R.id.leadEnergyNotesLink).performClick();
        Intent next = click(mgmt, R.id.mgmtAddNoteButton);
        // The note screen gets the tapped lead's id. After it finishes, tapping the lead again
        // reloads its notes: now three, with the new note last.
        assertEquals("1001", next.getStringExtra("lead_id"));
        AddNoteActivity add = Robolectric.buildActivity(AddNoteActivity.class, next).setup().get();
        ((EditText) add.findViewById(R.id.addNoteEditText)).setText("Prefers morning visits.");
        add.findViewById(R.id.addNoteSubmitButton).performClick();
        waitFor(add::isFinishing);
        tapLead(0);
        ListView notes = mgmt.findViewById(R.id.leadNoteList);
        assertEquals(3, notes.getAdapter().getCount());
        assertTrue(((String) notes.getAdapter().getItem(2)).contains("\nPrefers morning visits.\nCreated by: Sam Setter"));
    }

    // J30, J31
    @Test
    public void addDocumentAndDocumentTapOpenTheirPages() {
        open("closer@example.com", "closer123", 1);
        tapLead(0);
        mgmt.findViewById(R.id.leadDocsLink).performClick();
        Intent next = click(mgmt, R.id.mgmtAddDocButton);
        AddDocumentActivity add = Robolectric.buildActivity(AddDocumentActivity.class, next).setup().get();
        String page = shadowOf((WebView) add.findViewById(R.id.docWebView)).getLastLoadedUrl();
        // Only the start of the add-document page URL is checked, up to the lead id and the
        // following path segment.
        assertTrue(page, page.startsWith("https://app.lead-portal.example/leads/app_document_list/1001/12/"));

        // Row 1 is the second document. Its viewer URL uses the file name lower-cased with its
        // space encoded, so Solar Proposal becomes solar%20proposal.pdf.
        shadowOf((ListView) mgmt.findViewById(R.id.leadDocList)).performItemClick(1);
        Intent viewer = shadowOf(mgmt).getNextStartedActivity();
        DocViewerActivity doc = Robolectric.buildActivity(DocViewerActivity.class, viewer).setup().get();
        WebView web = doc.findViewById(R.id.docViewerWebView);
        assertEquals("https://docs.google.com/viewer?url=app.fieldcrm.example/files/leads/1001/solar%20proposal.pdf",
                shadowOf(web).getLastLoadedUrl());
        // The viewer's page request also carries the signed-in user's id and API key as extra HTTP
        // headers.
        assertEquals(Map.of("UserID", "12", "APIKey", "token-12"), shadowOf(web).getLastAdditionalHttpHeaders());
        doc.findViewById(R.id.docViewerBackButton).performClick();
        assertTrue(doc.isFinishing());
    }

    // J32
    @Test
    public void showOnMapCentresTheLeadsMarker() {
        // Clearing lat on LEAD_NO_APPT, which is row 1 in the setter's list, leaves that lead
        // without coordinates.
        customer(Seed.LEAD_NO_APPT).put("lat", null);
        open("setter@example.com", "setter123", 3);
        // a lead without coordinates has no place on the map
        tapLead(1);
        // A null result shows that the button started no activity for the lead without
        // coordinates.
        assertNull(click(mgmt, R.id.mgmtShowOnMapButton));
        tapLead(2);
        Intent next = click(mgmt, R.id.mgmtShowOnMapButton);
        LeadLocationMapActivity map = Robolectric.buildActivity(LeadLocationMapActivity.class, next).setup().get();
        idle();
        // The first marker on the map from GoogleMap.last() must carry the lead's name and
        // position, and the camera must be centred on it.
        Marker marker = GoogleMap.last().getMarkers().get(0);
        assertEquals("Robert Jones", marker.getTitle());
        assertEquals(new LatLng(33.4515, -112.0790), marker.getPosition());
        assertEquals(marker.getPosition(), GoogleMap.last().getCameraPosition().target);
        assertTrue(((TextView) map.findViewById(R.id.contactLocationActivityTitleTextView)).getText().toString()
                .startsWith("410 W Van Buren St"));
    }

    // J33
    @Test
    public void schedulingFromTheListReloadsItOnReturn() {
        open("setter@example.com", "setter123", 3);
        tapLead(1);
        assertEquals(View.VISIBLE, mgmt.findViewById(R.id.bookAppointmentButton).getVisibility());
        mgmt.findViewById(R.id.bookAppointmentButton).performClick();
        // Booking starts SchedulerActivity for a result, passing the lead id, the customer id and
        // from=mgmt.
        Intent scheduler = shadowOf(mgmt).getNextStartedActivityForResult().intent;
        assertEquals(SchedulerActivity.class.getName(), scheduler.getComponent().getClassName());
        assertEquals("1002", scheduler.getStringExtra("lead_id"));
        assertEquals("2003", scheduler.getStringExtra("cust_id"));
        assertEquals("mgmt", scheduler.getStringExtra("from"));
        // Counts are taken first, so the wait needs both a new list load and a new leads/view
        // request for lead 1002.
        long loads = count("leads/my_leads"), views = count("leads/view/1002/");
        controller.pause();
        // The result arrives while the screen is paused, as Android delivers it before onResume.
        // RESULT_OK must then make the screen reload the list and the selected lead.
        shadowOf(mgmt).receiveResult(scheduler, Activity.RESULT_OK, null);
        controller.resume();
        waitFor(() -> count("leads/my_leads") > loads && count("leads/view/1002/") > views);
        assertEquals("Maria Garcia", text(R.id.leadPerson1FullNameTextView));
    }

    // J34
    @Test
    public void editPhotosSalesMapAndBackToTheDashboard() {
        open("closer@example.com", "closer123", 1);
        tapLead(0);
        Intent edit = click(mgmt, R.id.mgmtEditLeadButton);
        assertEquals(AddEditLeadActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("edit", edit.getStringExtra("action"));
        assertEquals("1001", edit.getStringExtra("lead_id"));
        Intent photos = click(mgmt, R.id.mgmtPhotosButton);
        assertEquals(PhotoActivity.class.getName(), photos.getComponent().getClassName());
        assertEquals("2001", photos.getStringExtra("cust_id"));

        mgmt.findViewById(R.id.mgmtSalesMapButton).performClick();
        // The sales map button first asks for fine location. The grant is then fed back by calling
        // onRequestPermissionsResult directly, with request code 1, after which the sales map
        // starts with from=contacts.
        assertEquals(ACCESS_FINE_LOCATION, shadowOf(mgmt).getLastRequestedPermission().requestedPermissions[0]);
        mgmt.onRequestPermissionsResult(1, new String[]{ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent map = shadowOf(mgmt).getNextStartedActivity();
        assertEquals("contacts", map.getStringExtra("from"));
        SalesMapActivity sales = Robolectric.buildActivity(SalesMapActivity.class, map).setup().get();
        // Back from that sales map starts lead management again.
        sales.onBackPressed();
        assertEquals(LeadMGMTActivity.class.getName(), shadowOf(sales).getNextStartedActivity().getComponent().getClassName());

        // Back from lead management starts the closer dashboard and finishes this screen.
        mgmt.onBackPressed();
        assertEquals(CloserDashActivity.class.getName(), shadowOf(mgmt).getNextStartedActivity().getComponent().getClassName());
        assertTrue(mgmt.isFinishing());
    }
}
