// Stand-in for the DU ad SDK's DuNativeAd, under the one-letter member names the app calls:
// a(DuAdListener) sets the listener, d() loads, b() is whether an ad is loaded, a(View) and c()
// register and unregister the ad view, e() drops the loaded ad, a() destroys; f(), g(), h(), i(),
// j(), k(), l() are the title, body, icon URL, image URL, rating, call to action and rank score.
// d() reports, posted to the main looper, onAdLoaded (or onError when the placement id is not
// positive) to the listener set at that time. The loaded ad is made from the placement id, with
// the app's bundled asset app_add.png as its icon and image. A click on the registered view
// reports onClick. A destroyed ad reports nothing more.
package com.duapps.ad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class DuNativeAd {
    private static final String IMAGE_URL = "assets://app_add.png";

    private int placementId;
    private DuAdListener listener;
    private boolean loaded;
    private View registeredView;

    public DuNativeAd(Context context, int placementId, int count) {
        this.placementId = placementId;
    }

    public void a(DuAdListener listener) {
        this.listener = listener;
    }

    public void d() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (placementId <= 0) {
                    if (listener != null) {
                        listener.onError(DuNativeAd.this, new AdError("no placement id"));
                    }
                    return;
                }
                loaded = true;
                if (listener != null) {
                    listener.onAdLoaded(DuNativeAd.this);
                }
            }
        });
    }

    public boolean b() {
        return loaded;
    }

    public void a(View view) {
        c();
        registeredView = view;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(DuNativeAd.this);
                }
            }
        });
    }

    public void c() {
        if (registeredView != null) {
            registeredView.setOnClickListener(null);
            registeredView = null;
        }
    }

    public void e() {
        loaded = false;
    }

    public void a() {
        c();
        loaded = false;
        listener = null;
    }

    public String f() {
        return "Ad " + placementId;
    }

    public String g() {
        return "";
    }

    public String h() {
        return IMAGE_URL;
    }

    public String i() {
        return IMAGE_URL;
    }

    public float j() {
        return 5f;
    }

    public String k() {
        return "Install";
    }

    public long l() {
        return 0;
    }
}
