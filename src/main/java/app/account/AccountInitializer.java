/*
 * Takes an AccountManager, either given directly or fetched from a Context, and passes it to
 * AccountHelper.checkNotNull.
 */
package app.account;

import android.accounts.AccountManager;
import android.content.Context;

import util.AccountHelper;

public final class AccountInitializer {
    public AccountInitializer(AccountManager am) {
        am = AccountHelper.checkNotNull(am);
    }
    public AccountInitializer(Context context) {
        // Delegates, so the Context path runs the same check.
        this(AccountManager.get(context));
    }
}
