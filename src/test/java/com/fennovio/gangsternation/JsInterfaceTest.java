/*
 * Drives each bridge method as page script would, then plays the system's or SDK's answer back
 * into the activity with receiveResult and checks the triggerEvent script the page last received.
 * Permission, Google sign-in and Facebook login each go through an activity started for a result.
 * JSON the page sends that cannot be read must start no activity and send no event.
 * sendToBackground must show the home screen without finishing the activity.
 */
package com.fennovio.gangsternation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;
import com.facebook.login.LoginClient;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;

import java.util.Collections;
import java.util.Date;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** The page's calls through GnAndroidInterface, each answered as the page would receive it. */
public class JsInterfaceTest extends AppTest {

    @Test
    public void permissionRequestAnswersWithTheSystemsResult() {
        String permission = "android.permission.POST_NOTIFICATIONS";
        // Granted first, then denied, in the same activity, so a second request must be answered
        // too; answers and events pair by index.
        int[][] answers = {{PackageManager.PERMISSION_GRANTED}, {PackageManager.PERMISSION_DENIED}};
        String[] events = {"{\"granted\":true}", "{\"granted\":false}"};
        for (int i = 0; i < answers.length; i++) {
            page().requestPermission(permission);
            Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", request.getAction());
            // Replays what the system permission screen returns, with the names and results in the
            // extras the request-permissions contract reads.
            shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{permission})
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", answers[i]));
            assertEquals("GnAndroidApi.triggerEvent(\"permission_result\", " + events[i] + ");", lastEvent());
        }
    }

    @Test
    public void googleLoginSendsTheAccountOrAFailure() {
        page().googleLogin();
        IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MainActivity.INTENT_GOOGLE_LOGIN, signIn.requestCode);

        // The id, id token, email and single email scope set here are the fields the expected
        // event echoes; the null and zero arguments do not appear in it.
        GoogleSignInAccount account = GoogleSignInAccount.zaa("1234", "id-token", "player@example.com",
                null, null, null, null, 0L, "1234", Collections.singleton(new Scope("email")));
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK,
                new Intent().putExtra("googleSignInAccount", account));
        assertEquals("GnAndroidApi.triggerEvent(\"login.google\", {\"success\":true,"
                + "\"email\":\"player@example.com\",\"id\":\"1234\",\"idToken\":\"id-token\","
                + "\"scopes\":[\"email\"]});", lastEvent());

        // The same sign-in intent answered again with a cancel must give a failure event with no
        // account fields.
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_CANCELED, new Intent());
        assertEquals("GnAndroidApi.triggerEvent(\"login.google\", {\"success\":false});", lastEvent());
    }

    @Test
    public void facebookLoginSendsTheTokenOrAFailure() {
        page().facebookLogin("[\"email\",\"public_profile\"]");
        IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), login.intent.getComponent().getClassName());

        // A cancel with no data still answers the page, with accessToken present as null rather
        // than left out.
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
        assertEquals("GnAndroidApi.triggerEvent(\"login.facebook\", {\"success\":false,\"accessToken\":null});",
                lastEvent());

        page().facebookLogin("[\"email\",\"user_friends\"]");
        login = shadowOf(activity).getNextStartedActivityForResult();
        // The login request the SDK packed into the intent is read back, so the token gets the
        // same application id and the result matches the pending request.
        Bundle requestBundle = login.intent.getBundleExtra("com.facebook.LoginFragment:Request");
        LoginClient.Request request = requestBundle.getParcelable("request");
        // The expiry in milliseconds must reach the page unchanged as expires; email granted and
        // user_friends declined must appear as permissions and permissionsDeclined.
        AccessToken token = new AccessToken("fb-token", request.getApplicationId(), "5678",
                Collections.singleton("email"), Collections.singleton("user_friends"), null, AccessTokenSource.WEB_VIEW,
                new Date(2000000000000L), null, null);
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK, new Intent().putExtra(
                "com.facebook.LoginFragment:Result", LoginClient.Result.Companion.createTokenResult(request, token)));
        assertEquals("GnAndroidApi.triggerEvent(\"login.facebook\", {\"success\":true,\"accessToken\":"
                + "{\"token\":\"fb-token\",\"expires\":2000000000000,\"userId\":\"5678\","
                + "\"permissions\":[\"email\"],\"permissionsDeclined\":[\"user_friends\"]}});", lastEvent());
    }

    @Test
    public void unreadableJsonFromThePageStartsNothing() {
        // Neither input parses as a JSON array: a bare word and an unclosed bracket. No login
        // activity may start and no skus event may be sent.
        page().facebookLogin("email");
        page().querySkus("{");
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertFalse(lastEvent().contains("payments.skus"));
    }

    @Test
    public void leavingTheGameShowsTheHomeScreenAndKeepsTheActivity() {
        page().sendToBackground();
        // The home-screen intent is started instead of finishing, so the activity stays alive to
        // be resumed.
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertFalse(activity.isFinishing());
    }
}
