package com.amazon.dcp.framework.auth;

import android.content.Context;

import com.google.inject.Inject;

/**
 * Account manager of ordinary devices: its tokens are OAuth tokens for the scopes set with {@link #setScopes}.
 */
public class LwaAccountManager extends DcpAccountManager {

    private volatile String[] mScopes;

    @Inject
    public LwaAccountManager(final Context context) {
        super(context);
    }

    /**
     * Sets the scopes that the tokens are asked for.
     */
    public void setScopes(final String[] scopes) {
        mScopes = scopes;
    }

    @Override
    public String getToken(final String accountId) {
        return getSignInStore().getToken(accountId, mScopes);
    }
}
