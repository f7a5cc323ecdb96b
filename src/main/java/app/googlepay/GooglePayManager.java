/*
 * Wraps the Play Billing client in one shared instance that connects, caches product details and
 * starts purchase flows. init stores the activity and the two product id lists, builds the client
 * with a PayCallBack as its listener and connects; later calls only reconnect or refresh details.
 * PayCallBack reports connection state through its connected flag and fills inAppDetails and
 * subsDetails from detail queries, and startPurchase reads both to find the product to buy.
 * Completed purchases arrive from the callback or from queryPurchases, go through handlePurchase
 * and notifyPurchase, and end at PurchaseResultHandler.
 */
package app.googlepay;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import app.sdk.core.purchase.PurchaseResultHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 充值管理
 */
public class GooglePayManager {
    public String TAG = "GooglePaySDK";

    /**
     * Created lazily by getInstance without synchronization; PayCallBack reaches the manager only
     * through this field.
     */
    public static GooglePayManager instance;
    /**
     * Set only by the first init with a non-null activity and kept afterwards; it is the client's
     * context, the host of launchBillingFlow and the toast target.
     */
    public Activity activity = null;
    /**
     * Product id lists passed to the detail queries; subsSkus also decides in startPurchase
     * whether a product is bought as a subscription.
     */
    public List<String> inAppSkus = null;
    public List<String> subsSkus = null;

    /**
     * Caches keyed by product id, filled by PayCallBack.onSkuDetailsResponse; startPurchase can
     * launch a flow for a product only after its details have arrived here.
     */
    public Map<String,SkuDetails> inAppDetails = new HashMap<>();
    public Map<String,SkuDetails> subsDetails = new HashMap<>();
    public BillingClient billingClient = null;
    /**
     * Both are reset at the start of each startPurchase and then set from the owned subscription
     * that query finds in PURCHASED state.
     */
    public ArrayList<String> ownedSkus = null;
    public boolean subsPurchased = false;

    /**
     * One object serves as the client's purchase, connection, sku details and acknowledge
     * listener; its connected flag gates purchases.
     */
    public PayCallBack listener = new PayCallBack();

    /**
     * 单例模式，保证此类在程序运行期间只有一个实例
     */
    public static GooglePayManager getInstance() {
        if (instance == null) {
            instance = new GooglePayManager();
        }
        return instance;
    }


    /**
     * GooglePay 初始化
     */
    public void init(final Activity activity, List<String> inAppSkus, List<String> subsSkus) {
        // The first call stores the activity and lists and builds the client; a later call keeps
        // them and only reconnects, or re-queries details when already connected.
        if (this.activity == null) {
            this.activity = activity;
            this.inAppSkus = inAppSkus;
            this.subsSkus = subsSkus;
            // The client must exist before ensureConnected, which dereferences billingClient.
            getBillingClient();
            ensureConnected();
        }else{
            ensureConnected();
        }
    }

    public BillingClient getBillingClient() {
        // Built once with the listener attached; enablePendingPurchases lets PENDING purchases be
        // reported through onPurchasesUpdated.
        if (this.billingClient == null) {
            BillingClient.Builder billClientBuilder = BillingClient.newBuilder(activity);
            billClientBuilder.setListener(listener);
            billClientBuilder.enablePendingPurchases();
            this.billingClient = billClientBuilder.build();

        }
        return this.billingClient;
    }

    public List<String> getInAppSkus() {
        return inAppSkus;
    }

    public List<String> getSubsSkus() {
        return subsSkus;
    }

    public Map<String, SkuDetails> getInAppDetails() {
        return inAppDetails;
    }

    public Map<String, SkuDetails> getSubsDetails() {
        return subsDetails;
    }

    /**
     * Recreates the map if it was nulled, and put replaces earlier details stored under the same
     * product id.
     */
    public void putInAppDetails(String sku,SkuDetails details) {
        if(inAppDetails == null){
            inAppDetails = new HashMap<>();
        }
        inAppDetails.put(sku,details);
    }

    public void putSubsDetails(String sku,SkuDetails details) {
        if(subsDetails == null){
            subsDetails = new HashMap<>();
        }
        subsDetails.put(sku,details);
    }



    /**
     * Returns false and starts a reconnect when not connected; the outcome arrives later in
     * onBillingSetupFinished, so callers must ask again.
     */
    public boolean isReady() {
        if (!listener.connected) {
            ensureConnected();
            return false;
        }

        return true;
    }

