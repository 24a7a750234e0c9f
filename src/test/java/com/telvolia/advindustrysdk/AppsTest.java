/*
 * Robolectric tests for AdvIndustrySDK's app controls: launching, force-stopping, enabling and
 * disabling packages, and reading installed version codes. They also check that every one of these
 * is refused when the app under test is not a system app. Each test starts from a fresh SDK
 * singleton and a fake com.example.app at version 7 in Robolectric's package manager. Launcher
 * components are added only in the tests that need them.
 */
package com.telvolia.advindustrysdk;

import static com.telvolia.advindustrysdk.TestPackages.addComponent;
import static com.telvolia.advindustrysdk.TestPackages.install;
import static com.telvolia.advindustrysdk.TestPackages.packageManager;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.telvolia.advindustrysdk.excption.NotSystemAppException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppsTest {
    private Application application;
    private AdvIndustrySDK sdk;

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
        sdk = TestPackages.newSdk();
        install("com.example.app", 7);
    }

    @Test
    public void getInstanceKeepsTheFirstInstance() {
        // Clearing the static field undoes setUp's newSdk, so the test sees the very first
        // getInstance call; with a null context that call gives null and creates nothing.
        ReflectionHelpers.setStaticField(AdvIndustrySDK.class, "instance", null);
        assertNull(AdvIndustrySDK.getInstance(null));
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        AdvIndustrySDK first = AdvIndustrySDK.getInstance(activity);
        // Once the instance is created from an Activity, the same object comes back for the
        // application and even for null, so later contexts never replace the first.
        assertSame(first, AdvIndustrySDK.getInstance(application));
        assertSame(first, AdvIndustrySDK.getInstance(null));
    }

    @Test
    public void launchAppStartsTheLauncherActivity() throws Exception {
        ComponentName activity = addComponent("com.example.app", Intent.CATEGORY_LAUNCHER, false);

        assertTrue(sdk.launchApp("com.example.app"));
        Intent started = shadowOf(application).getNextStartedActivity();
        assertEquals(activity, started.getComponent());
        // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK, so the
        // test checks that the flag is set.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void launchAppFallsBackToTheLauncherServiceOrGivesFalse() throws Exception {
        install("com.example.service", 1);
        ComponentName service = addComponent("com.example.service", Intent.CATEGORY_LAUNCHER, true);
        // A package whose only MAIN/LAUNCHER component is a service is started as a service
        // instead.
        assertTrue(sdk.launchApp("com.example.service"));
        assertEquals(service, shadowOf(application).getNextStartedService().getComponent());

        // No launcher activity and no launcher service.
        assertFalse(sdk.launchApp("com.example.app"));
        // An empty name and an uninstalled package both give false rather than an exception.
        assertFalse(sdk.launchApp(""));
        assertFalse(sdk.launchApp("com.example.missing"));
        addComponent("com.example.app", Intent.CATEGORY_LAUNCHER, false);
        // The package now has a launcher activity but is disabled, so launching must still fail
        // and start nothing.
        packageManager().setApplicationEnabledSetting("com.example.app",
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        assertFalse(sdk.launchApp("com.example.app"));
        // The null also shows that none of the earlier failed launches started an activity; the
        // one success was a service.
        assertNull(shadowOf(application).getNextStartedActivity());
    }

    @Test
    public void forceStopAppStopsThePackage() throws Exception {
        // Only the returned value is checked; the test does not look at the package's process.
        assertTrue(sdk.forceStopApp("com.example.app"));
    }

    @Test
    public void disableThenEnableApplicationSetsTheState() throws Exception {
        assertTrue(sdk.disableApplication("com.example.app"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                packageManager().getApplicationEnabledSetting("com.example.app"));
        assertTrue(sdk.enableApplication("com.example.app"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                packageManager().getApplicationEnabledSetting("com.example.app"));
        // For a package the package manager doesn't know, both calls give false.
        assertFalse(sdk.enableApplication("com.example.missing"));
        assertFalse(sdk.disableApplication("com.example.missing"));
    }

    @Test
    public void installedAppsAndTheirVersions() {
        assertTrue(sdk.isAppInstalled("com.example.app"));
        assertEquals(7, sdk.getInstalledAppVersionCode("com.example.app"));
        assertFalse(sdk.isAppInstalled("com.example.missing"));
        // -1 is the version code reported for a package that isn't installed.
        assertEquals(-1, sdk.getInstalledAppVersionCode("com.example.missing"));
    }

    @Test
    public void jobsRefuseAnAppThatIsNotSignedAsSystemApp() {
        // Removing the test app's own package makes CommonUtils.isSystemApp false, and every call
        // below must then be refused with NotSystemAppException.
        shadowOf(packageManager()).removePackage(application.getPackageName());
        assertFalse(CommonUtils.isSystemApp(application));

        assertThrows(NotSystemAppException.class, () -> sdk.launchApp("com.example.app"));
        assertThrows(NotSystemAppException.class, () -> sdk.forceStopApp("com.example.app"));
        assertThrows(NotSystemAppException.class, () -> sdk.enableApplication("com.example.app"));
        assertThrows(NotSystemAppException.class, () -> sdk.disableApplication("com.example.app"));
        assertThrows(NotSystemAppException.class, () -> sdk.uninstallAppSilently("com.example.app", null));
        // hideStatusNavBar is static but follows the same system-app rule as the instance methods.
        assertThrows(NotSystemAppException.class, () -> AdvIndustrySDK.hideStatusNavBar(application));
    }
}
