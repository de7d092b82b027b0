/*
 * Handles push messages and push-token registration with the server. Incoming-call messages go to
 * DriverService.ringForCall unless the app is on screen or CallAlert already rings for that call
 * id, and call-end messages cancel the alert only when it belongs to that call. session() stores
 * the API address and session token in this class's own preferences. On sign-out it deletes the
 * Firebase token; otherwise it fetches the token and hands it to send(), which posts it along with
 * the last accepted token and records it after a 200.
 */
package kz.braranix.pro;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * FCM: входящие звонки и их отмена, регистрация push-токена на сервере.
 * Если Firebase не инициализирован, ready() = false и регистрация пропускается.
 */
public class PushService extends FirebaseMessagingService {

    /**
     * Separate from DriverService.PREFS; holds api, session and sent, the last token the server
     * accepted.
     */
    private static final String PREFS = "orgonpro.push";

    @Override
    public void onMessageReceived(RemoteMessage message) {
        java.util.Map<String, String> data = message.getData();
        // A missing or non-numeric callId becomes 0, and both branches below reject 0.
        long callId = parse(data.get("callId"));
        if ("call".equals(data.get("type")) && callId != 0) {
            // DriverService уже отзвенел по тому же callId через поллинг – не дублируем.
            if (!MainActivity.visible && CallAlert.ringing != callId) {
                String name = data.get("name");
                DriverService.ringForCall(this, callId, name == null ? "" : name);
            }
        } else if ("call-end".equals(data.get("type")) && callId != 0 && CallAlert.ringing == callId) {
            // звонок завершён – гасим, только если звенит именно он
            CallAlert.cancel(this);
        }
    }

    @Override
    public void onNewToken(String token) {
        // Called when Firebase issues a new token; send drops it if no session is saved, and a
        // later session() call sends it again.
        send(this, token);
    }

    /**
     * Вход/выход водителя: сохраняем api и сессию; есть сессия – регистрируем токен,
     * пустая сессия – удаляем токен.
     */
    static void session(Context ctx, String api, String token) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS, MODE_PRIVATE);
        prefs.edit().putString("api", api).putString("session", token).apply();
        // Preferences are saved before this check, so a later onNewToken can still register once
        // Firebase is available.
        if (!ready(ctx)) return;
        if (token.isEmpty()) {
            // Forgetting sent means the next registration reports an empty old token.
            prefs.edit().remove("sent").apply();
            FirebaseMessaging.getInstance().deleteToken();
        } else {
            FirebaseMessaging.getInstance().getToken()
                    .addOnSuccessListener(fcm -> send(ctx, fcm));
        }
    }

    private static void send(Context ctx, String fcm) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS, MODE_PRIVATE);
        String api = prefs.getString("api", "");
        String session = prefs.getString("session", "");
        if (api.isEmpty() || session.isEmpty() || fcm == null) return;
        // The network call runs on its own thread because the caller may be the main thread.
        new Thread(() -> {
            try {
                org.json.JSONObject body = new org.json.JSONObject()
                        .put("action", "push-token")
                        .put("token", fcm)
                        .put("old", prefs.getString("sent", ""))
                        .put("platform", "android");
                // Only a 200 records the token as sent, so after a failure the previous value is
                // still sent as old on the next attempt.
                if (DriverService.post(api, session, body.toString(), null) == 200)
                    prefs.edit().putString("sent", fcm).apply();
            } catch (Exception ignored) { }
        }).start();
    }

    private static boolean ready(Context ctx) {
        try {
            // An empty app list or an exception both count as not ready, and then session() skips
            // every Firebase call.
            return !FirebaseApp.getApps(ctx).isEmpty();
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Returns 0 for null or unparsable input, e.g. "abc" gives 0 and "42" gives 42.
     */
    private static long parse(String raw) {
        if (raw == null) return 0;
        try {
            return Long.parseLong(raw);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
