/*
 * Keeps a driver's shift alive as a foreground service with a persistent notification. start()
 * saves the API address, session token and captions to preferences, and onStartCommand reads them
 * back, so a restart with a null intent still works. A single-thread scheduler runs tick() every
 * POLL_SECONDS. On every third tick it sends the last location fix, which arrives on the main
 * looper. While MainActivity is not visible, each tick also polls orders and raises either an
 * order notification or an incoming-call alert. A 401 ends the shift through stop(), and onDestroy
 * reports the driver offline when the saved flag is off.
 */
package kz.braranix.pro;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Фоновая работа водителя на линии — живёт и при свёрнутом приложении:
 * • постоянное уведомление смены в шторке;
 * • каждые ~15 с шлёт геопозицию;
 * • каждые 5 с зовёт {action:"orders"} → при новом заказе (когда нет своего активного) звонит,
 *   входящий звонок показывает через CallAlert.
 * MainActivity.visible – пока приложение на экране, заказы не опрашиваем.
 */
public class DriverService extends Service implements LocationListener {

    /**
     * Shared preferences file holding the shift data; ringForCall also reads call captions from it
     * under the keys incoming, callAccept and callDecline.
     */
    static final String PREFS = "orgonpro.duty";
    private static final int DUTY_ID = 1;
    /**
     * Every order notification reuses this id, so a newer order replaces the previous one in the
     * shade instead of stacking.
     */
    private static final int ORDER_ID = 2;
    private static final String CHANNEL_ORDERS = "orders2";
    private static final String CHANNEL_DUTY = "duty";
    private static final int POLL_SECONDS = 5;
    /**
     * Must be a multiple of POLL_SECONDS for the modulo in tick to line up: 15 / 5 = 3, so
     * location goes out on every third tick.
     */
    private static final int LOCATION_SECONDS = 15;

    /**
     * Set true only after startForeground succeeds and cleared first in onDestroy; volatile so a
     * write on the main thread is visible to reads from other threads.
     */
    static volatile boolean running = false;

    private String api;
    private String token;
    private String textOnline;
    private String textNewOrder;
    // id заказов, по которым уже позвенели
    private final Set<Long> announced = new HashSet<>();

    /**
     * Created once per instance and single-threaded, so tick calls never overlap and announced,
     * pollCount and ringingCall are touched only from this thread.
     */
    private ScheduledExecutorService worker;
    private LocationManager locationManager;
    /**
     * Written by onLocationChanged on the main looper and read by tick on the worker thread, hence
     * volatile.
     */
    private volatile Location last;
    private PowerManager.WakeLock wakeLock;
    /**
     * Tick counter; its remainder modulo LOCATION_SECONDS / POLL_SECONDS selects the ticks that
     * send location.
     */
    private int pollCount;
    /**
     * Id of the incoming call this service last alerted for, or 0 when none; lets tick alert once
     * per call and cancel the alert when the server stops reporting it.
     */
    private long ringingCall;

    /** Включить смену: сохраняем вход и подписи, поднимаем сервис. */
    static void start(Context ctx, String api, String token, String textOnline, String textNewOrder) {
        // Saved before launching because onStartCommand takes everything from these preferences,
        // not from intent extras; apply updates the in-memory values at once and writes to disk
        // later.
        ctx.getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                .putString("api", api).putString("token", token)
                .putString("online", textOnline).putString("newOrder", textNewOrder)
                .putBoolean("on", true).apply();
        Intent intent = new Intent(ctx, DriverService.class);
        // From API 26 a service started this way must call startForeground promptly, which
        // onStartCommand does.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(intent);
        else ctx.startService(intent);
    }

    /** Выключить смену. */
    static void stop(Context ctx) {
        // Clearing on before stopService makes onDestroy see isOn false and send the offline
        // message, and it makes onStartCommand reject any later sticky restart.
        ctx.getSharedPreferences(PREFS, MODE_PRIVATE).edit().putBoolean("on", false).apply();
        ctx.stopService(new Intent(ctx, DriverService.class));
    }

