/*
 * Test helpers that build the device state a test needs: a fresh AdvIndustrySDK singleton, fake
 * installed packages, and launchable components in Robolectric's ShadowPackageManager. Tests call
 * install before addComponent for the same package, and call newSdk in setUp so each test gets an
 * instance bound to its own application.
 */
package com.telvolia.advindustrysdk;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Puts packages into Robolectric's package manager, as the device would have them installed. */
final class TestPackages {
    private TestPackages() {
    }

    /** A new AdvIndustrySDK on this test's application: the library keeps its first context. */
    static AdvIndustrySDK newSdk() {
        // Clearing the static field is needed because getInstance would otherwise return the
        // instance left by an earlier test.
        ReflectionHelpers.setStaticField(AdvIndustrySDK.class, "instance", null);
        return AdvIndustrySDK.getInstance(RuntimeEnvironment.getApplication());
    }

    static PackageManager packageManager() {
        return RuntimeEnvironment.getApplication().getPackageManager();
    }

    static void install(String pkg, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // The package starts out enabled, which the launch and enable/disable tests rely on.
        info.applicationInfo.enabled = true;
        // Installing the same name again replaces the entry, as InstallTest does when it moves the
        // demo package from version 3 to version 2.
        shadowOf(packageManager()).installPackage(info);
    }

    /** Adds an activity (or a service) to pkg that answers MAIN with the given category. */
    static ComponentName addComponent(String pkg, String category, boolean service) throws Exception {
        // Names are pkg plus .MainActivity or .MainService, so one package can hold one of each.
        ComponentName component = new ComponentName(pkg, pkg + (service ? ".MainService" : ".MainActivity"));
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(category);
        if (service) {
            shadowOf(packageManager()).addServiceIfNotPresent(component);
            shadowOf(packageManager()).addIntentFilterForService(component, filter);
        } else {
            shadowOf(packageManager()).addActivityIfNotPresent(component);
            // Only the activity filter gets CATEGORY_DEFAULT, which resolving an implicit activity
            // intent with MATCH_DEFAULT_ONLY needs; service matching doesn't use it.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            shadowOf(packageManager()).addIntentFilterForActivity(component, filter);
        }
        return component;
    }
}
