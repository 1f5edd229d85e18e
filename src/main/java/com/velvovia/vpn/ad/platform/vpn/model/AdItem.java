/*
 * Serializable record of one ad: its text, image URLs, target package and date window, plus flags
 * that image callbacks set when the icon and banner finish loading.
 */
package com.velvovia.vpn.ad.platform.vpn.model;

import android.text.TextUtils;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AdItem implements Serializable {
    public int adId;
    public String title;
    public String description;
    public String buttonText;
    public String iconUrl;
    public String bannerUrl;
    public String backgroundUrl;
    public String packageName;
    public String actionUrl;
    public String clickUrl;
    public boolean iconLoaded;
    public boolean bannerLoaded;
    public String adSource;
    public String adType;
    public String startDate;
    public String endDate;

    public AdCachedFile cachedFile;

    public AdCachedFile getCachedFile() {
        return cachedFile;
    }

    // Expired when today lies outside [startDate, endDate] (end date inclusive)
    public boolean isExpired() {
        boolean isExpired = false;
        try {
            // An empty endDate means never expired, and any parse failure, including a null
            // startDate, is swallowed and also counts as not expired. Dates parse as local
            // midnight, and adding 86,400,000 ms to the end keeps the ad valid through the whole
            // end day.
            if ( !TextUtils.isEmpty( endDate ) ) {
                Date now = new Date();
                SimpleDateFormat formatter = new SimpleDateFormat( "yyyy-MM-dd", Locale.US );
                long start = formatter.parse( startDate ).getTime();
                long end = formatter.parse( endDate ).getTime() + 24 * 3600 * 1000;
                if ( now.getTime() > end
                        || now.getTime() < start ) {
                    isExpired = true;
                }
            }
        } catch ( Exception e ) {

        }
        return isExpired;
    }
}