    static boolean isOn(Context ctx) {
        return ctx.getSharedPreferences(PREFS, MODE_PRIVATE).getBoolean("on", false);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Channels must exist before any notification is built on them; creating an already
        // existing channel id again does not reset it.
        createChannels();
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Android может поднять сервис с null-интентом после убийства процесса – берём вход из prefs
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        // Empty defaults mean that missing login data fails the check below, so the service stops
        // instead of polling.
        api = prefs.getString("api", "");
        token = prefs.getString("token", "");
        textOnline = prefs.getString("online", "Örgon Pro");
        textNewOrder = prefs.getString("newOrder", "Örgon Pro");
        // стоп-условие – СОХРАНЁННЫЙ факт смены, а не пустой интент
        if (api.isEmpty() || token.isEmpty() || !prefs.getBoolean("on", false)) {
            // невалидный перезапуск посреди смены не должен оставить висящее уведомление
            stopSelf();
            // Not sticky, so the system does not keep reviving a service that has no shift to run.
            return START_NOT_STICKY;
        }

        Notification notification = dutyNotification();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From API 29 the location foreground-service type is declared here, so location
                // updates keep arriving in the background.
                startForeground(DUTY_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            } else {
                startForeground(DUTY_ID, notification);
            }
        } catch (RuntimeException e) {
            // система не пустила в foreground – не роняем процесс
            stopSelf();
            return START_NOT_STICKY;
        }
        running = true;
        startLocation();

