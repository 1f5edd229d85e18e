/*
 * Follows a one-month purchase on VipActivity twice: first with no payment reported, then after
 * BillingClient.setNextPurchase has queued one. account() finds the account in ApiStandIn's state
 * by the uid in VpnState.connection and returns it as JSON text. Comparing that text before and
 * after the first attempt shows the server account did not change.
 */
package com.velvovia.vpn.app;

import android.widget.TextView;

import co.mellevel.lib.utils.VpnState;

import com.android.vending.billing.BillingClient;
import com.velvovia.vpn.testing.FreshApp;
import com.velvovia.vpn.testing.Host;

import free.indiavpn.unblock.proxy.R;

import java.util.UUID;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;

import standin.ApiStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class VipActivityTest {

    @Test
    public void buyEndsUnpaidAndGrantsNothingUnlessPlayReportsAPayment() throws Exception {
        AppContext app = FreshApp.start();
        assertTrue(FreshApp.activated());
        String account = account();
        VipActivity activity = Robolectric.buildActivity(VipActivity.class).setup().get();
        TextView status = (TextView) activity.findViewById(R.id.textViewVipStatus);
        // A newly activated user starts as free.
        assertEquals(app.getString(R.string.vip_status_free), status.getText().toString());

        activity.findViewById(R.id.buttonVipMonth1).performClick();
        // Gives the purchase flow time to end and show its toast.
        Host.idle(1000);
        assertEquals(app.getString(R.string.vip_purchase_cancelled), ShadowToast.getTextOfLatestToast());
        assertFalse(VpnState.isVip());
        // The whole account object, as text, must be the same as before the attempt.
        assertEquals(account, account());

        // Only a test's own call makes the billing stand-in report a payment; the server then
        // grants the month.
        BillingClient.setNextPurchase("order-" + UUID.randomUUID());
        activity.findViewById(R.id.buttonVipMonth1).performClick();
        assertTrue(Host.runUntil(() -> app.getString(R.string.vip_purchase_done).equals(ShadowToast.getTextOfLatestToast()), 10000));
        // Whole days left, truncated by long division. A month granted just now gives 29 or 30
        // depending on month length and elapsed time: for example, 30 days less a few seconds
        // divides down to 29.
        long days = (VpnState.connection.vipExpireTime - System.currentTimeMillis()) / (24 * 3600 * 1000L);
        assertTrue(days == 29 || days == 30);
        assertEquals(app.getString(R.string.vip_status_vip), status.getText().toString());
    }

    /**
     * Throws AssertionError when no account has the current uid.
     */
    private static String account() throws Exception {
        JSONArray accounts = ApiStandIn.state().getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            if (accounts.getJSONObject(i).getString("uid").equals(VpnState.connection.uid)) {
                return accounts.getJSONObject(i).toString();
            }
        }
        throw new AssertionError("no account " + VpnState.connection.uid);
    }
}
