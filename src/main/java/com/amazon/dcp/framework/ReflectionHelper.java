package com.amazon.dcp.framework;

import android.util.Log;

import java.lang.reflect.Constructor;
import java.util.Collections;
import java.util.List;

/**
 * Creates objects through their public constructors found by reflection.
 */
public class ReflectionHelper {

    private static final String TAG = ReflectionHelper.class.getName();

    /**
     * @param clazz The class to create.
     * @return An instance made with the public no-argument constructor, or null if there is none
     *         or it failed.
     */
    public <T> T createInstance(Class<T> clazz) {
        return createInstance(clazz, Collections.<Class>emptyList(), Collections.emptyList());
    }

    /**
     * @param clazz The class to create.
     * @param parameterTypes The parameter types of the constructor to call.
     * @param arguments The arguments to pass to it.
     * @return An instance made with the public constructor taking <code>parameterTypes</code>, or
     *         null if there is none or it failed.
     */
    public <T> T createInstance(Class<T> clazz, List<Class> parameterTypes, List<?> arguments) {
        try {
            Constructor<T> constructor = clazz.getConstructor(parameterTypes.toArray(new Class[parameterTypes.size()]));
            return constructor.newInstance(arguments.toArray());
        } catch (NoSuchMethodException e) {
            Log.i(TAG, String.format("%s has no public constructor taking %s", clazz.getName(), parameterTypes));
        } catch (ReflectiveOperationException e) {
            Log.e(TAG, String.format("Could not create %s", clazz.getName()), e);
        }
        return null;
    }
}
