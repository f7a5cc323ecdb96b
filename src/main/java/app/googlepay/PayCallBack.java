/*
 * Receives every asynchronous Play Billing callback for the client that GooglePayManager builds
 * and routes results back through the manager's shared instance. A successful setup sets
 * connected, queries details for both product lists and queries subscriptions twice, the second
 * time after 1.5 seconds. A disconnect clears connected and reconnects until a retry bound is
 * passed. Purchase updates pass PURCHASED items to handlePurchase and report other outcomes to
 * PurchaseResultHandler as failures, while detail responses fill the manager's caches.
 */
package app.googlepay;

import android.os.Handler;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;

import app.sdk.core.purchase.PurchaseResultHandler;

import java.util.List;

public class PayCallBack implements PurchasesUpdatedListener, BillingClientStateListener, SkuDetailsResponseListener, AcknowledgePurchaseResponseListener {
    public String TAG = "GooglePayCallBack";
    /**
     * Read by isReady and startPurchase; becomes true only on a successful setup and false on a
     * disconnect, and a failed setup leaves it unchanged.
     */
    public boolean connected = false;
    /**
     * Counts disconnects since the last setup result; from 0 it allows eleven reconnect attempts
     * (values 0 to 10), and at 11 onBillingServiceDisconnected stops.
     */
    public int retryCount = 0;

    public PayCallBack() {
        Log.d("GooglePayCallBack", "GooglePayCallBack");
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        if (billingResult == null) {
            Log.d(TAG, "onPurchasesUpdated: null BillingResult");
            return;
        }

        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        Log.d(TAG, "onPurchasesUpdated: $responseCode:" + debugMessage + "   responseCode:" + responseCode);

        switch (responseCode) {
            // With OK and a null list nothing is reported to PurchaseResultHandler.
            case BillingClient.BillingResponseCode.OK:
                if (purchases == null) {
                    Log.i(TAG, "onPurchasesUpdated: purchases is null");
                    break;
                }
                for (Purchase purchase : purchases) {
                    Log.d(TAG, "onPurchasesUpdated Purchase:" + purchase.toString());
                    switch (purchase.getPurchaseState()) {
                        case Purchase.PurchaseState.PURCHASED:
                            Log.d(TAG, "googlepay success");
                            GooglePayManager.getInstance().handlePurchase(purchase, false);
                            break;
                        // A pending purchase is reported as failed to the caller; if it later
                        // reaches PURCHASED, a further update or queryPurchases can still pass it
                        // to handlePurchase.
                        case Purchase.PurchaseState.PENDING:
                            GooglePayManager.getInstance().showToast("Google Pay State is " + "PENDING");
                            Log.d(TAG,"googlepay PENDING");
                            PurchaseResultHandler.instance.onPayFailed();
                            break;
                        case Purchase.PurchaseState.UNSPECIFIED_STATE:
                            GooglePayManager.getInstance().showToast("Google Pay State is " + "UNSPECIFIED_STATE");
                            Log.d(TAG,"googlepay UNSPECIFIED_STATE");
                            PurchaseResultHandler.instance.onPayFailed();
                            break;
                        default:
                            GooglePayManager.getInstance().showToast("Google Pay State is " + purchase.getPurchaseState());
                            Log.d(TAG,"googlepay fail"+purchase.getPurchaseState());
                            PurchaseResultHandler.instance.onPayFailed();
                            break;
                    }
                }

                break;

            case BillingClient.BillingResponseCode.USER_CANCELED:
                // Handle an error caused by a user canceling the purchase flow.
                Log.i(TAG, "onPurchasesUpdated: User canceled the purchase");
                PurchaseResultHandler.instance.onPayFailed();
                break;
            // The caller is told of failure first, then PURCHASED entries in the list still go to
            // handlePurchase to recover the earlier order; other states only show a toast.
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                Log.i(TAG, "onPurchasesUpdated: The user already owns this item");
                PurchaseResultHandler.instance.onPayFailed();
                //查询该项，进行补单逻辑
                if (purchases != null) {
                    for (Purchase purchase : purchases) {
                        Log.d(TAG, "onPurchasesUpdated Purchase:" + purchase.toString());
                        switch (purchase.getPurchaseState()) {
                            case Purchase.PurchaseState.PURCHASED:
                                Log.d(TAG, "googlepay success");
                                GooglePayManager.getInstance().handlePurchase(purchase, false);
                                break;
                            case Purchase.PurchaseState.PENDING:
                                GooglePayManager.getInstance().showToast("Google Pay State is " + "PENDING");
                                Log.d(TAG, "googlepay PENDING");
                                break;
                            case Purchase.PurchaseState.UNSPECIFIED_STATE:
                                GooglePayManager.getInstance().showToast("Google Pay State is " + "UNSPECIFIED_STATE");
                                Log.d(TAG, "googlepay UNSPECIFIED_STATE");
                                break;
                            default:
                                GooglePayManager.getInstance().showToast("Google Pay State is " + purchase.getPurchaseState());
                                Log.d(TAG, "googlepay fail" + purchase.getPurchaseState());
                                break;
                        }
                    }
                }
                break;
            // Reconnects, or re-queries details if the client reports itself ready.
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                Log.i(TAG, "SERVICE_DISCONNECTED: startConnection");
                GooglePayManager.getInstance().ensureConnected();
                break;
            // Only logs; response codes not listed in this switch produce no log and no call to
            // PurchaseResultHandler.
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                Log.e(TAG, "onPurchasesUpdated: Developer error means that Google Play " +
                        "does not recognize the configuration. If you are just getting started, " +
                        "make sure you have configured the application correctly in the " +
                        "Google Play Console. The SKU product ID must match and the APK you " +
                        "are using must be signed with release keys."
                );
                break;
        }
    }

