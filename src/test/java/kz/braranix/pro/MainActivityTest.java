/*
 * Runs one end-to-end test through the launcher. The activity must load site_url with JavaScript
 * on, request location and notification permissions, and set visible only while resumed. The test
 * then calls the bridge object the page sees as "Android", just as the page would, against a local
 * DispatchServer. It checks the session prefs, the duty notification and the online and offline
 * reports. Finally, call labels saved through the bridge must show up in a call alert. @After
 * clears the static flags left set.
 */
package kz.braranix.pro;

import static org.junit.Assert.assertEquals;
import static kz.braranix.pro.DriverServiceTest.await;
import static kz.braranix.pro.DriverServiceTest.text;
import static kz.braranix.pro.PushServiceTest.assertCallAlert;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowWebView;

import java.util.Arrays;

import dispatch.DispatchServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications =
            shadowOf(app.getSystemService(NotificationManager.class));

    @After
    public void reset() {
        // Resetting these statics keeps this test's resumed screen and ringing call 7 from leaking
        // into later tests.
        MainActivity.visible = false;
        CallAlert.ringing = 0;
    }

    @Test
    public void launcherOpensThePageAndTheBridgeDrivesTheServices() throws Exception {
        // The launch intent opens the screen as the launcher would; setup drives create, start and
        // resume.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        WebView web = (WebView) shadowOf(screen.get()).getContentView();
        ShadowWebView page = shadowOf(web);
        assertEquals(app.getString(R.string.site_url), page.getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        // This holds only when the emulated SDK is 33 or higher, because below that the requested
        // array has no POST_NOTIFICATIONS.
        assertTrue(Arrays.asList(shadowOf(screen.get()).getLastRequestedPermission().requestedPermissions).containsAll(
                Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)));
        assertTrue(MainActivity.visible);
        screen.pause();
        assertFalse(MainActivity.visible);

        // The test calls the bridge directly on its own thread; this is the same object the page's
        // JavaScript reaches.
        MainActivity.Bridge bridge = (MainActivity.Bridge) page.getJavascriptInterface("Android");
        try (DispatchServer server = new DispatchServer()) {
            server.addSession("s1");
            bridge.session(server.api(), "s1");
            // PushService.session stores api and session under this preferences name.
            SharedPreferences push = app.getSharedPreferences("orgonpro.push", 0);
            assertEquals(server.api(), push.getString("api", null));
            assertEquals("s1", push.getString("session", null));

            bridge.start(server.api(), "s1", "On line", "New order");
            // isOn is already true after start, before the service itself runs.
            assertTrue(bridge.isOn());
            // Android's part: the service that start() asked for.
            ServiceController<DriverService> shift = Robolectric.buildService(DriverService.class,
                    shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
            // Notification 1 is the duty alert: the app name as title and the textOnline label as
            // text.
            Notification duty = notifications.getNotification(1);
            assertEquals("\u00d6rgon Pro", text(duty, Notification.EXTRA_TITLE));
            assertEquals("On line", text(duty, Notification.EXTRA_TEXT));
            await(() -> Boolean.TRUE.equals(server.driver("s1").online));

            bridge.stop();
            // After stop, isOn is false at once and a stop request for DriverService was recorded.
            assertFalse(bridge.isOn());
            assertEquals(DriverService.class.getName(),
                    shadowOf(app).getNextStoppedService().getComponent().getClassName());
            // Destroying the service removes the duty alert, and an offline location report still
            // reaches the server.
            shift.destroy();
            assertNull(notifications.getNotification(1));
            await(() -> Boolean.FALSE.equals(server.driver("s1").online));
        }

        bridge.callLabels("Qo'ng'iroq", "Ha", "Yo'q");
        // ringForCall reads the saved labels for the title and both buttons and sets ringing to
        // the call id.
        DriverService.ringForCall(app, 7, "Ali");
        assertCallAlert(notifications.getNotification(3), "Qo'ng'iroq", "Ali", "Ha", "Yo'q");
        assertEquals(7, CallAlert.ringing);
    }
}
