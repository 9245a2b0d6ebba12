package com.amazon.roboguice;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.google.inject.Provides;
import com.google.inject.Scopes;
import com.amazon.dcp.framework.DCPSingleton;
import com.amazon.dcp.framework.FeatureHelpers;
import com.amazon.dcp.framework.WrappableSingletonScope;
import com.amazon.dcp.framework.auth.DcpAccountManager;
import com.amazon.dcp.framework.auth.LwaAccountManager;
import com.amazon.dcp.framework.tracing.TracerFactory;
import com.amazon.roboguice.inject.ContextScopedRoboInjector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps one Guice injector per namespace, built on first use for the application of the context
 * it is asked with. The injector holds the framework bindings and the modules set for the
 * namespace with {@link #setModules(String, Module...)}.
 */
public final class RoboGuice {

    private static final Map<String, List<Module>> MODULES = new HashMap<String, List<Module>>();

    private static final Map<String, Injector> INJECTORS = new HashMap<String, Injector>();

    private RoboGuice() {
    }

    /**
     * Sets the modules of a namespace; an injector already built for it is built again on next use.
     */
    public static void setModules(String namespace, Module... modules) {
        synchronized (INJECTORS) {
            INJECTORS.remove(namespace);
            MODULES.put(namespace, Arrays.asList(modules));
        }
    }

    /**
     * @return The injector of <code>namespace</code> for <code>application</code>. An injector
     *         built for another application (a new process under test) is replaced.
     */
    public static Injector getBaseApplicationInjector(String namespace, Application application) {
        synchronized (INJECTORS) {
            Injector injector = INJECTORS.get(namespace);
            if (injector == null || injector.getInstance(Application.class) != application) {
                List<Module> modules = new ArrayList<Module>();
                modules.add(new FrameworkModule(application));
                if (MODULES.containsKey(namespace)) {
                    modules.addAll(MODULES.get(namespace));
                }
                injector = Guice.createInjector(modules);
                INJECTORS.put(namespace, injector);
            }
            return injector;
        }
    }

    /**
     * @return The injector of <code>namespace</code> for the application of <code>context</code>.
     */
    public static ContextScopedRoboInjector getInjector(String namespace, Context context) {
        return new ContextScopedRoboInjector(
                getBaseApplicationInjector(namespace, (Application) context.getApplicationContext()));
    }

    /**
     * Injects the members of <code>instance</code> with the injector of <code>namespace</code> for
     * the application of <code>context</code>.
     */
    public static void injectMembers(String namespace, Context context, Object instance) {
        getInjector(namespace, context).injectMembers(instance);
    }

    /**
     * The bindings of the framework, in every namespace.
     */
    private static final class FrameworkModule extends AbstractModule {

        private final Application mApplication;

        FrameworkModule(Application application) {
            mApplication = application;
        }

        @Override
        protected void configure() {
            bind(Context.class).toInstance(mApplication);
            bind(Application.class).toInstance(mApplication);
            bindScope(DCPSingleton.class, new WrappableSingletonScope());
            bind(TracerFactory.class).in(Scopes.SINGLETON);
            if (FeatureHelpers.isMapR5Supported()) {
                bind(DcpAccountManager.class).in(Scopes.SINGLETON);
            } else {
                bind(DcpAccountManager.class).to(LwaAccountManager.class).in(Scopes.SINGLETON);
            }
        }

        @Provides
        ContentResolver contentResolver() {
            return mApplication.getContentResolver();
        }

        @Provides
        ContextScopedRoboInjector contextScopedRoboInjector(Injector injector) {
            return new ContextScopedRoboInjector(injector);
        }
    }
}
