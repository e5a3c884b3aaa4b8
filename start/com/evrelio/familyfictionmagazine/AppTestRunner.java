package com.evrelio.familyfictionmagazine;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * The runner of every Robolectric class of the project (they share one sandbox). android-all still
 * holds a few old org.apache.http classes that break https through httpclient, so the sandbox
 * takes that package from httpclient instead. Classes with another graphics mode get a sandbox of
 * their own, so the stand-ins are taken from outside them: one set of servers whose recorded
 * events every class sees.
 */
public class AppTestRunner extends RobolectricTestRunner {

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                .doNotAcquirePackage("stubs.")
                .build();
    }
}
