/*
 * Drives the dashboards under Robolectric: each test builds a real activity, clicks its buttons or
 * list rows and checks the intent the activity starts next, including the from, Opened and
 * search_query extras. The xlarge-land tests load resources for extra-large landscape screens,
 * while the phone test uses the default configuration. The closer test signs in through
 * LoginActivity first and polls with waitFor, because the appointment list is filled by an
 * AsyncTask.
 */
package com.tordania.solarsalestracker;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.tordania.solarsalestracker.Phone.PhoneDashboardActivity;
import com.tordania.solarsalestracker.Phone.PhoneMapActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The dashboards and log out (J5, J7, J8, J9). */
public class DashboardTest extends AppTestBase {

    /**
     * performClick runs the click handler at once; getNextStartedActivity then removes that intent
     * from the queue, so each later click returns its own intent.
     */
    private static Intent click(android.app.Activity activity, int button) {
        activity.findViewById(button).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    // J7: the app setter dashboard's buttons
    @Test
    @Config(qualifiers = "xlarge-land")
    public void appSetDashButtonsOpenTheirScreens() {
        AppSetDashActivity dash = Robolectric.buildActivity(AppSetDashActivity.class).setup().get();
        Intent map = click(dash, R.id.dashSalesMapButton);
        assertEquals(SalesMapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals("dash", map.getStringExtra("from"));
        assertEquals(LeadMGMTActivity.class.getName(), click(dash, R.id.dashLeadsButton).getComponent().getClassName());
        assertEquals(MessageBoardActivity.class.getName(), click(dash, R.id.dashMessagesButton).getComponent().getClassName());
        Intent notifications = click(dash, R.id.dashNotificationsButton);
        assertEquals(NotificationViewerActivity.class.getName(), notifications.getComponent().getClassName());
        // Opened is passed as the string "false", not a boolean, so getStringExtra is how it is
        // read.
        assertEquals("false", notifications.getStringExtra("Opened"));
    }

    // J5: Log Out asks "Log Out"; Yes returns to the login screen
    @Test
    @Config(qualifiers = "xlarge-land")
    public void logOutYesReturnsToLogin() {
        AppSetDashActivity dash = Robolectric.buildActivity(AppSetDashActivity.class).setup().get();
        dash.findViewById(R.id.dashLogOutButton).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Log Out", shadowOf(dialog).getTitle().toString());
        // Clicking Yes starts LoginActivity from the dialog's listener; idle() drains the main
        // looper before the started intent is read.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(LoginActivity.class.getName(), shadowOf(dash).getNextStartedActivity().getComponent().getClassName());
    }

    // J8, J3: a closer lands on the closer dashboard; a row opens lead management searched for that customer
    @Test
    @Config(qualifiers = "xlarge-land")
    public void closerDashRowOpensLeadSearch() {
        Intent next = signIn("closer@example.com", "closer123");
        assertEquals(CloserDashActivity.class.getName(), next.getComponent().getClassName());
        CloserDashActivity dash = Robolectric.buildActivity(CloserDashActivity.class, next).setup().get();
        ListView list = dash.findViewById(R.id.closerDashApptList);
        // GetLeads sets the adapter only in onPostExecute, so a non-null adapter means the reply
        // has been handled.
        waitFor(() -> list.getAdapter() != null);
        assertEquals(1, list.getAdapter().getCount());
        String row = (String) list.getAdapter().getItem(0);
        // A row is the name, a newline, the date and two spaces, then the start time, so only its
        // two ends are checked.
        assertTrue(row.startsWith("John Smith\n") && row.endsWith("10:00 AM"));
        // Position 0 maps through customerNames to the name that becomes search_query.
        shadowOf(list).performItemClick(0);
        Intent leads = shadowOf(dash).getNextStartedActivity();
        assertEquals(LeadMGMTActivity.class.getName(), leads.getComponent().getClassName());
        assertEquals("closerDashList", leads.getStringExtra("from"));
        String query = leads.getStringExtra("search_query");
        assertEquals("John Smith", query);
        LeadMGMTActivity mgmt = Robolectric.buildActivity(LeadMGMTActivity.class, leads).setup().get();
        EditText search = mgmt.findViewById(R.id.leadsSearchEditText);
        // The test expects lead management to copy the query into its search field; waitFor lets
        // that happen asynchronously.
        waitFor(() -> query.equals(search.getText().toString()));
    }

    // J9: the phone dashboard's buttons
    @Test
    public void phoneDashButtonsOpenTheirScreens() {
        PhoneDashboardActivity dash = Robolectric.buildActivity(PhoneDashboardActivity.class).setup().get();
        assertEquals(PhoneMapActivity.class.getName(), click(dash, R.id.dashMapButton).getComponent().getClassName());
        assertEquals(MessageBoardActivity.class.getName(), click(dash, R.id.dashMessagesButton).getComponent().getClassName());
        assertEquals("false", click(dash, R.id.dashNotificationsButton).getStringExtra("Opened"));
        // Only the dialog's title is checked here, because logOutYesReturnsToLogin covers the Yes
        // path.
        dash.findViewById(R.id.dashLogOutButton).performClick();
        assertEquals("Log Out", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}
