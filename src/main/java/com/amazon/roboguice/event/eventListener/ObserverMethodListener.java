/*
 * Wraps one target object and one of its methods as an event listener. The constructor builds a
 * key from the method name plus whatever RuntimeSupport.makeDescriptor yields, and opens the
 * method to reflection. onEvent then invokes that method with the event. equals and hashCode
 * identify a listener by that key and the target instance, not by the Method object.
 */
package com.amazon.roboguice.event.eventListener;

import com.amazon.roboguice.event.EventListener;
import com.amazon.roboguice.event.eventListener.javaassist.RuntimeSupport;
import com.amazon.roboguice.util.Ln;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ObserverMethodListener<T> implements EventListener<T> {
    protected Object instance;
    protected Method method;
    protected String descriptor;

    public ObserverMethodListener(Object instance, Method method) {
        this.instance = instance;
        this.method = method;

        descriptor = method.getName() + ':' + RuntimeSupport.makeDescriptor(method);
        // Lets invoke reach non-public methods; without it, a non-public observer method would
        // throw IllegalAccessException in onEvent.
        method.setAccessible(true);
    }

    @Override
    public void onEvent(Object event) {
        try {
            method.invoke(instance, event);
        }
        catch (InvocationTargetException e) {
            // An exception thrown inside the observer method is logged and not rethrown, so
            // onEvent returns normally after it.
            Ln.e(e);
        }
        catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    public Object getInstance() { return instance; }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ObserverMethodListener that = (ObserverMethodListener) o;

        if (descriptor != null ? !descriptor.equals(that.descriptor) : that.descriptor != null) return false;
        if (instance != null ? !instance.equals(that.instance) : that.instance != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = descriptor != null ? descriptor.hashCode() : 0;
        result = 31 * result + (instance != null ? instance.hashCode() : 0);
        return result;
    }
}
