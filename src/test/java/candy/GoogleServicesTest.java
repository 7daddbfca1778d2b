/*
 * Checks Google sign-in, install referrer, in-app review and start-up lookups on a Robolectric
 * device without Google Play services. Each test gets a fresh Main, and callbacks are recorded as
 * bar-joined strings. Work that finishes later is awaited by polling with await, which idles the
 * main looper between checks.
 */
package candy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.Storage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class GoogleServicesTest {
    /**
     * Each sign-in answer is recorded as ok|id|name|email|message.
     */
    private final List<String> answers = new ArrayList<>();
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

    /**
     * Polls for up to 10 s, idling the main looper every 20 ms so posted callbacks run, then
     * asserts the condition so a timeout fails the test.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean()
                && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private GoogleLoginClient loginClient() {
        return new GoogleLoginClient(main, (ok, id, name, email, message) ->
                answers.add(ok + "|" + id + "|" + name + "|" + email + "|" + message));
    }

    @Test
    public void loginWithoutAccountOpensSignInAndAFailedResultIsReported() {
        GoogleLoginClient client = loginClient();
        client.login();
        // With no signed-in account, login starts the sign-in screen with request code 9001.
        ShadowActivity.IntentForResult signIn = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(9001, signIn.requestCode);

        // A result for another request code is ignored; only 9001 reaches the login client.
        main.onActivityResult(1234, Activity.RESULT_CANCELED, null);
        assertTrue(answers.isEmpty());
        main.onActivityResult(9001, Activity.RESULT_CANCELED, null);
        // The failure is reported after the looper runs: ok is false, the fields are empty and the
        // message starts with "Failed: ".
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, answers.size());
        assertTrue(answers.get(0).startsWith("false||||Failed: "));
    }

    @Test
    public void loginWithAStoredAccountReportsItWithoutAScreenUntilLogout() {
        GoogleSignInAccount account = GoogleSignInAccount.fromAccount(new Account("player@example.com", "com.google"));
        // Saves an account as the last signed-in one, so login answers from it without opening a
        // screen.
        Storage.getInstance(main).saveDefaultGoogleSignInAccount(account, GoogleSignInOptions.DEFAULT_SIGN_IN);
        GoogleLoginClient client = loginClient();
        client.login();
        assertEquals(1, answers.size());
        assertTrue(answers.get(0).startsWith("true|"));
        assertTrue(answers.get(0).contains("|player@example.com|"));
        assertEquals(null, shadowOf(main).getNextStartedActivityForResult());

        // Logout clears the stored account once the looper runs its posted work.
        client.logout();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, GoogleSignIn.getLastSignedInAccount(main));
    }

    @Test
    public void installReferrerWithoutGooglePlayReportsOnceWithEmptyData() throws Exception {
        List<String> received = new ArrayList<>();
        // The answer is code|data. With no referrer service reachable, data is empty and the code
        // is not 0.
        new CandyInstallReferrerClient(main, (code, data) -> received.add(code + "|" + data)).start();
        await(() -> !received.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received.size());
        assertTrue(received.get(0).endsWith("|"));
        assertNotEquals("0|", received.get(0));
    }

    @Test
    public void reviewOnADeviceThatRefusesTheReviewServiceEndsInTheLoggedError() throws Exception {
        // Makes binding to the review service fail, so the flow ends in an error logged under
        // CandyReviewManager.
        shadowOf(RuntimeEnvironment.getApplication())
                .declareActionUnbindable("com.google.android.finsky.BIND_IN_APP_REVIEW_SERVICE");
        Platform.launchReviewFLow();
        await(() -> !ShadowLog.getLogsForTag("CandyReviewManager").isEmpty());
        assertEquals(android.util.Log.ERROR, ShadowLog.getLogsForTag("CandyReviewManager").get(0).type);
    }

    @Test
    public void startUpLookupsLeaveAdIdAndTokenEmptyWithoutPlayServices() throws Exception {
        // Main's start-up work logs under Platform when the ad ID lookup runs. After that, the ad
        // ID and token are still empty and Main has not finished.
        await(() -> ShadowLog.getLogsForTag("Platform").stream()
                .anyMatch(log -> log.msg.startsWith("get google advertiseid")));
        assertEquals("", Platform.getGoogleAdid());
        assertEquals("", Platform.getFcmToken());
        assertFalse(main.isFinishing());
    }
}
