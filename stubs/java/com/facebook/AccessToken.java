/* Stand-in for the Facebook login SDK (a sign-in service): only what the app calls. */
package com.facebook;

import android.os.Bundle;

/** The signed-in account's token; it carries the account's profile fields. */
public final class AccessToken {

    private final Bundle account;

    public AccessToken(Bundle account) {
        this.account = account;
    }

    Bundle getAccount() {
        return account;
    }
}
