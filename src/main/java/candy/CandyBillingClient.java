/*
 * Wraps the Play Billing client as a singleton that connects, caches SKU details, launches
 * purchases, reports owned purchases and consumes them, passing results to an IUnityPurchase
 * listener. create() must run first: it builds the Handler and the BillingClient and starts a
 * background thread that drains _pendingTransactions every second. purchase() and
 * queryPurchases(true) queue a Transaction when the client is not connected or details are
 * missing; updateTransactions later launches, re-queries or times out each one. Connection and
 * detail-query failures retry on the Handler with doubling delays, and timed-out purchases can be
 * handed to useV3Purchase.
 */
package candy;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.util.V3;
import android.text.TextUtils;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;

/**
 * Registers itself as the BillingClient's purchase listener, connection-state listener and
 * SKU-details listener, so onPurchasesUpdated, onBillingSetupFinished,
 * onBillingServiceDisconnected and onSkuDetailsResponse all arrive here.
 */
public class CandyBillingClient implements PurchasesUpdatedListener, BillingClientStateListener, SkuDetailsResponseListener {
    private static final String TAG = "CandyBillingClient";
    private static final String STAGE_SETUP = "setup";
    private static final String STAGE_DETAIL = "detail";
    private static final String STAGE_PURCHASE = "purchase";
    private static final String STAGE_INVENTORY = "inventory";
    private static final String STAGE_CONSUME = "consume";
    /**
     * Both retry delays start at 500 ms and double after each scheduled retry up to this cap: 500,
     * 1000, 2000 and so on to 256000, then 300000 ms for the eleventh retry and every one after.
     */
    private static final long RECONNECT_TIMER_MAX_TIME_MILLISECONDS = 300000L;
    private static final long RECONNECT_TIMER_START_MILLISECONDS = 500L;

    enum TransType {
        INVENTORY, PURCHASE
    }

    /**
     * A purchase or inventory request queued while the client is disconnected or the product's
     * details are not cached yet; updateTransactions consumes these from the head of the list.
     */
    private class Transaction {
        TransType type = TransType.PURCHASE;
        String productId = "";
        /**
         * Set once a details query has been started for this product, so updateTransactions starts
         * no further query for it and only waits for the timeout.
         */
        boolean wait4sku = false;
        /**
         * The timeout is measured from construction, so time spent waiting for the connection
         * counts against the same 10 s limit as time spent waiting for details.
         */
        long startTime = System.currentTimeMillis();

        Transaction(TransType type) {
            this.type = type;
        }

        Transaction(String productId) {
            this.productId = productId;
        }
    }

    private final Activity activity;
    private BillingClient billingClient;
    private Handler handler;
    private V3 v3;

    private IUnityPurchase purchaseListener;
    /**
     * Static, so SKUs registered through init() or added by startQuerySkusNow survive destroy()
     * and are seen by the next instance; the cached details in skuDetailsMap do not.
     */
    private static final List<String> LIST_OF_SKUS = new ArrayList<>();
    /**
     * Connection retries and detail retries back off independently; the connection delay resets on
     * a successful setup, the detail delay only in startReconnectNow and startQuerySkusNow.
     */
    private long reconnectMilliseconds = RECONNECT_TIMER_START_MILLISECONDS;
    private long reQueryDetailsMilliseconds = RECONNECT_TIMER_START_MILLISECONDS;
    /**
     * Purchases already reported to the listener and not yet consumed; finish() consumes entries
     * from here and removes them.
     */
    private final List<Purchase> _purchaseList = new ArrayList<>();
    /**
     * Guarded by locking on the list itself, because purchase() and queryPurchases() add from the
     * caller's thread while the background thread drains it.
     */
    private final List<Transaction> _pendingTransactions = new ArrayList<>();
    private String billingClientSetupErrMsg = "";
    private String billingClientQueryErrMsg = "";
    private final long TRANS_WAIT_LIMIT_MILLISECONDS = 10000L;  // 10s

    private static volatile CandyBillingClient INSTANCE;

