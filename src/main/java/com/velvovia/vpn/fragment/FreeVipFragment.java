/*
 * Shows a single native ad on the free-VIP page to non-VIP users, taken from the ad source that
 * AdSourceSelector picks. onStart hides the page for VIP users; otherwise it takes the current ad
 * platform, registers the load listener, shows a ready ad and reloads when the preferred ad is not
 * ready. onStop stops the platform and releases it. Every load, error or ready event ends in
 * refreshAdState on the UI thread, which either binds the ad or shows the refresh controls.
 * Clicking the ad shows a forwarding spinner, and five seconds later it may show an install tip
 * overlay.
 */
package com.velvovia.vpn.fragment;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.PopupMenu;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.mellevel.lib.utils.VpnState;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.velvovia.vpn.ad.AdPlatform;
import com.velvovia.vpn.ad.AdSourceSelector;
import com.velvovia.vpn.ad.InterstitialAdManager;
import com.velvovia.vpn.receiver.DuappsAdBroadcastReceiver;
import com.velvovia.vpn.util.AppUtils;
import com.velvovia.vpn.view.InstallAdTipView;

import free.indiavpn.unblock.proxy.R;

public class FreeVipFragment extends Fragment {

    /**
     * Stays null if building the menu throws, so the click listener checks it before showing the
     * menu.
     */
    private PopupMenu popupMenu;
    private View rootView;
    private View adLoadingText;
    private View loadingProgress;
    private View refreshIcon;
    private View refreshText;
    private View moreIcon;
    private View forwardingProgress;
    private ImageView largeAdIcon;
    private TextView largeAdTitle;
    private TextView largeAdDes;
    private ImageView largeAdImage;
    private ImageView smallAdIcon;
    private TextView smallAdTitle;
    private RatingBar smallAdRating;
    private TextView smallAdDes;
    private TextView installText;
    private RelativeLayout largeAdLayout;
    private RelativeLayout smallAdLayout;
    private ImageLoader imageLoader;
    private View adContainer;
    private View adLayout;