    /**
     * Reads the product id from the "ProductId" key. Returns true only when a billing flow
     * launched with OK; not connected, no cached details for the id, or a failed launch all return
     * false. The purchase outcome itself comes later through PayCallBack.onPurchasesUpdated.
     */
    public boolean startPurchase(Map<String, String> map) {
        if (!listener.connected) {
            ensureConnected();
            return false;
        }

        String productId = map.get("ProductId");
        Log.d(TAG, "productId:" + productId);

        subsPurchased = false;
        ownedSkus = null;
        String subsToken = null;
        // Synchronous query of owned subscriptions; when several are PURCHASED, the last one's
        // token and product ids are the ones kept.
        List<Purchase> results = getBillingClient().queryPurchases(BillingClient.SkuType.SUBS).getPurchasesList();
        for (Purchase purchase : results) {
            Log.d(TAG, "queryPurchases Purchase:" + purchase.toString());
            switch (purchase.getPurchaseState()) {
                case Purchase.PurchaseState.PURCHASED:
                    Log.d(TAG, "googlepay " + "订阅已确定" + ":" + purchase.getPurchaseToken());
                    subsPurchased = true;
                    ownedSkus = purchase.getSkus();
                    subsToken = purchase.getPurchaseToken();
                    break;
                case Purchase.PurchaseState.PENDING:
                    // Non-purchased states only show a toast and log; they leave subsToken and
                    // ownedSkus untouched.
                    getInstance().showToast("Google query State is " + "PENDING");
                    Log.d(TAG, "googlepay PENDING");
                    break;
                case Purchase.PurchaseState.UNSPECIFIED_STATE:
                    getInstance().showToast("Google query State is " + "UNSPECIFIED_STATE");
                    Log.d(TAG, "googlepay UNSPECIFIED_STATE");
                    break;
                default:
                    getInstance().showToast("Google query State is " + purchase.getPurchaseState());
                    Log.d(TAG, "googlepay fail" + purchase.getPurchaseState());
                    break;
            }
        }

        // A product is treated as a subscription only when subsSkus lists it; anything else is
        // looked up in the in-app cache.
        if (productId != null && subsSkus.contains(productId)) {
            for (Map.Entry<String, SkuDetails> entry: getSubsDetails().entrySet()) {
                if (productId.equals(entry.getKey())) {
                    BillingFlowParams.SubscriptionUpdateParams replayParams = null;
                    // With an owned subscription the new flow is built as a replacement of that
                    // purchase, identified by its token, instead of as a separate subscription.
                    if(subsToken != null){
                        BillingFlowParams.SubscriptionUpdateParams.Builder replayParamsBuild = BillingFlowParams.SubscriptionUpdateParams.newBuilder();
                        replayParamsBuild.setOldSkuPurchaseToken(subsToken);
                        //升级订阅的服务价格，并立即生效，下次订阅时开始收取新的费用
                        replayParamsBuild.setReplaceSkusProrationMode(BillingFlowParams.ProrationMode.IMMEDIATE_WITHOUT_PRORATION);
                        replayParams = replayParamsBuild.build();
                    }
                    BillingFlowParams.Builder billFlowParamBuild = BillingFlowParams.newBuilder();
                    billFlowParamBuild.setSkuDetails(entry.getValue());
                    if(replayParams != null){
                        billFlowParamBuild.setSubscriptionUpdateParams(replayParams);
                    }

                    BillingFlowParams billFlowParams = billFlowParamBuild.build();
                    BillingResult result = billingClient.launchBillingFlow(activity,billFlowParams);
                    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        Log.d(TAG, "SUBS:paying");
                        return true;
                    } else {
                        Log.e(TAG, "SUBS:fail" + result.getResponseCode());
                    }
                    // Stops after the matching entry; a failed launch falls through to return
                    // false.
                    break;
                }
            }
        }else{
            for (Map.Entry<String, SkuDetails> entry: getInAppDetails().entrySet()) {
                if (productId.equals(entry.getKey())) {
                    BillingFlowParams.Builder billFlowParamBuild = BillingFlowParams.newBuilder();
                    billFlowParamBuild.setSkuDetails(entry.getValue());
                    BillingFlowParams billFlowParams = billFlowParamBuild.build();
                    // The launch is skipped only when a purchased subscription also lists this
                    // product id; e.g. ownedSkus ["a"], subsPurchased true and product "a" give no
                    // flow and a false result.
                    if (ownedSkus == null || !ownedSkus.contains(entry.getKey()) || !subsPurchased) {
                        Log.d(TAG,"start googlepay:");
                        BillingResult result = billingClient.launchBillingFlow(activity, billFlowParams);
                        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            return true;
                        } else {
                            Log.e(TAG,"googlepay:fail" + result.getResponseCode());
                        }
                    }
                    break;
                }
            }

        }

        return false;
    }

    /**
     * 查询订阅订单，然后处理掉
     */
    public void queryPurchases() {
        // Runs only on a ready client; each PURCHASED subscription is passed to handlePurchase
        // with consumePurchase false, other states are only logged.
        if (billingClient != null && billingClient.isReady()) {
            billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, new PurchasesResponseListener() {
                @Override
                public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                    if (purchases == null) {
                        Log.i(TAG, "queryPurchases: null purchase result");
                    } else {
                        Log.i(TAG, "queryPurchases:" + purchases.toString());

                        for (Purchase purchase : purchases) {

                            Log.d(TAG, "Purchase:" + purchase.toString());
                            switch (purchase.getPurchaseState()) {
                                case Purchase.PurchaseState.PURCHASED:
                                    Log.d(TAG, "googlepay success");
                                    handlePurchase(purchase, false);
                                    break;
                                case Purchase.PurchaseState.PENDING:
                                    Log.d(TAG, "googlepay PENDING");
                                    break;
                                case Purchase.PurchaseState.UNSPECIFIED_STATE:
                                    Log.d(TAG, "googlepay UNSPECIFIED_STATE");
                                    break;
                                default:
                                    Log.d(TAG, "googlepay fail" + purchase.getPurchaseState());
                                    break;
                            }
                        }
                    }
                }
            });
        }else{
            Log.e(TAG, "queryPurchases: BillingClient is not ready");
        }
    }

    /**
     * Type 1 selects subscriptions and any other value in-app products; the response goes to the
     * shared listener, which files each result by the type reported in its details, not by this
     * argument.
     */
    public void querySkuDetails(List<String> allSkus,int type) {
        SkuDetailsParams.Builder querySkuDetailsBulid = SkuDetailsParams.newBuilder();
        if(type == 1){
            querySkuDetailsBulid.setType(BillingClient.SkuType.SUBS);
        }else{
            querySkuDetailsBulid.setType(BillingClient.SkuType.INAPP);
        }

        querySkuDetailsBulid.setSkusList(allSkus);

        SkuDetailsParams querySkuDetailsParams = querySkuDetailsBulid.build();


        Log.i(TAG, "querySkuDetailsAsync " + type);
        billingClient.querySkuDetailsAsync(querySkuDetailsParams, listener);
    }

    /**
     * Needs billingClient built by init. When not ready, connecting leads to
     * onBillingSetupFinished, which queries details; when already ready, both detail queries are
     * sent here directly.
     */
    public void ensureConnected() {
        if (!billingClient.isReady()) {
            Log.d(TAG, "BillingClient: Start connection...");
            billingClient.startConnection(listener);
        } else {
            Log.d(TAG, "BillingClient: already ready");
            getInstance().querySkuDetails(getInstance().getInAppSkus(),0);
            getInstance().querySkuDetails(getInstance().getSubsSkus(),1);
        }
    }

    /**
     * Forwards only when both the JSON and the signature are present; otherwise the handler's
     * onPayError is called. consumePurchase is passed along unchanged.
     */
    public void handlePurchase(Purchase purchase, boolean consumePurchase) {
        final String data = purchase.getOriginalJson();
        final String signature = purchase.getSignature();
        final String orderId = purchase.getOrderId();
        Log.d(TAG, "dealPayCallBack Purchase data:" + data);
        Log.d(TAG, "dealPayCallBack Purchase signature:" + signature);
        Log.d(TAG, "dealPayCallBack Purchase orderId:" + orderId);
        if (data != null && signature != null) {
            notifyPurchase(data, signature, purchase,consumePurchase);
        } else {
            PurchaseResultHandler.instance.onPayError();
        }
    }

    /**
     * The result arrives in PayCallBack.onAcknowledgePurchaseResponse, which only logs it.
     */
    public void acknowledgePurchase(String purchaseToken) {
        Log.d(TAG, "acknowledgePurchase");
        AcknowledgePurchaseParams.Builder builder = AcknowledgePurchaseParams.newBuilder();
        builder.setPurchaseToken(purchaseToken);
        AcknowledgePurchaseParams acknowledgePurchaseParams = builder.build();
        billingClient.acknowledgePurchase(acknowledgePurchaseParams, listener);
    }

    /**
     * Posted to the UI thread so billing callbacks can call it; does nothing before init has
     * stored an activity.
     */
    public void showToast(final String message) {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * 通知订单完成
     * @param data 用户提交订单反馈信息
     * @param signature Google支付反馈签名
     * @param purchase GooglePay 订单反馈
     * @param consumePurchase 该订单是否需要消耗
     */
    public final void notifyPurchase(String data, String signature, Purchase purchase, boolean consumePurchase) {
        // Hands the raw JSON, signature and purchase to PurchaseResultHandler; this method itself
        // neither acknowledges nor consumes the purchase.
        PurchaseResultHandler.instance.onPurchased(data,signature, purchase);

    }

}
