/*
 * Robolectric tests, run on a large landscape screen, that drive the scheduling screens and the
 * photo screen against the test BackendServer, then check both the widgets and what the backend
 * recorded. Each test signs in before building an activity. The helpers follow the screen's own
 * order: duration, then time, then the closer list. Only after that do they pick a closer and tap
 * the arrow that moves on to the success screen. The closer list is refilled from the backend
 * after each change, so the tests wait on the adapter before reading it.
 */
package com.tordania.solarsalestracker;

import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.Map;

import backend.BackendServer;
import backend.Seed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Scheduling (J23) and the photo step (J24). */
@Config(qualifiers = "xlarge-land")
public class SchedulerTest extends AppTestBase {

    /**
     * Every screen in these tests reads the lead and customer ids from the extras "lead_id" and
     * "cust_id".
     */
    private static Intent intent(Class<?> screen, String lead, String customer) {
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("lead_id", lead).putExtra("cust_id", customer);
    }

    /** Picks the duration, then the time, and opens the calendar and closer list (today); returns the list once filled. */
    private static ListView chooseDurationAndTime(SchedulerActivity s, String duration, String time) {
        Spinner durations = s.findViewById(R.id.appDurSpinner), times = s.findViewById(R.id.schedTimeSpinner);
        // Each spinner is set by the label's position in the same string array it shows, so a
        // label that is not in the array gives index -1 and picks nothing useful.
        durations.setSelection(Arrays.asList(s.getResources().getStringArray(R.array.appDuration)).indexOf(duration));
        // idle() runs between each selection and its Next click so that the activity has handled
        // the selection before the button reads it; the same button is pressed once for the
        // duration and once for the time.
        idle();
        s.findViewById(R.id.btnDurationNext).performClick();
        times.setSelection(Arrays.asList(s.getResources().getStringArray(R.array.times)).indexOf(time));
        idle();
        s.findViewById(R.id.btnDurationNext).performClick();
        ListView closers = s.findViewById(R.id.closerListView);
        // The list is filled from a backend call after the second Next, so reading the adapter at
        // once could find none.
        waitFor(() -> closers.getAdapter() != null);
        return closers;
    }

    /**
     * This waits for a different adapter object rather than a changed count, so a reload is caught
     * even when the old and new lists are the same size; it relies on the activity setting a fresh
     * adapter for each fetch.
     */
    private static ListAdapter nextList(ListView closers, ListAdapter old) {
        waitFor(() -> closers.getAdapter() != old);
        return closers.getAdapter();
    }