    /**
     * Non-null only between onStart and onStop, and only for non-VIP users.
     */
    private AdPlatform adManager;
    /**
     * Posted to the UI thread by each load, error and ready callback.
     */
    private Runnable updateAdRunnable = new Runnable() {
        @Override
        public void run() {
            refreshAdState();
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.layout_free_vip, null);
        this.rootView = rootView;
        imageLoader = ImageLoader.getInstance();
        adContainer = rootView.findViewById(R.id.ad_container);
        adLayout = rootView.findViewById(R.id.ad_layout);
        largeAdLayout = (RelativeLayout) rootView.findViewById(R.id.large_ad_layout);
        largeAdIcon = (ImageView) rootView.findViewById(R.id.large_ad_icon);
        largeAdTitle = (TextView) rootView.findViewById(R.id.large_ad_title);
        largeAdDes = (TextView) rootView.findViewById(R.id.big_ad_des);
        largeAdImage = (ImageView) rootView.findViewById(R.id.large_ad_image);

        smallAdLayout = (RelativeLayout) rootView.findViewById(R.id.small_ad_layout);
        smallAdIcon = (ImageView) rootView.findViewById(R.id.small_ad_icon);
        smallAdTitle = (TextView) rootView.findViewById(R.id.small_ad_title);
        smallAdRating = (RatingBar) rootView.findViewById(R.id.small_ad_rating);
        smallAdDes = (TextView) rootView.findViewById(R.id.small_ad_des);

        installText = (TextView) rootView.findViewById(R.id.textViewInstall);
        adLoadingText = rootView.findViewById(R.id.textViewAdLoading);
        loadingProgress = rootView.findViewById(R.id.progressLoading);
        refreshIcon = rootView.findViewById(R.id.imageViewRefresh);
        refreshText = rootView.findViewById(R.id.textViewRefresh);
        moreIcon = rootView.findViewById(R.id.imageViewMore);
        forwardingProgress = rootView.findViewById(R.id.progressForwarding);

        refreshIcon.setOnClickListener(clickListener);
        moreIcon.setOnClickListener(clickListener);
        // A failure while building the menu is caught and leaves popupMenu null, so the more icon
        // then does nothing.
        try {
            popupMenu = new PopupMenu(getActivity(), moreIcon, Gravity.END);
            popupMenu.inflate(R.menu.refresh_ad);
            popupMenu.setOnMenuItemClickListener(menuItemListener);
        } catch (Throwable ignore) {
            ignore.printStackTrace();
        }

        String text = getString(R.string.vip_get_2days_free_install);
        // Colours everything from the first space to the end. For "Install now" the index is 7, so
        // " now" turns yellow. If there is no space (-1) or the text starts with one (0), the
        // plain text from the layout is kept.
        int index = text.indexOf(" ");
        if (index > 0) {
            int color = getResources().getColor(R.color.color_vip_yellow);
            SpannableString span = new SpannableString(text);
            span.setSpan(new ForegroundColorSpan(color), index, text.length(),
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            installText.setText(span);
        }

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        if (VpnState.isVip()) {
            rootView.setVisibility(View.GONE);
        } else {
            rootView.setVisibility(View.VISIBLE);
            adManager = AdSourceSelector.getCurrentAdSource(getActivity());
            adManager.setListener(adLoadListener);
            refreshAdState();
            // Hides any forwarding spinner left over from an earlier ad click when the page comes
            // back.
            forwardingProgress.setVisibility(View.GONE);
            // refreshAdState has already shown a ready ad. A reload starts only when the ad is not
            // ready, which swaps the refresh controls it showed for the loading spinner.
            if (!AdSourceSelector.isPreferredReady(adManager)) {
                reloadAd();
            }
        }
    }

    private void showAd() {
        adContainer.setVisibility(View.VISIBLE);
        adManager.stop();
        bindAd();
    }

    private void hideAd() {
        adContainer.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (adManager != null) {
            adManager.stop();
            adManager.setListener(null);
            adManager = null;
        }
        // After the platform is released, the selector is asked for an ad source again.
        AdSourceSelector.getAdSource(getActivity());
    }

    private void bindAd() {
        installText.setVisibility(View.VISIBLE);
        adLoadingText.setVisibility(View.INVISIBLE);
        // An ad with no large image uses the small layout with icon, rating and body. Any other ad
        // uses the large layout with its image.
        if (TextUtils.isEmpty(adManager.getImageUrl())) {
            showSmallAd();
        } else {
            showLargeAd();
        }

        try {
            // The old click listener is cleared first. A platform that is not yet registered gets
            // the layout registered; otherwise taps go through adClickListener to performClick.
            adLayout.setOnClickListener(null);
            if (!adManager.isRegistered()) {
                adManager.registerView(adLayout);
            } else {
                adLayout.setOnClickListener(adClickListener);
            }

            adManager.setScene("vip_page");
            adManager.logShown();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showSmallAd() {
        imageLoader.displayImage(adManager.getIconUrl(), smallAdIcon);
        smallAdTitle.setText(adManager.getTitle());
        smallAdRating.setRating(adManager.getRating());
        smallAdDes.setText(adManager.getBody());

        smallAdLayout.setVisibility(View.VISIBLE);
        largeAdLayout.setVisibility(View.GONE);
    }

    private void showLargeAd() {
        imageLoader.displayImage(adManager.getIconUrl(), largeAdIcon);
        largeAdTitle.setText(adManager.getTitle());
        largeAdDes.setText(adManager.getBody());
        imageLoader.displayImage(adManager.getImageUrl(), largeAdImage);


        smallAdLayout.setVisibility(View.GONE);
        largeAdLayout.setVisibility(View.VISIBLE);
    }

    private void reloadAd() {
        refreshIcon.setVisibility(View.GONE);
        refreshText.setVisibility(View.GONE);
        loadingProgress.setVisibility(View.VISIBLE);
        // The reload is reset then load, and its result comes back through adLoadListener, which
        // calls refreshAdState.
        adManager.reset();
        adManager.load();
    }

    private void refreshAdState() {
        // The spinner is hidden on every call, so each load, error or ready event ends the loading
        // state.
        loadingProgress.setVisibility(View.GONE);
        if (AdSourceSelector.isPreferredReady(adManager)) {
            refreshIcon.setVisibility(View.GONE);
            refreshText.setVisibility(View.GONE);
            moreIcon.setVisibility(View.VISIBLE);
            showAd();
        } else {
            refreshIcon.setVisibility(View.VISIBLE);
            refreshText.setVisibility(View.VISIBLE);
            moreIcon.setVisibility(View.GONE);
            hideAd();
        }
    }

    private AdPlatform.NativeAdListener adLoadListener = new AdPlatform.NativeAdListener() {
        @Override
        public void onLoaded() {
            // Posting with runOnUiThread keeps the view updates on the UI thread, whatever thread
            // the platform calls from.
            getActivity().runOnUiThread(updateAdRunnable);
        }

        @Override
        public void onError() {
            getActivity().runOnUiThread(updateAdRunnable);
        }

        @Override
        public void onReady() {
            getActivity().runOnUiThread(updateAdRunnable);
        }

        @Override
        public void onClick() {
            try {
                adManager.stop();
                forwardingProgress.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Before handing over to the ad's target, this records the interstitial show time and
            // passes the scene with trial set to true to the broadcast receiver.
            InterstitialAdManager.recordShowTime();
            DuappsAdBroadcastReceiver.setSceneAndTrial(adManager.getScene(), true);
            installText.setVisibility(View.INVISIBLE);
            Handler handler = new Handler();
            // After 5 * 1000 = 5000 ms, checkStoreRunnable looks at which package is in the
            // foreground.
            handler.postDelayed(checkStoreRunnable, 5 * 1000);
        }
    };

    /**
     * Only attached when the platform was already registered; it forwards the tap to performClick.
     */
    View.OnClickListener adClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            adManager.performClick();
        }
    };

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.imageViewRefresh) {
                reloadAd();
            } else if (v.getId() == R.id.imageViewMore && popupMenu != null) {
                popupMenu.show();
            }
        }
    };

    private PopupMenu.OnMenuItemClickListener menuItemListener = new PopupMenu
            .OnMenuItemClickListener() {

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // Every menu item reloads the ad, so the item that was picked is never checked.
            reloadAd();

            return true;
        }
    };

    private Runnable checkStoreRunnable = new Runnable() {

        @Override
        public void run() {
            String packageName = AppUtils.getForegroundPackage();
            // Only the store package, compared without regard to case, brings up the tip. An empty
            // or null foreground package does nothing.
            if (!TextUtils.isEmpty(packageName) && packageName.equalsIgnoreCase("com.android.vending")) {
                showInstallTip();
            }
        }
    };

    private void showInstallTip() {
        Context context = getContext();
        // getContext() is null once the fragment is detached, so the tip is skipped then.
        if (context != null) {
            int permission = ContextCompat.checkSelfPermission(context, Manifest.permission.SYSTEM_ALERT_WINDOW);
            // The overlay tip appears only when the SYSTEM_ALERT_WINDOW permission check reports
            // it as granted. It is built on the application context so it does not depend on this
            // fragment.
            if (permission == PackageManager.PERMISSION_GRANTED) {
                InstallAdTipView.getInstance(context.getApplicationContext()).show();
            }
        }
    }
}
