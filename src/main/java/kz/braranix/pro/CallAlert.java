/*
 * Shows the incoming-call notification with accept and decline buttons and clears it again. show
 * creates the high-importance ringtone channel on API 26+ and builds three PendingIntents. Tapping
 * the body and the full-screen intent open MainActivity plainly, accept opens it with ACCEPT, and
 * decline broadcasts to this receiver. onReceive, like MainActivity on ACCEPT, ends in cancel,
 * which removes the alert and resets ringing. show itself never sets ringing, so the caller must
 * set it.
 */
package kz.braranix.pro;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;

/**
 * Входящий звонок: уведомление поверх экрана с кнопками «Принять» и «Отклонить».
 * Accept открывает приложение (звонок берёт веб-страница), Decline просто гасит вызов;
 * сам приёмник ловит Decline.
 */
public class CallAlert extends BroadcastReceiver {

    /** MainActivity ends the alert when it is opened with this action. */
    static final String ACCEPT = "kz.braranix.pro.CALL_ACCEPT";
    /**
     * One fixed id, so a new show replaces the alert already up instead of stacking a second one;
     * the tests read the alert back as notification 3.
     */
    private static final int CALL_ID = 3;
    private static final String CHANNEL_CALLS = "calls";

    /**
     * Id of the call whose alert is up, 0 when none; read on DriverService's worker and on
     * Firebase's thread.
     */
    static volatile long ringing = 0;

    /**
     * title and actor become the notification's title and text; accept and decline label the two
     * buttons, always in that order, so actions[0] is accept and actions[1] is decline.
     */
    static void show(Context ctx, String title, String actor, String accept, String decline) {
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        // PushService can ring when DriverService never ran, so the channel is created here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel calls = new NotificationChannel(CHANNEL_CALLS,
                    "Qo'ng'iroqlar", NotificationManager.IMPORTANCE_HIGH);
            calls.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                    new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build());
            calls.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            nm.createNotificationChannel(calls);
        }
        // FLAG_IMMUTABLE is required on API 31+, where every PendingIntent must state its
        // mutability; FLAG_UPDATE_CURRENT refreshes an equal PendingIntent that is still pending.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent open = PendingIntent.getActivity(ctx, 0, app(ctx), flags);
        // Both activity intents target MainActivity, but the ACCEPT action and request code 1 keep
        // this one apart from open, so neither overwrites the other.
        PendingIntent yes = PendingIntent.getActivity(ctx, 1, app(ctx).setAction(ACCEPT), flags);
        // The decline broadcast carries no action, so onReceive treats any delivery as a decline.
        PendingIntent no = PendingIntent.getBroadcast(ctx, 0, new Intent(ctx, CallAlert.class), flags);
        // Before API 26 there are no channels, so priority and ringtone go on the notification
        // itself.
        @SuppressWarnings("deprecation")
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(ctx, CHANNEL_CALLS)
                : new Notification.Builder(ctx).setPriority(Notification.PRIORITY_MAX)
                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
        b.setSmallIcon(R.drawable.ic_notify)
                .setColor(0xFF22D17A)
                .setContentTitle(title)
                .setContentText(actor)
                .setCategory(Notification.CATEGORY_CALL)
                .setOngoing(true)
                .setContentIntent(open)
                .setFullScreenIntent(open, true)
                .addAction(new Notification.Action.Builder(null, accept, yes).build())
                .addAction(new Notification.Action.Builder(null, decline, no).build());
        nm.notify(CALL_ID, b.build());
    }

    static void cancel(Context ctx) {
        ctx.getSystemService(NotificationManager.class).cancel(CALL_ID);
        ringing = 0;
    }

    /**
     * SINGLE_TOP sends the intent to onNewIntent of a MainActivity already on top, where accepted
     * checks the action; NEW_TASK is needed to start an activity from a non-activity context.
     */
    private static Intent app(Context ctx) {
        return new Intent(ctx, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }

    /** Decline. */
    @Override
    public void onReceive(Context ctx, Intent intent) {
        cancel(ctx);
    }
}
