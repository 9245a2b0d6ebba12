// Stand-in for the device's sign-in service: one signed-in account (tests change it with setSignedInAccount) and tokens derived from it.
package com.amazon.identity.auth.device.api;

import android.content.Context;

/**
 * Holds the signed-in account of the device and hands out its tokens.
 */
public final class SignInStore {

    private static final SignInStore INSTANCE = new SignInStore();

    private static volatile String sAccountId = "amzn1.account.LOCAL";

    private SignInStore() {
    }

    public static SignInStore getInstance(final Context context) {
        return INSTANCE;
    }

    /**
     * Signs the given account in, or signs out when it is null.
     */
    public static void setSignedInAccount(final String accountId) {
        sAccountId = accountId;
    }

    /**
     * @return the id of the signed-in account, or null when nobody is signed in.
     */
    public String getAccountId() {
        return sAccountId;
    }

    /**
     * Returns a token for the account, carrying the requested scopes.
     *
     * @param accountId the account to get the token for.
     * @param scopes the scopes the token is asked for, may be null.
     * @return the token, or null when the account is not the signed-in one.
     */
    public String getToken(final String accountId, final String[] scopes) {
        if (accountId == null || !accountId.equals(sAccountId)) {
            return null;
        }
        final StringBuilder token = new StringBuilder("token.").append(accountId);
        if (scopes != null && scopes.length > 0) {
            token.append(';').append(String.join(" ", scopes));
        }
        return token.toString();
    }
}