    private static Intent finish(SchedulerActivity s) {
        // The forward arrow books the slot; the returned intent lets callers check the extras
        // passed to the success screen.
        s.findViewById(R.id.tvNextArrow).performClick();
        Intent next = next(s);
        assertEquals(LeadScheduleSuccessActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    // J23: closers free at the date, time and duration; none free -> the alert; book one -> success screen
    @Test
    public void closersFreeAtTheChosenSlotAreListedAndOneIsBooked() throws Exception {
        signIn("setter@example.com", "setter123");
        SchedulerActivity s = Robolectric.buildActivity(SchedulerActivity.class, intent(SchedulerActivity.class, "1002", "2003")).setup().get();
        // The date picker is left untouched here, so the first fetch is for today, as the request
        // body below confirms.
        ListView closers = chooseDurationAndTime(s, "1 Hour", "10:00 AM");
        assertEquals(1, closers.getAdapter().getCount());
        assertEquals("Carl Closer", closers.getAdapter().getItem(0));
        // last() gives the most recent recorded request to that path, whose JSON body shows what
        // the activity asked for.
        JSONObject asked = new JSONObject(BackendServer.last("appointments/get_appointments/11/1").body);
        assertEquals("1 Hour", asked.getString("duration"));
        assertEquals(LocalDate.now().toString(), asked.getString("date"));

        LocalDate tomorrow = LocalDate.now().plusDays(1);
        ListAdapter old = closers.getAdapter();
        ((DatePicker) s.findViewById(R.id.datePicker)).updateDate(tomorrow.getYear(), tomorrow.getMonthValue() - 1, tomorrow.getDayOfMonth());
        assertEquals(0, nextList(closers, old).getCount());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No Closers are available on this date or time.\nPlease try some other date or time.", shadowOf(alert).getMessage().toString());

        // The empty adapter is captured so that nextList waits for the fetch started by the time
        // change, not the earlier one.
        old = closers.getAdapter();
        Spinner times = s.findViewById(R.id.schedTimeSpinner);
        times.setSelection(Arrays.asList(s.getResources().getStringArray(R.array.times)).indexOf("2:00 PM"));
        assertEquals("Carl Closer", nextList(closers, old).getItem(0));
        assertEquals(1, closers.getAdapter().getCount());
        shadowOf(closers).performItemClick(0);
        ((EditText) s.findViewById(R.id.schedDetailsEditText)).setText("Bring the roof survey");

        Intent success = finish(s);
        assertEquals("1002", success.getStringExtra("lead_id"));
        assertEquals("The appointment has been scheduled.", ShadowToast.getTextOfLatestToast());
        Map<String, Object> booked = null;
        // Every stored appointment is scanned, and the last one for that lead wins if there are
        // several.
        for (Map<String, Object> a : BackendServer.list("appointments")) if (a.get("lead_id").equals(Seed.LEAD_NO_APPT)) booked = a;
        assertNotNull(booked);
        assertEquals(Seed.CLOSER, booked.get("closer_id"));
        assertEquals(tomorrow.toString(), booked.get("event_date"));
        assertEquals("2:00 PM", booked.get("start"));
        assertEquals("Bring the roof survey", booked.get("details"));
    }

    // J23 with a scheduler_id (from LeadSuccessActivity after an edit): the appointment is moved by appointments/edit
    @Test
    public void withASchedulerIdTheAppointmentIsEdited() {
        signIn("setter@example.com", "setter123");
        // The scheduler_id extra is what makes the scheduler edit the existing appointment instead
        // of creating a new one.
        LeadSuccessActivity saved = Robolectric.buildActivity(LeadSuccessActivity.class,
                intent(LeadSuccessActivity.class, "1001", "2001").putExtra("scheduler_id", "4001")).setup().get();
        saved.findViewById(R.id.btnProceed).performClick();
        Intent next = shadowOf(saved).getNextStartedActivity();
        assertEquals(SchedulerActivity.class.getName(), next.getComponent().getClassName());
        // The scheduler is built from the intent Proceed actually started, so the extras forwarded
        // by LeadSuccessActivity are the ones under test.
        SchedulerActivity s = Robolectric.buildActivity(SchedulerActivity.class, next).setup().get();
        ListView closers = chooseDurationAndTime(s, "1 Hour", "4:00 PM");
        assertEquals(2, closers.getAdapter().getCount());
        assertEquals("Cora Closer", closers.getAdapter().getItem(1));
        // At 4:00 PM today two closers are listed, and row 1 picks the second of them.
        shadowOf(closers).performItemClick(1);

        finish(s);
        // The edit request must have been recorded, and the stored appointment must now carry the
        // new closer, today's date and the new start.
        assertNotNull(BackendServer.last("appointments/edit/4001/"));
        Map<String, Object> moved = BackendServer.find("appointments", Seed.APPT_1001);
        assertEquals(Seed.CLOSER2, moved.get("closer_id"));
        assertEquals(LocalDate.now().toString(), moved.get("event_date"));
        assertEquals("4:00 PM", moved.get("start"));
    }

    // J24: the photo step after scheduling shows the lead's images page with the user's headers; Done closes it
    @Test
    public void photoStepLoadsTheLeadsImagesPage() {
        signIn("setter@example.com", "setter123");
        LeadScheduleSuccessActivity booked = Robolectric.buildActivity(LeadScheduleSuccessActivity.class,
                intent(LeadScheduleSuccessActivity.class, "1002", "2003")).setup().get();
        booked.findViewById(R.id.btnProceed).performClick();
        Intent next = shadowOf(booked).getNextStartedActivity();
        assertEquals(PhotoActivity.class.getName(), next.getComponent().getClassName());
        PhotoActivity photo = Robolectric.buildActivity(PhotoActivity.class, next).setup().get();
        WebView web = photo.findViewById(R.id.photoWebView);
        // The page URL ends in the lead id from the launch intent, and it is loaded with the
        // signed-in user's id and key as extra headers.
        assertEquals("https://app.fieldcrm.example/leads/app_view_images/1002", shadowOf(web).getLastLoadedUrl());
        assertEquals("11", shadowOf(web).getLastAdditionalHttpHeaders().get("UserID"));
        assertEquals("token-11", shadowOf(web).getLastAdditionalHttpHeaders().get("APIKey"));
        String link = "https://app.fieldcrm.example/leads/app_view_images/1002?page=2";
        // A true result means the app's client handles the link itself; the last loaded URL then
        // shows that the link opened in the same WebView.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
        assertEquals(link, shadowOf(web).getLastLoadedUrl());
        photo.findViewById(R.id.btnPhotoDone).performClick();
        // Done closes the photo screen without starting another activity.
        assertTrue(photo.isFinishing());
    }
}
