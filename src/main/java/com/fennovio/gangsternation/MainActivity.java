/*
 * Hosts the app's web view and connects native services to it. onCreate builds one WebViewService
 * and hands it to the Google, Facebook and payment services. It then registers a permission
 * launcher and exposes all of them to page scripts through a JsInterface. Later lifecycle and key
 * callbacks reach the page as "back", "pause" and "resume" events. Activity results are routed by
 * request code, and onDestroy ends the billing connection.
 */
package com.fennovio.gangsternation;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.FragmentActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity {
    /**
     * Request codes given to startActivityForResult. onActivityResult switches on them, so each
     * must stay distinct.
     */
    public static final int INTENT_UPLOAD = 1;
    public static final int INTENT_GOOGLE_LOGIN = 2;
    private static final String TAG = MainActivity.class.getName();


    // services available to web
    private WebViewService webViewService;
    private GoogleLoginService googleLoginService;
    private FacebookLoginService facebookLoginService;
    private PaymentService paymentService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Remote debugging of the page is on only in debuggable builds. ANDing the flags with
        // FLAG_DEBUGGABLE is nonzero only when that bit is set.
        WebView.setWebContentsDebuggingEnabled(
                (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        WebView webview = findViewById(R.id.webview);
        webViewService = new WebViewService(webview);

        googleLoginService = new GoogleLoginService(this, webViewService);
        facebookLoginService = new FacebookLoginService(this, webViewService);
        paymentService = new PaymentService(this, webViewService);

        // registerForActivityResult must run before the activity is started, so the launcher is
        // created here and passed on, not registered when a permission is requested. The answer
        // reaches the page as "permission_result" with a granted flag.
        ActivityResultLauncher<String> requestPermissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                isGranted -> {
                    try {
                        JSONObject resultJSON = new JSONObject();
                        resultJSON.put("granted", isGranted);
                        webViewService.triggerJsEvent("permission_result", resultJSON);
                    } catch (JSONException e) {
                        Log.e(TAG, "JSON failure during registerForActivityResult callback", e);
                        // This fallback literal reports a denial, so the page still gets an answer
                        // when building the JSON fails.
                        webViewService.triggerJsEvent("permission_result", "{\"granted\":false}");
                    }
                });


        // Built after every service exists so it can receive them all.
        JsInterface jsInterface = new JsInterface(this, webViewService, googleLoginService, facebookLoginService, paymentService, requestPermissionLauncher);
        webViewService.setJavascriptInterface(jsInterface);

        createNotificationChannels();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is offered to the Facebook service first, whatever its request code. The
        // switch then handles this activity's own codes.
        facebookLoginService.handleIntentResult(requestCode, resultCode, data);
        switch (requestCode) {
            case INTENT_UPLOAD:
                webViewService.handleUploadIntent(resultCode, data);
                break;
            case INTENT_GOOGLE_LOGIN:
                googleLoginService.handleIntentResult(data);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The Back press is handed to the page and consumed here, so it does not reach the default
        // handling. The page decides what Back means, and sendToBackground is available for
        // leaving.
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
            webViewService.triggerJsEvent("back");
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The page hears "pause" before the web view itself is paused, so its handlers can still
        // run. Cookies are flushed in between.
        webViewService.triggerJsEvent("pause");
        webViewService.flushCookies();
        webViewService.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        webViewService.triggerJsEvent("resume");
        webViewService.resume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the billing connection opened in PaymentService's constructor.
        paymentService.teardown();
    }

    /**
     * Starts the home screen instead of finishing, so this activity and its web view stay alive in
     * the background.
     */
    public void sendToBackground() {
        Intent startMain = new Intent();
        startMain.setAction(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startActivity(startMain);
    }

    /**
     * Registers four channels with ids "general", "alerts", "chat_mentions" and "messages", each
     * at default importance with localized names and descriptions. Creating a channel whose id
     * already exists does not duplicate it, so running this on every onCreate leaves one channel
     * per id.
     */
    private void createNotificationChannels() {
        NotificationManager notificationManager = getSystemService(NotificationManager.class);

        String generalChannelName = getString(R.string.notification_channel_general);
        NotificationChannel generalChannel = new NotificationChannel(
                "general",
                generalChannelName,
                NotificationManager.IMPORTANCE_DEFAULT
        );
        generalChannel.setDescription(getString(R.string.notification_channel_general_description));
        notificationManager.createNotificationChannel(generalChannel);

        String alertsChannelName = getString(R.string.notification_channel_alerts);
        NotificationChannel alertsChannel = new NotificationChannel(
                "alerts",
                alertsChannelName,
                NotificationManager.IMPORTANCE_DEFAULT
        );
        alertsChannel.setDescription(getString(R.string.notification_channel_alerts_description));
        notificationManager.createNotificationChannel(alertsChannel);

        String chatMentionsChannelName = getString(R.string.notification_channel_chat_mentions);
        NotificationChannel chatMentionsChannel = new NotificationChannel(
                "chat_mentions",
                chatMentionsChannelName,
                NotificationManager.IMPORTANCE_DEFAULT
        );
        chatMentionsChannel.setDescription(getString(R.string.notification_channel_chat_mentions_description));
        notificationManager.createNotificationChannel(chatMentionsChannel);

        String messagesChannelName = getString(R.string.notification_channel_messages);
        NotificationChannel messagesChannel = new NotificationChannel(
                "messages",
                messagesChannelName,
                NotificationManager.IMPORTANCE_DEFAULT
        );
        messagesChannel.setDescription(getString(R.string.notification_channel_messages_description));
        notificationManager.createNotificationChannel(messagesChannel);
    }
}
