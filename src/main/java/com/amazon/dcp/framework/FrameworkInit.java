package com.amazon.dcp.framework;

import android.app.Application;

import com.amazon.dcp.settings.SettingsCache;

/**
 * Sets up the framework for the process; called from the application's onCreate.
 */
public class FrameworkInit {

    /**
     * @param app The application, whose settings store the settings are read from.
     */
    public void onCreate(Application app) {
        SettingsCache.setContext(app);
    }
}
