/*
 * Checks what MainActivity sets up on start and how it forwards key input and lifecycle changes to
 * the page as events. Each test runs on the activity AppTest already built, so start-up effects
 * are checked without further calls.
 */
package com.fennovio.gangsternation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.view.KeyEvent;
import android.webkit.WebSettings;

import org.junit.Test;

public class MainActivityTest extends AppTest {

    @Test
    public void startLoadsTheGameWithTheBridgeAndTheNotificationChannels() {
        assertEquals("https://www.game.example/app/", shadowWebView.getLastLoadedUrl());
        WebSettings settings = webView.getSettings();
        // All three settings must hold; the single assert does not tell which one failed.
        assertTrue(settings.getJavaScriptEnabled() && settings.getDomStorageEnabled()
                && settings.supportMultipleWindows());
        // The app's marker is appended to the WebView's default user agent, so only the suffix is
        // checked.
        assertTrue(settings.getUserAgentString().endsWith(" GNAndroidApp/1.3.1"));
        assertTrue(page() instanceof JsInterface);

        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        // Each row is channel id, visible name and description; every channel must exist by id
        // right after setup.
        String[][] channels = {
                {"general", "General", "General news about the game"},
                {"alerts", "Alerts", "Events in the game that need you now"},
                {"chat_mentions", "Chat mentions", "When someone mentions you in chat"},
                {"messages", "Messages", "Private messages from other players"}};
        for (String[] expected : channels) {
            NotificationChannel channel = manager.getNotificationChannel(expected[0]);
            assertEquals(expected[1], channel.getName());
            assertEquals(expected[2], channel.getDescription());
        }
    }

    @Test
    public void backIsSentToThePageAndConsumed() {
        // Back must be consumed, returning true, and sent to the page as a back event instead of
        // closing the activity.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("GnAndroidApi.triggerEvent(\"back\", {});", lastEvent());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void pauseAndResumeReachThePageAndTheWebView() {
        controller.pause();
        assertEquals("GnAndroidApi.triggerEvent(\"pause\", {});", lastEvent());
        // The WebView itself is paused and resumed as well, not only told through a page event.
        assertTrue(shadowWebView.wasOnPauseCalled());
        controller.resume();
        assertEquals("GnAndroidApi.triggerEvent(\"resume\", {});", lastEvent());
        assertTrue(shadowWebView.wasOnResumeCalled());
        controller.pause().stop().destroy();
    }
}
