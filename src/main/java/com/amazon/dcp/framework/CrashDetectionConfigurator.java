package com.amazon.dcp.framework;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.amazon.client.metrics.AndroidMetricsFactoryImpl;
import com.amazon.client.metrics.MetricsFactory;
import com.amazon.device.crashmanager.CrashDetectionHelper;
import com.amazon.device.utils.OAuthHelper;
import com.amazon.identity.auth.device.api.MAPAccountManager;
import com.amazon.identity.auth.device.api.MAPCallbackErrorException;
import com.amazon.identity.auth.device.api.MAPFuture;
import com.amazon.identity.auth.device.api.TokenKeys;
import com.amazon.identity.auth.device.api.TokenManagement;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;

/**
 * This configuration step populates the fields required for CrashDetectionHelper to function.
 * Should be called before any code that would like to take advantage of crash detection.
 */
public class CrashDetectionConfigurator implements FrameworkInit.Configurator, OAuthHelper {

    private static CountDownLatch sLatch = new CountDownLatch(1);
    private static final String TAG = CrashDetectionConfigurator.class.getName();
    private Context mApplicationContext;

    /**
     * Sets up CrashDetectionHelper on a background thread, keeping the previously installed default
     * uncaught exception handler, and releases the waiters when done.
     */
    private class CrashDetectionInitializationTask extends AsyncTask<Void, Void, Void> {

        @Override
        public Void doInBackground(Void... params) {
            DeviceInfo deviceInfo = DeviceInfoHolder.getInstance(mApplicationContext);
            Thread.UncaughtExceptionHandler previousExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
            MetricsFactory metricsFactory = AndroidMetricsFactoryImpl.getInstance(mApplicationContext);
            CrashDetectionHelper.setUpCrashDetection(deviceInfo.getDeviceType(),
                    deviceInfo.getDeviceSerialNumber(),
                    CrashDetectionConfigurator.this,
                    metricsFactory,
                    mApplicationContext);
            Thread.setDefaultUncaughtExceptionHandler(previousExceptionHandler);
            sLatch.countDown();
            return null;
        }

    }

    @Override
    public void configure(Context applicationContext) {
        this.mApplicationContext = applicationContext;
        new CrashDetectionInitializationTask().execute();
    }

    @Override
    public String getAccessToken() {
        if (mApplicationContext == null) {
            Log.e(TAG, "CrashDetectionHelper was initialized with a null context. OTA exceptions will not be logged!");
        } else {
            MAPAccountManager mapAccountManager = new MAPAccountManager(mApplicationContext);
            String primaryAccount = mapAccountManager.getPrimaryAccount();
            if (primaryAccount != null) {
                TokenManagement tokenManagement = new TokenManagement(mApplicationContext);
                String accessTokenKey = TokenKeys.getAccessTokenKeyForPackage(mApplicationContext.getPackageName());
                MAPFuture<Bundle> accessTokenFuture =
                        tokenManagement.getToken(primaryAccount,
                                accessTokenKey,
                                new Bundle(),
                                null);
                return getAccessTokenFromMapFuture(accessTokenFuture);
            }
        }
        return null;
    }

    /**
     * Blocking call to get an access token.
     * @param accessTokenFuture A MAPFuture object expected to contain a Bundle object with an access token result.
     * @return access token
     */
    private String getAccessTokenFromMapFuture(MAPFuture<Bundle> accessTokenFuture) {
        String accessToken = null;
        try {
            Bundle result = accessTokenFuture.get();
            accessToken = result.getString("value_key", "");
        } catch (MAPCallbackErrorException e) {
            Log.e(TAG, "exception getting access token", e);
            Bundle debugBundle = e.getErrorBundle();
            for (String key : debugBundle.keySet()) {
                Log.d("Bundle Debug", key + " = \"" + debugBundle.get(key) + "\"");
            }
        } catch (InterruptedException e) {
            Log.e(TAG, "exception getting access token", e);
        } catch (ExecutionException e) {
            Log.e(TAG, "exception getting access token", e);
        }
        return accessToken;
    }

    /**
     * Waits for CrashDetectionInitializationTask to complete running.
     * Call this method from other threads to ensure that crash reporting is turned on.
     */
    public static void waitForCrashDetectionInitialization() {
        try {
            sLatch.await();
        } catch (InterruptedException e) {
            Log.e(TAG, "exception while waiting for CrashDetectionHelper initialization", e);
            Thread.currentThread().interrupt();
        }
    }

}
