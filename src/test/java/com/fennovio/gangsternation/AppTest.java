/*
 * Starts the app fresh before each test and hands subclasses the activity, its WebView and that
 * view's shadow, so tests can call the page bridge directly and read the script the app last ran
 * in the page. Subclasses may call startApp again to rebuild the activity under other mocks.
 */
package com.fennovio.gangsternation;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.facebook.internal.FacebookInitProvider;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity as Android would, the Facebook SDK's init provider first. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected WebView webView;
    protected ShadowWebView shadowWebView;

    @Before
    public void startApp() {
        // Set up before the activity is built, as Android creates content providers before any
        // activity starts.
        Robolectric.setupContentProvider(FacebookInitProvider.class);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webview);
        shadowWebView = shadowOf(webView);
    }

    protected JsInterface page() {
        return (JsInterface) shadowWebView.getJavascriptInterface("GnAndroidInterface");
    }

    /** The last event the page received, as the script that was run in it. */
    protected String lastEvent() {
        // Drains the main looper first, so any script the app posted there has been evaluated
        // before the last one is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowWebView.getLastEvaluatedJavascript();
    }
}
