package com.velvovia.vpn.app;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import co.mellevel.lib.utils.VpnState;

import com.android.vending.billing.BillingClient;
import com.velvovia.store.google.billing.util.Purchase;
import com.velvovia.vpn.api.ServerApi;
import com.velvovia.vpn.util.ToastUtils;

import free.indiavpn.unblock.proxy.R;

import org.json.JSONException;

/**
 * VIP page: the products on sale through Google Play, and FreeVipFragment's free VIP for
 * installing an advertised app. A paid purchase is handed to the server, which grants the VIP
 * time.
 */
public class VipActivity extends BaseActivity {
    private BillingClient billingClient;
    private TextView statusText;

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.buttonVipMonth1:
                    // The product id strings go to billing as they are. The two month items are
                    // one-time purchases; vpn_sub_1 is a subscription.
                    billingClient.launchPurchase("vpn_month_1", BillingClient.ITEM_TYPE_INAPP, "", purchaseListener);
                    break;
                case R.id.buttonVipMonth6:
                    billingClient.launchPurchase("vpn_month_6", BillingClient.ITEM_TYPE_INAPP, "", purchaseListener);
                    break;
                case R.id.buttonVipSub1:
                    billingClient.launchPurchase("vpn_sub_1", BillingClient.ITEM_TYPE_SUBS, "", purchaseListener);
                    break;
                default:
                    break;
            }
        }
    };

    private BillingClient.PurchaseListener purchaseListener = new BillingClient.PurchaseListener() {
        @Override
        public void onPurchaseFinished(int response, String itemType, String purchaseData, String signature) {
            // Any response other than RESULT_OK, not only a user cancel, shows the cancelled toast
            // and submits nothing.
            if (response != BillingClient.RESULT_OK) {
                ToastUtils.showToast(VipActivity.this, R.string.vip_purchase_cancelled);
                return;
            }
            try {
                // Purchase parses purchaseData as JSON. If that fails, the error is only logged:
                // no task runs and no toast is shown.
                new SubmitPurchaseTask().execute(new Purchase(itemType, purchaseData, signature));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vip);
        // Created before the buttons get their listener, because every click uses it.
        billingClient = new BillingClient(this);
        statusText = (TextView) findViewById(R.id.textViewVipStatus);
        findViewById(R.id.buttonVipMonth1).setOnClickListener(clickListener);
        findViewById(R.id.buttonVipMonth6).setOnClickListener(clickListener);
        findViewById(R.id.buttonVipSub1).setOnClickListener(clickListener);
    }

    /**
     * Free VIP may have been granted while another screen was in front.
     */
    @Override
    protected void onResume() {
        super.onResume();
        updateStatus();
    }

    private void updateStatus() {
        // Reads VpnState on each call, so the text reflects any VIP granted since the last call.
        statusText.setText(VpnState.isVip() ? R.string.vip_status_vip : R.string.vip_status_free);
    }

    /**
     * submitPurchase blocks on the network, so it runs off the main thread.
     */
    private class SubmitPurchaseTask extends AsyncTask<Purchase, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Purchase... purchases) {
            // Only the first purchase is sent; execute is always given exactly one.
            return ServerApi.submitPurchase(purchases[0]);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            ToastUtils.showToast(VipActivity.this, success ? R.string.vip_purchase_done : R.string.vip_purchase_failed);
            // The status is refreshed after both success and failure.
            updateStatus();
        }
    }
}
