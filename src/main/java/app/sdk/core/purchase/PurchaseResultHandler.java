/*
 * Reports purchase outcomes to the page as s2c calls in the activity's WebView. A purchase that
 * isn't yet acknowledged is acknowledged before the page hears of it.
 */
package app.sdk.core.purchase;

import com.alibaba.fastjson.JSON;
import com.android.billingclient.api.Purchase;

import app.client.core.util.AppManager;
import app.googlepay.GooglePayManager;

/**
 * Hands the outcome of each purchase to the page.
 */
public class PurchaseResultHandler {
    public static PurchaseResultHandler instance = new PurchaseResultHandler();

    public void onPurchased(String data, String signature, Purchase purchase) {
        if (!purchase.isAcknowledged()) {
            GooglePayManager.getInstance().acknowledgePurchase(purchase.getPurchaseToken());
        }
        // JSON encoding turns data and signature into quoted JS string literals, with their inner
        // quotes escaped, inside the s2c.onPurchased call.
        AppManager.INSTANCE.runJs(null, "s2c.onPurchased(" + JSON.toJSONString(data) + "," + JSON.toJSONString(signature) + ")");
    }

    public void onPayFailed() {
        AppManager.INSTANCE.runJs(null, "s2c.onPayFailed()");
    }

    public void onPayError() {
        AppManager.INSTANCE.runJs(null, "s2c.onPayError()");
    }
}
