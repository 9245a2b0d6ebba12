/*
 * Base receiver whose final onReceive fetches the injector for its namespace from the application
 * context and injects this receiver's members. Only then does it call handleReceive, so subclasses
 * override handleReceive and find their fields already injected.
 */
package com.amazon.roboguice.receiver;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.inject.Injector;
import com.amazon.roboguice.RoboGuice;

public abstract class RoboBroadcastReceiver extends BroadcastReceiver {
    protected final String namespace;

    protected RoboBroadcastReceiver(String namespace) {
        this.namespace = namespace;
    }

    @Override
    final public void onReceive(Context context, Intent intent) {
        final Injector injector = RoboGuice.getBaseApplicationInjector(namespace, (Application) context.getApplicationContext());
        injector.injectMembers(this);
        handleReceive(context, intent);
    }

    protected void handleReceive(Context context, Intent intent) {
    }
}
