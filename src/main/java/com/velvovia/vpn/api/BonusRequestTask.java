/*
 * Requests a bonus from the server on a worker thread, adds any bonus bytes to a daily total kept
 * in the app preferences, refreshes the account, and then hands the result to the callback. The
 * callback runs on the thread that built the task. If VpnState.connection is null when the thread
 * runs, nothing is requested. If the server gives back no BonusInfo, the account is not refreshed
 * and the callback is never called, so callers hear only of a result.
 */
package com.velvovia.vpn.api;

import android.content.Context;
import android.os.Handler;

import co.mellevel.lib.utils.AccountUtils;
import co.mellevel.lib.utils.VpnState;

import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.config.BonusInfo;

import java.util.Map;

public class BonusRequestTask extends Thread {

    private Context context;
    private Handler handler;
    protected String action;
    protected Map<String, Object> params;
    private BonusRequestTask.RewardCallback callback;
    private int amount = -1;

    /**
     * new Handler() binds to the Looper of the constructing thread, so build the task on a thread
     * that has a Looper, such as the main thread; onReward is delivered there.
     */
    public BonusRequestTask(String action, Map<String, Object> params, BonusRequestTask.RewardCallback callback) {
        this.context = AppContext.getInstance();
        this.action = action;
        this.params = params;
        this.handler = new Handler();
        this.callback = callback;
    }

    /**
     * Same as the other constructor, but the given amount makes requestReward use
     * requestBonusAmount.
     */
    public BonusRequestTask(String action, Map<String, Object> params, BonusRequestTask.RewardCallback callback, int amount) {
        this.context = AppContext.getInstance();
        this.action = action;
        this.params = params;
        this.handler = new Handler();
        this.callback = callback;
        this.amount = amount;
    }

    public void run() {
        // Checked once at run time; a null connection ends the thread with no request and no
        // callback.
        if (VpnState.connection == null) {
            return;
        }
        this.requestReward();
    }


    /**
     * Returns true when the server gave back a BonusInfo; run ignores the result, but it is
     * protected so subclasses can use it.
     */
    protected boolean requestReward() {
        final BonusInfo info;
        // An amount of -1 means no amount was given and selects the plain bonus request.
        if (amount == -1) {
            info = ServerApi.requestBonus(action, this.context.getPackageName(), params);
        } else {
            info = ServerApi.requestBonusAmount(action, this.context.getPackageName(), params, amount);
        }
        if (info != null) {
            if (info.bonusBytes > 0) {
                // One reward at a time reads, adds and writes, so concurrent rewards all count.
                synchronized (BonusRequestTask.class) {
                    // Worked example: a stored 1,000,000 plus a bonus of 500,000 writes 1,500,000;
                    // nothing in this code resets the key.
                    long trafficEarnedToday = AppContext.getAppPrefs().getLong("traffic_earned_today", 0L);
                    AppContext.getAppPrefs().edit().putLong("traffic_earned_today", trafficEarnedToday + info.bonusBytes).apply();
                }
            }

            // The account refresh runs on this worker thread and finishes before the callback is
            // posted.
            AccountUtils.update(this.context, VpnState.connection);
            this.handler.post(new Runnable() {
                public void run() {
                    if (callback != null) {
                        callback.onReward(info);
                    }
                }
            });
            return true;
        }
        return false;
    }

    public interface RewardCallback {
        void onReward(BonusInfo info);
    }
}
