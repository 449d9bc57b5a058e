/*
 * Hosts one WebView that runs the web app served under /app on one host, and wires it to the
 * Android side. The constructor accepts cookies, installs clients and settings, sets the user
 * agent and loads the start URL. On each page load, the start and finish callbacks share the
 * pageStarted and webviewHidden flags: they decide whether to reveal the view and inject the
 * bundled api.js script. Main-frame failures hide the view and offer a retry dialog. Links outside
 * the app and popup windows are sent to external apps. File picks pass through the stored
 * filePathCallback until the activity result reaches handleUploadIntent, and native events reach
 * page scripts through triggerJsEvent.
 */
package com.fennovio.gangsternation;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Message;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewService {
    private static final String TAG = WebViewService.class.getName();

    private WebView webview;
    /**
     * Set by casting the WebView's context, so the service fails with ClassCastException unless
     * the WebView was created with a MainActivity context.
     */
    private MainActivity activity;
    /**
     * Set when a main-frame error hides the view, and cleared by the next accepted page finish,
     * which then leaves the view hidden; only the finish after that (a retry) makes it visible
     * again.
     */
    private boolean webviewHidden = false;
    private CookieManager cookieManager;
    /**
     * Lazily loaded api.js text, cached after the first read; it is also cached as "" when reading
     * fails.
     */
    private String jsApiContent;
    /**
     * Pairs each finish with a preceding start so a stray onPageFinished does not reveal the view
     * or inject the script twice.
     */
    private boolean pageStarted = false;
    /**
     * The file chooser callback still waiting for an answer, or null when none is pending.
     */
    private ValueCallback<Uri[]> filePathCallback;

    public WebViewService(WebView webview) {
        this.webview = webview;

        activity = (MainActivity)webview.getContext();

        cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        configureWebView();
    }

    public void setJavascriptInterface(JsInterface jsInterface) {
        // The object is exposed to page scripts under this name; WebView makes newly added
        // interfaces visible only after the next page load.
        webview.addJavascriptInterface(jsInterface, "GnAndroidInterface");
    }

    private void configureWebView() {
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                handlePageStarted(url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                handlePageFinished(url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);

                // Only failure of the top-level document triggers the retry dialog; failed images,
                // scripts and the like are just logged.
                if(request.isForMainFrame()) {
                    handleRequestError(request.getUrl().toString());
                }
                else {
                    Log.i(TAG, "Ignoring error on path \"" + request.getUrl().getPath() + "\"");
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);

                // An HTTP error status on the main document, such as 404 or 500, is treated the
                // same as a connection failure.
                if(request.isForMainFrame()) {
                    handleRequestError(request.getUrl().toString());
                }
                else {
                    Log.i(TAG, "Ignoring error on path \"" + request.getUrl().getPath() + "\"");
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();

                String host = uri.getHost();
                String path = uri.getPath();

                /*
                If the URI is one of ours, load in the webview.
                The path is either "/app" or starts with "/app/"
                */
                if(
                        host != null
                        && host.equalsIgnoreCase("www.game.example")
                        && path != null
                        && (path.equalsIgnoreCase("/app") || path.startsWith("/app/"))
                ) {
                    // Returning false lets this WebView load the URL itself. The host check
                    // ignores case and the exact "/app" match ignores case, but the prefix check
                    // does not: "/app/x" stays in the app, while "/APP/x" and "/apple" go to an
                    // external app.
                    return false;
                }

                // Otherwise, launch the requested URI in a separate browser:
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(uri);
                try {
                    activity.startActivity(intent);
                }
                catch(ActivityNotFoundException ignored) {
                    Toast.makeText(activity, "Cannot open link.", Toast.LENGTH_SHORT).show();
                }
                // Returning true cancels the load in this WebView, whether or not an external app
                // opened it.
                return true;
            }
        });

        webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                handleCreateWindow(view, resultMsg);
                // Returning true claims the new window, so handleCreateWindow must deliver
                // resultMsg or the page's request never completes.
                return true;
            }

            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                handleOnFileUpload(filePathCallback, fileChooserParams);
                // Returning true means the callback must be answered exactly once, either by the
                // failure branch in handleOnFileUpload or by handleUploadIntent.
                return true;
            }
        });

        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setDomStorageEnabled(true);
        // Multiple-window support is what makes window.open and target=_blank reach onCreateWindow
        // instead of loading in place.
        webview.getSettings().setSupportMultipleWindows(true);

        // Set before loadUrl so even the first request carries the app suffix.
        webview.getSettings().setUserAgentString(buildUserAgentString());

        // Transparent, so the activity's background shows while the view is loading or hidden
        // after an error.
        webview.setBackgroundColor(Color.TRANSPARENT);

        webview.loadUrl("https://www.game.example/app/");
    }

    private String buildUserAgentString() {
        String versionName = "";
        try {
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            versionName = packageInfo.versionName;
        }
        catch(PackageManager.NameNotFoundException ignored) {}

        // If the package lookup fails, versionName stays "" and the suffix ends with a bare
        // "GNAndroidApp/".
        return webview.getSettings().getUserAgentString() + " GNAndroidApp/" + versionName;
    }

    private void handlePageStarted(String url) {
        Log.v(TAG, "onPageStarted: " + url);

        pageStarted = true;
    }

    private void handlePageFinished(String url) {
        if(!pageStarted) {
            Log.v(TAG, "onPageFinished ignored: " + url);
            return;
        }

        Log.v(TAG, "onPageFinished accepted: " + url);

        pageStarted = false;

        // After an error, this finish belongs to the failed load, so the view stays hidden and
        // only the flag is reset.
        if(webviewHidden) {
            webviewHidden = false;
        }
        else {
            webview.setVisibility(ViewGroup.VISIBLE);
        }

        // Page scripts are reset on every navigation, so the API script is re-injected after each
        // accepted finish; its return value is discarded.
        webview.evaluateJavascript(getJsApiContent(), new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
            }
        });
    }

    private void handleRequestError(final String url) {
        webviewHidden = true;
        webview.setVisibility(ViewGroup.INVISIBLE);

        // Not cancelable, so the user must choose between retrying and sending the app to the
        // background.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("Loading Failed")
                .setMessage("Could not connect to Gangster Nation. Try again?")
                .setCancelable(false)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Retries the URL that failed, which may be a page other than the start
                        // URL.
                        webview.loadUrl(url);
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.sendToBackground();
                    }
                });

        builder.show();
    }

    private void handleCreateWindow(WebView view, Message resultMsg) {
        // This popup WebView is never attached to the layout and keeps default settings; its
        // client forwards every navigation to an external app, so popups open outside the game.
        WebView newWebView = new WebView(view.getContext());
        newWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Intent intent = new Intent(Intent.ACTION_VIEW, request.getUrl());
                try {
                    activity.startActivity(intent);
                }
                catch(ActivityNotFoundException ignored) {
                    Toast.makeText(activity, "Cannot open link.", Toast.LENGTH_SHORT).show();
                }
                return true;
            }
        });

        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        transport.setWebView(newWebView);
        // Handing the new WebView back through the transport message lets the opener's pending
        // navigation go into it, where it is redirected.
        resultMsg.sendToTarget();
    }

    private void handleOnFileUpload(ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        // Kept until handleUploadIntent, or a chooser that cannot open, answers it, then cleared
        // so it is answered only once.
        this.filePathCallback = filePathCallback;

        try {
            // The intent is built from the page's chooser parameters, but its MIME type is then
            // overridden so only images are offered.
            Intent intent = fileChooserParams.createIntent();
            intent.setType("image/*");

            // The page's chooser stays pending until this request's result is passed to
            // handleUploadIntent.
            activity.startActivityForResult(intent, MainActivity.INTENT_UPLOAD);
        }
        catch(ActivityNotFoundException ignored) {
            Toast.makeText(activity, "Cannot open file chooser.", Toast.LENGTH_SHORT).show();
            // Cleared before answering so a later handleUploadIntent cannot answer the same
            // callback a second time.
            this.filePathCallback = null;
            filePathCallback.onReceiveValue(null);
        }
    }

    public void handleUploadIntent(int resultCode, Intent resultIntent) {
        // Null when no chooser is pending or it was already answered; the result is then dropped.
        if(filePathCallback == null) {
            Log.d(TAG, "The filePathCallback has not been defined before receiving upload intent.");
            Toast.makeText(activity, "No file upload handler defined.", Toast.LENGTH_SHORT).show();
            return;
        }

        // parseResult yields null for a cancelled or empty pick, which tells the page that nothing
        // was chosen.
        Uri[] result = WebChromeClient.FileChooserParams.parseResult(resultCode, resultIntent);

        filePathCallback.onReceiveValue(result);
        filePathCallback = null;
    }

    public void pause() {
        // pauseTimers pauses JavaScript timers for every WebView in the process, while onPause
        // pauses this view only; resume reverses both.
        webview.pauseTimers();
        webview.onPause();
    }

    public void resume() {
        webview.resumeTimers();
        webview.onResume();
    }

    public void flushCookies() {
        // Writes in-memory cookies to persistent storage so the session survives the process being
        // killed.
        cookieManager.flush();
    }

    private String getJsApiContent() {
        if(jsApiContent == null) {
            try {
                InputStream inputStream = activity.getAssets().open("api.js");

                // The "\A" delimiter makes the whole stream a single token; an empty file has no
                // token, so the result is "".
                Scanner s = new Scanner(inputStream).useDelimiter("\\A");
                jsApiContent = s.hasNext() ? s.next() : "";

                inputStream.close();
            } catch (IOException e) {
                Log.e(TAG, "Error reading JS API file.", e);
                jsApiContent = "";
            }
        }

        return jsApiContent;
    }

    public void triggerJsEvent(final String eventName, final JSONObject eventData) {
        Log.v(TAG, "JS event \""+ eventName +"\": " + eventData.toString());

        // Posting runs the script on the WebView's UI thread, which lets callers invoke this from
        // any thread.
        webview.post(new Runnable() {
            @Override
            public void run() {
                webview.evaluateJavascript(
                        "GnAndroidApi.triggerEvent(\"" + eventName + "\", " + eventData.toString() + ");", new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String s) {
                            }
                        }
                );
            }
        });
    }

    public void triggerJsEvent(String eventName) {
        triggerJsEvent(eventName, new JSONObject());
    }

    public void triggerJsEvent(String eventName, String eventData) {
        try {
            // If the string is not valid JSON, the error is logged and the event is dropped.
            triggerJsEvent(eventName, new JSONObject(eventData));
        }
        catch(JSONException e) {
            Log.e(TAG, "Could not parse JSON string", e);
        }
    }
}
