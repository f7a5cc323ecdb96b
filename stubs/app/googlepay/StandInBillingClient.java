/*
 * Stand-in for the Play Store's billing service (billing services are not rebuilt here). A test
 * puts it into GooglePayManager.getInstance().billingClient before init. It connects at once,
 * returns details for the SKUs the test lists, and answers every purchase unpaid (USER_CANCELED)
 * unless the test's own payNext call names the SKU that the next flow pays for; that purchase is
 * then reported PURCHASED and owned. It counts the flows it launched and records acknowledgements.
 */
package app.googlepay;

import android.app.Activity;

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

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the store in memory: listed maps each SKU to its type, owned holds purchases that the
 * query methods filter by that type, and acknowledgePurchase swaps in acknowledged copies.
 */
public class StandInBillingClient extends BillingClient {
    public int flows = 0;
    public final List<String> acknowledged = new ArrayList<>();
    private final PurchasesUpdatedListener purchasesListener;
    private final Map<String, String> listed = new HashMap<>();
    private final List<Purchase> owned = new ArrayList<>();
    private String paidSku = null;
    private boolean ready = false;

    public StandInBillingClient(PurchasesUpdatedListener purchasesListener) {
        this.purchasesListener = purchasesListener;
    }

    /** Lists sku in the store as a product of type (BillingClient.SkuType). */
    public void list(String sku, String type) {
        listed.put(sku, type);
    }

    /** The next flow pays for sku. */
    public void payNext(String sku) {
        paidSku = sku;
    }

    /** Records sku as bought, owned and not yet acknowledged. */
    public Purchase own(String sku) {
        Purchase purchase = purchase(sku, false);
        owned.add(purchase);
        return purchase;
    }

    private static Purchase purchase(String sku, boolean acknowledged) {
        String json = String.format("{\"orderId\":\"GPA.%1$s\",\"productId\":\"%1$s\",\"purchaseToken\":\"token.%1$s\","
                + "\"purchaseState\":0,\"acknowledged\":%2$b}", sku, acknowledged);
        try {
            return new Purchase(json, "signature." + sku);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static BillingResult result(int responseCode) {
        return BillingResult.newBuilder().setResponseCode(responseCode).build();
    }

    private List<Purchase> ownedOf(String type) {
        List<Purchase> purchases = new ArrayList<>();
        for (Purchase purchase : owned) {
            if (type.equals(listed.get(purchase.getSkus().get(0)))) {
                purchases.add(purchase);
            }
        }
        return purchases;
    }

    @Override
    public void startConnection(BillingClientStateListener listener) {
        ready = true;
        // Called before startConnection returns; the real client reports setup later,
        // asynchronously.
        listener.onBillingSetupFinished(result(BillingResponseCode.OK));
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
    public BillingResult isFeatureSupported(String feature) {
        // Every feature counts as supported here; the real client can answer
        // FEATURE_NOT_SUPPORTED.
        return result(BillingResponseCode.OK);
    }

    @Override
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> details = new ArrayList<>();
        try {
            for (String sku : params.getSkusList()) {
                if (params.getSkuType().equals(listed.get(sku))) {
                    details.add(new SkuDetails(String.format("{\"productId\":\"%s\",\"type\":\"%s\",\"price\":\"$0.99\","
                            + "\"price_amount_micros\":990000,\"price_currency_code\":\"USD\"}", sku, params.getSkuType())));
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        listener.onSkuDetailsResponse(result(BillingResponseCode.OK), details);
    }

    @Override
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        flows++;
        if (paidSku == null) {
            // This fires before launchBillingFlow returns; the real client reports only once the
            // user leaves the purchase screen.
            purchasesListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
        } else {
            Purchase purchase = own(paidSku);
            paidSku = null;
            purchasesListener.onPurchasesUpdated(result(BillingResponseCode.OK), Collections.singletonList(purchase));
        }
        return result(BillingResponseCode.OK);
    }

    @Override
    public Purchase.PurchasesResult queryPurchases(String type) {
        return new Purchase.PurchasesResult(result(BillingResponseCode.OK), ownedOf(type));
    }

    @Override
    public void queryPurchasesAsync(String type, PurchasesResponseListener listener) {
        listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), ownedOf(type));
    }

    @Override
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        String token = params.getPurchaseToken();
        acknowledged.add(token);
        for (int i = 0; i < owned.size(); i++) {
            if (owned.get(i).getPurchaseToken().equals(token)) {
                owned.set(i, purchase(owned.get(i).getSkus().get(0), true));
            }
        }
        listener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK));
    }

    /**
     * Its listener is never called in this stub, unlike the real client, which reports a consume
     * result.
     */
    @Override
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
    }

    @Override
    public void launchPriceChangeConfirmationFlow(Activity activity, PriceChangeFlowParams params,
            PriceChangeConfirmationListener listener) {
    }

    /**
     * The history listener is never called either.
     */
    @Override
    public void queryPurchaseHistoryAsync(String type, PurchaseHistoryResponseListener listener) {
    }
}
