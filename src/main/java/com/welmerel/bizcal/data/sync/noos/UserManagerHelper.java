package com.welmerel.bizcal.data.sync.noos;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.welmerel.bizcal.BizCalApplication;
import com.welmerel.bizcal.data.model.BaseCollection;

import java.util.Arrays;
import java.util.List;

/**
 * The sync users as Android holds them: one account of the app's account type per signed-in user.
 */
public class UserManagerHelper {

    private static final String ACCOUNT_TYPE = "com.welmerel.bizcal.pro";

    private final Context mContext;

    public UserManagerHelper(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * The accounts of all signed-in sync users.
     */
    public List<Account> loadAllUsersFromAccounts(Context context) {
        return Arrays.asList(AccountManager.get(context != null ? context : mContext).getAccountsByType(ACCOUNT_TYPE));
    }

    /**
     * The user's e-mail in a sync account's name "&lt;email&gt; (&lt;user type&gt;)"; a name without the
     * suffix is returned as it is, null as null.
     */
    public static String getSyncAccountNameWithoutSuffix(String accountName) {
        int suffix = accountName != null && accountName.endsWith(")") ? accountName.lastIndexOf(" (") : -1;
        return suffix < 0 ? accountName : accountName.substring(0, suffix);
    }

    /**
     * The sync account's name without its " (&lt;user type&gt;)" suffix when no other sync account has
     * the same e-mail (then the suffix tells nothing); other names as they are.
     */
    public static String hideSyncAccountSuffixIfNecessary(String accountName, BaseCollection collection, BizCalApplication application) {
        if (!ACCOUNT_TYPE.equals(collection.getAccountType())) {
            return accountName;
        }
        String email = getSyncAccountNameWithoutSuffix(accountName);
        int sameEmail = 0;
        for (Account account : AccountManager.get(application).getAccountsByType(ACCOUNT_TYPE)) {
            if (email.equals(getSyncAccountNameWithoutSuffix(account.name))) {
                sameEmail++;
            }
        }
        return sameEmail > 1 ? accountName : email;
    }
}
