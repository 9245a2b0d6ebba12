package com.amazon.dcp.framework;

import android.content.Context;
import android.content.ContextWrapper;

/**
 * The context handed to the injector by objects that inject their own members: the injector of
 * its application is used.
 */
public class RoboContextWrapper extends ContextWrapper {

    public RoboContextWrapper(Context base) {
        super(base);
    }
}
