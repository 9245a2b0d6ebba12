package com.amazon.dcp.framework.auth;

import android.content.Context;

import com.google.inject.Inject;
import com.amazon.identity.auth.device.api.SignInStore;

/**
 * Gives the signed-in account of the device and its tokens.
 */
public class DcpAccountManager {

    private final SignInStore mSignInStore;

    @Inject
    public DcpAccountManager(final Context context) {
        mSignInStore = SignInStore.getInstance(context);
    }

    /**
     * @return the id of the signed-in account, or null when nobody is signed in.
     */
    public String getAccount() {
        return mSignInStore.getAccountId();
    }

    /**
     * @param accountId the account to get the token for.
     * @return the token of the account, or null when the account is not signed in.
     */
    public String getToken(final String accountId) {
        return mSignInStore.getToken(accountId, null);
    }

    protected SignInStore getSignInStore() {
        return mSignInStore;
    }
}
