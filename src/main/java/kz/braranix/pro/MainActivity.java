package kz.braranix.pro;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Экран водителя – веб-страница диспетчерской в WebView. Пока он открыт, заказами и звонками
 * занимается страница; через мост "Android" она включает и выключает смену, входит и выходит,
 * задаёт подписи входящего звонка.
 */
public class MainActivity extends Activity {

    /**
     * True while the activity is on screen; the services read it on other threads, hence volatile.
     */
    static volatile boolean visible = false;

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView web = new WebView(this);
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // ссылки страницы открываем здесь же, а не во внешнем браузере
        web.setWebViewClient(new WebViewClient());
        web.addJavascriptInterface(new Bridge(getApplicationContext()), "Android");
        setContentView(web);
        web.loadUrl(getString(R.string.site_url));
        // Location for the shift, and on API 33+ notifications for its alerts.
        requestPermissions(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS}
                : new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
        accepted(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        accepted(intent);
    }

    /** Звонок принят из уведомления – дальше его ведёт страница, вызов гасим. */
    private void accepted(Intent intent) {
        if (CallAlert.ACCEPT.equals(intent.getAction())) CallAlert.cancel(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        visible = true;
    }

    @Override
    protected void onPause() {
        visible = false;
        super.onPause();
    }

    /** Мост для JavaScript страницы; методы зовутся не на главном потоке. */
    static class Bridge {
        private final Context ctx;

        Bridge(Context ctx) {
            this.ctx = ctx;
        }

        @JavascriptInterface
        public void start(String api, String token, String textOnline, String textNewOrder) {
            DriverService.start(ctx, api, token, textOnline, textNewOrder);
        }

        @JavascriptInterface
        public void stop() {
            DriverService.stop(ctx);
        }

        @JavascriptInterface
        public boolean isOn() {
            return DriverService.isOn(ctx);
        }

        /** Вход водителя; пустая сессия – выход. */
        @JavascriptInterface
        public void session(String api, String session) {
            PushService.session(ctx, api, session);
        }

        /** Подписи входящего звонка, которые читает DriverService.ringForCall. */
        @JavascriptInterface
        public void callLabels(String incoming, String accept, String decline) {
            ctx.getSharedPreferences(DriverService.PREFS, MODE_PRIVATE).edit()
                    .putString("incoming", incoming).putString("callAccept", accept)
                    .putString("callDecline", decline).apply();
        }
    }
}
