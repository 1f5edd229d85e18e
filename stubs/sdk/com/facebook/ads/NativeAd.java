// Stand-in for the Facebook Audience Network SDK's NativeAd: loadAd reports, posted to the main
// looper, onAdLoaded (or onError when no placement id is set) to the listener set at that time.
// The loaded ad is made from the placement id, with a plain picture of its own as its icon and
// cover image. A click on the view given to registerViewForInteraction reports
// onAdClicked. A destroyed ad reports nothing more.
package com.facebook.ads;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class NativeAd implements Ad {
    private Context context;
    private String placementId;
    private AdListener listener;
    private boolean loaded;
    private View registeredView;

    public NativeAd(Context context, String placementId) {
        this.context = context;
        this.placementId = placementId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(placementId)) {
                    if (listener != null) {
                        listener.onError(NativeAd.this, new AdError("no placement id"));
                    }
                    return;
                }
                loaded = true;
                if (listener != null) {
                    listener.onAdLoaded(NativeAd.this);
                }
            }
        });
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public void destroy() {
        unregisterView();
        loaded = false;
        listener = null;
    }

    public void registerViewForInteraction(View view) {
        unregisterView();
        registeredView = view;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAdClicked(NativeAd.this);
                }
            }
        });
    }

    public void unregisterView() {
        if (registeredView != null) {
            registeredView.setOnClickListener(null);
            registeredView = null;
        }
    }

    public String getAdTitle() {
        return "Ad " + placementId;
    }

    public String getAdBody() {
        return "";
    }

    public String getAdCallToAction() {
        return "Install";
    }

    /**
     * Always a rating of 5 here, while the real getAdStarRating can return null for an ad without
     * a rating.
     */
    public Rating getAdStarRating() {
        return new Rating(5);
    }

    public Image getAdIcon() {
        return new Image(imageUrl(context, "fb_ad_" + placementId + "_icon", Color.rgb(0x3B, 0x59, 0x98)));
    }

    public Image getAdCoverImage() {
        return new Image(imageUrl(context, "fb_ad_" + placementId + "_image", Color.rgb(0x43, 0xA0, 0x47)));
    }

    /**
     * Lacks the getScale of the real Rating.
     */
    public static class Rating {
        private double value;

        Rating(double value) {
            this.value = value;
        }

        public double getValue() {
            return value;
        }
    }

    /**
     * Lacks the getWidth and getHeight of the real Image.
     */
    public static class Image {
        private String url;

        Image(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }

    // The ad's pictures are drawn here and handed over as files, one per placement and kind, as
    // an ad network serves each ad its own image URLs.
    private static String imageUrl(Context context, String name, int color) {
        File file = new File(context.getCacheDir(), name + ".png");
        try {
            if (!file.exists()) {
                Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(color);
                FileOutputStream out = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();
            }
        } catch (IOException e) {
            return null;
        }
        return Uri.fromFile(file).toString();
    }
}