    private CandyBillingClient(Activity activity) {
        this.activity = activity;
        v3 = new V3(activity);
    }

    /**
     * Double-checked locking on the volatile field; the activity is used only by the call that
     * creates the instance, and later calls return the existing one whatever activity they pass.
     */
    public static CandyBillingClient getInstance(Activity activity) {
        if (INSTANCE == null) {
            synchronized (CandyBillingClient.class) {
                if (INSTANCE == null) {
                    INSTANCE = new CandyBillingClient(activity);
                }
            }
        }
        return INSTANCE;
    }

    /**
     * 初始化Billing功能，設置為待機狀態
     */
    public void create() {
        // A no-argument Handler binds to the calling thread's Looper, so every retry,
        // launchBillingFlow and billingInProcess reset later runs on the thread that called
        // create().
        handler = new Handler();
        billingClient = BillingClient
                .newBuilder(activity)
                .setListener(this)
                .enablePendingPurchases()
                .build();

        // Connects asynchronously; the outcome arrives in onBillingSetupFinished, and a later drop
        // arrives in onBillingServiceDisconnected.
        billingClient.startConnection(this);

        startPendingThread();
    }

    /**
     * 放到背景執行更新PendingTransaction的事件，只有等在連接中有效，其他無效被移除
     */
    private void startPendingThread() {
        // The loop has no exit: an interrupt is only printed, and the next one-second tick
        // follows.
        Thread thread = new Thread(() -> {
            while (true) {
                try {
                    Thread.sleep(1000L);
                    updateTransactions();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
        thread.setName("MergeBillingCheckerT");
        thread.start();
    }

    /**
     * Pending Transactions
     */
    private void updateTransactions() {
        synchronized (_pendingTransactions) {
            // Works only on the head of the queue; an entry is removed once it is launched, rerun
            // as an inventory query or timed out, and the entries behind it wait until then.
            while (_pendingTransactions.size() > 0) {
                Transaction trans = _pendingTransactions.get(0);
                if (!billingClient.isReady()) {
                    // While the client is disconnected, nothing is attempted until the head entry
                    // is older than 10 s; for example, an entry queued at t=0 is failed on the
                    // first tick after t=10000 ms, with the last setup error in the message.
                    if (System.currentTimeMillis() - trans.startTime > TRANS_WAIT_LIMIT_MILLISECONDS) {
                        String msg = String.format(Locale.US, "Waiting timeout: %s",
                                billingClientSetupErrMsg);

                        if (trans.type == TransType.INVENTORY) {
                            // inventory 只通知Inventory失敗
                            purchaseListener.purchaseComplete(-100, trans.productId, msg, "", "");
                        } else {
                            // A timed-out purchase goes to useV3Purchase when v3 reports ready;
                            // otherwise it fails with -99.
                            if (v3.isV3Ready()) {
                                useV3Purchase(trans.productId, msg);
                            } else {
                                purchaseListener.purchaseComplete(-99, trans.productId, msg, "", "");
                            }
                        }
                        _pendingTransactions.remove(0);
                    }
                } else {
                    if (trans.type == TransType.INVENTORY) {
                        // Once connected, an inventory request reruns queryPurchases with
                        // notifySetup true, so an empty or failed query reaches the listener as
                        // -100.
                        queryPurchases(true);
                        _pendingTransactions.remove(0);
                        continue;
                    }

                    if (TextUtils.isEmpty(trans.productId)) continue;

                    // With the details already cached, the flow is launched and the entry dropped.
                    if (skuDetailsMap.containsKey(trans.productId)) {
                        launchBillingFlow(skuDetailsMap.get(trans.productId));
                        _pendingTransactions.remove(0);
                    } else {
                        long now = System.currentTimeMillis();
                        if (!trans.wait4sku) {  // 只有第一次需要進來重新捉取
                            trans.wait4sku = true;
                            startQuerySkusNow(trans.productId);  // 重新啟動捉取
                        } else if (now - trans.startTime > TRANS_WAIT_LIMIT_MILLISECONDS) {
                            String msg = String.format(Locale.US, "Waiting timeout: %s",
                                    billingClientQueryErrMsg);
                            if (v3.isV3Ready()) {
                                useV3Purchase(trans.productId, msg);
                            } else {
                                purchaseListener.purchaseComplete(-99, trans.productId, msg, "", "");
                            }
                            _pendingTransactions.remove(0);
                        }
                    }
                }
            }
        }
    }

    /**
     * True while a purchase flow is running; resume() skips its queries while it is set, and it is
     * cleared 500 ms after a result arrives through onPurchasesUpdated or the v3 callback.
     */
    private boolean billingInProcess = false;
    private void useV3Purchase(String productId, String msg) {
        if (!v3.isV3Ready()) return;

        billingInProcess = true;
        // A success code forwards the callback's own skus, data, origin and signature; any other
        // code is reported as -99 for the requested product, with the callback data appended to
        // the caller's message.
        v3.purchase(productId, (code, skus, data, origin, signature) -> {
            if (code == V3.BILLING_RESPONSE_RESULT_OK) {
                // onSuccess
                purchaseListener.purchaseComplete(code, skus, data, origin, signature);
            } else {
                // onFailure or else
                String msgNew = msg + data;
                purchaseListener.purchaseComplete(-99, productId, msgNew, "", "");
            }

            handler.postDelayed(()->billingInProcess = false, 500L);
        });
    }

    /**
     * Passes activity results on to v3 only when it is ready; otherwise the result is dropped.
     */
    public void handleAR(int requestCode, int responseCode, Intent data) {
        if (v3.isV3Ready()) {
            v3.handleActivityResult(requestCode, responseCode, data);
        }
    }

    /**
     * 只需要在Resume來查詢sku, purchase狀況
     */
    public void resume() {
        if (billingClient == null) return;
        // Queries only with a connected client and no purchase in progress; nothing here queues a
        // skipped query for later.
        if (!billingClient.isReady() || billingInProcess) {
            return;
        }

        querySkuDetails();
        queryPurchases(false);
    }

    /**
     * 結束Billing功能
     */
    public void destroy() {
        if (billingClient != null) {
            billingClient.endConnection();
        }
        INSTANCE = null;
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        int code = billingResult.getResponseCode();
        String msg = billingResult.getDebugMessage();
        if (code == BillingClient.BillingResponseCode.OK) {
            // A successful setup resets the connection backoff, so the next disconnection starts
            // again from 500 ms.
            reconnectMilliseconds = RECONNECT_TIMER_START_MILLISECONDS;

            // 首次連接後要查詢
            if (queriedWhenInit == 1) {
                // Runs only when init() has been called and no query has yet set queriedWhenInit
                // to 3; after that, reconnections leave queries to resume() and to pending
                // transactions.
                querySkuDetails();
                queryPurchases(false);
            }
            // Restarts the failure count used below for v3 connection attempts.
            v3ConnectAttempts = 0;
        } else {
            // The BillingClient could not be set up.
            billingClientSetupErrMsg = String.format(Locale.US, "%s(%d).", msg, code);
            // The formatted error, the debug message followed by the code in parentheses, is kept
            // for the timeout messages built in updateTransactions.
            logBillingEvent(STAGE_SETUP, billingClientSetupErrMsg);
            // Each failed setup schedules another startConnection, so failures repeat through this
            // callback until one succeeds.
            retryBillingServiceConnectionWithExponentialBackoff();

            // V3
            if (!v3.isV3Ready()) {
                // Counts failed setups while v3 is not ready; the count resets on a successful
                // setup and after each connect attempt below.
                v3ConnectAttempts++;
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
                    // on Android 11 and below, try to connect V3 every fifth failure
                    if (v3ConnectAttempts % 5 == 0) {
                        v3ConnectAttempts = 0;
                        try {
                            // Exceptions from the connect attempt are printed and swallowed, so
                            // the backoff retry already scheduled still runs.
                            v3.connect();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        billingClientSetupErrMsg = "onBillingServiceDisconnected.";
        // A dropped connection is logged and reconnected with the same backoff as a failed setup.
        logBillingEvent(STAGE_SETUP, billingClientSetupErrMsg);
        retryBillingServiceConnectionWithExponentialBackoff();
    }

    /**
     * Possibly continuously in a loop
     */
    private void retryBillingServiceConnectionWithExponentialBackoff() {
        // exponentially increased
        handler.postDelayed(() -> billingClient.startConnection(this),
                reconnectMilliseconds);
        // The delay doubles after scheduling, so the first retry waits 500 ms, the second 1000 ms,
        // and from the eleventh on each waits the 300000 ms cap.
        reconnectMilliseconds = Math.min(reconnectMilliseconds * 2, RECONNECT_TIMER_MAX_TIME_MILLISECONDS);
    }

    /**
     * Query progress flag: 0 before init(), 1 after init() until a details or purchases query
     * runs, and 3 after that or once startReconnectNow runs; only the value 1 makes
     * onBillingSetupFinished query.
     */
    private int queriedWhenInit = 0;

    /**
     * Needs create() first, since it reads billingClient. Calling it again replaces the listener
     * and adds to the SKU list, which it never clears.
     */
    public void init(String products, IUnityPurchase listener) {
        purchaseListener = listener;
        queriedWhenInit = 1;
        if (!TextUtils.isEmpty(products)) {
            // Entries are comma-separated, and empty and repeated entries are skipped: "a,,b,a"
            // adds a and b once each. Entries are not trimmed, so " b" stays distinct from "b".
            String[] sku_list = products.split(",");
            for (String sku : sku_list) {
                if (!TextUtils.isEmpty(sku) && !LIST_OF_SKUS.contains(sku)) {
                    LIST_OF_SKUS.add(sku);
                }
            }
        }

        // Without a connection, the details query is left to onBillingSetupFinished, which sees
        // queriedWhenInit == 1.
        if (billingClient.isReady()) {
            querySkuDetails();
        }
    }

    /**
     * Query Sku for detailed price from Google Play
     */
    private void querySkuDetails() {
        if (LIST_OF_SKUS.size() == 0) {
            return;
        }

        if (!billingClient.isReady()) {
            return;
        }

        // Marked as queried even when every SKU is already cached and no request is sent.
        queriedWhenInit = 3;

        // Only SKUs without cached details are requested: with a, b and c registered and a cached,
        // the request is for b and c.
        List<String> missList = new ArrayList<>();
        for(String sku : LIST_OF_SKUS) {
            if (!skuDetailsMap.containsKey(sku)) {
                missList.add(sku);
            }
        }

        if (missList.size() > 0) {
            SkuDetailsParams params = SkuDetailsParams.newBuilder()
                    .setType(BillingClient.SkuType.INAPP)
                    .setSkusList(missList)
                    .build();
            // The response arrives in onSkuDetailsResponse.
            billingClient.querySkuDetailsAsync(params, this);
        }
    }

    /**
     * 取得SKU回應，回應資訊更新給Unity組件
     * @param billingResult response
     * @param skuDetailsList sku list
     */
    @Override
    public void onSkuDetailsResponse(BillingResult billingResult,
                                     List<SkuDetails> skuDetailsList) {
        int code = billingResult.getResponseCode();
        String msg = billingResult.getDebugMessage();
        if (code == BillingClient.BillingResponseCode.OK) {
            if (skuDetailsList != null && !skuDetailsList.isEmpty()) {
                List<String> jsons = new ArrayList<>();
                for (SkuDetails details : skuDetailsList) {
                    // Caches each returned detail by SKU; purchase() and updateTransactions check
                    // this cache before launching.
                    skuDetailsMap.put(details.getSku(), details);
                    jsons.add(details.getOriginalJson());
                }

                // The listener receives only the details in this response, as a JSON array of
                // their original JSON strings, not the whole cached set.
                JSONArray array = new JSONArray(jsons);
                purchaseListener.updateProducts(array.toString());
            } else {
                // An OK but empty response is logged without a retry.
                billingClientQueryErrMsg = "skuDetailsList is null or empty.";
                logBillingEvent(STAGE_DETAIL, billingClientQueryErrMsg);
            }
        } else {  // onFailure
            billingClientQueryErrMsg = String.format(Locale.US, "%s(%d).", msg, code);
            logBillingEvent(STAGE_DETAIL, billingClientQueryErrMsg);
            // Error responses rerun querySkuDetails after the detail backoff delay.
            retryQuerySkuDetailsWithExponentialBackoff();
        }
    }

    // try to query sku details reconnect
    private void retryQuerySkuDetailsWithExponentialBackoff() {
        handler.postDelayed(() -> querySkuDetails(),
                reQueryDetailsMilliseconds);
        reQueryDetailsMilliseconds = Math.min(reQueryDetailsMilliseconds * 2, RECONNECT_TIMER_MAX_TIME_MILLISECONDS);
    }

    private void startReconnectNow() {
        // Setting 3 stops onBillingSetupFinished from querying on its own; the queued transaction
        // drives the query once connected.
        queriedWhenInit = 3;

        reQueryDetailsMilliseconds = RECONNECT_TIMER_START_MILLISECONDS;  // reset timer;
        // Clears every runnable queued on this Handler, including pending connection and detail
        // retries, before connecting directly.
        handler.removeCallbacksAndMessages(null);  // stop all pending retry schedules
        // Skips a second startConnection when one is already in progress.
        if (billingClient.getConnectionState() != BillingClient.ConnectionState.CONNECTING) {
            billingClient.startConnection(this);
        }
    }

    // query sku details now, adding the product to LIST_OF_SKUS if missing
    private void startQuerySkusNow(String productId) {
        // On API level 30 or lower, this also starts a v3 connection if v3 is not ready; the
        // timeout paths in updateTransactions use useV3Purchase only when it is ready.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
            if (!v3.isV3Ready()) v3.connect();
        }

        // A product missing from the registered list is added so that querySkuDetails includes it.
        if (!TextUtils.isEmpty(productId) && !LIST_OF_SKUS.contains(productId)) {
            Log.wtf(TAG, productId + " not in SKU list. WHO???");
            LIST_OF_SKUS.add(productId);
        }
        // Resets the detail backoff and cancels queued retries, so the query below runs at once
        // and a later failure starts again at 500 ms.
        reQueryDetailsMilliseconds = RECONNECT_TIMER_START_MILLISECONDS;  // reset timer;
        handler.removeCallbacksAndMessages(null);  // stop all pending retry schedules
        querySkuDetails();
    }

    /**
     * With notifySetup true, failures are reported to the listener; with false they are only
     * logged, and found purchases still go to processPurchases.
     */
    public void queryPurchases(boolean notifySetup) {
        if (!billingClient.isReady()) {
            logBillingEvent(STAGE_INVENTORY, "BillingClient is not ready.");
            if (notifySetup) {
                GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
                int code = availability.isGooglePlayServicesAvailable(activity);
                // Unavailable Play services are reported at once with -2 and the result code; for
                // example, code 1 gives "Google Play services is not available(1).".
                if (code != ConnectionResult.SUCCESS) {
                    String msg = String.format(Locale.US, "%s%d).",
                            "Google Play services is not available(", code);
                    purchaseListener.purchaseComplete(-2, "",
                            msg, "", "");
                    return;
                } else {
                    // Otherwise this reconnects and queues an inventory transaction, which
                    // updateTransactions reruns once connected or fails with -100 after 10 s.
                    startReconnectNow();
                    synchronized (_pendingTransactions) {
                        _pendingTransactions.add(new Transaction(TransType.INVENTORY));
                    }
                }
            }

            return;
        }

        queriedWhenInit = 3;
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP,
                ((billingResult, list) -> {
                    String message;
                    int code = billingResult.getResponseCode();
                    String msg = billingResult.getDebugMessage();
                    if (code == BillingClient.BillingResponseCode.OK) {
                        // A non-empty result goes to processPurchases, which reports each purchase
                        // with result 0 and keeps it for finish().
                        if (list.size() > 0) {
                            processPurchases(list);
                            return;
                        }

                        message = "queryPurchases: purchase result empty or null.";
                    } else {
                        message = String.format(Locale.US, "queryPurchases: %s(%d).",
                                msg, code);
                        logBillingEvent(STAGE_INVENTORY, String.format(Locale.US, "%s(%d).",
                                msg, code));
                    }

                    // Empty results and errors reach the listener as -100 only when notifySetup is
                    // true; errors are logged either way.
                    if (notifySetup) {
                        purchaseListener.purchaseComplete(-100, "",
                                message, "", "");
                    }
                }));
    }

    /**
     * 觸發Purchase動作
     * @param skuProductId skuProductId java.lang.String
     */
    public void purchase(String skuProductId) {
        // Checks run in order: Play services unavailable with no connection, SKU not registered,
        // no connection, then no cached details. Each has its own outcome, and only a request that
        // passes all four launches at once.
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        int code = availability.isGooglePlayServicesAvailable(activity);
        // Unavailable Play services fail the purchase only when the client is also disconnected; a
        // connected client continues.
        if ((code != ConnectionResult.SUCCESS) && !billingClient.isReady()) {
            purchaseListener.purchaseComplete(-2, skuProductId,
                    String.format(Locale.US, "%s%d).",
                            "Google Play services is not available(", code), "", "");
            return;
        }

        // An unregistered SKU fails with result 5 and the list size in the message; for example,
        // "Sku list is empty or not contain x(0)." for an empty list.
        if (LIST_OF_SKUS.size() == 0 || !LIST_OF_SKUS.contains(skuProductId)) {
            purchaseListener.purchaseComplete(5, skuProductId,
                    String.format(Locale.US, "Sku list is empty or not contain %s(%d).",
                            skuProductId, LIST_OF_SKUS.size()), "", "");
            return;
        }

        // 如果billingclient還沒準備就排入pending list等待
        if (!billingClient.isReady()) {
            // Without a connection, this reconnects immediately and queues the purchase for
            // updateTransactions.
            startReconnectNow();
            synchronized (_pendingTransactions) {
                _pendingTransactions.add(new Transaction(skuProductId));
            }
            return;
        }

        // sku 可能還沒有查到，要重新捉取並排入pendinglist
        if (!skuDetailsMap.containsKey(skuProductId)) {
            // Requests details now and queues the purchase already marked wait4sku, so
            // updateTransactions does not query again and only waits up to 10 s for the details.
            startQuerySkusNow(skuProductId);  // 重新啟動捉取
            synchronized (_pendingTransactions) {
                Transaction trans = new Transaction(skuProductId);
                trans.wait4sku = true;
                _pendingTransactions.add(trans);
            }
            return;
        }

        launchBillingFlow(skuDetailsMap.get(skuProductId));
    }

    private void launchBillingFlow(SkuDetails details) {
        // Posted to the Handler, so the flow launches on create()'s thread even when called from
        // the background checker thread.
        handler.post(()->{
            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(details)
                    .build();

            BillingResult billingResult = billingClient.launchBillingFlow(activity, billingFlowParams);
            // Set after the launch whatever its response code; a failed launch is only logged
            // here.
            billingInProcess = true;
            int code = billingResult.getResponseCode();
            String msg = billingResult.getDebugMessage();
            if (code != BillingClient.BillingResponseCode.OK) {
                logBillingEvent(STAGE_PURCHASE, String.format(Locale.US, "launchBillingFlow: %s(%d).",
                        msg, code));
            }
        });
    }

    /**
     * Purchase Response Callback
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult,
                                   List<Purchase> list) {
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        // OK results go to processPurchases; any other library response code is passed through
        // unchanged as the result, with an empty SKU.
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            processPurchases(list);
        } else {  // responseCode != BillingResponseCode.OK
            if (purchaseListener != null) {
                String msg = String.format(Locale.US, "onPurchasesUpdated: %s(%d).",
                        debugMessage, responseCode);
                purchaseListener.purchaseComplete(
                        responseCode,
                        "",
                        msg,
                        "",
                        ""
                );

                logBillingEvent(STAGE_PURCHASE, msg);
            }
        }

        // Clears the in-progress flag 500 ms after every update, successful or not.
        handler.postDelayed(()->billingInProcess = false, 500L);
    }

    /**
     * 從Google Play收到的購買
     * @param purchases purchase list
     */
    private void processPurchases(List<Purchase> purchases) {
        // A null list or a missing listener drops the batch without reporting anything.
        if ((purchaseListener == null) || (purchases == null)) {
            Log.d(TAG, "processPurchases: no listener or with no purchases");
            return;
        }

        // Adds each purchase to _purchaseList once for finish(), and reports each one once per
        // call, skipping repeats within the same list.
        List<Purchase> dupCheck = new ArrayList<>();
        for (final Purchase purchase : purchases) {
            if (!_purchaseList.contains(purchase)) {
                _purchaseList.add(purchase);
            }

            if (dupCheck.contains(purchase)) {
                Log.wtf(TAG, "SHOULD NOT HERE.");
                continue;
            }

            dupCheck.add(purchase);

            // Multiple SKUs are joined with commas, so [a, b] is reported as "a,b"; result 0
            // carries the original JSON and signature.
            String skus = TextUtils.join(",", purchase.getSkus());
            purchaseListener.purchaseComplete(0, skus, "", purchase.getOriginalJson(), purchase.getSignature());
        }
    }

    /**
     * Per-instance cache of details keyed by SKU; filled only by onSkuDetailsResponse and never
     * cleared.
     */
    private final Map<String, SkuDetails> skuDetailsMap = new HashMap<>();

    /**
     * Consume Async
     */
    public void finish(String pid) {
        // Without a connection, or with nothing to consume, this falls back to v3.consume() when
        // v3 is ready and can consume, and otherwise only logs.
        if (!billingClient.isReady() || _purchaseList.size() == 0) {
            Log.e(TAG, String.format(Locale.US, "consumeAsync: BillingClient is not ready(%b) or purchase list is empty(%d)",
                    billingClient.isReady(), _purchaseList.size()));

            if (v3.isV3Ready() && v3.canConsume()) {
                v3.consume();  // try consume for V3
            }
            return;
        }

        for (int i = 0; i < _purchaseList.size(); i++) {
            Purchase purchase = _purchaseList.get(i);
            String skus = TextUtils.join(",", purchase.getSkus());

            // An empty pid consumes every stored purchase; otherwise the match is a substring test
            // on the joined SKUs, so pid "gem" also matches "gem_pack".
            if (!TextUtils.isEmpty(pid) && !skus.contains(pid)) {
                // 產品ID不對
                continue;
            }

            ConsumeParams consumeParams = ConsumeParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();
            // Consumption is asynchronous, and its failures are only logged.
            billingClient.consumeAsync(consumeParams, (billingResult, purchaseToken) -> {
                int code = billingResult.getResponseCode();
                String msg = billingResult.getDebugMessage();
                if (code != BillingClient.BillingResponseCode.OK) {
                    logBillingEvent(STAGE_CONSUME, String.format(Locale.US, "%s(%d).",
                            msg, code));
                }
            });

            // The purchase is removed before the consume result arrives; decrementing i keeps the
            // loop on the element that shifted into this slot.
            _purchaseList.remove(purchase);
            i--;
        }
    }

    // for V3
    private int v3ConnectAttempts = 0;

    /**
     * Log Billing Events
     * @param stage stage
     * @param message message
     */
    private void logBillingEvent(String stage, String message) {
        // Sends a Firebase Analytics event named candy_iap_event, with the stage and message as
        // string parameters.
        Bundle bundle = new Bundle();
        bundle.putString("stage", stage);
        bundle.putString("message", message);

        FirebaseAnalytics firebase = FirebaseAnalytics.getInstance(activity);
        firebase.logEvent("candy_iap_event", bundle);
    }
}
