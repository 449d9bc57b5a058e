/*
 * Bridges the Facebook Android SDK login flow to a web page hosted by WebViewService. The
 * constructor registers a single callback on the shared LoginManager through a freshly created
 * CallbackManager, and startLogin then opens the login screen from MainActivity. The SDK reports
 * the outcome as an activity result, and the callback runs only once handleIntentResult passes
 * that result to the CallbackManager. Success, cancel and error each end in one JavaScript event
 * carrying a JSON object with a success flag and an accessToken entry.
 */
package com.fennovio.gangsternation;

import android.content.Intent;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookLoginService {

    /**
     * Every outcome uses this one event name, so page scripts tell success from failure only by
     * the payload's success field.
     */
    private static final String JS_EVENT = "login.facebook";
    private static final String TAG = FacebookLoginService.class.getName();

    private MainActivity mainActivity;

    private LoginManager loginManager;
    private CallbackManager callbackManager;

    private WebViewService webViewService;

    public FacebookLoginService(final MainActivity mainActivity, final WebViewService webViewService) {
        this.mainActivity = mainActivity;
        this.webViewService = webViewService;

        loginManager = LoginManager.getInstance();
        // Results reach the callback registered below only when handleIntentResult forwards them
        // through this instance.
        callbackManager = CallbackManager.Factory.create();

        loginManager.registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        AccessToken accessToken = loginResult.getAccessToken();

                        try {
                            // Permission sets are copied into JSONArrays so they can be nested in
                            // tokenJson as JSON values.
                            JSONArray permissions = new JSONArray();
                            JSONArray declinedPermissions = new JSONArray();

                            for(String permission : accessToken.getPermissions()) {
                                permissions.put(permission);
                            }

                            for(String permission : accessToken.getDeclinedPermissions()) {
                                declinedPermissions.put(permission);
                            }

                            JSONObject tokenJson = new JSONObject();
                            tokenJson.put("token", accessToken.getToken());
                            // The expiry is sent as epoch milliseconds from Date.getTime(), a
                            // plain number the page can pass to new Date().
                            tokenJson.put("expires", accessToken.getExpires().getTime());
                            tokenJson.put("userId", accessToken.getUserId());
                            tokenJson.put("permissions", permissions);
                            tokenJson.put("permissionsDeclined", declinedPermissions);

                            JSONObject json = new JSONObject();
                            json.put("success", true);
                            json.put("accessToken", tokenJson);
                            webViewService.triggerJsEvent(JS_EVENT, json);
                        } catch (JSONException e) {
                            Log.e(TAG, "Failed to build JSON result for Facebook login.", e);
                            // When building the object fails, a literal string is sent instead, so
                            // the page always receives an event; it has no accessToken key.
                            webViewService.triggerJsEvent(JS_EVENT, "{\"success\":false}");
                        }
                    }

                    @Override
                    public void onCancel() {
                        try {
                            JSONObject json = new JSONObject();
                            json.put("success", false);
                            // JSONObject.NULL keeps the accessToken key present as JSON null, so
                            // cancel and error payloads match the success payload's shape.
                            json.put("accessToken", JSONObject.NULL);
                            webViewService.triggerJsEvent(JS_EVENT, json);
                        } catch (JSONException e) {
                            Log.e(TAG, "Failed to build JSON result for Facebook login.", e);
                            webViewService.triggerJsEvent(JS_EVENT, "{\"success\":false}");
                        }
                    }

                    @Override
                    public void onError(FacebookException error) {
                        Log.e(TAG, "Caught error on FacebookCallback", error);
                        try {
                            JSONObject json = new JSONObject();
                            json.put("success", false);
                            json.put("accessToken", JSONObject.NULL);
                            webViewService.triggerJsEvent(JS_EVENT, json);
                        } catch (JSONException e) {
                            Log.e(TAG, "Failed to build JSON result for Facebook login.", e);
                            webViewService.triggerJsEvent(JS_EVENT, "{\"success\":false}");
                        }
                    }
                });
    }

    public void startLogin(Collection<String> permissions) {
        // The SDK shows its login UI over mainActivity, and the outcome comes back later as an
        // activity result rather than as a return value.
        loginManager.logInWithReadPermissions(mainActivity, permissions);
    }

    public boolean handleIntentResult(int requestCode, int resultCode, Intent data) {
        // Returns true when the CallbackManager handled the result, which lets the caller skip its
        // own handling of that result.
        return callbackManager.onActivityResult(requestCode, resultCode, data);
    }

}
