package com.amazon.roboguice.inject;

import com.google.inject.Injector;

/**
 * The injector of one namespace for the application of a context.
 */
public class ContextScopedRoboInjector {

    private final Injector mInjector;

    public ContextScopedRoboInjector(Injector injector) {
        mInjector = injector;
    }

    public void injectMembers(Object instance) {
        mInjector.injectMembers(instance);
    }

    public <T> T getInstance(Class<T> type) {
        return mInjector.getInstance(type);
    }
}
