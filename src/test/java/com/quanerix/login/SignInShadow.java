/*
 * Replaces CredentialManager.getCredential on API 34 and above with a version that runs the
 * caller's callback on the caller's executor and hands it the static answer. A
 * GetCredentialException goes to onError; anything else is cast to a response and goes to
 * onResult.
 */
package com.quanerix.login;

import android.content.Context;
import android.credentials.CredentialManager;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's account sign-in service: the framework CredentialManager, which
 * Robolectric leaves unanswered, answers what the test sets (a response or an exception).
 */
@Implements(value = CredentialManager.class, minSdk = 34)
public class SignInShadow {
    /**
     * Set by each test before it calls google; it is static and persists between tests, and a null
     * answer reaches onResult as a null response.
     */
    static Object answer;

    @Implementation
    protected void getCredential(Context context, GetCredentialRequest request,
            CancellationSignal cancel, Executor executor,
            OutcomeReceiver<GetCredentialResponse, GetCredentialException> callback) {
        executor.execute(() -> {
            if (answer instanceof GetCredentialException) {
                callback.onError((GetCredentialException) answer);
            } else {
                callback.onResult((GetCredentialResponse) answer);
            }
        });
    }
}
