/*
 * Exercises the message board, the notification viewer and the push service: push hands a data map
 * to the app's Firebase messaging service, the shadowed NotificationManager reports what was
 * posted, and the "NOTIFICATION" preferences hold the received count and stacked titles kept
 * between pushes. Tests read the backend's records to see which action notifications were
 * dismissed on the server. Pushes within one test go to a single service instance held in a field.
 */
package com.tordania.solarsalestracker;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.firebase.messaging.RemoteMessage;
import com.tordania.solarsalestracker.PushNotification.MyFirebaseMessagingService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Message board, notification viewer, push messages and their swipe (J35-J38). */
public class MessagesTest extends AppTestBase {

    /**
     * Set up on the first push and reused after it; JUnit creates a new test object per test
     * method, so every test starts with none.
     */
    private MyFirebaseMessagingService service;

    /** Delivers a data message to the app's service, as Firebase does. */
    private void push(String title, String body, int id, String type) {
        // The keys follow a data-only message: title, body under "notification", the id as a
        // string, and a type of "action" or "message"; sender and created time are fixed.
        Map<String, String> data = new HashMap<>();
        data.put("title", title);
        data.put("notification", body);
        data.put("notification_id", String.valueOf(id));
        data.put("notification_type", type);
        data.put("sender", "Ada Admin");
        data.put("created", "2025-01-17 11:05:00");
        // setupService runs the service's onCreate before the first message reaches it.
        if (service == null) service = Robolectric.setupService(MyFirebaseMessagingService.class);
        // Calling onMessageReceived directly runs it on the test thread, so the notification is
        // already posted when push returns and tests assert without waiting.
        service.onMessageReceived(new RemoteMessage(data));
    }

    private static NotificationManager manager() {
        return RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    }

    private static List<Notification> shown() {
        return shadowOf(manager()).getAllNotifications();
    }

    private static String title(Notification n) {
        // Reads the title as plain text; a notification without a title would make toString throw.
        return n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    private static SharedPreferences store() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("NOTIFICATION", Context.MODE_PRIVATE);
    }

    /**
     * The list receives its adapter only once the server reply has been handled, so rows are read
     * after that.
     */
    private static ListAdapter filled(ListView list) {
        waitFor(() -> list.getAdapter() != null);
        return list.getAdapter();
    }

    // J35: the setter's action notifications, the messages and the manager messages
    @Test
    public void messageBoardListsNotificationsAndMessages() {
        signIn("setter@example.com", "setter123");
        MessageBoardActivity board = Robolectric.buildActivity(MessageBoardActivity.class).setup().get();
        ListAdapter actions = filled(board.findViewById(R.id.messageBoardActionList));
        ListAdapter messages = filled(board.findViewById(R.id.messageBoardMessageList));
        ListAdapter manager = filled(board.findViewById(R.id.mgrMessageBoardMessageList));
        // Action rows join Message, an optional Link and Created lines; message rows carry no Link
        // line; manager rows carry the text and a spelled-out date.
        assertEquals(2, actions.getCount());
        assertEquals("Message: Maria Garcia was dispositioned.\nLink: leads/view/1002\nCreated: 2025-01-17 11:05:00", actions.getItem(0));
        assertEquals("Message: Welcome to the team! Check the map for today's route.\nCreated: 2025-01-10 08:00:00", messages.getItem(0));
        assertEquals("Team meeting Friday at 9 AM.\nSaturday January 11 2025", manager.getItem(0));
    }

