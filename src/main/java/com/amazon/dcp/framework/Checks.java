/*
 * Each public check reduces its test to a boolean and hands it to checkTrue, which builds and
 * throws the exception only when the test fails. The exception is created by reflection through
 * the class's public constructor taking a String. Because the exception type is a type parameter,
 * a caller passing a checked exception class must declare it, and a caller passing an unchecked
 * one need not.
 */
package com.amazon.dcp.framework;

import java.lang.reflect.InvocationTargetException;
import java.util.Collection;

/**
 * Argument and state checks that throw an exception of the caller's chosen class, built with the
 * given message, when the check fails.
 */
public final class Checks {

    private Checks() {
    }

    public static <E extends Throwable> void checkNotNull(final Object value,
            final Class<E> exceptionClass, final String message) throws E {
        checkTrue(value != null, exceptionClass, message);
    }

    public static <E extends Throwable> void checkNotEmpty(final String value,
            final Class<E> exceptionClass, final String message) throws E {
        checkTrue(value != null && !value.isEmpty(), exceptionClass, message);
    }

    public static <E extends Throwable> void checkNotEmpty(final Object[] value,
            final Class<E> exceptionClass, final String message) throws E {
        checkTrue(value != null && value.length > 0, exceptionClass, message);
    }

    public static <E extends Throwable> void checkNotEmpty(final Collection<?> value,
            final Class<E> exceptionClass, final String message) throws E {
        checkTrue(value != null && !value.isEmpty(), exceptionClass, message);
    }

    public static <E extends Throwable> void checkEquals(final Object expected, final Object actual,
            final Class<E> exceptionClass, final String message) throws E {
        // Null-aware equality: two nulls pass, a null expected with a non-null actual fails, and
        // otherwise expected.equals decides.
        checkTrue(expected == null ? actual == null : expected.equals(actual), exceptionClass, message);
    }

    public static <E extends Throwable> void checkFalse(final boolean condition,
            final Class<E> exceptionClass, final String message) throws E {
        checkTrue(!condition, exceptionClass, message);
    }

    public static <E extends Throwable> void checkTrue(final boolean condition,
            final Class<E> exceptionClass, final String message) throws E {
        if (!condition) {
            // The caller builds the message before the call, even when the check passes.
            throw createException(exceptionClass, message);
        }
    }

    private static <E extends Throwable> E createException(final Class<E> exceptionClass,
            final String message) {
        try {
            // The class needs a public constructor taking exactly one String; a class with only a
            // (String, Throwable) or a no-argument constructor falls into the catch.
            return exceptionClass.getConstructor(String.class).newInstance(message);
        } catch (NoSuchMethodException | InstantiationException | IllegalAccessException
                | InvocationTargetException e) {
            throw new IllegalArgumentException(
                    "Cannot create " + exceptionClass.getName() + " with a message", e);
        }
    }
}
