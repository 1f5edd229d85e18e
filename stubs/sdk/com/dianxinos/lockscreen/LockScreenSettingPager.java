// Stand-in for the DU lock screen SDK's LockScreenSettingPager: the settings page that the app
// hands to ChargingManager, made by the app's getView.
package com.dianxinos.lockscreen;

import android.content.Context;
import android.view.View;

public abstract class LockScreenSettingPager {

    public LockScreenSettingPager(Context context) {
    }

    public abstract View getView();
}