    // J36: stored pushes and the server's action notifications; opened from a tap, the actions are dismissed and the store cleared
    @Test
    public void viewerListsAndClearsNotifications() {
        signIn("setter@example.com", "setter123");
        push("Lead updated", "Maria Garcia was dispositioned.", 7002, "action");
        push("Hello", "See you at the meeting.", 8001, "message");
        // Opened="true" is the case in which the viewer dismisses the actions and clears the
        // store.
        NotificationViewerActivity viewer = Robolectric.buildActivity(NotificationViewerActivity.class,
                new Intent().putExtra("Opened", "true")).setup().get();
        ListAdapter stored = ((ListView) viewer.findViewById(R.id.custom_list)).getAdapter();
        // Row 0 is the fixed no-messages text and the pushed message follows in row 1, formatted
        // as From, Subject, Message and Sent separated by blank lines.
        assertEquals("There are no messages to display", stored.getItem(0));
        assertEquals("From: Ada Admin\n\nSubject: Hello\n\nMessage: See you at the meeting.\n\nSent: 2025-01-17 11:05:00\n", stored.getItem(1));
        ListAdapter actions = filled(viewer.findViewById(R.id.action_list));
        assertEquals(2, actions.getCount());
        // Action rows are maps, and the subjects entry holds the push title after "Type: ".
        assertEquals("Type: Lead updated\n", ((Map<?, ?>) actions.getItem(0)).get("subjects"));
        // Notification 7002 was pushed in this test and disappears from the backend; 7003, not
        // pushed here, is still stored.
        waitFor(() -> BackendServer.find("notifications", 7002) == null);
        assertNotNull(BackendServer.find("notifications", 7003));
        // The -1 and null defaults tell a stored zero or cleared key apart from a key that was
        // never written.
        assertEquals(0, store().getInt("messages_received", -1));
        assertNull(store().getString("stacked_notification_title_1", null));
    }

    // J37: one push shows itself, a second one the stack; the tap opens sign-in, and signing in the viewer
    @Test
    public void pushShowsOneThenStackedAndTapLeadsToViewer() {
        push("Lead updated", "Maria Garcia was dispositioned.", 7002, "action");
        // A single pushed action shows as one notification with its own title and text.
        assertEquals(1, shown().size());
        assertEquals("Lead updated", title(shown().get(0)));
        assertEquals("Maria Garcia was dispositioned.", shown().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        push("Document signed", "John Smith signed the proposal.", 7003, "action");
        // The second push replaces the first with a single stacked notification titled by the
        // count.
        assertEquals(1, shown().size());
        Notification stack = shown().get(0);
        assertEquals("2 New Notifications", title(stack));

        // getSavedIntent reads the intent wrapped in the PendingIntent without firing it.
        Intent tap = shadowOf(stack.contentIntent).getSavedIntent();
        assertEquals(LoginActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("true", tap.getStringExtra("Opened"));
        // Location is granted first so the sign-in does not stop at a permission request.
        grantLocation();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, tap).setup().get();
        ((EditText) login.findViewById(R.id.user_email)).setText("setter@example.com");
        ((EditText) login.findViewById(R.id.user_password)).setText("setter123");
        login.findViewById(R.id.loginButton).performClick();
        // The login screen finishes after starting its next screens, so all started intents are
        // recorded by then.
        waitFor(login::isFinishing);
        Intent viewer = null;
        // Drains every started intent and keeps the viewer's, so the order in which screens were
        // started does not matter.
        for (Intent next; (next = shadowOf(login).getNextStartedActivity()) != null; ) {
            if (NotificationViewerActivity.class.getName().equals(next.getComponent().getClassName())) viewer = next;
        }
        assertNotNull(viewer);
        assertEquals("true", viewer.getStringExtra("Opened"));
    }

    // J38: swiping the stack away dismisses its actions on the server and clears the store; the next push is single again
    @Test
    public void swipeDismissesAndNextPushIsSingle() throws Exception {
        signIn("setter@example.com", "setter123");
        push("Lead updated", "Maria Garcia was dispositioned.", 7002, "action");
        push("Document signed", "John Smith signed the proposal.", 7003, "action");
        Notification stack = shown().get(0);
        // Cancelling does not fire the delete intent here, so it is sent by hand, as the system
        // would on a swipe.
        manager().cancelAll(); // the user swipes it away
        stack.deleteIntent.send();
        waitFor(() -> BackendServer.find("notifications", 7002) == null && BackendServer.find("notifications", 7003) == null);
        // The swipe resets the received count to zero.
        assertEquals(0, store().getInt("messages_received", -1));

        push("Hello", "See you at the meeting.", 8001, "message");
        // With the count back at zero, the next push shows on its own with its own title, and the
        // count becomes 1.
        assertEquals(1, shown().size());
        assertEquals("Hello", title(shown().get(0)));
        assertEquals(1, store().getInt("messages_received", 0));
    }
}
