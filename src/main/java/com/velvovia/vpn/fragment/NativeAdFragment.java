/*
 * Shows one native ad, or a banner in its place, and hides itself entirely for VIP users. onStart
 * takes a ready ad from AdCache and attaches the listener. onStop detaches, releases and drops
 * that ad, or asks AdCache to load ads when none was taken. updateAdView fills the title, body,
 * call to action, reward text and images when the ad is loaded; otherwise it builds an
 * AdmobBannerView once and shows the fragment only when the banner is ready. Both the ad's
 * onLoaded and the banner's load callback rerun it on the UI thread. A click stores the ad's rank
 * score when it is positive, and otherwise arms a store-watching timer for the next onStop.
 */
package com.velvovia.vpn.fragment;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.mellevel.lib.utils.VpnState;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.velvovia.vpn.ad.AdCache;
import com.velvovia.vpn.ad.AdPlatform;
import com.velvovia.vpn.ad.AdmobBannerView;
import com.velvovia.vpn.ad.InterstitialAdManager;
import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.util.AppUtils;
import com.velvovia.vpn.util.NotificationHelper;
import com.velvovia.vpn.receiver.AppInstallReceiver;
import com.velvovia.vpn.receiver.DuappsAdBroadcastReceiver;

import free.indiavpn.unblock.proxy.R;

public class NativeAdFragment extends Fragment {
    private LinearLayout adLayout;
    private ImageView adPicView;
    private ImageView adIconView;
    private TextView appNameView;
    private TextView appDescView;
    private TextView actionView;
    private TextView rewardView;
    private ImageLoader imageLoader;
    private ContentLoadingProgressBar progressBar;
    private View adPicLayout;
    private View adInfoLayout;
    private AdmobBannerView bannerView;
    private AdPlatform adController;
    /**
     * Scene label handed to the ad and to AppInstallReceiver. It stays "unknown" unless setSource
     * is called before the ad is shown.
     */
    private String source = "unknown";
    /**
     * Set by a click whose ad has no positive rank score and consumed by the next onStop. That
     * onStop starts one InstallCheckTimer and clears the flag, so later stops start none.
     */
    private boolean installCheckPending = false;
    private View installView;

    public void setSource(String source) {
        this.source = source;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_native_ad, null);
        imageLoader = ImageLoader.getInstance();
        adLayout = (LinearLayout) view.findViewById(R.id.layoutAd);
        adPicLayout = view.findViewById(R.id.layoutAdPic);
        adInfoLayout = view.findViewById(R.id.layoutAdInfo);
        installView = view.findViewById(R.id.layoutInstall);
        adPicView = (ImageView) view.findViewById(R.id.imageViewAdPic);
        adIconView = (ImageView) view.findViewById(R.id.imageViewAdIcon);
        appNameView = (TextView) view.findViewById(R.id.textViewAppName);
        appDescView = (TextView) view.findViewById(R.id.textViewAppDesc);
        actionView = (TextView) view.findViewById(R.id.textViewAction);
        rewardView = (TextView) view.findViewById(R.id.textViewReward);
        progressBar = (ContentLoadingProgressBar) view.findViewById(R.id.progressForwarding);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // May return null, and updateAdView then takes the banner path.
        adController = AdCache.getReadyAd();
        if (adController != null)
            adController.setListener(adListener);
        updateAdView();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The timer starts only once the fragment has stopped, so its countdown begins after the
        // screen is no longer visible.
        if (installCheckPending) {
            installCheckPending = false;
            new InstallCheckTimer().start();
        }

