/*
 * Drives the tablet lead form through Robolectric in add and edit mode, then checks the toasts it
 * shows and what BackendServer received or stored. Helpers build the launching Intent: an add form
 * gets the server's custom fields and lead sources plus a fixed address, and an edit form gets
 * only a lead id. Other helpers look up EditTexts by resource name and wait until queued AsyncTask
 * work has finished. Each test signs in first. BackendServer.answer(path, null) makes one named
 * request fail, so the failure toasts and the form staying open can be checked.
 */
package com.tordania.solarsalestracker;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import backend.BackendServer;
import backend.Seed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The tablet lead form: add (J21) and edit (J22). */
@Config(qualifiers = "xlarge-land")
public class LeadFormTest extends AppTestBase {

    /**
     * Opens an add form that replaces no map location, so no oldMarkerId extra is put on the
     * intent.
     */
    private static AddEditLeadActivity openAddForm() {
        return openAddForm(null);
    }

    /**
     * The form as the sales map opens it for a new lead at 1000 N 1st Ave, with the server's custom fields and lead sources;
     * the lead replaces the map location oldMarkerId when that is given.
     */
    private static AddEditLeadActivity openAddForm(String oldMarkerId) {
        // The form expects completeResponse as one JSON string holding CustomLeadField and
        // LeadSource arrays. These are built from the same lists BackendServer serves, so the
        // custom-field grid and the lead source spinner are filled from that data.
        JSONObject response = new JSONObject();
        try {
            response.put("CustomLeadField", new JSONArray((List<?>) BackendServer.data().get("custom_fields")));
            response.put("LeadSource", new JSONArray((List<?>) BackendServer.data().get("lead_sources")));
        } catch (Exception e) {
            // JSONObject.put throws the checked JSONException. Wrapping it in AssertionError fails
            // the test without adding a throws clause to every caller.
            throw new AssertionError(e);
        }
        // The Intent carries a full street address with zip 85003, which the company spinner's
        // lookup uses. Latitude and longitude come from Seed.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddEditLeadActivity.class)
                .putExtra("action", "add").putExtra("completeResponse", response.toString())
                .putExtra("street", "1000 N 1st Ave").putExtra("city", "Phoenix").putExtra("state", "Arizona")
                .putExtra("zip", "85003").putExtra("lat", Seed.IN_LAT).putExtra("lon", Seed.IN_LNG);
        // The extra is set only when a map location is being replaced. The failure test passes "1"
        // and later checks that locations/delete/1 was sent as a DELETE.
        if (oldMarkerId != null) intent.putExtra("oldMarkerId", oldMarkerId);
        // setup() runs create, start, resume and visible, so whatever requests the form starts
        // while being created are already under way when this returns.
        return Robolectric.buildActivity(AddEditLeadActivity.class, intent).setup().get();
    }

    /**
     * Resolves the view from a resource-name string at run time, which lets tests build names such
     * as month1 to month12 in a loop. An unknown name makes getIdentifier return 0.
     */
    private static EditText field(AddEditLeadActivity form, String id) {
        return form.findViewById(form.getResources().getIdentifier(id, "id", form.getPackageName()));
    }

