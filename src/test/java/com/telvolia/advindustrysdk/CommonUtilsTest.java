/*
 * Tests the static CommonUtils helpers against Robolectric's package manager: running a command,
 * telling a home app from an ordinary one, and starting and stopping an installed package. setUp
 * places com.example.app at version 1 in the package manager before each test.
 */
package com.telvolia.advindustrysdk;

import static com.telvolia.advindustrysdk.TestPackages.addComponent;
import static com.telvolia.advindustrysdk.TestPackages.install;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CommonUtilsTest {
    private Application application;

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
        install("com.example.app", 1);
    }

    @Test
    public void exeRunsACommand() {
        // echo must give true and an unknown command false, so exe's result says whether the
        // command ran successfully.
        assertTrue(CommonUtils.exe("echo hello"));
        assertFalse(CommonUtils.exe("no-such-command-here"));
    }

    @Test
    public void appIsHomeAppTellsAHomeAppFromAnother() throws Exception {
        install("com.example.home", 1);
        // A MAIN activity with CATEGORY_HOME is what makes a package count as a home app;
        // com.example.app has no such filter.
        addComponent("com.example.home", Intent.CATEGORY_HOME, false);

        assertTrue(CommonUtils.appIsHomeApp(application, "com.example.home"));
        assertFalse(CommonUtils.appIsHomeApp(application, "com.example.app"));
    }

    @Test
    public void startAndStopApplication() throws Exception {
        ComponentName activity = addComponent("com.example.app", Intent.CATEGORY_LAUNCHER, false);

        assertTrue(CommonUtils.startApplication(application, "com.example.app"));
        assertEquals(activity, shadowOf(application).getNextStartedActivity().getComponent());
        // A package that isn't installed has no launcher to start, so the call gives false.
        assertFalse(CommonUtils.startApplication(application, "com.example.missing"));
        assertTrue(CommonUtils.stopApplication(application, "com.example.app"));
    }
}
