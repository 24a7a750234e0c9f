/*
 * Tests silent install and uninstall through AdvIndustrySDK and AppManager, driving the result
 * broadcasts by hand. A real demo.apk test resource (package com.example.demo, version code 2) is
 * installed. The test captures the status broadcast queued for AppInstallResultReceiver, resends
 * copies carrying chosen EXTRA_STATUS values, and idles the main looper so the receivers and
 * AdvUtilsHandler reach a RecordingListener. The listener records each callback as a string, so
 * whole sequences can be compared at once.
 */
package com.telvolia.advindustrysdk;

import static com.telvolia.advindustrysdk.TestPackages.install;
import static com.telvolia.advindustrysdk.TestPackages.packageManager;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.os.Looper;

import com.telvolia.advindustrysdk.appmanager.AppInstallResultReceiver;
import com.telvolia.advindustrysdk.appmanager.AppManager;
import com.telvolia.advindustrysdk.excption.AppLowerThanCurrentVersionException;
import com.telvolia.advindustrysdk.excption.InvalidApkFileException;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InstallTest {
    private static final String DEMO_PKG = "com.example.demo";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application application;
    private AdvIndustrySDK sdk;
    private String apkPath;
    private final RecordingListener listener = new RecordingListener();

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
        sdk = TestPackages.newSdk();
        // AppManager keeps a static instance; clearing it binds a new one to this test's
        // application.
        ReflectionHelpers.setStaticField(AppManager.class, "instance", null);
        // The APK comes from the test classpath and is passed to the SDK as an absolute file path.
        apkPath = new File(getClass().getResource("/demo.apk").getPath()).getAbsolutePath();
    }

    @Test
    public void installReportsTheSystemsResultToTheListener() throws Exception {
        sdk.installOrUpdateApkSilently(apkPath, listener);

        Intent status = lastBroadcastTo(AppInstallResultReceiver.class.getName());
        // The listener's hashCode is the flag placed in the intent, which links the broadcast back
        // to this listener.
        assertEquals(listener.hashCode(), status.getIntExtra("flag", 0));
        assertEquals(apkPath, status.getStringExtra("apkFilePath"));
        // Robolectric's installer sends the status broadcast with no status at once.
        shadowOf(Looper.getMainLooper()).idle();

        listener.events.clear();
        // Copying the captured intent keeps its component, flag and apkFilePath, so only the added
        // status decides the outcome.
        application.sendBroadcast(new Intent(status)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("installed " + apkPath), listener.events);

        listener.events.clear();
        application.sendBroadcast(new Intent(status)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "INSTALL_FAILED_INVALID_APK"));
        shadowOf(Looper.getMainLooper()).idle();
        // A failure reports action 0 and a null package, with the installer's status message as
        // the text, in RecordingListener's format.
        assertEquals(List.of("failed 0 null INSTALL_FAILED_INVALID_APK"), listener.events);
    }

    @Test
    public void installRefusesWhatItCannotInstall() throws Exception {
        File notApk = folder.newFile("demo.txt");
        // An existing file that isn't an APK and a path with no file are both refused with
        // InvalidApkFileException.
        assertThrows(InvalidApkFileException.class, () -> sdk.installOrUpdateApkSilently(notApk.getPath(), listener));
        assertThrows(InvalidApkFileException.class,
                () -> sdk.installOrUpdateApkSilently(new File(folder.getRoot(), "missing.apk").getPath(), listener));

        // The demo APK is version 2, so an installed version 3 makes the install a downgrade,
        // which is refused.
        install(DEMO_PKG, 3);
        assertFalse(sdk.canInstallOrUpdateApk(apkPath));
        assertThrows(AppLowerThanCurrentVersionException.class, () -> sdk.installOrUpdateApkSilently(apkPath, listener));
        // With version 2 installed, the same version code passes the check, so reinstalling at an
        // equal version is allowed.
        install(DEMO_PKG, 2);
        assertTrue(sdk.canInstallOrUpdateApk(apkPath));
        // None of the refused calls reached the installer, so no status broadcast was queued.
        assertTrue(shadowOf(application).getBroadcastIntents().isEmpty());
    }

    @Test
    public void anApkThatCannotBeWrittenAbandonsTheSession() throws Exception {
        // The first install goes through the SDK, which registers the listener under its hashCode,
        // the key the direct AppManager call below reuses as its flag.
        sdk.installOrUpdateApkSilently(apkPath, listener);
        shadowOf(Looper.getMainLooper()).idle();
        listener.events.clear();

        PackageInstaller installer = packageManager().getPackageInstaller();
        // Counting sessions before and after the failure shows the failed session was abandoned
        // rather than left open.
        int sessions = installer.getAllSessions().size();
        String gone = new File(folder.getRoot(), "gone.apk").getPath();
        // gone.apk doesn't exist, so opening the input stream throws an IOException inside
        // installApp after the session is already open.
        AppManager.getInstance(application).installApp(gone, listener.hashCode());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(sessions, installer.getAllSessions().size());
        assertEquals(1, listener.events.size());
        // The failure text is the exception's message, and for a missing file that message begins
        // with its path.
        assertTrue(listener.events.get(0).startsWith("failed 0 null " + gone));
    }

    @Test
    public void readsTheApksPackageAndVersion() throws Exception {
        assertEquals(DEMO_PKG, sdk.getApkPkgName(apkPath));
        // Version code 2 is the demo APK's, the value the downgrade checks above compare against.
        assertEquals(2, sdk.getApkVersionCode(apkPath));

        File notApk = folder.newFile("broken.apk");
        // An unreadable APK gives null and -1 instead of an exception, and is never installable.
        assertNull(sdk.getApkPkgName(notApk.getPath()));
        assertEquals(-1, sdk.getApkVersionCode(notApk.getPath()));
        assertFalse(sdk.canInstallOrUpdateApk(notApk.getPath()));
    }

    @Test
    public void uninstallReportsTheSystemsResultToTheListener() throws Exception {
        sdk.uninstallAppSilently(DEMO_PKG, listener);
        // With the package not installed, onUninstalled arrives at once, before any looper idle
        // and without the installer.
        assertEquals(List.of("uninstalled " + DEMO_PKG), listener.events);

        install(DEMO_PKG, 2);
        listener.events.clear();
        sdk.uninstallAppSilently(DEMO_PKG, listener);
        // The shadow keeps the IntentSender the SDK passed to uninstall; sending it a success
        // status plays the system's reply.
        IntentSender sender = shadowOf(packageManager().getPackageInstaller()).getLastUninstalledStatusReceiver(DEMO_PKG);
        sender.sendIntent(application, 0,
                new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS), null, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("uninstalled " + DEMO_PKG), listener.events);
    }

    /**
     * Returns the latest broadcast, and fails the test unless it is addressed to the named
     * receiver class.
     */
    private Intent lastBroadcastTo(String receiver) {
        List<Intent> sent = shadowOf(application).getBroadcastIntents();
        assertTrue(!sent.isEmpty());
        Intent last = sent.get(sent.size() - 1);
        assertEquals(receiver, last.getComponent().getClassName());
        return last;
    }

    /**
     * Records callbacks as strings in call order; tests clear events between steps.
     */
    private static class RecordingListener implements AdvIndustrySDK.AppManagerListener {
        final List<String> events = new ArrayList<>();

        @Override
        public void onInstalled(String pkg) {
            events.add("installed " + pkg);
        }

        @Override
        public void onFailed(int action, String pkg, String msg) {
            events.add("failed " + action + " " + pkg + " " + msg);
        }

        @Override
        public void onUninstalled(String pkg) {
            events.add("uninstalled " + pkg);
        }
    }
}
