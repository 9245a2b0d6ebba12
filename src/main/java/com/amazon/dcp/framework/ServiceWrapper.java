package com.amazon.dcp.framework;

import android.app.Service;
import android.content.Intent;

/**
 * The calls a service receives, so that services can be wrapped or replaced.
 */
public interface ServiceWrapper {

    /**
     * @see Service#onStartCommand(Intent, int, int)
     */
    int onStartCommand(Intent intent, int flags, int startId);

    /**
     * A {@link Service} that is a {@link ServiceWrapper}.
     */
    abstract class Impl extends Service implements ServiceWrapper {
    }
}
