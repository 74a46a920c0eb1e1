package com.alsaro;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Sandbox;

/**
 * Robolectric as the app's host, for the tests and the start command.
 * - android-all carries a few old org.apache.http classes (AllowAllHostnameVerifier without
 *   INSTANCE...) that would shadow httpclient 4.5's and break ServerRequest, so the sandbox leaves
 *   that package to the classpath (where android-all comes last).
 * - Robolectric makes a new Application for each test but keeps static fields, so the app's
 *   singletons are made anew as a fresh process would: the app state and fax history before the
 *   Application starts, the upload cache (which follows the app state) after; WorkManager starts anew
 *   with the new Application.
 */
public class AppTestRunner extends RobolectricTestRunner {

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    /**
     * The trailing dot makes this a package prefix; subpackages of org.apache.http are left to the
     * classpath too.
     */
    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                .build();
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        ClassLoader loader = sandbox.getRobolectricClassLoader();
        setStatic(loader, "com.alsaro.AppState", "instance", null);
        setStatic(loader, "com.alsaro.AppState", "billingProvider", null);
        // Made at once, not left null, so the new Application finds it ready when it starts.
        setStatic(loader, "com.alsaro.FaxHistory", "instance", create(loader, "com.alsaro.FaxHistory"));
        setStatic(loader, "com.alsaro.PriceList", "jobStatusId", null);
        setStatic(loader, "com.alsaro.BillingNotification", "currentGroupId", null);
        // Nulled so WorkManager and its trackers are created again and bound to the new
        // Application.
        setStatic(loader, "androidx.work.impl.WorkManagerImpl", "sDefaultInstance", null);
        setStatic(loader, "androidx.work.impl.constraints.trackers.Trackers", "sInstance", null);
        super.beforeTest(sandbox, method, bootstrappedMethod);
        // A late thread of the last test may have made the app state from the old Application
        // before the new one started: then it is made again, from the new one.
        Object application = Class.forName("org.robolectric.RuntimeEnvironment", true, loader).getMethod("getApplication").invoke(null);
        // This is read after super.beforeTest, when the new Application has already started.
        Field initialized = Class.forName("com.alsaro.AppApplication", true, loader).getDeclaredField("initialized");
        initialized.setAccessible(true);
        if (!initialized.getBoolean(application)) {
            setStatic(loader, "com.alsaro.AppState", "instance", null);
            Class.forName("com.alsaro.AppState", true, loader).getMethod("getInstance").invoke(null);
        }
        // Made last, after the app state is settled, because the cache follows the app state.
        setStatic(loader, "com.alsaro.RemoteFileCache", "instance", create(loader, "com.alsaro.RemoteFileCache"));
    }

    /**
     * The no-arg constructor is made accessible because it may be private. A class without one
     * fails here.
     */
    private static Object create(ClassLoader loader, String className) throws Exception {
        Constructor<?> constructor = Class.forName(className, true, loader).getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    private static void setStatic(ClassLoader loader, String className, String name, Object value) throws Exception {
        // Looked up through the sandbox loader, so the sandbox's copy of the class changes, not
        // the runner's. Initialising the class first runs its static initialiser before the set,
        // so the initialiser cannot overwrite the value later.
        Field field = Class.forName(className, true, loader).getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
