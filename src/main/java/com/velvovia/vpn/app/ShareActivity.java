/*
 * Offers several ways to share the app and requests a share bonus once the user comes back from
 * sharing. Any share click sets shareClicked; onStop turns that into bonusPending, and the next
 * onStart sends one BonusRequestTask. The result comes back through bonusCallback, which applies
 * the reward and logs whether a bonus was granted. Buttons for Messenger, Facebook and WhatsApp
 * are hidden when their package is not installed, while Bluetooth, copy link and the system
 * chooser are always offered.
 */
package com.velvovia.vpn.app;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import co.mellevel.lib.analytics.Analytics;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.velvovia.vpn.config.BonusInfo;
import com.velvovia.vpn.ad.InterstitialAdManager;
import com.velvovia.vpn.api.BonusRequestTask;
import com.velvovia.vpn.util.AppUtils;

import free.indiavpn.unblock.proxy.R;

import java.io.File;

public class ShareActivity extends BaseActivity {

    /**
     * Set by any share click and cleared in onStop, so it marks a share that led the user away
     * from this screen.
     */
    private boolean shareClicked;
    /**
     * Set in onStop from shareClicked and consumed by the next onStart, which limits it to one
     * bonus request per share that left the screen.
     */
    private boolean bonusPending;

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            InterstitialAdManager.recordShowTime();

            // Set before the chosen action runs, so even actions that later do nothing, such as a
            // Facebook dialog that cannot show, still count toward a bonus once the activity
            // stops.
            shareClicked = true;

            switch (view.getId()) {
                case R.id.tv_messenger_share:
                    shareViaMessenger();
                    break;

                case R.id.tv_facebook_share:
                    shareViaFacebook();
                    break;

                case R.id.tv_whatsapp_share:
                    shareViaWhatsapp();
                    break;

                case R.id.tv_bluetooth_share:
                    shareViaBluetooth();
                    break;

                case R.id.tv_copy_link:
                    copyLink();
                    break;

                case R.id.tv_more_share:
                    shareViaChooser();
                    break;
            }
        }
    };

    private BonusRequestTask.RewardCallback bonusCallback = new BonusRequestTask.RewardCallback() {
        @Override
        public void onReward(BonusInfo bonus) {
            if (bonus != null) {
                AppUtils.handleReward(bonus);

                // Default event is got bonus
                String reason = "got_bonus";
                // The event is "bonus_out" only when both amounts are zero or less. For example,
                // bytes 0 and seconds 600 still log "got_bonus". A null bonus logs nothing.
                if (bonus.bonusBytes <= 0 && bonus.bonusSeconds <= 0) {
                    // No bonus left.
                    reason = "bonus_out";
                }

                Analytics.logEvent(ShareActivity.this, "stat_4_2_0_share", "action", reason);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);

        // An uninstalled target hides its button and never gets a listener, so it cannot be
        // clicked.
        if (!AppUtils.isAppInstalled(this, "com.facebook.orca")) {
            findViewById(R.id.tv_messenger_share).setVisibility(View.GONE);
        } else {
            findViewById(R.id.tv_messenger_share).setOnClickListener(clickListener);
        }

        if (!AppUtils.isAppInstalled(this, "com.facebook.katana")) {
            findViewById(R.id.tv_facebook_share).setVisibility(View.GONE);
        } else {
            findViewById(R.id.tv_facebook_share).setOnClickListener(clickListener);
        }

        if (!AppUtils.isAppInstalled(this, "com.whatsapp")) {
            findViewById(R.id.tv_whatsapp_share).setVisibility(View.GONE);
        } else {
            findViewById(R.id.tv_whatsapp_share).setOnClickListener(clickListener);
        }

        findViewById(R.id.tv_bluetooth_share).setOnClickListener(clickListener);
        findViewById(R.id.tv_copy_link).setOnClickListener(clickListener);
        findViewById(R.id.tv_more_share).setOnClickListener(clickListener);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The flag is cleared before the request starts, so another onStart does not send it
        // again.
        if (bonusPending) {
            bonusPending = false;
            Analytics.logEvent(this, "stat_4_2_0_share", "action", "request_bonus");
            new BonusRequestTask("share_app", null, bonusCallback).start();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // This runs when the share target covers the activity. A share that leaves this screen in
        // view, such as copy link with its toast, stays in shareClicked until the next stop.
        if (shareClicked) {
            shareClicked = false;
            bonusPending = true;
        }
    }

    private void shareViaMessenger() {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, AppUtils.getShareUrl(this));
        sharingIntent.setType("text/plain");
        sharingIntent.setPackage("com.facebook.orca");

        startActivity(sharingIntent);
        Analytics.logEvent(this, "stat_4_2_0_share", "action", "click_messenger");
    }

    private void shareViaFacebook() {
        ShareDialog shareDialog = new ShareDialog(this);
        ShareLinkContent shareContent = new ShareLinkContent.Builder()
                .setContentTitle(AppUtils.getAppName(this))
                .setContentUrl(Uri.parse(AppUtils.getShareUrl(this)))
                .build();
        // The analytics event is logged only when the Facebook dialog can show this link content.
        if (shareDialog.canShow(shareContent)) {
            shareDialog.show(shareContent);
            Analytics.logEvent(this, "stat_4_2_0_share", "action", "click_facebook");
        }
    }

    private void shareViaWhatsapp() {
        Intent shareIntent = AppUtils.getShareIntent(this);
        shareIntent.setPackage("com.whatsapp");

        startActivity(shareIntent);
        Analytics.logEvent(this, "stat_4_2_0_share", "action", "click_whatsapp");
    }

    private void shareViaPackage(String pkg, String event) {
        Uri apkUri = getApkUri();
        if (apkUri != null) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_STREAM, apkUri);
            intent.setPackage(pkg);

            startActivity(intent);
            Analytics.logEvent(this, "stat_4_2_0_share", "action", event);
        }
    }

    /**
     * Any throwable from building or starting the Bluetooth intent, such as no activity handling
     * it, is printed and swallowed, so the click ends silently.
     */
    private void shareViaBluetooth() {
        try {
            shareViaPackage("com.android.bluetooth", "click_bluetooth");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void copyLink() {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(getString(R.string.app_name), AppUtils.getShareUrl(this));
        clipboard.setPrimaryClip(clip);
        Toast.makeText(this, R.string.share_copy_link_toast, Toast.LENGTH_LONG).show();

        Analytics.logEvent(this, "stat_4_2_0_share", "action", "click_copy");
    }

    private void shareViaChooser() {
        startActivity(Intent.createChooser(
                AppUtils.getShareIntent(this),
                getString(R.string.settings_share)));
        Analytics.logEvent(this, "stat_4_2_0_share", "action", "click_more");
    }

    /**
     * Points to the installed APK through ApplicationInfo.sourceDir; returns null when the file
     * does not exist or the lookup throws.
     */
    private Uri getApkUri() {
        try {
            File apkFile = new File(getPackageManager().getApplicationInfo(getPackageName(), 0).sourceDir);
            if (apkFile.exists()) {
                return Uri.fromFile(apkFile);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

}