    /**
     * Edit mode needs only the lead id, which is passed as a String extra.
     */
    private static AddEditLeadActivity openEditForm(int leadId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddEditLeadActivity.class)
                .putExtra("action", "edit").putExtra("lead_id", String.valueOf(leadId));
        return Robolectric.buildActivity(AddEditLeadActivity.class, intent).setup().get();
    }

    /** Lets the form's queued requests end and their results reach the screen, for requests that show nothing. */
    private static void settle() throws Exception {
        // A no-op task is queued on AsyncTask's serial executor. That executor runs tasks one at a
        // time in order, so when this task completes, every background task queued before it has
        // finished. get() throws after 20 seconds instead of hanging, and idle() then lets the
        // results reach the main thread.
        FutureTask<Void> after = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(after);
        after.get(20, TimeUnit.SECONDS);
        idle();
    }

    /**
     * Presses the next arrow and takes the started activity. Asserting that it is
     * LeadSuccessActivity makes any validation or server failure fail the calling test at this
     * point.
     */
    private static Intent submit(AddEditLeadActivity form) {
        form.findViewById(R.id.tvNextArrow).performClick();
        Intent next = next(form);
        assertEquals(LeadSuccessActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    // J21: two customers, a company from the zip lookup, twelve months and a custom field reach leads/add
    @Test
    public void addLeadSendsTheFormAndOpensLeadSuccess() throws Exception {
        signIn("setter@example.com", "setter123");
        AddEditLeadActivity form = openAddForm();
        Spinner companies = form.findViewById(R.id.spinnerUtilityCompanies);
        // waitFor polls until the asynchronous zip lookup has given the company spinner an
        // adapter, so the count below sees the finished list.
        waitFor(() -> companies.getAdapter() != null);
        // The list has three entries, and the manual-entry choice is the last one, at index 2.
        assertEquals(3, companies.getAdapter().getCount());
        assertEquals("Enter Company Manually", companies.getAdapter().getItem(2));

        field(form, "customer1FirstNameEditText").setText("Alice");
        field(form, "customer1LastNameEditText").setText("Baker");
        field(form, "customer1HomePhoneEditText").setText("6025550111");
        field(form, "customer2FirstNameEditText").setText("Bob");
        field(form, "customer2LastNameEditText").setText("Baker");
        EditText utility = field(form, "utilityCompaniesEditText");
        // The utility field opens its picker on a touch, not a click. A single ACTION_DOWN at
        // (0,0) is enough to open it.
        utility.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1, the second company, is checked. The positive button then copies that name into
        // the utility field, once idle() has run the dialog's callbacks.
        picker.getListView().setItemChecked(1, true);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Tucson Electric Power", utility.getText().toString());
        // Twelve months of 1000 kWh each give an average of 12000 / 12 = 1000, shown with two
        // decimals as 1000.00.
        for (int m = 1; m <= 12; m++) {
            field(form, "month" + m).setText("1000");
            field(form, "month" + m + "BillAmount").setText("150");
        }
        assertEquals("1000.00", ((TextView) form.findViewById(R.id.monthAverage)).getText().toString());
        GridLayout custom = form.findViewById(R.id.glAdditionalFields);
        // The grid holds five custom-field rows. Text typed into the first row's etFieldData is
        // later sent under CustomLeadField key 38.
        assertEquals(5, custom.getChildCount());
        ((EditText) custom.getChildAt(0).findViewById(R.id.etFieldData)).setText("Tile");
        ((Spinner) form.findViewById(R.id.leadSourceSpinner)).setSelection(2);

        Intent success = submit(form);
        assertEquals("The lead was successfully created.", ShadowToast.getTextOfLatestToast());
        // Parses the body posted to leads/add/11/1 to check the field mapping. The state is sent
        // upper-cased as ARIZONA even though the intent said Arizona, and the December bill amount
        // of 150 is sent in dec_billing.
        JSONObject sent = new JSONObject(BackendServer.last("leads/add/11/1").body);
        assertEquals(2, sent.getJSONArray("Customer").length());
        assertEquals("Bob", sent.getJSONArray("Customer").getJSONObject(1).getString("first_name"));
        assertEquals("ARIZONA", sent.getJSONArray("Customer").getJSONObject(0).getString("state"));
        assertEquals("Tucson Electric Power", sent.getJSONObject("EnergyUsage").getString("utility"));
        assertEquals("1000.00", sent.getJSONObject("EnergyUsage").getString("average_kwh"));
        assertEquals("150", sent.getJSONObject("MonthlyUsage").getString("dec_billing"));
        assertEquals("Tile", sent.getJSONObject("CustomLeadField").getString("38"));
        // Lead source spinner position 2 is sent as lead_source_id 2.
        assertEquals(2, sent.getJSONObject("Lead").getInt("lead_source_id"));
        // The lead_id extra on the success screen is used to look up the stored record, which
        // shows the lead was kept and not only sent.
        Map<String, Object> stored = BackendServer.lead(Integer.parseInt(success.getStringExtra("lead_id")));
        assertEquals(2, ((List<?>) stored.get("Customer")).size());
        assertEquals("Tucson Electric Power", ((Map<?, ?>) stored.get("EnergyUsage")).get("utility"));
    }

    // J21 mistake: blank names give the list of fields, customer 2's named plainly, and nothing is sent
    @Test
    public void blankRequiredFieldsAreListedAndNothingIsSent() {
        signIn("setter@example.com", "setter123");
        AddEditLeadActivity form = openAddForm();
        field(form, "customer1LastNameEditText").setText("Baker");
        field(form, "customer2LastNameEditText").setText("Baker");
        // Only the last names were filled. The toast lists each blank field on its own line, in
        // customer order.
        form.findViewById(R.id.tvNextArrow).performClick();
        assertEquals("The following fields cannot be blank:\n: Customer 1 First Name\n: Customer 2 First Name",
                ShadowToast.getTextOfLatestToast());
        idle();
        // idle() first lets any queued work run, so a null here shows that leads/add was never
        // requested.
        assertNull(BackendServer.last("leads/add"));
    }

    // J22: leads/view fills the form (customer type, tax entity, states selected); leads/edit stores the change
    @Test
    public void editLeadLoadsItsValuesAndStoresTheChange() throws Exception {
        // The seeded lead's Lead map is changed before the form opens. The customer type and tax
        // entity spinners can then only show Business and LLC if they were set from the leads/view
        // reply.
        Map<String, Object> head = (Map<String, Object>) BackendServer.lead(Seed.LEAD_WITH_APPT).get("Lead");
        head.put("type", "Business");
        head.put("tax_entity", "LLC");
        signIn("setter@example.com", "setter123");
        // The intent is kept and reused below, with a new lead_id, to open a second edit form.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddEditLeadActivity.class)
                .putExtra("action", "edit").putExtra("lead_id", "1001");
        AddEditLeadActivity form = Robolectric.buildActivity(AddEditLeadActivity.class, intent).setup().get();
        EditText last2 = field(form, "customer2LastNameEditText");
        // Customer 2's last name appearing is the sign that leads/view has filled the form.
        waitFor(() -> last2.getText().toString().equals("Smith"));
        assertEquals("Business", ((Spinner) form.findViewById(R.id.custTypeSpinner)).getSelectedItem());
        assertEquals("LLC", ((Spinner) form.findViewById(R.id.taxEntitySpinner)).getSelectedItem());
        assertEquals("ARIZONA", ((Spinner) form.findViewById(R.id.physStateSpinner)).getSelectedItem());
        assertEquals("ARIZONA", ((Spinner) form.findViewById(R.id.mailStateSpinner)).getSelectedItem());
        assertEquals("Arizona Public Service", field(form, "utilityCompaniesEditText").getText().toString());

        last2.setText("Smith-Jones");
        field(form, "month1").setText("1300");
        Intent success = submit(form);
        // For an edit, the success screen gets the lead's scheduler id as a String extra.
        assertEquals("4001", success.getStringExtra("scheduler_id"));
        Map<String, Object> stored = BackendServer.lead(Seed.LEAD_WITH_APPT);
        assertEquals("Smith-Jones", ((Map<?, ?>) ((List<?>) stored.get("Customer")).get(1)).get("last_name"));
        assertEquals("1300", ((Map<?, ?>) stored.get("MonthlyUsage")).get("jan_consumption"));
        assertEquals("Business", ((Map<?, ?>) stored.get("Lead")).get("type"));
        assertEquals("LLC", ((Map<?, ?>) stored.get("Lead")).get("tax_entity"));

        // a lead the app added shows its own state when edited; the server keeps the code
        AddEditLeadActivity add = openAddForm();
        // Adds a fresh lead whose state was sent as ARIZONA. When it is edited, both state
        // spinners must still select that entry.
        field(add, "customer1FirstNameEditText").setText("Alice");
        field(add, "customer1LastNameEditText").setText("Baker");
        String added = submit(add).getStringExtra("lead_id");
        // putExtra changes and returns the same Intent, so the kept edit intent now carries the
        // new lead's id.
        AddEditLeadActivity again = Robolectric.buildActivity(AddEditLeadActivity.class, intent.putExtra("lead_id", added)).setup().get();
        waitFor(() -> field(again, "customer1LastNameEditText").getText().toString().equals("Baker"));
        assertEquals("ARIZONA", ((Spinner) again.findViewById(R.id.physStateSpinner)).getSelectedItem());
        assertEquals("ARIZONA", ((Spinner) again.findViewById(R.id.mailStateSpinner)).getSelectedItem());
        submit(again);
        Map<?, ?> customer = (Map<?, ?>) ((List<?>) BackendServer.lead(Integer.parseInt(added)).get("Customer")).get(0);
        // After the edit, state and mailing_state are stored as AZ, although the add request had
        // sent ARIZONA.
        assertEquals("AZ", customer.get("state"));
        assertEquals("AZ", customer.get("mailing_state"));
    }

    // J21/J22 failures: a failed add or edit keeps the form open with the file's own message, and a failed delete of
    // the replaced map location does not take the app down after the lead was added
    @Test
    public void failedRequestsKeepTheFormOpenAndClaimNoSuccess() throws Exception {
        signIn("setter@example.com", "setter123");
        // Passing "1" ties the new lead to map location 1. A successful add then asks the server
        // to delete that location.
        AddEditLeadActivity add = openAddForm("1");
        field(add, "customer1FirstNameEditText").setText("Alice");
        field(add, "customer1LastNameEditText").setText("Baker");
        // A null answer makes leads/add fail. The form must show its own message, start no
        // activity and stay open.
        BackendServer.answer("leads/add", null);
        add.findViewById(R.id.tvNextArrow).performClick();
        waitFor(() -> "The Lead could not be saved. Please try again later.".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(add).getNextStartedActivity());
        assertFalse(add.isFinishing());

        // This time the add succeeds and the following location delete is made to fail. settle()
        // waits for that background request, and the check shows it was still sent as a DELETE.
        BackendServer.answer("locations/delete", null);
        submit(add);
        settle();
        assertEquals("DELETE", BackendServer.last("locations/delete/1").method);

        AddEditLeadActivity edit = openEditForm(Seed.LEAD_WITH_APPT);
        waitFor(() -> field(edit, "customer2LastNameEditText").getText().toString().equals("Smith"));
        // A failing leads/edit must likewise leave the loaded edit form open, with its own error
        // toast.
        BackendServer.answer("leads/edit", null);
        edit.findViewById(R.id.tvNextArrow).performClick();
        waitFor(() -> "Error occurred in Updating lead.".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(edit).getNextStartedActivity());
        assertFalse(edit.isFinishing());
    }

    // J22 load: a failed leads/view leaves the form empty, and a lead with no lead source still loads its notes
    @Test
    public void editFormSurvivesAFailedLoadAndALeadWithoutSource() throws Exception {
        signIn("setter@example.com", "setter123");
        // With leads/view failing, nothing appears on screen that waitFor could watch for.
        // settle() is used instead, and the name field stays empty.
        BackendServer.answer("leads/view", null);
        AddEditLeadActivity failed = openEditForm(Seed.LEAD_WITH_APPT);
        settle();
        assertEquals("", field(failed, "customer1LastNameEditText").getText().toString());

        // reset() drops the failing answer before the seed lead's lead_source_id is set to null,
        // so the next load succeeds.
        BackendServer.reset();
        ((Map<String, Object>) BackendServer.lead(Seed.LEAD_WITH_APPT).get("Lead")).put("lead_source_id", null);
        AddEditLeadActivity edit = openEditForm(Seed.LEAD_WITH_APPT);
        // The notes field filling shows that loading went on past the missing lead source.
        waitFor(() -> field(edit, "etNotes").getText().toString().equals("South-facing roof"));
    }

    // J21 mistake: with the zip not yet complete the company list is empty, and Select asks for the name instead
    @Test
    public void emptyCompanyListAsksForTheCompanyName() {
        signIn("setter@example.com", "setter123");
        AddEditLeadActivity form = openAddForm();
        waitFor(() -> ((Spinner) form.findViewById(R.id.spinnerUtilityCompanies)).getAdapter() != null);
        // A three-digit zip is not yet complete, so the company list is empty. Pressing Select
        // with nothing chosen then opens the dialog that asks for the company name.
        field(form, "physZipEditText").setText("850");
        EditText utility = field(form, "utilityCompaniesEditText");
        utility.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        AlertDialog manual = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Enter the utility company name.", shadowOf(manual).getTitle().toString());
    }
}
