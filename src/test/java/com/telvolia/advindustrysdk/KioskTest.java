/*
 * Tests AdvIndustrySDK's bar and kiosk controls, which work by writing navbar and statusbar system
 * properties held in Robolectric's ShadowSystemProperties. Each test first overrides a navbar
 * property to show which property set the device has. The SDK then writes through
 * SystemPropertiesProxy, and reads come back through the same shadow. Lock task state is checked
 * through ActivityManager, and immersive status through the policy_control global setting.
 */
package com.telvolia.advindustrysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.provider.Settings;

import com.telvolia.advindustrysdk.excption.PropertiesNotFoundException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class KioskTest {
    private Application application;
    private ActivityManager activityManager;

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
        activityManager = (ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE);
    }

    @Test
    public void hideAndShowTheBarsThroughThePersistSysProperties() throws Exception {
        // The presence of persist.sys.navbar lets the SDK find a property set to write; without it
        // the calls throw or give false, as the later tests show.
        ShadowSystemProperties.override("persist.sys.navbar", "true");

        assertTrue(AdvIndustrySDK.hideStatusNavBar(application));
        // Hiding writes "false" to the bar properties and getFullScreenStatus reads that value
        // back; showing turns both to "true".
        assertEquals("false", AdvIndustrySDK.getFullScreenStatus(application));
        assertEquals("false", SystemPropertiesProxy.get(application, "persist.sys.statusbar"));
        assertTrue(AdvIndustrySDK.showStatusNavBar(application));
        assertEquals("true", AdvIndustrySDK.getFullScreenStatus(application));
        assertEquals("true", SystemPropertiesProxy.get(application, "persist.sys.statusbar"));
    }

    @Test
    public void thePersistNavbarSetWinsWhenBothArePresent() throws Exception {
        // With both navbar keys present, the persist.* set is written, and persist.sys.navbar
        // keeps its "true".
        ShadowSystemProperties.override("persist.navbar", "true");
        ShadowSystemProperties.override("persist.sys.navbar", "true");

        assertTrue(AdvIndustrySDK.hideStatusNavBar(application));
        assertEquals("false", SystemPropertiesProxy.get(application, "persist.statusbar"));
        assertEquals("true", SystemPropertiesProxy.get(application, "persist.sys.navbar"));
        // getFullScreenStatus follows the same choice, reading "false" from the persist.* set even
        // though persist.sys.navbar is still "true".
        assertEquals("false", AdvIndustrySDK.getFullScreenStatus(application));
    }

    @Test
    public void withoutThePropertiesTheBarsCannotBeSet() {
        // The missing properties show up three different ways: hide throws, show gives false, and
        // the status gives null.
        assertThrows(PropertiesNotFoundException.class, () -> AdvIndustrySDK.hideStatusNavBar(application));
        assertFalse(AdvIndustrySDK.showStatusNavBar(application));
        assertNull(AdvIndustrySDK.getFullScreenStatus(application));
    }

    @Test
    public void setAndCancelKiosk() throws Exception {
        ShadowSystemProperties.override("persist.sys.navbar", "true");
        // setup() takes the activity through create, start and resume before kiosk mode is asked
        // for.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // Setting kiosk mode both locks the task and hides the bars, and cancelKiosk undoes both.
        assertTrue(AdvIndustrySDK.setKiosk(activity));
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, activityManager.getLockTaskModeState());
        assertEquals("false", AdvIndustrySDK.getFullScreenStatus(application));

        AdvIndustrySDK.cancelKiosk(activity);
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, activityManager.getLockTaskModeState());
        assertEquals("true", AdvIndustrySDK.getFullScreenStatus(application));
    }

    @Test
    public void setKioskWithoutThePropertiesLeavesLockTaskMode() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // The property check fails before lock task mode starts, so a failed setKiosk leaves the
        // task unlocked.
        assertThrows(PropertiesNotFoundException.class, () -> AdvIndustrySDK.setKiosk(activity));
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, activityManager.getLockTaskModeState());
    }

    @Test
    public void immersiveStatusIsThePolicyControlSetting() {
        // Immersive status is the raw policy_control string, and it is null when the setting was
        // never written.
        assertNull(AdvIndustrySDK.getFullScreenStatusImmersive(application));
        Settings.Global.putString(application.getContentResolver(), "policy_control", "immersive.full=*");
        assertEquals("immersive.full=*", AdvIndustrySDK.getFullScreenStatusImmersive(application));
    }
}
