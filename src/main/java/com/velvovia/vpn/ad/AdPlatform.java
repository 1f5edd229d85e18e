/*
 * Common base for native ad platforms. Subclasses wrap an SDK ad and supply its load state, text
 * fields, image URLs and a rank score. The base class fetches the icon and cover image through
 * Universal Image Loader and reports progress to a single NativeAdListener. An ad counts as ready
 * only once it is loaded and every non-empty image URL has its bitmap, so onReady fires from
 * whichever image callback completes that set. Shown and click events go to Analytics with the
 * platform name and the current scene.
 */
package com.velvovia.vpn.ad;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import co.mellevel.lib.analytics.Analytics;
import com.velvovia.vpn.app.AppContext;

import java.util.HashMap;
import java.util.Map;

public abstract class AdPlatform {
    protected Bitmap icon;
    protected Bitmap image;
    protected NativeAdListener listener;
    /**
     * When true, load, click and image events are written to the log under the "EVENT" tag.
     */
    protected boolean debug = false;
    /**
     * Sent with every logEvent call. The default "unset" is logged until a caller sets a scene,
     * while a null or empty scene is left out of the params.
     */
    protected String scene = "unset";
    protected boolean registered;

    public Bitmap getIcon() {
        return icon;
    }

    public Bitmap getImage() {
        return image;
    }

    public String getScene() {
        return scene;
    }

    public void setScene(String scene) {
        this.scene = scene;
    }

    public abstract void load();

    public abstract boolean isLoaded();

    public boolean isReady() {
        // A null or empty URL counts as satisfied, e.g. an ad with an icon URL but no image URL is
        // ready as soon as its icon bitmap arrives.
        return isLoaded() && (TextUtils.isEmpty(getIconUrl()) || icon != null) && (TextUtils.isEmpty(getImageUrl()) || image != null);
    }

    /**
     * Both downloads start independently. Each completion stores its bitmap and calls onReady only
     * if the other image is also in place. A failed download leaves its bitmap null, so isReady
     * stays false, and an ad with no image URLs never gets onReady from here.
     */
    public void loadImages() {
        final String iconUrl = getIconUrl();
        if (!TextUtils.isEmpty(iconUrl)) {
            ImageLoader.getInstance().loadImage(iconUrl, new ImageLoadListener() {

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    icon = loadedImage;
                    if (debug) {
                        Log.w("EVENT", AdPlatform.this + " loaded icon:" + imageUri);
                    }
                    if (isReady() && listener != null) {
                        listener.onReady();
                    }
                }
            });
        }

        final String imageUrl = getImageUrl();
        if (!TextUtils.isEmpty(imageUrl)) {
            ImageLoader.getInstance().loadImage(imageUrl, new ImageLoadListener() {

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    image = loadedImage;
                    if (debug) {
                        Log.w("EVENT", AdPlatform.this + " loaded image:" + imageUri);
                    }
                    if (isReady() && listener != null) {
                        listener.onReady();
                    }
                }
            });
        }
    }

    public abstract void registerView(View view);

    public abstract void unregisterView();

    public abstract void release();

    public abstract String getPlatform();

    public abstract String getTitle();

    public abstract String getBody();

    public abstract float getRating();

    public abstract String getIconUrl();

    public abstract String getImageUrl();

    public abstract String getCallToAction();

    public abstract void reload();

    public abstract void reset();

    public abstract int getRankScore();

    public int getRank() {
        return rankOf(getRankScore());
    }

    /**
     * Sorts a score into one of three buckets, e.g. -2 gives 50, 80 gives 100 and 101 gives 150.
     */
    public static int rankOf(int score) {
        if (score <= 50) {
            return 50;
        } else if (score <= 100) {
            return 100;
        } else {
            return 150;
        }
    }

    public void setListener(NativeAdListener listener) {
        this.listener = listener;
    }

    public void logEvent(String event) {
        // e.g. {platform=facebook, scene=unset} for a Facebook ad whose scene was never set.
        Map<String, String> params = new HashMap<>();
        params.put("platform", getPlatform());
        if (!TextUtils.isEmpty(getScene())) {
            params.put("scene", getScene());
        }
        Analytics.logEvent(AppContext.getInstance(), event, params);
    }

    public void logShown() {
        logEvent("stat_3_4_0_native_ad_shown");
    }

    public void logClicked() {
        logEvent("stat_3_4_0_native_ad_clicked");
    }

    public boolean isInterstitial() {
        return false;
    }

    // Set once the view is registered with the SDK, which from then on reports its clicks.
    public boolean isRegistered() {
        return registered;
    }

    /**
     * A click that the layout forwards instead of the SDK, reported as the SDK reports one.
     */
    public void performClick() {
        // The listener is told before the click event is logged, the same order the subclasses'
        // SDK click callbacks use.
        if (listener != null) {
            listener.onClick();
        }
        logClicked();
    }

    /**
     * The SDKs load one ad per request, so once it is shown there is no loading left to stop.
     */
    public void stop() {
    }

    /**
     * onLoaded comes from the SDK load callback, before any image exists. onReady follows once
     * isReady holds after an image download.
     */
    public interface NativeAdListener {
        void onLoaded();

        void onReady();

        void onError();

        void onClick();
    }

    /**
     * Empty adapter, so the callbacks in loadImages override only onLoadingComplete. As an inner
     * class it reaches the enclosing ad's icon, image and listener.
     */
    public abstract class ImageLoadListener implements ImageLoadingListener {
        @Override
        public void onLoadingStarted(String imageUri, View view) {

        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {

        }
    }

}
