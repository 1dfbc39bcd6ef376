/* Stand-in for Google sign-in (play-services-auth, a sign-in service): only what the app calls. */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;

/**
 * The sign-in screen's result carries the account as extras: EXTRA_ID, EXTRA_GIVEN_NAME,
 * EXTRA_FAMILY_NAME and EXTRA_EMAIL. A result without them is a cancelled sign-in.
 */
public final class GoogleSignIn {

    public static final String EXTRA_ID = "id";
    public static final String EXTRA_GIVEN_NAME = "given_name";
    public static final String EXTRA_FAMILY_NAME = "family_name";
    public static final String EXTRA_EMAIL = "email";

    /** The status code of a sign-in the user cancelled. */
    private static final int SIGN_IN_CANCELLED = 12501;

    private GoogleSignIn() {}

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        Bundle extras = data == null ? null : data.getExtras();
        if (extras == null || extras.getString(EXTRA_ID) == null) {
            return Tasks.forException(new ApiException(new Status(SIGN_IN_CANCELLED)));
        }
        String given = extras.getString(EXTRA_GIVEN_NAME), family = extras.getString(EXTRA_FAMILY_NAME);
        // The real account class; zaa is its factory taking id, id token, email, display name,
        // given and family names, photo, expiry, obfuscated identifier and scopes.
        return Tasks.forResult(GoogleSignInAccount.zaa(extras.getString(EXTRA_ID), null, extras.getString(EXTRA_EMAIL),
                given + " " + family, given, family, null, Long.MAX_VALUE / 1000, extras.getString(EXTRA_ID), Collections.emptySet()));
    }
}
