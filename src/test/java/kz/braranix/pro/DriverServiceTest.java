/*
 * Runs DriverService's shift under Robolectric against a local DispatchServer and checks what
 * reaches the server and the notification manager. The worker ticks in real time, so tests poll
 * server state through await instead of idling a looper. awaitTicks counts answered "orders"
 * posts. setUp opens a fresh server with session s1 and grants fine location. tearDown destroys
 * the service, stops the server and clears the static flags.
 */
package kz.braranix.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.function.BooleanSupplier;

import dispatch.DispatchServer;

/** The shift against the dispatch-server stand-in; the worker ticks every 5 s in real time. */
@RunWith(RobolectricTestRunner.class)
public class DriverServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications =
            shadowOf(app.getSystemService(NotificationManager.class));
    private DispatchServer server;
    private ServiceController<DriverService> shift;

    @Before
    public void setUp() throws Exception {
        // A new server per test on a free port, so posts and drivers never carry over.
        server = new DispatchServer();
        server.addSession("s1");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void tearDown() {
        // shift stays null in tests that never built the service.
        if (shift != null) shift.destroy();
        server.close();
        // These statics are not reset between tests, so a stale screen flag or ringing id would
        // leak into the next test.
        MainActivity.visible = false;
        CallAlert.ringing = 0;
    }

    /**
     * Checks every 50 ms and fails with "timed out" once 20 s have passed; static so the other
     * test classes reuse it.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    /** Starts the shift as the bridge does, and plays Android's part in starting the service. */
    private void start() {
        // start only records the start request; Robolectric does not run services, so the recorded
        // intent is taken and create plus startCommand are driven here.
        DriverService.start(app, server.api(), "s1", "On line", "New order");
        shift = Robolectric.buildService(DriverService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
    }

    private long polls() {
        // Counts only "orders" posts, leaving out location and push-token posts.
        return server.posts("s1").stream().filter(p -> "orders".equals(p.optString("action"))).count();
    }

    /** Waits until n more orders polls have been answered and the earlier ones handled. */
    private void awaitTicks(int n) throws InterruptedException {
        // The target is fixed before waiting: with 5 polls answered and n = 2, this returns once 7
        // have been answered.
        long target = polls() + n;
        await(() -> polls() >= target);
    }

    static String text(Notification n, String key) {
        // \h also matches no-break spaces, which become plain spaces, so a grouped price compares
        // as "15 000" whatever space the formatter used.
        return n.extras.getCharSequence(key).toString().replaceAll("\\h", " ");
    }

    @Test
    public void shiftReportsLocationWithoutAndWithAFix() throws Exception {
        start();
        await(() -> server.driver("s1").online != null);
        // The first post is a location report with online true and no coordinates, sent before any
        // fix exists.
        assertEquals("{\"action\":\"location\",\"online\":true}", server.posts("s1").get(0).toString());

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(43.238949);
        fix.setLongitude(76.889709);
        fix.setSpeed(10f);
        fix.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        // Idling the main looper delivers the simulated fix to the service's location listener.
        shadowOf(Looper.getMainLooper()).idle();
        await(() -> server.driver("s1").lat != null);
        assertEquals(43.238949, server.driver("s1").lat, 1e-6);
        assertEquals(76.889709, server.driver("s1").lng, 1e-6);
        // The fix gives 10 m/s and the server stores 36, that is 10 × 3.6 km/h.
        assertEquals(36L, (long) server.driver("s1").speed);
    }

    @Test
    public void eachNewOrderIsAnnouncedOnceATick() throws Exception {
        server.openOrder(1, 15000L, "", "Abay 1", "Dostyk 5");
        // No price, so the order has no "price" key, and its "to" is empty.
        server.openOrder(2, null, "kelishilgan", "Abay 1", "");
        start();
        // Order alerts use notification 2.
        await(() -> notifications.getNotification(2) != null);
        Notification first = notifications.getNotification(2);
        assertEquals("New order \u00b7 15 000 \u20b8", text(first, Notification.EXTRA_TITLE));
        assertEquals("Abay 1 \u2192 Dostyk 5", text(first, Notification.EXTRA_TEXT));
        // Two more ticks move the alert to order 2, so each tick announces at most one new order.
        awaitTicks(2);
        Notification second = notifications.getNotification(2);
        // Without a price the title falls back to priceText, and with an empty "to" the text is
        // only the pickup.
        assertEquals("New order \u00b7 kelishilgan", text(second, Notification.EXTRA_TITLE));
        assertEquals("Abay 1", text(second, Notification.EXTRA_TEXT));
        awaitTicks(2);
        // The same Notification object shows that nothing was posted again once both orders had
        // been announced.
        assertSame(second, notifications.getNotification(2));
    }

    @Test
    public void noOrderAlertWhileOnScreenOrBusy() throws Exception {
        server.openOrder(1, 15000L, "", "Abay 1", "Dostyk 5");
        MainActivity.visible = true;
        start();
        // Over 6 s, which is longer than one 5 s tick, no orders poll was made while the screen
        // was up.
        Thread.sleep(6000);
        assertEquals(0, polls());
        server.openOrder(2, 9000L, "", "Abay 2", "Dostyk 6");
        // Order 1 becomes active before the screen goes away, so the open order 2 must not be
        // announced while the driver is busy.
        server.giveActive("s1", 1);
        MainActivity.visible = false;
        awaitTicks(2);
        assertNull(notifications.getNotification(2));
    }

    @Test
    public void incomingCallRingsOnceAndEndsWithTheCall() throws Exception {
        // The call exists before the start, so the first orders reply already carries it as
        // incomingCall.
        server.startCall("s1", 9, "Ali");
        start();
        await(() -> CallAlert.ringing == 9);
        Notification call = notifications.getNotification(3);
        assertEquals("Ali", text(call, Notification.EXTRA_TEXT));
        awaitTicks(2);
        // Later polls with the same call do not post the alert again.
        assertSame(call, notifications.getNotification(3));
        server.endCall("s1");
        // Once the reply's incomingCall is null, the alert goes and ringing is back to 0.
        await(() -> CallAlert.ringing == 0);
        assertNull(notifications.getNotification(3));
    }

    @Test
    public void expiredSessionEndsTheShift() throws Exception {
        start();
        await(() -> server.driver("s1").online != null);
        // From here the server answers 401 for this session.
        server.dropSession("s1");
        await(() -> !DriverService.isOn(app));
        // A stop request naming DriverService must have been recorded.
        assertEquals(DriverService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void restartWithoutIntentResumesOnlyWhileOn() {
        DriverService.start(app, server.api(), "s1", "On line", "New order");
        // A null intent stands for the system restarting the service by itself; it keeps running
        // while the shift is on.
        shift = Robolectric.buildService(DriverService.class, null).create().startCommand(0, 1);
        assertTrue(DriverService.running);
        assertFalse(shadowOf(shift.get()).isStoppedBySelf());
        shift.destroy();
        DriverService.stop(app);
        shift = Robolectric.buildService(DriverService.class, null).create().startCommand(0, 1);
        // After stop, the same restart makes the service stop itself and clears running.
        assertTrue(shadowOf(shift.get()).isStoppedBySelf());
        assertFalse(DriverService.running);
    }
}
