package com.amazon.dcp.framework;

import com.google.inject.Key;
import com.google.inject.Provider;
import com.google.inject.Scope;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A singleton scope whose singleton is initialized lazily at the get() call instead of
 * during the scope call. This ensures that the initialization occurs within any
 * wrapper placed around the get() method.
 */
public class WrappableSingletonScope implements Scope {

    /**
     * track objects already created so we can reuse them.
     */
    private final Map<Key<?>, Object> mObjects = new ConcurrentHashMap<Key<?>, Object>();
    
    /**
     * The lock object in the scope. 
     */
    private final Object[] mLock = new Object[0];

    /**
     * Checks whether the object in the <code>ConcurrentMap</code>
     * has been instantiated. If not creates the item in the map as 
     * well. Initialization is lazy, and a singleton object will 
     * be in the ConcurrentMap after the first get() call.
     */
    @Override
    public <T> Provider<T> scope(final Key<T> key, 
            final Provider<T> unscoped) {
        return new Provider<T>() {
            @Override
            public T get() {
                synchronized (mLock) {
                    if (!mObjects.containsKey(key)) {
                        mObjects.put(key, unscoped.get());
                    }
                    T retval = (T) mObjects.get(key);
                    return retval;
                }
            }
        };
    }
}
