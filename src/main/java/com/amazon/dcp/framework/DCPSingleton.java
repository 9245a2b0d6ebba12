package com.amazon.dcp.framework;

import com.google.inject.ScopeAnnotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Scope annotation: one instance per injector, created on first use. Its scope is
 * {@link WrappableSingletonScope}.
 */
@ScopeAnnotation
@Target({ ElementType.TYPE, ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
public @interface DCPSingleton {
}
