package com.quanevel.mobrookfone;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Retrofit tells Android from a JVM by java.vm.name ("Dalvik" on a device) and only on Android
 * delivers its callbacks on the main thread, as the app expects. Before the application is
 * created, the host lets Retrofit choose its platform under the device's name, then restores the
 * JVM's name for everything else (OkHttp keeps its JVM platform, as a device's TLS classes are not
 * here).
 */
public class HostPlatform implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        String vmName = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform", true, Thread.currentThread().getContextClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        } finally {
            System.setProperty("java.vm.name", vmName);
        }
    }
}
