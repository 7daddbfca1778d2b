/*
 * Uses the plug-in the way a Unity game would and prints each answer with a [unity] prefix instead
 * of asserting. It launches Main through SplashActivity with a deep link, reads Platform's device
 * values, and runs a billing session. It then runs a cancelled sign-in and a logout, and starts
 * the install referrer and review flows. No billing shadow is configured, so the real library
 * answers as on a device without Google Play. Finally it polls until the later answers arrive and
 * prints what they left.
 */
package candy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays Unity's part under Robolectric: launches the plug-in as the game's player would and calls
 * it as the game's scripts do, printing each answer. Not run by the default test run; start it
 * with: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    /**
     * Set by the referrer callback and read by the wait loop; volatile, so the loop sees a write
     * made on another thread.
     */
    private volatile boolean referrerAnswered = false;

    private static void say(String line) {
        System.out.println("[unity] " + line);
    }

    @Test
    public void run() throws Exception {
        Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("candy://open?level=7"));
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        Intent started = shadowOf(splash).getNextStartedActivity();
        say("splash started " + started + ", finishing=" + splash.isFinishing());
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class, started).setup();
        Main main = controller.get();

        say("getMCC: " + Platform.getMCC());
        say("getMNC: " + Platform.getMNC());
        say("getLocale: " + Platform.getLocale());
        say("getCountry: " + Platform.getCountry());
        say("getLanguage: " + Platform.getLanguage());
        say("getOSVersion: " + Platform.getOSVersion());
        say("getMA: " + Platform.getMA());
        say("getMetaValue(com.google.android.gms.version): " + Platform.getMetaValue(main, "com.google.android.gms.version"));
        say("getMetaValue(missing.key): " + Platform.getMetaValue(main, "missing.key"));
        say("hasNotch: " + Platform.hasNotch());
        say("isAppInstalled(" + main.getPackageName() + "): " + Platform.isAppInstalled(main.getPackageName()));
        say("isAppInstalled(com.example.missing): " + Platform.isAppInstalled("com.example.missing"));
        Platform.openAppSettings();
        say("openAppSettings started " + shadowOf(main).getNextStartedActivity());
        say("getMemoryUsed: " + Platform.getMemoryUsed());
        say("getRemainingDiskSpaceInBytes: " + Platform.getRemainingDiskSpaceInBytes());
        say("getTotalDiskSpaceInBytes: " + Platform.getTotalDiskSpaceInBytes());
        say("getAppDataSize: " + Platform.getAppDataSize());
        say("isNotificationsEnabled: " + Platform.isNotificationsEnabled());
        say("getGoogleAdid: \"" + Platform.getGoogleAdid() + "\"");
        say("getFcmToken: \"" + Platform.getFcmToken() + "\"");

        // Registers two products, then buys one of them, buys an unregistered one, restores, and
        // consumes gem_small. Any answer posted to the main looper prints only once the loop below
        // idles it.
        CandyBillingClient billing = CandyBillingClient.getInstance(main);
        billing.init("gem_small,gem_large", new IUnityPurchase() {
            @Override
            public void purchaseComplete(int result, String sku, String msg, String json, String signature) {
                say("purchaseComplete(" + result + ", " + sku + ", " + msg + ", " + json + ", " + signature + ")");
            }

            @Override
            public void updateProducts(String json) {
                say("updateProducts(" + json + ")");
            }
        });
        billing.purchase("gem_small");
        billing.purchase("coin_unknown");
        billing.queryPurchases(true);
        billing.finish("gem_small");
        say("finish(gem_small) returned");

        GoogleLoginClient login = new GoogleLoginClient(main, (ok, id, name, email, message) ->
                say("OnSignInCallback(" + ok + ", " + id + ", " + name + ", " + email + ", " + message + ")"));
        // With no stored account, login opens the sign-in screen; the cancel result on request
        // code 9001 then makes the callback report a failure.
        login.login();
        say("login started " + shadowOf(main).getNextStartedActivityForResult().intent);
        main.onActivityResult(9001, Activity.RESULT_CANCELED, null);
        login.logout();
        say("logout requested");

        new CandyInstallReferrerClient(main, (code, data) -> {
            say("onReceive(" + code + ", " + data + ")");
            referrerAnswered = true;
        }).start();
        // A device without Google Play refuses the review service's bind.
        shadowOf(RuntimeEnvironment.getApplication())
                .declareActionUnbindable("com.google.android.finsky.BIND_IN_APP_REVIEW_SERVICE");
        Platform.launchReviewFLow();

        // Waits up to 15 s, idling the main looper every 50 ms, until the referrer has answered
        // and both the review flow and Platform's start-up lookups have logged.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end
                && !(referrerAnswered && logged("CandyReviewManager") && logged("Platform")); ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CandyReviewManager")) {
            say("review: " + item.msg);
        }
        // The ad ID and token are read again after the lookup has logged, to show the values it
        // left.
        say("getGoogleAdid after the lookup: \"" + Platform.getGoogleAdid() + "\"");
        say("getFcmToken after start-up: \"" + Platform.getFcmToken() + "\"");

        controller.pause().stop().destroy();
        say("Main destroyed");
    }

    /**
     * True once any log line exists under the tag.
     */
    private static boolean logged(String tag) {
        return !ShadowLog.getLogsForTag(tag).isEmpty();
    }
}
