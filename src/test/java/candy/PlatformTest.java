/*
 * Checks Platform's device queries against Robolectric shadows of the telephony, package and
 * notification services. Each test starts a fresh Main before the static Platform calls run and
 * destroys it afterwards.
 */
package candy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.WindowInsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PlatformTest {
    private ActivityController<Main> controller;
    private Main main;

    @Before
    public void startMain() {
        controller = Robolectric.buildActivity(Main.class).setup();
        main = controller.get();
    }

    @After
    public void destroyMain() {
        controller.pause().stop().destroy();
    }

    @Test
    public void simOperatorSplitsIntoCountryAndNetworkCodesOnlyWhenTheSimIsReady() {
        TelephonyManager telephony = (TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE);
        // Operator 310260 splits after its first three digits into MCC 310 and MNC 260, but only
        // while the SIM is ready.
        shadowOf(telephony).setSimOperator("310260");
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
        assertEquals("310", Platform.getMCC());
        assertEquals("260", Platform.getMNC());

        // With the SIM absent, both answers are empty strings.
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        assertEquals("", Platform.getMCC());
        assertEquals("", Platform.getMNC());
    }

    @Test
    public void metaValueComesFromTheManifestOrIsNull() {
        // The manifest's Play services meta-data holds this resource's integer, so it comes back
        // as a decimal string; a key that is not present gives null.
        int version = main.getResources().getInteger(
                com.google.android.gms.common.R.integer.google_play_services_version);
        assertEquals(String.valueOf(version), Platform.getMetaValue(main, "com.google.android.gms.version"));
        assertNull(Platform.getMetaValue(main, "missing.key"));
    }

    @Test
    public void installedAppsAndTheAppSettingsScreen() {
        assertTrue(Platform.isAppInstalled(main.getPackageName()));
        assertFalse(Platform.isAppInstalled("com.example.missing"));

        // Opens the app's details screen in Settings through a package: URI for this package.
        Platform.openAppSettings();
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.fromParts("package", main.getPackageName(), null), settings.getData());
    }

    @Test
    public void notificationsFollowTheNotificationManager() {
        NotificationManager notifications = main.getSystemService(NotificationManager.class);
        // Platform answers from the notification manager's current setting, so changing the
        // setting changes the result.
        shadowOf(notifications).setNotificationsEnabled(true);
        assertTrue(Platform.isNotificationsEnabled());
        shadowOf(notifications).setNotificationsEnabled(false);
        assertFalse(Platform.isNotificationsEnabled());
    }

    @Test
    public void plainDeviceHasNoNotchAndSafeInsetsNeedInsetsAndAKnownSide() {
        assertFalse(Platform.hasNotch());
        // getSafeInset answers -1 for null insets and for a side name it does not know, such as
        // middle.
        assertEquals(-1, ScreenAdaptationUtil.getSafeInset(null, "top"));
        assertEquals(-1, ScreenAdaptationUtil.getSafeInset(new WindowInsets.Builder().build(), "middle"));
    }

    @Test
    public void uidOfThisAppOrMinusOneForAMissingPackage() {
        assertEquals(main.getApplicationInfo().uid, Platform.getUid(main, main.getPackageName()));
        // A package that is not installed gives uid -1.
        assertEquals(-1, Platform.getUid(main, "com.example.missing"));
    }
}
