/*
 * Runs Google sign-in for the app and reports the outcome to the web page as a "login.google"
 * event. The constructor builds a GoogleApiClient bound to the activity. startLogin opens the
 * sign-in screen through the activity. The activity's result comes back under INTENT_GOOGLE_LOGIN
 * and is routed to handleIntentResult, which turns it into JSON and posts it through the shared
 * WebViewService.
 */
package com.fennovio.gangsternation;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleLoginService implements
        GoogleApiClient.OnConnectionFailedListener {
    /**
     * Created once in the constructor. enableAutoManage ties its connect and disconnect to the
     * activity's lifecycle, so no method here connects it.
     */
    private GoogleApiClient googleApiClient;

    private MainActivity activity;
    private WebViewService webViewService;

    private static final String TAG = GoogleLoginService.class.getName();

    /**
     * Creates a service to log into Google.
     *
     * @param activity Used to create a GoogleApiClient and to launch the sign in Intent.
     * @param webViewService Used to post results back to the WebView.
     */
    public GoogleLoginService(MainActivity activity, WebViewService webViewService) {
        this.activity = activity;
        this.webViewService = webViewService;

        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail()
                        .requestIdToken(this.activity.getString(R.string.google_server_client_id))
                        .build();

        // Create the client used by this activity.
        this.googleApiClient = new GoogleApiClient.Builder(this.activity)
                .enableAutoManage(this.activity, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();
    }

    /**
     * The request code chosen here is what MainActivity.onActivityResult switches on to route the
     * result back to handleIntentResult.
     */
    public void startLogin() {
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
        activity.startActivityForResult(signInIntent, MainActivity.INTENT_GOOGLE_LOGIN);
    }

    public void handleIntentResult(Intent data) {
        GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);

        Log.v(TAG, "Received GoogleSignInResult (" + result.isSuccess() + "): " + result.getStatus());
        JSONObject resultJSON = buildResultJSON(result);
        webViewService.triggerJsEvent("login.google", resultJSON);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Empty on purpose
    }

    /**
     * On success the payload holds email, id, idToken and a scopes array with each granted scope's
     * string form. idToken can be filled only because the constructor's options call
     * requestIdToken. A JSONException is logged, and whatever was filled so far is returned.
     */
    private JSONObject buildResultJSON(GoogleSignInResult result) {
        JSONObject resultJSON = new JSONObject();
        try {
            if (result.isSuccess()) {
                GoogleSignInAccount account = result.getSignInAccount();
                // A successful result without an account is thrown as an error instead of being
                // reported to the page.
                if(account == null) {
                    throw new RuntimeException("result.getSignInAccount results in a NULL value.");
                }

                resultJSON.put("success", true);
                resultJSON.put("email", account.getEmail());
                resultJSON.put("id", account.getId());
                resultJSON.put("idToken", account.getIdToken());
                
                JSONArray scopes = new JSONArray();
                for (Scope scope: account.getGrantedScopes()) {
                    scopes.put(scope.toString());
                }
                resultJSON.put("scopes", scopes);
            } else {
                resultJSON.put("success", false);
                // Android's JSONObject.put removes the key when the value is null, so this payload
                // carries only success false.
                resultJSON.put("email", null);
                resultJSON.put("id", null);
                resultJSON.put("idToken", null);
                resultJSON.put("scopes", null);
            }
        } catch (JSONException e) {
            Log.e(TAG, "Failed to build JSON result for Google login.", e);
        }
        return resultJSON;
    }
}
