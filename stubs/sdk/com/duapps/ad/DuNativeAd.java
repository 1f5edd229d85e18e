// Stand-in for the DU ad SDK's DuNativeAd, under the one-letter member names the app calls:
// a(DuAdListener) sets the listener, d() loads, b() is whether an ad is loaded, a(View) and c()
// register and unregister the ad view, e() drops the loaded ad, a() destroys; f(), g(), h(), i(),
// j(), k(), l() are the title, body, icon URL, image URL, rating, call to action and rank score.
// d() reports, posted to the main looper, onAdLoaded (or onError when the placement id is not
// positive) to the listener set at that time. The loaded ad is made from the placement id, with
// a plain picture of its own as its icon and image. A click on the registered view
// reports onClick. A destroyed ad reports nothing more.
package com.duapps.ad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class DuNativeAd {
    private Context context;
    private int placementId;
    private DuAdListener listener;
    private boolean loaded;
    private View registeredView;

    public DuNativeAd(Context context, int placementId, int count) {
        this.context = context;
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
        return imageUrl(context, "du_ad_" + placementId + "_icon", Color.rgb(0x1E, 0x88, 0xE5));
    }

    public String i() {
        return imageUrl(context, "du_ad_" + placementId + "_image", Color.rgb(0xFB, 0x8C, 0x00));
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
