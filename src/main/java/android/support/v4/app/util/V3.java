/*
 * Wraps Google Play's in-app billing v3 service for one Activity. connect binds to the Play Store
 * billing service and marks setup done only when v3 "inapp" billing is supported. purchase then
 * hops to the UI thread, asks the bound service for a buy intent and launches it from the
 * activity. The activity must forward its results to handleActivityResult, which reports to the
 * listener (0 success, 1 canceled, 6 failure) and stores the purchase token. consume spends the
 * stored tokens on a background thread. A lock-guarded flag lets at most one purchase flow or
 * consume run at a time; flagStartAsync sets it and flagEndAsync clears it.
 */
package android.support.v4.app.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class V3 {

    // GOOGLE SERVICE V3
    public static final String ITEM_TYPE_INAPP = "inapp";
    /**
     * Extra keys the billing service uses in its reply Bundle and result Intent; RESPONSE_CODE is
     * read by the two getResponseCodeFrom methods.
     */
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    /**
     * Success code; a reply with no RESPONSE_CODE is also read as this value.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;

    // Is setup done?
    boolean mSetupDone = false;

    // Has this object been disposed of? (If so, we should ignore callbacks, etc)
    boolean mDisposed = false;

    // Is an asynchronous operation in progress?
    // (only one at a time can be in progress)
    boolean mAsyncInProgress = false;

    // (for logging/debugging)
    // if mAsyncInProgress == true, what asynchronous operation is in progress?
    String mAsyncOperation = "";

    // Let's support one In-App item purchase
    private String mPurchasingSku = "";

    // 零售作業
    OnIabPurchaseFinishedListener mPurchaseListener;

    // Guards mAsyncInProgress, mAsyncOperation and mDisposeAfterAsync
    private final Object mAsyncInProgressLock = new Object();

    // The item type of the current purchase flow
    String mPurchasingItemType;

    // Dispose as soon as the running async operation finishes.
    boolean mDisposeAfterAsync = false;

    /**
     * Application context used for binding, the package name and service calls; dispose sets it to
     * null.
     */
    Context mContext;
    /**
     * Activity that runs the purchase on its UI thread and receives the result through
     * startIntentSenderForResult.
     */
    Activity mActivity;
    ServiceConnection mServiceConn;
    /**
     * Billing service stub; null until onServiceConnected, and null again after a disconnect or
     * dispose.
     */
    IInAppBillingService mService;
    /**
     * True from connect until the bind callback fires or no service is found, so repeated connect
     * calls do not bind twice.
     */
    private boolean connecting = false;

    // Request code of the purchase activity
    private final int RC_IAB_V3 = 19312;

    // Public constructor
    public V3(Activity activity) {
        mActivity = activity;
        mContext = activity.getApplicationContext();
    }

    // 待消費的購買 token
    private final List<String> mPurchaseTokens = new ArrayList<>();

    /**
     * Throws IllegalStateException after dispose; returns at once if setup already succeeded or a
     * bind is still pending.
     */
    public void connect() {
        checkNotDisposed();
        if (mSetupDone) return;
        if (connecting) return;
        connecting = true;

        // Connection to IAB service
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                connecting = false;
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The bind has finished, so a later connect may try again if the support check
                // below fails.
                connecting = false;
                if (mDisposed) return;
                mService = IInAppBillingService.Stub.asInterface(service);

                String packageName = mContext.getPackageName();
                try {
                    // setup is done only if in-app billing v3 is supported
                    int response = mService.isBillingSupported(3, packageName, ITEM_TYPE_INAPP);
                    // Setup counts only when Play reports v3 "inapp" support; any other code, or a
                    // remote failure, leaves isV3Ready false.
                    mSetupDone = (response == BILLING_RESPONSE_RESULT_OK);
                } catch (RemoteException e) {
                    mSetupDone = false;
                    e.printStackTrace();
                }
            }
        };

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // setPackage makes this an explicit intent, so only the Play Store package can receive the
        // bind.
        serviceIntent.setPackage("com.android.vending");
        // Resolves the service first: if no package offers it, bindService is skipped and
        // connecting is reset, so isV3Ready stays false.
        List<ResolveInfo> intentServices = mContext.getPackageManager().queryIntentServices(serviceIntent, 0);
        // 無 Google 服務, 就不必要行進到連線程序
        if (!intentServices.isEmpty()) {
            mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
        } else {
            connecting = false;
        }
    }

    /**
     * @return true 已連接, 且支援 IAB 服務.
     */
    public boolean isV3Ready() {
        // Reflects the last bind result only; dispose sets it back to false.
        return mSetupDone;
    }

    /**
     * @return true 如果有尚未消費的購買.
     */
    public boolean canConsume() {
        // True while any token from a successful purchase has not yet been consumed with an OK
        // response.
        return mPurchaseTokens.size() > 0;
    }

    /**
     * 解除與服務的連線並釋放資源. 之後此物件不可再使用.
     */
    private void dispose() throws IabAsyncInProgressException {
        // Refuses while an operation holds the async flag, since that operation still uses the
        // service and the listener.
        synchronized (mAsyncInProgressLock) {
            if (mAsyncInProgress) {
                throw new IabAsyncInProgressException("Can't dispose because an async operation (" + mAsyncOperation + ") is in progress.");
            }
        }
        mSetupDone = false;
        if (mServiceConn != null && mContext != null) {
            mContext.unbindService(mServiceConn);
        }
        // With mDisposed set, every later call that goes through checkNotDisposed throws.
        mDisposed = true;
        mContext = null;
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }


    private void disposeWhenFinished() {
        synchronized (mAsyncInProgressLock) {
            if (mAsyncInProgress) {
                // An operation is running, so flagEndAsync will call dispose once it clears the
                // flag.
                mDisposeAfterAsync = true;
            } else {
                try {
                    // The flag was just checked under this same lock, so dispose cannot throw
                    // here.
                    dispose();
                } catch (IabAsyncInProgressException e) {
                }
            }
        }
    }


    private void checkNotDisposed() {
        if (mDisposed) throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
    }

    /**
     * 啟動零售程序. 在 UI 執行緒上為給定的 SKU 啟動零售流程.
     * 結果經由 "handleActivityResult" 傳給偵聽器.
     *
     * @param sku      產品的 SKU.
     * @param listener The listener to notify when the purchase process finishes
     */
    public void purchase(final String sku, OnIabPurchaseFinishedListener listener) {
        // Returns before the flow starts; the outcome arrives later through the listener.
        mActivity.runOnUiThread(() -> {
            launchPurchaseFlow(sku, listener, "");
        });
    }

    // Runs on the UI thread (see purchase).
    private void launchPurchaseFlow(final String sku, OnIabPurchaseFinishedListener listener, String extraData) {
        checkNotDisposed();
        try {
            // Claims the single async slot; if a purchase or consume is running, the listener gets
            // state 6 with the exception message and nothing is launched.
            flagStartAsync("launchPurchaseFlow");
        } catch (IabAsyncInProgressException e) {
            if (listener != null) {
                listener.onPurchaseFinished(6, sku,
                        String.format(Locale.US, "(v3: %s.)", e.getMessage()),
                        "",
                        "");
            }
            return;
        }

        // Remembered so handleActivityResult can report a SKU when Play's purchase data lacks one.
        mPurchasingSku = sku;
        try {
            // Requests a buy intent for this SKU with API version 3 and type "inapp"; purchase
            // always passes an empty extraData.
            Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = getResponseCodeFromBundle(buyIntentBundle);

            if (response != BILLING_RESPONSE_RESULT_OK) {
                // A non-OK code releases the slot before notifying, so the listener may start
                // another purchase right away.
                flagEndAsync();
                if (listener != null) {
                    listener.onPurchaseFinished(6, sku,
                            String.format(Locale.US, "(v3: Unable to buy item."
                                    + "%d)", response),
                            "",
                            ""
                    );
                }
                return;
            }

            PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
            // Listener and type are stored only once the buy intent is valid; the slot stays held
            // until handleActivityResult runs.
            mPurchaseListener = listener;
            mPurchasingItemType = ITEM_TYPE_INAPP;
            mActivity.startIntentSenderForResult(pendingIntent.getIntentSender(), RC_IAB_V3, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            // Both failure paths release the slot and report state 6 with a message.
            e.printStackTrace();
            flagEndAsync();
            if (listener != null) {
                listener.onPurchaseFinished(6, sku, "(v3:" + "Failed to send intent.)", "", "");
            }
        } catch (RemoteException e) {
            flagEndAsync();
            if (listener != null) {
                listener.onPurchaseFinished(6, sku, "(v3:" + "Remote exception while starting purchase flow.)", "", "");
            }
        }
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false for other request codes so the activity can handle them; true means the
        // result belonged to this purchase flow.
        if (requestCode != RC_IAB_V3) return false;

        checkNotDisposed();
        // Releases the slot on every outcome, including when no listener is set.
        flagEndAsync();
        if (mPurchaseListener == null) return true;

        if (data != null) {
            int responseCode = getResponseCodeFromIntent(data);
            String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
            String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);

            // Success needs both RESULT_OK and billing code 0; a missing code counts as 0.
            if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
                // Example: RESULT_OK with code 0 but no signature reports state 6 and stores no
                // token.
                if (purchaseData == null || dataSignature == null) {
                    if (mPurchaseListener != null)
                        mPurchaseListener.onPurchaseFinished(6, mPurchasingSku, "(v3: IAB returned null purchaseData or dataSignature)", "", "");
                    return true;
                }

                // Prefer the productId reported by Play if it is present.
                String iab3Sku = mPurchasingSku;
                try {
                    JSONObject oJsonObject = new JSONObject(purchaseData);
                    // Example: purchaseData {"productId":"coins"} is reported as "coins"; a
                    // missing or empty productId falls back to mPurchasingSku.
                    iab3Sku = oJsonObject.optString("productId", iab3Sku);
                    if (TextUtils.isEmpty(iab3Sku)) {
                        iab3Sku = mPurchasingSku;
                    }
                    // The token comes from purchaseToken, else token, else an empty string, and is
                    // stored in every case.
                    String purchaseToken = oJsonObject.optString("purchaseToken", oJsonObject.optString("token"));

                    // kept for a later consume()
                    mPurchaseTokens.add(purchaseToken);
                } catch (JSONException e) {
                    // Malformed JSON stores no token, yet the purchase is still reported as
                    // success with the requested SKU.
                    e.printStackTrace();
                }

                // The raw purchaseData and signature go to the listener unchanged.
                mPurchaseListener.onPurchaseFinished(BILLING_RESPONSE_RESULT_OK, iab3Sku, "", purchaseData, dataSignature);
            } else if (resultCode == Activity.RESULT_OK) {
                // result code was OK, but in-app billing response was not OK.
                if (mPurchaseListener != null) {
                    // The billing code is appended to the message, e.g. code 7 ends it with ".7)".
                    mPurchaseListener.onPurchaseFinished(6, mPurchasingSku, String.format(Locale.US, "(v3:" + "Problem purchashing item."
                            + "%d)", responseCode), "", "");
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                if (mPurchaseListener != null) {
                    // A canceled activity maps to state 1 whatever the billing code.
                    mPurchaseListener.onPurchaseFinished(1, mPurchasingSku, "User canceled.", "", "");
                }
            } else {
                if (mPurchaseListener != null) {
                    // Any other activity result is reported as state 6 with the billing code.
                    mPurchaseListener.onPurchaseFinished(6, mPurchasingSku, String.format(Locale.US, "(v3:"
                            + "Unknown purchase response."
                            + "."
                            + "%d)", responseCode), "", "");
                }
            }
        } else {
            // A missing result intent is reported as failure.
            mPurchaseListener.onPurchaseFinished(6, mPurchasingSku, "Null data in IAB result", "", "");
        }
        return true;
    }

    /**
     * 出貨零售. 在背景消費所有保存的購買 token.
     *
     * @return success
     */
    public boolean consume() {
        // Returns true once a background consume is started, before its outcome is known; false
        // when there is nothing to consume.
        if (mPurchaseTokens.size() > 0) {
            consumeAsync();
            return true;
        } else {
            return false;
        }
    }

    /**
     * 出貨零售功能。
     */
    private void consumeAsync() {
        try {
            // If another operation holds the slot, nothing is consumed and the tokens stay stored
            // for a later call.
            flagStartAsync("consume");
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        // consumePurchase is a synchronous service call, so the loop runs off the calling thread.
        Thread consumingThread = new Thread(() -> {
            checkNotDisposed();
            for (int i = 0; i < mPurchaseTokens.size(); i++) {
                String token = mPurchaseTokens.get(i);
                try {
                    // Tokens whose consume returns non-OK or throws stay in the list, so
                    // canConsume stays true and a later consume retries them.
                    int response = mService.consumePurchase(3, mContext.getPackageName(), token);
                    if (response == BILLING_RESPONSE_RESULT_OK) {
                        // consumed: drop the token and stay on the same index
                        mPurchaseTokens.remove(i);
                        // Example: with tokens [a, b], consuming a at i=0 removes it, i becomes -1
                        // and then 0, so b is checked next.
                        i--;
                    }
                } catch (RemoteException e) {
                }
            }
            // Releases the slot only after every token was tried; this may also run a deferred
            // dispose.
            flagEndAsync();
        });
        consumingThread.start();
    }


    int getResponseCodeFromBundle(Bundle bundle) {
        // A missing code reads as OK; Integer or Long values are narrowed to int, and any other
        // type throws.
        Object responseCode = bundle.get(RESPONSE_CODE);
        if (responseCode == null) {
            return BILLING_RESPONSE_RESULT_OK;
        } else if (responseCode instanceof Integer) {
            return ((Integer) responseCode).intValue();
        } else if (responseCode instanceof Long) {
            return (int) ((Long) responseCode).longValue();
        } else {
            throw new RuntimeException("Unexpected type for bundle response code: " + responseCode.getClass().getName());
        }
    }

    int getResponseCodeFromIntent(Intent intent) {
        // Same rules as getResponseCodeFromBundle, applied to the result intent's extras.
        Object responseCode = intent.getExtras().get(RESPONSE_CODE);
        if (responseCode == null) {
            return BILLING_RESPONSE_RESULT_OK;
        } else if (responseCode instanceof Integer) {
            return ((Integer) responseCode).intValue();
        } else if (responseCode instanceof Long) {
            return (int) ((Long) responseCode).longValue();
        } else {
            throw new RuntimeException("Unexpected type for intent response code: "
                    + responseCode.getClass().getName());
        }
    }

    void flagStartAsync(String operation) throws IabAsyncInProgressException {
        // The check and the set happen under one lock, so two threads cannot both start an
        // operation.
        synchronized (mAsyncInProgressLock) {
            if (mAsyncInProgress) {
                throw new IabAsyncInProgressException("Can't start async operation ("
                        + operation + ") because another async operation ("
                        + mAsyncOperation + ") is in progress.");
            }

            mAsyncOperation = operation;
            mAsyncInProgress = true;
        }
    }

    void flagEndAsync() {
        synchronized (mAsyncInProgressLock) {
            mAsyncOperation = "";
            mAsyncInProgress = false;
            // Runs a dispose requested by disposeWhenFinished now that the slot is free; any error
            // from it is ignored.
            if (mDisposeAfterAsync) {
                try {
                    dispose();
                } catch (Exception ignored) {
                }
            }
        }
    }

    // Thrown when another async operation is already in progress.
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    /**
     * 零售完成後, 你將被通知.
     */
    public interface OnIabPurchaseFinishedListener {
        /**
         * 零售完成時的叫用方法。
         *
         * @param state    0 成功, 1 使用者取消, 6 失敗.
         * @param sku  產品的 SKU.
         * @param statusMessage msg while "state" is bad.
         * @param purchaseData the purchase data returned by Play.
         * @param dataSignature purchaseData 的簽名.
         */
        void onPurchaseFinished(int state, String sku, String statusMessage, String purchaseData, String dataSignature);
    }

}
