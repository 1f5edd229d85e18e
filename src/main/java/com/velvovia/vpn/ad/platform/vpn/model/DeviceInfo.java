/*
 * Snapshot of device, app, network and account details, collected once at construction and read
 * through getters; the ad fetch sends it to the server. The constructor pulls from the telephony
 * service, Build constants, app utilities and the current VPN connection, all through the
 * application context. Only the MAC address getter queries the system again on each call.
 */
package com.velvovia.vpn.ad.platform.vpn.model;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import co.mellevel.lib.utils.VpnState;

import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.util.AppUtils;

public class DeviceInfo {
    private String deviceIdPrimary;
    private String deviceIdSecondary;
    private String subscriberId;
    private String osName;
    private String osVersion;
    private String appVersion;
    private String manufacturer;
    private String model;
    private String networkType;
    private String locale;
    private int versionCode;
    private String channel;
    private String accountId;
    private String country;

    public DeviceInfo() {
        TelephonyManager tm = getTelephonyManager();
        // Both device id fields receive the same getDeviceId value. These telephony calls need the
        // phone-state permission; where the platform enforces it, a missing grant throws
        // SecurityException, which propagates out of this constructor.
        deviceIdPrimary = tm.getDeviceId();
        deviceIdSecondary = tm.getDeviceId();
        subscriberId = tm.getSubscriberId();
        osName = "Android";
        osVersion = Build.VERSION.RELEASE;
        appVersion = AppUtils.getVersionName( AppContext.getInstance() );
        manufacturer = Build.MANUFACTURER;
        model = Build.MODEL;
        networkType = AppUtils.getNetworkType( AppContext.getInstance() );
        locale = AppUtils.getLocale();
        versionCode = AppUtils.getVersionCode( AppContext.getInstance() );
        channel = AppUtils.getMetaData( AppContext.getInstance(), "UMENG_CHANNEL" );
        // accountId stays null when there is no current connection; otherwise the connection id is
        // converted to a string.
        if ( VpnState.connection != null ) {
            accountId = VpnState.connection.id + "";
        }
        country = AppUtils.getCountry( AppContext.getInstance() );
    }

    private TelephonyManager getTelephonyManager() {
        return ( TelephonyManager ) AppContext.getInstance()
                .getSystemService( Context.TELEPHONY_SERVICE );
    }

    public String getDeviceIdPrimary() {
        return deviceIdPrimary;
    }

    public String getDeviceIdSecondary() {
        return deviceIdSecondary;
    }

    public String getSubscriberId() {
        return subscriberId;
    }

    public String getOsName() {
        return osName;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getNetworkType() {
        return networkType;
    }

    public String getModel() {
        return model;
    }

    public String getLocale() {
        return locale;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getChannel() {
        return channel;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getCountry() {
        return country;
    }

    public String getMacAddress() {
        WifiManager wm = ( WifiManager ) AppContext.getInstance().getApplicationContext().getSystemService( Context.WIFI_SERVICE );
        // Returns null when the Wi-Fi service reports no connection info; getConnectionInfo is
        // queried again for the address.
        return wm.getConnectionInfo() == null ? null : wm.getConnectionInfo().getMacAddress();
    }
}
