package com.velvovia.vpn.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.velvovia.vpn.ad.HouseAdManager;
import com.velvovia.vpn.util.AppUtils;

import free.indiavpn.unblock.proxy.R;

/**
 * Full-screen house ad for the app named by the "package" extra; it finishes at once when no house,
 * start or error ad is for that package. The button opens the download URL, or the store page
 * when the ad has none.
 */
public class HouseAdActivity extends BaseActivity {
    private HouseAdManager.HouseAd houseAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing "package" extra matches no ad, so the activity finishes without showing
        // anything.
        houseAd = findAd(getIntent().getStringExtra("package"));
        if (houseAd == null) {
            finish();
            return;
        }
        // The scene goes onto the ad object the manager returned, before reportShown and
        // reportClick run on that same object.
        houseAd.scene = getIntent().getStringExtra("scene");
        setContentView(R.layout.activity_house_ad);

        ImageLoader imageLoader = ImageLoader.getInstance();
        imageLoader.displayImage(houseAd.iconUrl, (ImageView) findViewById(R.id.imageViewIcon));
        imageLoader.displayImage(houseAd.picUrl, (ImageView) findViewById(R.id.imageViewPic));
        ((TextView) findViewById(R.id.textViewName)).setText(houseAd.adName);
        ((TextView) findViewById(R.id.textViewText)).setText(houseAd.adText);
        Button button = (Button) findViewById(R.id.buttonAction);
        button.setText(houseAd.btnText);
        button.setOnClickListener(clickListener);
        houseAd.reportShown();
    }

    /**
     * Checks the house, start and error ads in that order, and returns the first whose package
     * matches. A slot the manager leaves null is skipped.
     */
    private HouseAdManager.HouseAd findAd(String pkg) {
        HouseAdManager.HouseAd[] ads = {HouseAdManager.getHouseAd(), HouseAdManager.getStartAd(), HouseAdManager.getErrorAd()};
        for (HouseAdManager.HouseAd ad : ads) {
            if (ad != null && ad.packageName.equals(pkg)) {
                return ad;
            }
        }
        return null;
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The click is recorded first, so AppInstallReceiver credits the install that follows.
            houseAd.reportClick();
            if (TextUtils.isEmpty(houseAd.downloadUrl)) {
                AppUtils.openMarket(HouseAdActivity.this, houseAd.packageName);
            } else {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(houseAd.downloadUrl)));
            }
            // Finishes on both paths, so back from the store or browser does not come back to the
            // ad.
            finish();
        }
    };
}
