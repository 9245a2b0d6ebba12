package com.amazon.device.sync.sdk.internal.library;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
    public final static boolean DEBUG = false;
    public final static int VERSION_CODE = 1413910;
}
