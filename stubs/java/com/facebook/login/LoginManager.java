/* Stand-in for the Facebook login SDK (a sign-in service): only what the app calls. */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Starts the login screen for a result. That screen answers RESULT_OK with the account's fields as
 * extras ("id", "name", "first_name", "last_name", "email"), or RESULT_CANCELED.
 */
public class LoginManager {

    /** The action of the login screen. */
    public static final String ACTION_LOGIN = "com.facebook.LOGIN";
    /** The request code the login result comes back with. */
    public static final int REQUEST_CODE = 0xface;

    private static LoginManager instance;

    public static synchronized LoginManager getInstance() {
        if (instance == null) instance = new LoginManager();
        return instance;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        activity.startActivityForResult(new Intent(ACTION_LOGIN).putStringArrayListExtra("permissions", new ArrayList<>(permissions)), REQUEST_CODE);
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(REQUEST_CODE, new CallbackManager.ResultCallback() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                Bundle extras = data == null ? null : data.getExtras();
                if (resultCode == Activity.RESULT_OK && extras != null && extras.getString("id") != null) {
                    callback.onSuccess(new LoginResult(new AccessToken(extras)));
                } else if (resultCode == Activity.RESULT_OK) {
                    callback.onError(new FacebookException("The login result holds no account."));
                } else {
                    callback.onCancel();
                }
            }
        });
    }
}
