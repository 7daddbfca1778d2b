/*
 * Replaces the Play billing client with a scripted store for the tests. ShadowBuilder keeps the
 * purchases listener given to the library's builder and builds a FakePlayBilling, storing it in
 * current so a test can change the store after the client under test has built it. Each answer is
 * posted to the main looper and reaches a listener only when the test idles that looper. The paid
 * and answersDetails flags and the owned list decide the answers, and consumedTokens records
 * consumes.
 */
package candy;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PriceChangeConfirmationListener;
import com.android.billingclient.api.PriceChangeFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import org.json.JSONException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stands in, for the tests alone, for Google Play's billing answers. It answers on the main looper,
 * as the library does. Purchases are unpaid (the user cancels) unless a test sets paid.
 * ShadowBuilder hands it to CandyBillingClient through BillingClient.newBuilder(...).build().
 */
public class FakePlayBilling extends BillingClient {
    /**
     * The last instance built, replaced on each build; tests read it after the client has
     * initialised.
     */
    static FakePlayBilling current;

    boolean paid = false;
    /**
     * When false, SKU detail queries are never answered.
     */
    boolean answersDetails = true;
    /**
     * Purchases that queryPurchasesAsync returns; tests add to this list between calls.
     */
    final List<Purchase> owned = new ArrayList<>();
    final List<String> consumedTokens = new ArrayList<>();

    private final PurchasesUpdatedListener purchasesListener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean ready = false;

    @Implements(BillingClient.Builder.class)
    public static class ShadowBuilder {
        @RealObject
        private BillingClient.Builder realBuilder;
        private PurchasesUpdatedListener listener;

        @Implementation
        protected BillingClient.Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            // Returns the real builder so the library's call chain goes on; only build is
            // replaced.
            return realBuilder;
        }

        @Implementation
        protected BillingClient build() {
            // Sets current as it returns, so tests reach the client built most recently.
            return current = new FakePlayBilling(listener);
        }
    }

    private FakePlayBilling(PurchasesUpdatedListener purchasesListener) {
        this.purchasesListener = purchasesListener;
    }

    /**
     * Derives every ID from the SKU: "gem" gives order GPA.gem, token token-gem and signature
     * signature-gem, which tests match against consumed tokens.
     */
    static Purchase purchase(String sku) throws JSONException {
        return new Purchase("{\"orderId\":\"GPA." + sku + "\",\"productId\":\"" + sku
                + "\",\"purchaseToken\":\"token-" + sku + "\"}", "signature-" + sku);
    }

    private static BillingResult result(int code) {
        // Every result carries the debug message "store", which shows up in the client's messages.
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage("store").build();
    }

    @Override
    public void startConnection(BillingClientStateListener listener) {
        // The client is ready only after the looper runs this post, so tests idle before expecting
        // a connection.
        main.post(() -> {
            ready = true;
            listener.onBillingSetupFinished(result(BillingResponseCode.OK));
        });
    }

    @Override
    public void endConnection() {
        ready = false;
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    @Override
    public int getConnectionState() {
        return ready ? ConnectionState.CONNECTED : ConnectionState.DISCONNECTED;
    }

    @Override
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        // Returning without calling the listener is how tests make the details wait time out.
        if (!answersDetails) return;
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.getSkusList()) {
            try {
                // Adds one inapp detail per requested SKU, each with the same price.
                details.add(new SkuDetails("{\"productId\":\"" + sku + "\",\"type\":\"inapp\",\"price\":\"$0.99\"}"));
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }
        main.post(() -> listener.onSkuDetailsResponse(result(BillingResponseCode.OK), details));
    }

    @Override
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // Only the first product in the flow's list is bought.
        String sku = params.zzj().get(0).getSku();
        main.post(() -> {
            // Unless paid is set, the flow ends as a user cancel with a null purchase list.
            if (!paid) {
                purchasesListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
                return;
            }
            try {
                purchasesListener.onPurchasesUpdated(result(BillingResponseCode.OK),
                        Collections.singletonList(purchase(sku)));
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        });
        // The launch succeeds at once; the outcome arrives later through the purchases listener.
        return result(BillingResponseCode.OK);
    }

    @Override
    public void queryPurchasesAsync(String skuType, PurchasesResponseListener listener) {
        // Copied at call time, so changes to owned after this call do not alter this answer.
        List<Purchase> list = new ArrayList<>(owned);
        main.post(() -> listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), list));
    }

    @Override
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        // The token is recorded before the answer is posted, so tests can check it without idling.
        consumedTokens.add(params.getPurchaseToken());
        main.post(() -> listener.onConsumeResponse(result(BillingResponseCode.OK), params.getPurchaseToken()));
    }

    @Override
    public BillingResult isFeatureSupported(String feature) {
        // These unscripted members throw, failing any test that calls them.
        throw new UnsupportedOperationException();
    }

    @Override
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void launchPriceChangeConfirmationFlow(Activity activity, PriceChangeFlowParams params,
                                                  PriceChangeConfirmationListener listener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener listener) {
        throw new UnsupportedOperationException();
    }
}