    @Override
    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
        // Only logs; no state changes and nothing is retried.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            Log.d(TAG, "onAcknowledgePurchaseResponse:success");
        } else {
            Log.d(TAG, "onAcknowledgePurchaseResponse:fail" + billingResult.getDebugMessage());
        }
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        // Reset on every setup result, successful or not, so the reconnect bound counts only
        // disconnects since then.
        retryCount = 0;
        Log.d(TAG, "onBillingSetupFinished: " + responseCode + " " + debugMessage);
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            connected = true;
            // Each query's response lands in onSkuDetailsResponse, which fills the manager's
            // caches.
            GooglePayManager.getInstance().querySkuDetails(GooglePayManager.getInstance().getInAppSkus(),0);
            GooglePayManager.getInstance().querySkuDetails(GooglePayManager.getInstance().getSubsSkus(),1);
            GooglePayManager.getInstance().queryPurchases();

            // Handler() binds to the Looper of the thread running this callback; the delayed run
            // repeats the subscription query 1500 ms later, and any PURCHASED subscription it
            // returns again goes to handlePurchase.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    GooglePayManager.getInstance().queryPurchases();
                }
            }, 1500);
        }
    }

    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        if (billingResult == null) {
            Log.e(TAG, "onSkuDetailsResponse: null BillingResult");
            return;
        }
        Log.e(TAG, "onSkuDetailsResponse: get");

        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
                // The cache is chosen by the type in each details object; a null type goes to the
                // in-app map.
                for (SkuDetails details : skuDetailsList) {
                    String type = details.getType();
                    if (type != null && type.equals(BillingClient.SkuType.SUBS)) {
                        GooglePayManager.getInstance().putSubsDetails(details.getSku(),details);
                    } else {
                        GooglePayManager.getInstance().putInAppDetails(details.getSku(),details);
                    }
                    String sku = details.getSku();
                    String price = details.getPrice();
                    String currency = details.getPriceCurrencyCode();
                    Log.d(TAG, "=====sku:" + sku + "=====price:" + price + "=====curreny:" + currency);
                }
                break;
            // Errors are only logged; entries cached from earlier responses are kept.
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
            case BillingClient.BillingResponseCode.ERROR:
                Log.e(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                Log.i(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                break;
            default:
                Log.e(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                break;
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        Log.d(TAG, "onBillingServiceDisconnected");
        connected = false;
        // Past the bound no reconnect is attempted; only the next setup result resets the count.
        if (retryCount > 10) {
            return;
        }
        retryCount++;
        GooglePayManager.getInstance().ensureConnected();

    }
}