        // onStartCommand runs again for each start() call and on sticky restarts, so the wake lock
        // and the worker are created only once per instance.
        if (wakeLock == null) {
            PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
            wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "orgonpro:duty");
            wakeLock.acquire(); // на смену; отпускаем в onDestroy
        }
        if (worker == null) {
            worker = Executors.newSingleThreadScheduledExecutor();
            // Initial delay 0 runs the first tick at once; with a fixed delay the next tick starts
            // 5 s after the previous one finishes, so slow 10 s timeouts stretch the cycle rather
            // than stacking ticks.
            worker.scheduleWithFixedDelay(this::tick, 0, POLL_SECONDS, TimeUnit.SECONDS);
        }
        // START_STICKY: после убийства процесса система поднимет сервис снова
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        running = false;
        // shutdownNow also interrupts a tick that is still in progress.
        if (worker != null) worker.shutdownNow();
        worker = null;
        if (locationManager != null) locationManager.removeUpdates(this);
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        wakeLock = null;
        // Only a deliberate stop, with the saved flag off, reports offline; a system kill with the
        // flag still on leaves the driver online for the sticky restart to continue.
        if (!isOn(this) && !api.isEmpty() && !token.isEmpty()) {
            // смена остановлена – снимаем водителя с линии на сервере
            String a = api, t = token;
            // Runs on a new thread because the worker has just been shut down and network access
            // on the main thread throws; the locals capture the credentials for that thread.
            new Thread(() -> post(a, t, "{\"action\":\"location\",\"online\":false}")).start();
        }
        super.onDestroy();
    }

    @SuppressLint("MissingPermission") // без разрешения просто ловим SecurityException
    private void startLocation() {
        try {
            // Removing the old subscription first prevents duplicate registrations when
            // onProviderEnabled calls this again.
            locationManager.removeUpdates(this);
            // GPS – каждые ~5 с или 10 м, сеть – каждые ~10 с или 20 м
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 10, this, Looper.getMainLooper());
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 20, this, Looper.getMainLooper());
        } catch (SecurityException ignored) { }
    }

    /** Цикл раз в 5 с: раз в 15 с – геопозиция, каждый цикл – опрос заказов. */
    private void tick() {
        try {
            // The divisor is 15 / 5 = 3, so for pollCount 0, 1, 2, 3 only ticks 0 and 3 send
            // location, about every 15 s.
            if ((pollCount++ % (LOCATION_SECONDS / POLL_SECONDS)) == 0) {
                // берём последнюю известную позицию
                Location fix = last;
                // Without any fix the server still receives the online heartbeat, just without
                // coordinates.
                String body = (fix == null)
                        ? "{\"action\":\"location\",\"online\":true}"
                        : String.format(Locale.US,
                        "{\"action\":\"location\",\"online\":true,\"lat\":%.6f,\"lng\":%.6f,\"speed\":%d}",
                        fix.getLatitude(), fix.getLongitude(),
                        fix.hasSpeed() ? Math.round(fix.getSpeed() * 3.6f) : 0);
                // 401 = сессия недействительна – завершаем смену
                if (post(api, token, body) == 401) { signedOut(); return; }
            }
            // экран открыт – заказами и звонками занимается веб-страница
            if (MainActivity.visible) return;
            // One-element array through which post returns the response body; it stays null unless
            // the code is 200.
            String[] out = new String[1];
            int code = post(api, token, "{\"action\":\"orders\"}", out);
            if (code == 401) { signedOut(); return; }
            // A network error comes back as -1 and also lands here, so the tick simply waits for
            // the next cycle.
            if (code != 200 || out[0] == null) return;
            org.json.JSONObject resp = new org.json.JSONObject(out[0]);
            // Входящий звонок от клиента. Звоним только по НОВОМУ callId – это же страхует
            // от дубля «FCM опоздал, поллинг уже показал».
            org.json.JSONObject incoming = resp.optJSONObject("incomingCall");
            // An id equal to ringingCall was already handled, so each call alerts once; an object
            // without an id yields 0, which matches the idle value while nothing is ringing.
            if (incoming != null && incoming.optLong("id") != ringingCall) {
                ringingCall = incoming.optLong("id");
                org.json.JSONObject other = incoming.optJSONObject("other");
                // уже звенит от FCM – второй звонок не нужен
                if (CallAlert.ringing != ringingCall)
                    ringForCall(this, ringingCall, other == null ? "" : other.optString("name"));
            } else if (incoming == null && ringingCall != 0) {
                // Resetting to 0 lets the same call id alert again if the server reports it later.
                ringingCall = 0;
                CallAlert.cancel(this); // звонка больше нет – гасим вызов на этом телефоне
            }
            // нет своего активного заказа – звеним по новым открытым
            if (resp.isNull("active")) {
                // isNull is also true when the active key is missing, so a reply without it counts
                // as having no active order.
                org.json.JSONArray open = resp.optJSONArray("open");
                if (open != null) {
                    for (int i = 0; i < open.length(); i++) {
                        // getJSONObject and getLong throw on a malformed entry; the outer catch
                        // then drops the rest of this tick.
                        org.json.JSONObject order = open.getJSONObject(i);
                        // Set.add: true только при первом появлении id
                        if (announced.add(order.getLong("id"))) {
                            ringFor(order);
                            break; // одно уведомление за тик, остальное – следующим циклам
                        }
                    }
                }
            }
        } catch (Exception e) {
            // сеть моргнула – следующий тик повторит; не роняем сервис
        }
    }

    /** Сессия недействительна на сервере – завершаем смену. */
    private void signedOut() {
        // Going through stop clears the saved flag, so a sticky restart will not resume polling
        // with the rejected token.
        stop(this);
    }

    private void ringFor(org.json.JSONObject order) {
        // A positive price is formatted with digit grouping and any commas turned into spaces,
        // e.g. 12500 shows as 12 500 ₸; otherwise the server's priceText, possibly empty, is used.
        long price = order.optLong("price", 0);
        String priceText = price > 0
                ? String.format(Locale.forLanguageTag("ru"), "%,d ₸", price).replace(',', ' ')
                : order.optString("priceText", "");
        String from = order.optString("from", "");
        String to = order.optString("to", "");
        // Example: from A and to B gives "A → B"; with no destination only the origin is shown.
        String body = from + (to.isEmpty() ? "" : " → " + to);

        // канал заказов – высокой важности, со звуком и вибрацией
        Notification.Builder nb = builder(CHANNEL_ORDERS)
                .setContentTitle(textNewOrder + (priceText.isEmpty() ? "" : " · " + priceText))
                .setContentText(body)
                .setStyle(new Notification.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setCategory(Notification.CATEGORY_CALL)
                .setContentIntent(openApp());
        // Before API 26 there are no channels, so priority, sound and vibration are set on each
        // notification to match the orders channel.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            nb.setPriority(Notification.PRIORITY_MAX)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setVibrate(new long[]{0, 400, 200, 400});
        }
        // The fixed ORDER_ID replaces any earlier order notification.
        getSystemService(NotificationManager.class).notify(ORDER_ID, nb.build());
    }

    /** Оповещение о входящем звонке через CallAlert.
     * Статический – общий вход и для FCM (PushService). */
    static void ringForCall(Context ctx, long callId, String actor) {
        // Captions come from the shift preferences, so PushService can call this with no running
        // DriverService instance; the defaults apply if nothing was saved.
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS, MODE_PRIVATE);
        CallAlert.show(ctx,
                prefs.getString("incoming", "Örgon Pro"),
                actor,
                prefs.getString("callAccept", "Qabul qilish"),
                prefs.getString("callDecline", "Rad etish"));
        // Recorded after the alert is shown, so both tick and PushService skip a second alert for
        // the same id.
        CallAlert.ringing = callId;
    }

    /** Короткое постоянное уведомление смены в шторке (без звука/вибрации через канал). */
    private Notification dutyNotification() {
        // Built in each onStartCommand, using the online caption loaded from preferences.
        return builder(CHANNEL_DUTY)
                .setContentTitle("Örgon Pro")
                .setContentText(textOnline)
                .setOngoing(true)
                .setContentIntent(openApp())
                .build();
    }

    @SuppressWarnings("deprecation") // легаси-конструктор до API 26, да и без канала
    private Notification.Builder builder(String channel) {
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, channel)
                : new Notification.Builder(this);
        return b.setSmallIcon(R.drawable.ic_notify)
                .setColor(0xFF22D17A)
                .setShowWhen(true);
    }

    private PendingIntent openApp() {
        Intent intent = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 gives both notifications the same PendingIntent; FLAG_IMMUTABLE is
        // required on API 31 and later.
        return PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private void createChannels() {
        // Below API 26 no channels exist; builder then uses the legacy constructor, and ringFor
        // sets sound and vibration itself.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = getSystemService(NotificationManager.class);
        NotificationChannel duty = new NotificationChannel(CHANNEL_DUTY,
                "Liniyada", NotificationManager.IMPORTANCE_LOW); // тихий, только значок в шторке
        duty.setShowBadge(false);
        NotificationChannel orders = new NotificationChannel(CHANNEL_ORDERS,
                "Yangi buyurtmalar", NotificationManager.IMPORTANCE_HIGH); // со звуком и попапом
        orders.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build());
        orders.enableVibration(true);
        orders.setVibrationPattern(new long[]{0, 400, 200, 400});
        orders.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        // A channel's sound and importance are fixed once it has been created on the device, so
        // changing them here only affects a new channel id.
        nm.createNotificationChannel(duty);
        nm.createNotificationChannel(orders);
    }

    private static int post(String url, String token, String body) {
        return post(url, token, body, null);
    }

    /** POST с поддержкой ответа; возвращает HTTP-код (-1 при ошибке сети). */
    static int post(String url, String token, String body, String[] out) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // 10 s to connect plus 10 s per read bounds how long a single tick can wait on each
            // request.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("content-type", "application/json");
            conn.setRequestProperty("authorization", "Bearer " + token);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(body.getBytes(StandardCharsets.UTF_8));
            }
            // getResponseCode returns error statuses such as 401 without throwing, which is how
            // tick detects a signed-out session.
            int code = conn.getResponseCode();
            // The body is read only for 200; any other code leaves out[0] unchanged.
            if (out != null && code == 200) {
                try (InputStream is = conn.getInputStream()) {
                    ByteArrayOutputStream buf = new ByteArrayOutputStream();
                    byte[] chunk = new byte[8192];
                    int n;
                    while ((n = is.read(chunk)) > 0) buf.write(chunk, 0, n);
                    out[0] = buf.toString("UTF-8");
                }
            }
            return code;
        } catch (Exception e) {
            // Any failure, including a malformed or empty URL, becomes -1, which callers treat as
            // neither 200 nor 401.
            return -1;
        } finally {
            // Runs on every path, including the early return of the code.
            if (conn != null) conn.disconnect();
        }
    }

    @Override public void onLocationChanged(Location location) { last = location; }
    /**
     * A provider that is switched back on is picked up by redoing the whole subscription.
     */
    @Override public void onProviderEnabled(String provider) { startLocation(); }
    @Override public void onProviderDisabled(String provider) { }
    @Override public void onStatusChanged(String provider, int status, Bundle extras) { }
    /**
     * Null because the service is only ever started, never bound.
     */
    @Override public android.os.IBinder onBind(Intent intent) { return null; }
}
