/*
 * Exercises the plugin's Google and Facebook sign-in through their SDKs. Google goes through the
 * framework CredentialManager, which SignInShadow answers with whatever SignInShadow.answer holds.
 * Facebook goes through LoginManager, which starts FacebookActivity for a result on the game's
 * Activity; the test reads the started intent, then feeds a result back through
 * onMainActivityResult. Every outcome is read as the login_result text that next returns.
 */
package com.quanerix.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.credentials.Credential;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialResponse;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginClient;
import com.facebook.login.LoginFragment;
import com.facebook.login.LoginManager;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.util.Arrays;
import java.util.TreeSet;
import java.util.concurrent.LinkedBlockingQueue;

import org.godotengine.godot.Godot;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** Jobs 2 and 3: Google and Facebook sign-in through their real SDKs. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SignInShadow.class)
public class SignInTest {
    private Example game;

    @Before
    public void setUp() throws Exception {
        game = new Example();
    }

    @Test
    public void googleGivesTheIdToken() throws Throwable {
        GoogleIdTokenCredential google = new GoogleIdTokenCredential.Builder()
            .setId("player@example.com").setIdToken("id-token-1").build();
        // Wraps the Google credential's type and data in a framework Credential, the form the
        // plugin receives through onResult; the expected signal carries the ID token, not the id.
        SignInShadow.answer = new GetCredentialResponse(new Credential(google.getType(), google.getData()));
        game.call("google", "server-client-id");
        assertEquals("login_result(google, ok, id-token-1)", game.next());
    }

    @Test
    public void googleCancelOtherCredentialAndNoActivity() throws Throwable {
        // TYPE_USER_CANCELED is expected to come back as cancel, with an empty third argument.
        SignInShadow.answer = new GetCredentialException(GetCredentialException.TYPE_USER_CANCELED, "closed");
        game.call("google", "server-client-id");
        assertEquals("login_result(google, cancel, )", game.next());

        // A credential of a type other than the Google ID token type is expected to end as an
        // error rather than a token.
        SignInShadow.answer = new GetCredentialResponse(new Credential("com.example.OTHER", new Bundle()));
        game.call("google", "server-client-id");
        assertEquals("login_result(google, error, credencial inesperada)", game.next());

        LinkedBlockingQueue<String> signals = new LinkedBlockingQueue<>();
        // A Godot with a null Activity tests the plugin's early refusal; its sink keeps only the
        // arguments, so the signal text is the bracketed Arrays.toString form.
        Godot noActivity = new Godot(null, (name, args) -> signals.add(Arrays.toString(args)));
        noActivity.call(new NtiLogin(noActivity), "google", "server-client-id");
        // poll does not wait, so this passes only if the error is emitted synchronously inside
        // call.
        assertEquals("[google, error, sem atividade]", signals.poll());
    }

    /** The login request that LoginManager hands to FacebookActivity. */
    private static LoginClient.Request request(ShadowActivity.IntentForResult started) {
        // LoginManager packs the request as a Parcelable inside a bundle extra; unwrapping it lets
        // the tests read the permissions and login behavior that were asked for.
        return started.intent.getBundleExtra(LoginFragment.REQUEST_KEY)
            .getParcelable(LoginFragment.EXTRA_REQUEST);
    }

    @Test
    public void facebookLoginReturnsThroughTheGameActivity() throws Throwable {
        // A result that arrives before any login must emit nothing; otherwise the next call to
        // next would read it instead of the later cancel.
        game.plugin.onMainActivityResult(64206, Activity.RESULT_CANCELED, null);  // before any login
        // The last argument chooses the login behavior: true gives WEB_ONLY here, and false gives
        // NATIVE_WITH_FALLBACK below.
        game.call("facebook", "1234567890", "client-token", true);
        ShadowActivity.IntentForResult started = shadowOf(game.activity).getNextStartedActivityForResult();
        assertEquals("com.facebook.FacebookActivity", started.intent.getComponent().getClassName());
        LoginClient.Request request = request(started);
        // public_profile only; the SDK adds openid itself
        assertEquals("[openid, public_profile]", new TreeSet<>(request.getPermissions()).toString());
        assertEquals(LoginBehavior.WEB_ONLY, request.getLoginBehavior());

        // Passing back the request code that the SDK used routes the cancel into its callback,
        // which the plugin reports as cancel.
        game.plugin.onMainActivityResult(started.requestCode, Activity.RESULT_CANCELED, null);
        assertEquals("login_result(facebook, cancel, )", game.next());

        game.call("facebook", "1234567890", "client-token", false);
        started = shadowOf(game.activity).getNextStartedActivityForResult();
        request = request(started);
        assertEquals(LoginBehavior.NATIVE_WITH_FALLBACK, request.getLoginBehavior());
        // Uses the request's own permissions so the token grants exactly what was asked for; the
        // nulls leave the other token fields unset.
        AccessToken token = new AccessToken("fb-token-1", "1234567890", "user-1",
            request.getPermissions(), null, null, null, null, null, null);
        Intent data = new Intent().putExtra(LoginFragment.RESULT_KEY,
            LoginClient.Result.createTokenResult(request, token));
        // RESULT_OK with a token result under RESULT_KEY completes the login, and the plugin emits
        // the token string.
        game.plugin.onMainActivityResult(started.requestCode, Activity.RESULT_OK, data);
        assertEquals("login_result(facebook, ok, fb-token-1)", game.next());
    }
}