        // An ad taken in onStart lives for a single start/stop cycle: it is unregistered, detached
        // and released, and the next onStart fetches another. When no ad was taken, ad loading is
        // requested so that a later start may find one.
        if (adController != null) {
            adController.unregisterView();
            adController.setListener(null);
            adController.release();
            adController = null;
        } else {
            AdCache.loadAds();
        }
    }

    /**
     * This helper and the next two act on the root view and do nothing before onCreateView or
     * after the view is destroyed. getViewVisibility reports GONE in that case.
     */
    public void setViewBackgroundResource(int resource) {
        if (getView() != null)
            getView().setBackgroundResource(resource);
    }

    public void setViewVisibility(int visibility) {
        if (getView() != null)
            getView().setVisibility(visibility);
    }

    public int getViewVisibility() {
        return getView() != null ? getView().getVisibility() : View.GONE;
    }

    /**
     * Reached only from updateAdView while bannerView is null, so one banner is built per fragment
     * instance. The load callback goes through runOnUiThread so views are touched on the UI
     * thread, and it is skipped once the fragment is detached.
     */
    private void initAdView() {
        bannerView = new AdmobBannerView(getActivity());
        bannerView.setAdLoadedListener(new AdmobBannerView.AdLoadedListener() {
            @Override
            public void onBannerAdLoaded() {
                if (getActivity() != null)
                    getActivity().runOnUiThread(updateUiRunnable);
            }
        });

        adLayout.addView(bannerView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Padding is cleared so the banner fills the layout up to its edges.
        adLayout.setPadding(0, 0, 0, 0);
    }

    /**
     * For a non-VIP user only a VISIBLE or INVISIBLE root is refreshed. A host that calls
     * setViewVisibility(View.GONE) therefore keeps the ad hidden until it sets another state. VIP
     * users always get GONE.
     */
    private void updateAdView() {
        if (VpnState.isVip()) {
            setViewVisibility(View.GONE);
        } else if (getViewVisibility() != View.GONE) {
            if (adController != null && adController.isLoaded()) {
                adPicLayout.setVisibility(View.VISIBLE);
                adInfoLayout.setVisibility(View.VISIBLE);
                if (bannerView != null)
                    bannerView.setVisibility(View.GONE);

                setViewVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                installView.setVisibility(View.VISIBLE);
                appNameView.setText(adController.getTitle());
                appDescView.setText(adController.getBody());
                actionView.setText(adController.getCallToAction());
                // The reward line formats getRank() into the quest_add_traffic string.
                rewardView.setText(getString(R.string.quest_add_traffic, adController.getRank()));
                // Both the icon and the main image fall back in the same order: a bitmap from the
                // ad, then its URL loaded through ImageLoader, then a bundled drawable when the
                // URL is null or empty.
                if (adController.getIcon() != null) {
                    adIconView.setImageBitmap(adController.getIcon());
                } else {
                    if (TextUtils.isEmpty(adController.getIconUrl())) {
                        adIconView.setImageResource(R.drawable.ad_load_icon);
                    } else {
                        imageLoader.displayImage(adController.getIconUrl(), adIconView);
                    }
                }

                if (adController.getImage() != null) {
                    adPicView.setImageBitmap(adController.getImage());
                } else {
                    if (TextUtils.isEmpty(adController.getImageUrl())) {
                        adPicView.setImageResource(R.drawable.native_ad_default_image);
                    } else {
                        imageLoader.displayImage(adController.getImageUrl(), adPicView);
                    }
                }

                // If registering or setting the listener throws, the exception is printed and
                // setScene and logShown are skipped for this pass.
                try {
                    // Either the ad handles clicks on the registered view, or the layout forwards them
                    if (!adController.isInterstitial()) {
                        adLayout.setOnClickListener(null);
                        adController.registerView(adLayout);
                    } else {
                        adLayout.setOnClickListener(clickListener);
                    }

                    adController.setScene(source);
                    adController.logShown();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                adPicLayout.setVisibility(View.GONE);
                adInfoLayout.setVisibility(View.GONE);
                if (bannerView == null) {
                    initAdView();
                }

                // With no loaded ad the root is INVISIBLE, so it keeps its space, until the banner
                // is ready. The banner's load callback then reruns this method to show it.
                if (bannerView.isReady()) {
                    setViewVisibility(View.VISIBLE);
                } else {
                    setViewVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Attached only for interstitial-type ads. It forwards a tap anywhere on the ad layout to
     * performClick().
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            adController.performClick();
        }
    };

    /**
     * Runs on the ad listener's onClick. It unregisters the view, swaps the install row for the
     * progress bar, then branches on getRankScore(). For example, 12 is saved to ad preferences
     * and the scene is passed to setSceneAndTrial with false, while 0 or below sets
     * installCheckPending. An exception is printed and skips the remaining steps, including
     * recordShowTime.
     */
    private void handleAdClick() {
        try {
            adController.unregisterView();
            installView.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            int installId = adController.getRankScore();
            if (installId > 0) {
                AppContext.getAdPrefs().edit()
                        .putInt("baidu_ad_recognized_id1", installId)
                        .apply();

                DuappsAdBroadcastReceiver.setSceneAndTrial(adController.getScene(), false);
            } else {
                installCheckPending = true;
            }

            InterstitialAdManager.recordShowTime();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A single instance that both load callbacks post to the UI thread.
     */
    private Runnable updateUiRunnable = new Runnable() {
        @Override
        public void run() {
            updateAdView();
        }
    };

    /**
     * Only onClick and onLoaded react; onError and onReady leave the view as it is.
     */
    private AdPlatform.NativeAdListener adListener = new AdPlatform.NativeAdListener() {
        @Override
        public void onClick() {
            handleAdClick();
        }

        @Override
        public void onError() {

        }

        @Override
        public void onReady() {

        }

        @Override
        public void onLoaded() {
            getActivity().runOnUiThread(updateUiRunnable);
        }
    };

    /**
     * Watches for the market app after a click that had no positive rank score. The first tick on
     * which AppUtils.isMarketInForeground() is true passes the scene to AppInstallReceiver;
     * installDetected keeps that to once per timer. If no tick sees it, onFinish calls
     * showAdBonusToast(50).
     */
    private class InstallCheckTimer extends CountDownTimer {
        private boolean installDetected = false;

        public InstallCheckTimer() {
            // Ticks once a second for AdCache.appStoreCheckSeconds; for example a value of 30 gives 30
            // checks over 30 000 ms.
            super(AdCache.appStoreCheckSeconds * 1000, 1000);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            if (AppUtils.isMarketInForeground() && !installDetected) {
                installDetected = true;
                AppInstallReceiver.setScene(source);
            }
        }

        @Override
        public void onFinish() {
            if (!installDetected) {
                NotificationHelper.showAdBonusToast(50);
            }
        }
    }
}
