/*
 * Checks code that runs without a screen of its own: the Realm-backed Lead and its add methods,
 * the id a new Appointment receives, the documents kept when a lead is tapped in lead management,
 * the appointment chart's axis formatter and the pin-status spinner adapter. The Realm checks
 * first start LoginActivity or sign in, so the app's default Realm is configured before
 * Realm.getDefaultInstance is called.
 */
package com.tordania.solarsalestracker;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.github.mikephil.charting.components.YAxis;
import com.tordania.solarsalestracker.Adapters.PinStatusAdapter;
import com.tordania.solarsalestracker.Charts.ApptYAxisValueFormatter;
import com.tordania.solarsalestracker.Models.LeadDocument;
import com.tordania.solarsalestracker.Models.PinStatusSpinnerModel;
import com.tordania.solarsalestracker.RealmModels.Appointment;
import com.tordania.solarsalestracker.RealmModels.CustomField;
import com.tordania.solarsalestracker.RealmModels.Customer;
import com.tordania.solarsalestracker.RealmModels.Lead;
import com.tordania.solarsalestracker.RealmModels.LeadDocumentRealm;
import com.tordania.solarsalestracker.RealmModels.LeadNote;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import io.realm.Realm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The library parts with no screen: Realm models (J43), the chart formatter and the pin-status rows (J44). */
public class ModelsTest extends AppTestBase {

    // J43: a managed Lead keeps what its add* methods add; appointment ids follow the stored maximum
    @Test
    public void leadItemsAndAppointmentIdsPersistThroughRealm() {
        Robolectric.buildActivity(LoginActivity.class).setup(); // sets the app's default Realm
        Realm realm = Realm.getDefaultInstance();
        Lead lead = new Lead();
        lead.setLeadId(1001);
        realm.beginTransaction();
        // copyToRealmOrUpdate returns the managed copy; the add calls below go to that copy, which
        // is what the later query reads back.
        lead = realm.copyToRealmOrUpdate(lead);
        realm.commitTransaction();
        Customer customer = new Customer();
        customer.realmSet$firstName("John");
        LeadNote note = new LeadNote();
        LeadDocumentRealm document = new LeadDocumentRealm();
        CustomField field = new CustomField();
        // No transaction is opened here around the add calls, yet the assertions expect each item
        // stored and queryable afterwards.
        lead.addCustomer(customer);
        lead.addLeadNote(note);
        lead.addLeadDocument(document);
        lead.addCustomField(field);

        Lead stored = realm.where(Lead.class).equalTo("leadId", 1001).findAll().get(0);
        assertEquals("John", stored.getCustomers().get(0).realmGet$firstName());
        // Each relation holds one item, so only index 0 of each list is compared.
        assertEquals(Arrays.asList(note, document, field),
                Arrays.asList(stored.getLeadNotes().get(0), stored.getLeadDocuments().get(0), stored.getCustomFields().get(0)));
        assertTrue(realm.where(Customer.class).findAll().contains(customer));
        assertTrue(realm.where(LeadNote.class).findAll().contains(note));

        // Appointment ids follow the stored maximum: with first committed, the next Appointment
        // built gets first's id plus one, for example 6 after 5.
        Appointment first = new Appointment(12, 11, 11, 1, 2001, 1001, 1, 1, "", "10:00 AM", "11:00 AM", "", new Date(), new Date());
        realm.beginTransaction();
        realm.copyToRealmOrUpdate(first);
        realm.commitTransaction();
        // second is built only after the commit; built earlier it would not see first in Realm.
        Appointment second = new Appointment(12, 11, 11, 1, 2001, 1001, 1, 1, "", "1:00 PM", "2:00 PM", "", new Date(), new Date());
        assertEquals(first.getAppointmentId() + 1, second.getAppointmentId());
    }

    // J43 with J25: a lead's two documents, loaded when the lead is tapped, are both kept in Realm
    @Test
    @Config(qualifiers = "xlarge-land")
    public void everyDocumentOfATappedLeadIsKept() {
        signIn("setter@example.com", "setter123");
        LeadMGMTActivity mgmt = Robolectric.buildActivity(LeadMGMTActivity.class).setup().get();
        ListView leads = mgmt.findViewById(R.id.leadListView), docs = mgmt.findViewById(R.id.leadDocList);
        // Waiting for all three leads makes sure row 0 is the first row of the full list and not
        // of a partial one.
        waitFor(() -> leads.getAdapter() != null && leads.getAdapter().getCount() == 3);
        shadowOf(leads).performItemClick(0);
        waitFor(() -> docs.getAdapter() != null);
        // Two rows for lead 1001 in Realm show that neither document replaced the other.
        assertEquals(2, Realm.getDefaultInstance().where(LeadDocument.class).equalTo("lead_id", 1001).findAll().size());
    }

    // J44: the left axis is labelled from 1 up, the right one not; pin-status rows show the prompt, then name and icon
    @Test
    public void axisLabelsAndPinStatusRows() {
        // The left axis rounds 2.6 to "3"; 0.5 gets an empty label because labels start at 1; the
        // right axis stays blank even at 5.
        assertEquals("3", new ApptYAxisValueFormatter("left").getFormattedValue(2.6f, new YAxis()));
        assertEquals("", new ApptYAxisValueFormatter("left").getFormattedValue(0.5f, new YAxis()));
        assertEquals("", new ApptYAxisValueFormatter("right").getFormattedValue(5f, new YAxis()));

        // The activity is only built, not set up, since the adapter needs just a Context and its
        // resources.
        SalesMapActivity map = Robolectric.buildActivity(SalesMapActivity.class).get();
        ArrayList<PinStatusSpinnerModel> statuses = new ArrayList<>(Arrays.asList(
                new PinStatusSpinnerModel("Select", ""), new PinStatusSpinnerModel("Not Home", "status1")));
        PinStatusAdapter adapter = new PinStatusAdapter(map, R.layout.pin_status_spinner_rows, statuses, map.getResources());
        FrameLayout parent = new FrameLayout(map);
        // Position 0, the model with an empty icon name, is drawn as the prompt row "Select Pin
        // Status" rather than its own "Select".
        View prompt = adapter.getView(0, null, parent);
        assertEquals("Select Pin Status", ((TextView) prompt.findViewById(R.id.pinStatus)).getText().toString());
        View row = adapter.getDropDownView(1, null, parent);
        assertEquals("Not Home", ((TextView) row.findViewById(R.id.pinStatus)).getText().toString());
        ImageView icon = row.findViewById(R.id.pinIcon);
        // The model's icon name "status1" resolves to the drawable of the same name.
        assertEquals(R.drawable.status1, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }
}
