package com.amazon.device.sync;

import android.content.Context;

import com.amazon.device.sync.platform.SyncModule;
import com.amazon.roboguice.RoboGuice;

public final class SyncGuiceHelper {

    public static final String NAMESPACE = "amazon.device.sync";

    static {
        RoboGuice.setModules(NAMESPACE, new SyncModule());
    }

    private SyncGuiceHelper() {
    }

    /**
     * Grabs sdk namespace, and uses that context to inject the members of the instance being passed
     * in to it
     * 
     * @param context the context used to "pull" the sdk namespace from
     * @param instance the instance which is used to inject the members from
     * @return the instance which is used to inject the members from
     */
    public static <T> T injectMembers(final Context context, final T instance) {
        RoboGuice.injectMembers(NAMESPACE, context, instance);
        return instance;
    }

    /**
     * Grabs sdk namespace, and uses that context to get the instance of the type you want
     * 
     * @param context the context used to "pull" the sdk namespace from
     * @param className the class which you want an instance of
     * @return an injected instance of the class passed in
     */
    public static <T> T getInstance(final Context context, final Class<T> className) {
        return RoboGuice.getInjector(NAMESPACE, context).getInstance(className);
    }

}
