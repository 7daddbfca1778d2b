/*
 * Drives CandyBillingClient through a real Main activity under Robolectric and checks the strings
 * its IUnityPurchase callbacks produce. With no shadow, the Play billing library finds no Play
 * services. With FakePlayBilling's builder shadow, the client talks to a scripted store whose
 * answers are posted to the main looper, so tests idle that looper before asserting. The last test
 * withholds product details so the purchase goes to the v3 service, whose buy-screen result
 * returns through Main.onActivityResult.
 */
package candy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;

import com.android.billingclient.api.Purchase;
import com.android.vending.billing.IInAppBillingService;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    /**
     * Class that Robolectric must instrument for FakePlayBilling.ShadowBuilder to replace the
     * builder; tests using the fake list it in instrumentedPackages.
     */
    private static final String BUILDER = "com.android.billingclient.api.BillingClient$Builder";
    /**
     * Prefix of the message that comes with code -2 when Play services are missing; the text after
     * the parenthesis is not checked.
     */
    private static final String NO_PLAY = "Google Play services is not available(";

    /**
     * Joins each callback's arguments with bars so tests compare whole answers; for example,
     * purchaseComplete(0, "gem", "", json, sig) becomes "0|gem||json|sig".
     */
    static class Recorder implements IUnityPurchase {
        /**
         * The copy-on-write list lets the test read it while another thread appends.
         */
        final List<String> completions = new CopyOnWriteArrayList<>();
        final List<String> products = new ArrayList<>();

        @Override
        public void purchaseComplete(int result, String sku, String msg, String json, String signature) {
            completions.add(result + "|" + sku + "|" + msg + "|" + json + "|" + signature);
        }

        @Override
        public void updateProducts(String json) {
            products.add(json);
        }
    }

    /** Stands in for Google Play's v3 billing service. */
    static class V3Service extends IInAppBillingService.Stub {
        final List<String> consumedTokens = new CopyOnWriteArrayList<>();

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            // A result of 0 reports billing as supported, so the client goes on to ask for a buy
            // intent.
            return 0;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
            Bundle bundle = new Bundle();
            // Response code 0 plus a PendingIntent under BUY_INTENT lets the client start the buy
            // screen; the test only inspects the recorded request, not where the intent points.
            bundle.putInt("RESPONSE_CODE", 0);
            bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(
                    RuntimeEnvironment.getApplication(), 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
            return bundle;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            consumedTokens.add(purchaseToken);
            return 0;
        }
    }

    private final Recorder recorder = new Recorder();
    private ActivityController<Main> controller;

    /**
     * Idles the main looper so the work Main posts during start-up has run before the billing
     * singleton is fetched for that activity.
     */
    private CandyBillingClient startMain() {
        controller = Robolectric.buildActivity(Main.class).setup();
        idle();
        return CandyBillingClient.getInstance(controller.get());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Every test calls startMain, so controller is set here.
     */
    @After
    public void destroyMain() {
        controller.pause().stop().destroy();
    }

    @Test
    public void withoutGooglePlayPurchaseAndRestoreAnswerMinusTwo() {
        CandyBillingClient billing = startMain();
        // No shadow is configured, so the real billing library runs and finds no Google Play
        // services.
        billing.init("gem", recorder);
        billing.purchase("gem");
        billing.queryPurchases(true);
        assertEquals(2, recorder.completions.size());
        assertTrue(recorder.completions.get(0).startsWith("-2|gem|" + NO_PLAY));
        // The restore answer carries an empty SKU, which is why the two bars have nothing between
        // them.
        assertTrue(recorder.completions.get(1).startsWith("-2||" + NO_PLAY));
    }

    @Test
    @Config(shadows = FakePlayBilling.ShadowBuilder.class, instrumentedPackages = BUILDER)
    public void initReportsEachRegisteredProductOnce() throws Exception {
        // "a,,b,a" holds an empty entry and a duplicate; only a and b may come back, once each.
        startMain().init("a,,b,a", recorder);
        idle();

        // All details arrive in one updateProducts call: a JSON array whose items are JSON object
        // strings, each with a productId.
        assertEquals(1, recorder.products.size());
        JSONArray details = new JSONArray(recorder.products.get(0));
        List<String> skus = new ArrayList<>();
        for (int i = 0; i < details.length(); i++) {
            skus.add(new org.json.JSONObject(details.getString(i)).getString("productId"));
        }
        assertEquals(1, Collections.frequency(skus, "a"));
        assertEquals(1, Collections.frequency(skus, "b"));
    }

    @Test
    @Config(shadows = FakePlayBilling.ShadowBuilder.class, instrumentedPackages = BUILDER)
    public void purchaseAnswersUnregisteredCancelledAndPaid() throws Exception {
        CandyBillingClient billing = startMain();
        billing.init("gem", recorder);
        idle();

        // An unregistered SKU is refused with code 5. Because paid is still false, the first gem
        // purchase comes back from the fake as a user cancel.
        billing.purchase("unregistered");
        billing.purchase("gem");
        idle();
        FakePlayBilling.current.paid = true;
        billing.purchase("gem");
        idle();

        assertEquals(3, recorder.completions.size());
        assertTrue(recorder.completions.get(0).startsWith("5|unregistered|Sku list is empty or not contain unregistered("));
        // Code 1 is USER_CANCELED. "store" is the debug message on every FakePlayBilling result,
        // shown with its code in parentheses, and the SKU is empty.
        assertEquals("1||onPurchasesUpdated: store(1).||", recorder.completions.get(1));
        Purchase paid = FakePlayBilling.purchase("gem");
        assertEquals("0|gem||" + paid.getOriginalJson() + "|" + paid.getSignature(), recorder.completions.get(2));
    }

    @Test
    @Config(shadows = FakePlayBilling.ShadowBuilder.class, instrumentedPackages = BUILDER)
    public void restoreReportsOwnedPurchasesAndFinishConsumesByProduct() throws Exception {
        CandyBillingClient billing = startMain();
        billing.init("gem,coin", recorder);
        // Nothing is owned yet, so restore answers -100.
        billing.queryPurchases(true);
        idle();
        assertEquals(Collections.singletonList("-100||queryPurchases: purchase result empty or null.||"),
                recorder.completions);

        FakePlayBilling store = FakePlayBilling.current;
        store.owned.add(FakePlayBilling.purchase("gem"));
        store.owned.add(FakePlayBilling.purchase("coin"));
        billing.queryPurchases(true);
        idle();
        assertEquals(3, recorder.completions.size());
        assertTrue(recorder.completions.get(1).startsWith("0|gem||"));
        assertTrue(recorder.completions.get(2).startsWith("0|coin||"));

        // finish with a SKU consumes only that purchase's token. An empty SKU then consumes what
        // remains, so gem's token is not consumed a second time and coin's follows it.
        billing.finish("gem");
        assertEquals(Collections.singletonList("token-gem"), store.consumedTokens);
        billing.finish("");
        assertEquals(Arrays.asList("token-gem", "token-coin"), store.consumedTokens);
    }

    @Test
    @Config(shadows = FakePlayBilling.ShadowBuilder.class, instrumentedPackages = BUILDER)
    public void purchaseWhoseDetailsNeverComeGoesToV3AndItsResultComesBackThroughMain() throws Exception {
        CandyBillingClient billing = startMain();
        Main main = controller.get();
        // With details never answered, the client's queue gives up on the library and uses the v3
        // service registered below.
        FakePlayBilling.current.answersDetails = false;
        V3Service service = new V3Service();
        // Makes Play's billing bind intent resolve in the package manager and bind to V3Service in
        // the application.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ResolveInfo resolved = new ResolveInfo();
        resolved.serviceInfo = new ServiceInfo();
        resolved.serviceInfo.packageName = "com.android.vending";
        resolved.serviceInfo.name = "InAppBillingService";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(bind, resolved);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName("com.android.vending", "InAppBillingService"), service);
        billing.init("v3gem", recorder);

        // SDK_INT is raised to R only around this call, and the finally block restores it even if
        // the call throws.
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
        try {
            billing.purchase("v3gem");
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // Waits out the queue's detail timeout until the v3 buy screen starts with request code
        // 19312.
        ShadowActivity.IntentSenderRequest buyScreen = awaitBuyScreen(main, null);
        assertEquals(19312, buyScreen.requestCode);
        // The cancel is delivered the way Main would receive it, and the client reports code -99
        // with the message shown.
        main.onActivityResult(19312, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
        assertEquals(Collections.singletonList("-99|v3gem|Waiting timeout: User canceled.||"), recorder.completions);

        billing.purchase("v3gem");
        // Passing the earlier request skips it, so only a newly started buy screen is returned.
        awaitBuyScreen(main, buyScreen);
        String data = "{\"productId\":\"v3gem\",\"purchaseToken\":\"token-v3\"}";
        // RESPONSE_CODE 0 with purchase data and a signature completes the purchase; both come
        // back unchanged after code 0 and the SKU.
        main.onActivityResult(19312, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", "signature-v3"));
        assertEquals("0|v3gem||" + data + "|signature-v3", recorder.completions.get(1));

        billing.finish("v3gem");
        // The v3 consume is polled for up to 5 s in 50 ms steps instead of being asserted at once.
        for (long end = System.currentTimeMillis() + 5000; service.consumedTokens.isEmpty()
                && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
        }
        assertEquals(Collections.singletonList("token-v3"), service.consumedTokens);
    }

    /** Billing's queue waits 10 s for the SKU details before it hands the purchase to V3. */
    private static ShadowActivity.IntentSenderRequest awaitBuyScreen(Main main, ShadowActivity.IntentSenderRequest previous)
            throws InterruptedException {
        // Polls for up to 20 s, twice the queue's wait, and idles the main looper each round. It
        // compares by identity, so seeing previous again does not count.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
            idle();
            ShadowActivity.IntentSenderRequest request = shadowOf(main).getLastIntentSenderRequest();
            if (request != null && request != previous) return request;
            Thread.sleep(100);
        }
        // Reached only on timeout. When previous is null, this fails if no request was ever
        // started.
        assertNotSame("V3's buy screen never started", previous, shadowOf(main).getLastIntentSenderRequest());
        return null;
    }
}
