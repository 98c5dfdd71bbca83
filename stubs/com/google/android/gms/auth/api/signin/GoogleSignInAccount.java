// Stand-in for a signed-in Google account: see GoogleSignIn.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

public final class GoogleSignInAccount {
    private final String email;

    GoogleSignInAccount(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }

    /**
     * The part of the address before '@'.
     */
    public String getDisplayName() {
        // Real accounts give the profile name.
        return email.split("@")[0];
    }

    public Account getAccount() {
        return new Account(email, "com.google");
    }
}
