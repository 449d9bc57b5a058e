/*
 * Drives the WebView and chrome clients the app installs, calling their callbacks as the WebView
 * would, and checks URL routing, load success and failure, popups and file uploads. A shadow
 * supplies FileChooserParams.parseResult so a picker result becomes URIs under test. Outside
 * navigation is checked through the intent the activity started; once checkActivities is on,
 * starting an intent no activity can handle fails, which is how the tests reach the error paths.
 */
package com.fennovio.gangsternation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Registers the shadow below for every test in this class.
 */
@Config(shadows = WebViewServiceTest.ShadowFileChooserParams.class)
public class WebViewServiceTest extends AppTest {

    /** The host's part that Robolectric's WebView lacks: the picked URI, as Android gives it. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ShadowFileChooserParams {
        @Implementation
        public static Uri[] parseResult(int resultCode, Intent data) {
            // Only an OK result with data gives one URI; anything else gives null, as for a
            // cancelled pick.
            return resultCode == Activity.RESULT_OK && data != null ? new Uri[]{data.getData()} : null;
        }
    }

    private WebViewClient client() {
        return shadowWebView.getWebViewClient();
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        WebResourceRequest request = mock(WebResourceRequest.class);
        when(request.getUrl()).thenReturn(Uri.parse(url));
        when(request.isForMainFrame()).thenReturn(mainFrame);
        return request;
    }

    @Test
    public void onlyTheGamesAppPathStaysInTheWebView() {
        // Returning false lets the WebView load the URL itself: the app path with or without a
        // trailing slash stays inside.
        assertFalse(client().shouldOverrideUrlLoading(webView, request("https://www.game.example/app", false)));
        assertFalse(client().shouldOverrideUrlLoading(webView, request("https://www.game.example/app/city", false)));
        // A path that only begins with the same letters, and the same path on another host, both
        // leave as a view intent for the exact URL.
        for (String outside : new String[]{"https://www.game.example/apple", "https://other.example/app/"}) {
            assertTrue(client().shouldOverrideUrlLoading(webView, request(outside, false)));
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(outside, intent.getDataString());
        }
        // With no app able to handle tel:, starting the intent fails, yet the URL must still be
        // reported handled rather than loaded in the view.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client().shouldOverrideUrlLoading(webView, request("tel:123", false)));
    }

    @Test
    public void aFinishedLoadShowsTheViewAndRunsTheApiScriptOnce() throws Exception {
        // Hidden first so the test can see the finished load make it visible.
        webView.setVisibility(View.INVISIBLE);
        client().onPageStarted(webView, "https://www.game.example/app/", null);
        client().onPageFinished(webView, "https://www.game.example/app/");
        assertEquals(View.VISIBLE, webView.getVisibility());
        try (InputStream api = activity.getAssets().open("api.js")) {
            // The evaluated script must be the whole api.js asset; the \A delimiter reads the
            // stream as one token.
            assertEquals(new Scanner(api).useDelimiter("\\A").next(), shadowWebView.getLastEvaluatedJavascript());
        }

        // A marker script is run so that a second finish which re-ran the asset would replace it.
        webView.evaluateJavascript("1", null);
        client().onPageFinished(webView, "https://www.game.example/app/");
        assertEquals("1", shadowWebView.getLastEvaluatedJavascript());
    }

    @Test
    public void aFailedLoadHidesTheViewAndAsksToRetry() {
        String url = "https://www.game.example/app/city";
        // An HTTP error on a subresource must not raise the failure dialog.
        client().onReceivedHttpError(webView, request(url + ".png", false), new WebResourceResponse(null, null, null));
        assertNull(ShadowDialog.getLatestDialog());

        WebResourceError error = mock(WebResourceError.class);
        when(error.getDescription()).thenReturn("net::ERR_CONNECTION_REFUSED");
        client().onPageStarted(webView, url, null);
        // A main-frame error hides the view and shows the retry dialog.
        client().onReceivedError(webView, request(url, true), error);
        assertEquals(View.INVISIBLE, webView.getVisibility());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Loading Failed",
                ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // A finish after a failed load must keep the view hidden.
        client().onPageFinished(webView, url);
        assertEquals(View.INVISIBLE, webView.getVisibility());

        // Retry must load the same URL again; the looper is drained so any work the click posted
        // has run.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(url, shadowWebView.getLastLoadedUrl());
        // A clean start and finish of the reload must show the view again, so an earlier failure
        // does not keep it hidden.
        client().onPageStarted(webView, url, null);
        client().onPageFinished(webView, url);
        assertEquals(View.VISIBLE, webView.getVisibility());

        // The negative button leaves for the home screen instead of reloading.
        client().onReceivedError(webView, request(url, true), error);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void aPopupOpensEveryNavigationOutside() {
        // The chrome client must put the popup's WebView into the transport the message carries,
        // as WebView expects when opening a new window.
        WebView.WebViewTransport transport = webView.new WebViewTransport();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        assertTrue(shadowWebView.getWebChromeClient().onCreateWindow(webView, false, true, message));
        WebView popup = transport.getWebView();
        // Even a URL on the app path leaves the popup as a view intent, unlike in the main view.
        assertTrue(shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup,
                request("https://www.game.example/app/news", true)));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://www.game.example/app/news", intent.getDataString());
        shadowOf(activity.getApplication()).checkActivities(true);
        // With no handler for tel:, the popup must still report the URL handled.
        assertTrue(shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, request("tel:123", true)));
    }

    @Test
    public void anUploadAnswersThePageOnce() {
        List<Uri[]> answers = new ArrayList<>();
        WebChromeClient.FileChooserParams params = mock(WebChromeClient.FileChooserParams.class);
        // The page asks for any type, but the started picker must ask for images only.
        when(params.createIntent()).thenReturn(new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"));
        shadowWebView.getWebChromeClient().onShowFileChooser(webView, answers::add, params);
        IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MainActivity.INTENT_UPLOAD, picker.requestCode);
        assertEquals("image/*", picker.intent.getType());

        Uri picked = Uri.parse("content://media/images/1");
        // The result arrives twice; only the first may reach the page's callback, and the second,
        // with no callback waiting, gives the toast.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(1, answers.size());
        assertArrayEquals(new Uri[]{picked}, answers.get(0));
        assertEquals("No file upload handler defined.", ShadowToast.getTextOfLatestToast());

        shadowOf(activity.getApplication()).checkActivities(true);
        // With no picker app able to start, the chooser must fail with a toast instead of
        // throwing.
        shadowWebView.getWebChromeClient().onShowFileChooser(webView, answers::add, params);
        assertEquals("Cannot open file chooser.", ShadowToast.getTextOfLatestToast());
    }
}
