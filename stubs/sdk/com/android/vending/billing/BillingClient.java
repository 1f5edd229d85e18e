// Stand-in for Google Play in-app billing (the Play Store's billing service that the app asks to
// buy a product). It answers as a user who leaves the purchase screen without paying: every
// purchase ends with RESULT_USER_CANCELED. Only a test's own call to setNextPurchase makes the next
// purchase end paid; its purchase data is then built from the request (product, item type,
// payload), this app's package, the order id the test gave and a fresh purchase token, and it
// carries no signature, since no Google key signs it.
package com.android.vending.billing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingClient {
    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    private static String nextOrderId;

    private Context context;
    private Handler handler = new Handler(Looper.getMainLooper());

    public interface PurchaseListener {
        /**
         * purchaseData is the purchase's JSON and null unless response is RESULT_OK.
         */
        void onPurchaseFinished(int response, String itemType, String purchaseData, String signature);
    }

    public BillingClient(Context context) {
        this.context = context;
    }

    /**
     * Test hook: the next purchase is paid, under the given order id.
     */
    public static void setNextPurchase(String orderId) {
        nextOrderId = orderId;
    }

    /**
     * The result arrives on the main thread, as it does when the purchase screen closes.
     */
    public void launchPurchase(final String productId, final String itemType, final String developerPayload,
                               final PurchaseListener listener) {
        final String orderId = nextOrderId;
        nextOrderId = null;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (orderId == null) {
                    listener.onPurchaseFinished(RESULT_USER_CANCELED, itemType, null, null);
                    return;
                }
                try {
                    JSONObject data = new JSONObject();
                    data.put("orderId", orderId);
                    data.put("packageName", context.getPackageName());
                    data.put("productId", productId);
                    data.put("purchaseTime", System.currentTimeMillis());
                    data.put("purchaseState", 0);
                    data.put("developerPayload", developerPayload);
                    data.put("purchaseToken", UUID.randomUUID().toString());
                    listener.onPurchaseFinished(RESULT_OK, itemType, data.toString(), "");
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
    }
}
