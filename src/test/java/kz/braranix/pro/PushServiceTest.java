/*
 * Tests PushService's handling of call and call-end pushes, CallAlert's decline and accept paths,
 * and push-token upload. receive builds a RemoteMessage from key and value pairs and calls
 * onMessageReceived directly on the test thread. In its place a real message would come from
 * Firebase. The token test runs against a local DispatchServer and watches the "sent" preference,
 * which holds the last token the server accepted.
 */
package kz.braranix.pro;

import static kz.braranix.pro.DriverServiceTest.await;
import static kz.braranix.pro.DriverServiceTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import dispatch.DispatchServer;

/** Firebase's part is played by calling the service that Robolectric built. */
@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications =
            shadowOf(app.getSystemService(NotificationManager.class));
    /**
     * JUnit builds a new instance per test, so each test gets a freshly created service.
     */
    private final PushService push = Robolectric.setupService(PushService.class);

    @After
    public void reset() {
        MainActivity.visible = false;
        CallAlert.ringing = 0;
    }

    private void receive(String... data) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("driver@fcm.googleapis.com");
        // Arguments are read in pairs, key first, then value; an odd count would index past the
        // end.
        for (int i = 0; i < data.length; i += 2) message.addData(data[i], data[i + 1]);
        push.onMessageReceived(message.build());
    }

    static void assertCallAlert(Notification call, String title, String actor, String accept, String decline) {
        assertEquals(title, text(call, Notification.EXTRA_TITLE));
        assertEquals(actor, text(call, Notification.EXTRA_TEXT));
        assertEquals(accept, call.actions[0].title.toString());
        assertEquals(decline, call.actions[1].title.toString());
    }

    @Test
    public void callRingsOncePerIdWithDefaultLabels() {
        receive("type", "call", "callId", "42", "name", "Ali");
        // These labels are expected while no callLabels have been saved.
        assertCallAlert(notifications.getNotification(3), "\u00d6rgon Pro", "Ali", "Qabul qilish", "Rad etish");
        assertEquals(42, CallAlert.ringing);

        // cancelAll clears the alert but not ringing, so a second push for id 42 must not ring
        // again.
        app.getSystemService(NotificationManager.class).cancelAll();
        receive("type", "call", "callId", "42", "name", "Ali");
        assertEquals(0, notifications.size());
        // A new id 43 still stays silent while the screen is up.
        MainActivity.visible = true;
        receive("type", "call", "callId", "43", "name", "Vali");
        assertEquals(0, notifications.size());
    }

    @Test
    public void callEndOnlyForTheRingingCallAndBadIdsIgnored() {
        // A non-numeric id and a missing id are both ignored, so nothing is posted.
        receive("type", "call", "callId", "x", "name", "Ali");
        receive("type", "call", "name", "Ali");
        assertEquals(0, notifications.size());
        receive("type", "call", "callId", "42", "name", "Ali");
        receive("type", "call-end", "callId", "41");
        receive("type", "call-end");
        // A call-end for another id, or with no id, leaves call 42 ringing.
        assertEquals(42, CallAlert.ringing);
        receive("type", "call-end", "callId", "42");
        assertNull(notifications.getNotification(3));
        assertEquals(0, CallAlert.ringing);
    }

    @Test
    public void declineAndAcceptEndTheAlert() throws Exception {
        receive("type", "call", "callId", "42", "name", "Ali");
        // actions[1] is the decline broadcast to CallAlert; idling the main looper runs its
        // onReceive.
        notifications.getNotification(3).actions[1].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(notifications.getNotification(3));
        assertEquals(0, CallAlert.ringing);

        receive("type", "call", "callId", "43", "name", "Ali");
        // Accept's saved intent carries ACCEPT, so creating the screen with it cancels the alert.
        Robolectric.buildActivity(MainActivity.class,
                shadowOf(notifications.getNotification(3).actions[0].actionIntent).getSavedIntent()).setup();
        assertNull(notifications.getNotification(3));
        assertEquals(0, CallAlert.ringing);
    }

    @Test
    public void pushTokenIsSentOnlyWhenSignedInAndMovesOnAfter200() throws Exception {
        try (DispatchServer server = new DispatchServer()) {
            server.addSession("s1");
            SharedPreferences prefs = app.getSharedPreferences("orgonpro.push", 0);
            // An empty session means signed out, so t0 is never sent.
            PushService.session(app, server.api(), "");
            push.onNewToken("t0");
            PushService.session(app, server.api(), "s1");
            push.onNewToken("t1");
            // "sent" changes only after the server answers 200, so waiting on it waits for the
            // upload.
            await(() -> "t1".equals(prefs.getString("sent", null)));
            push.onNewToken("t2");
            await(() -> "t2".equals(prefs.getString("sent", null)));
            JSONObject first = server.posts("s1").get(0), second = server.posts("s1").get(1);
            // Exactly two posts, which confirms that t0 never went out.
            assertEquals(2, server.posts("s1").size());
            assertEquals("push-token", first.getString("action"));
            assertEquals("t1", first.getString("token"));
            assertEquals("", first.getString("old"));
            assertEquals("android", first.getString("platform"));
            // "old" carries the token sent before, so t1 is replaced by t2.
            assertEquals("t1", second.getString("old"));
            assertEquals("t2", server.driver("s1").pushToken);

            server.dropSession("s1");
            push.onNewToken("t3");
            // There is nothing to await when a post must not happen, so a fixed sleep gives the
            // upload time to fail; "sent" must stay t2 after the 401.
            Thread.sleep(1000);
            assertEquals("t2", prefs.getString("sent", null));
        }
    }
}
