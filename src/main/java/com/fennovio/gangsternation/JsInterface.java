package com.fennovio.gangsternation;

import android.util.Log;
import android.webkit.JavascriptInterface;

import androidx.activity.result.ActivityResultLauncher;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The object page scripts reach as GnAndroidInterface. Each call starts a service; the answers
 * come back to the page as JS events. JSON from the page that cannot be read is logged and
 * nothing is sent. The WebViewService is taken with the other services but not used here: they
 * answer through it themselves.
 */
public class JsInterface {
    private static final String TAG = JsInterface.class.getName();

    private MainActivity activity;
    private GoogleLoginService googleLoginService;
    private FacebookLoginService facebookLoginService;
    private PaymentService paymentService;
    private ActivityResultLauncher<String> requestPermissionLauncher;

    public JsInterface(MainActivity activity, WebViewService webViewService, GoogleLoginService googleLoginService,
                       FacebookLoginService facebookLoginService, PaymentService paymentService,
                       ActivityResultLauncher<String> requestPermissionLauncher) {
        this.activity = activity;
        this.googleLoginService = googleLoginService;
        this.facebookLoginService = facebookLoginService;
        this.paymentService = paymentService;
        this.requestPermissionLauncher = requestPermissionLauncher;
    }

    @JavascriptInterface
    public void googleLogin() {
        googleLoginService.startLogin();
    }

    /**
     * @param permissions a JSON array of Facebook read permissions
     */
    @JavascriptInterface
    public void facebookLogin(String permissions) {
        ArrayList<String> list = parseStringArray(permissions);
        if (list != null) {
            facebookLoginService.startLogin(list);
        }
    }

    /**
     * The answer comes back as "permission_result".
     */
    @JavascriptInterface
    public void requestPermission(String permission) {
        requestPermissionLauncher.launch(permission);
    }

    /**
     * @param skus a JSON array of product ids
     */
    @JavascriptInterface
    public void querySkus(String skus) {
        ArrayList<String> list = parseStringArray(skus);
        if (list != null) {
            paymentService.querySkus(list);
        }
    }

    @JavascriptInterface
    public void queryPurchases() {
        paymentService.queryPurchases();
    }

    @JavascriptInterface
    public void purchase(String productId) {
        paymentService.purchase(productId);
    }

    @JavascriptInterface
    public void consume(String metadata, String signature) {
        paymentService.consume(metadata, signature);
    }

    @JavascriptInterface
    public void sendToBackground() {
        activity.sendToBackground();
    }

    private ArrayList<String> parseStringArray(String json) {
        try {
            JSONArray array = new JSONArray(json);
            ArrayList<String> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getString(i));
            }
            return list;
        } catch (JSONException e) {
            Log.e(TAG, "Could not parse JSON array from the page: " + json, e);
            return null;
        }
    }
}
