// Stand-in for the DU lock screen SDK's ChargingManager: one instance for the application that
// keeps the keys it was initialised with, whether the charging screen is switched on and the
// settings page the app registered. No charging screen is ever shown.
package com.dianxinos.lockscreen;

import android.content.Context;

public class ChargingManager {
    private static ChargingManager instance;

    private Context context;
    private String keys;
    private boolean open;
    private LockScreenSettingPager settingPager;

    private ChargingManager(Context context) {
        this.context = context;
    }

    public static synchronized ChargingManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new ChargingManager(app);
        }
        return instance;
    }

    public void init(String keys) {
        this.keys = keys;
    }

    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    public void setSettingPager(LockScreenSettingPager settingPager) {
        this.settingPager = settingPager;
    }
}
