/*
 * Post-connection screen for the node selected in PromoManager. It shows the node's country flag,
 * then after a short delay reveals an extras area holding a rating prompt, a like prompt or a
 * native ad. The connected header first fills the screen with scrolling disabled. The reveal turns
 * scrolling on and animates the header down to 160 dp. The screen closes itself when no node is
 * selected, when the like prompt is tapped, and whenever it stops.
 */
package com.velvovia.vpn.app;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.AppBarLayout;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import co.mellevel.lib.analytics.Analytics;
import co.mellevel.lib.server.ServerInfo;
import co.mellevel.lib.utils.AccountUtils;
import co.mellevel.lib.utils.VpnState;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.velvovia.vpn.ad.AdCache;
import com.velvovia.vpn.config.PromoManager;
import com.velvovia.vpn.fragment.NativeAdFragment;
import com.velvovia.vpn.util.AppUtils;

import free.indiavpn.unblock.proxy.R;

public class ConnectedActivity extends BaseActivity {
    private View layoutConnected;
    private View layoutExtras;

    /**
     * Posted from onStart through a Handler created there, so the view work runs on the main
     * thread.
     */
    private Runnable showExtrasRunnable = new Runnable() {
        @Override
        public void run() {
            showConnectedContent();
        }
    };

    private View.OnClickListener likeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // Opens a store page, records the tap so the like prompt is hidden for a user who
                // tapped it, logs the click and closes.
                case R.id.textViewLike:
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=in.free.turbovpn.unlimited"));
                    startActivity(intent);

                    // apply writes asynchronously; showConnectedContent reads this flag.
                    AppContext.getAppPrefs().edit().putBoolean("like_facebook", true).apply();
                    Analytics.logEvent(ConnectedActivity.this, "stat_4_7_0_connected_click_join", "action", "click");
                    finish();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connected);
        ServerInfo server = PromoManager.selectedNode;
        // Finishing inside onCreate skips onStart, which would otherwise read the still-null
        // layoutExtras.
        if (server == null) {
            finish();
            return;
        }

        findViewById(R.id.textViewLike).setOnClickListener(likeClickListener);
        ImageLoader.getInstance().displayImage(AccountUtils.getIconUrl(server.country), (ImageView) findViewById(R.id.imageViewFlag));
        // The ad fragment comes from the layout and is given the source "connected".
        NativeAdFragment fragment = (NativeAdFragment) getSupportFragmentManager().findFragmentById(R.id.connected_ad_fragment);
        if (fragment != null) {
            fragment.setSource("connected");
        }
        layoutConnected = findViewById(R.id.layoutConnected);
        layoutExtras = findViewById(R.id.layoutExtras);
        // Puts the screen in the full-height, non-scrolling state that showConnectedContent later
        // undoes.
        adjustLayoutHeight();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // isShown is false while layoutExtras is GONE, so the reveal is scheduled on each start
        // until the extras are visible. The 500 ms delay keeps the full-height header alone on
        // screen at first.
        if (!layoutExtras.isShown()) {
            new Handler().postDelayed(showExtrasRunnable, 500);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Any stop, such as pressing Home, ends the activity, so returning never finds this screen
        // again.
        finish();
    }

    private void adjustLayoutHeight() {
        ViewGroup.LayoutParams params = layoutConnected.getLayoutParams();
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutConnected.setLayoutParams(params);

        ViewGroup.LayoutParams contentParams = findViewById(R.id.layoutConnectedContent).getLayoutParams();
        // Scroll flags exist only on AppBarLayout params, and setting them to 0 keeps the content
        // from scrolling away.
        if (contentParams instanceof AppBarLayout.LayoutParams) {
            ((AppBarLayout.LayoutParams) contentParams).setScrollFlags(0);
            findViewById(R.id.layoutConnectedContent).setLayoutParams(contentParams);
        }

        layoutExtras.setVisibility(View.GONE);
    }

    /**
     * Priority order: the rating prompt if it is due; otherwise the like prompt for a VIP user,
     * unless the user has already tapped it; otherwise an ad if one is cached or the user has
     * liked, else the like prompt.
     */
    private void showConnectedContent() {
        // Made visible before the branches, since isShown on the like row below also depends on
        // its ancestors being visible.
        layoutExtras.setVisibility(View.VISIBLE);
        boolean liked = AppContext.getAppPrefs().getBoolean("like_facebook", false);
        if (AppUtils.shouldShowRating(this)) {
            findViewById(R.id.rating_fragment_container).setVisibility(View.VISIBLE);
            findViewById(R.id.layoutLike).setVisibility(View.GONE);
            findViewById(R.id.ad_fragment_container).setVisibility(View.GONE);
        } else if (VpnState.isVip()) {
            findViewById(R.id.layoutLike).setVisibility(liked ? View.GONE : View.VISIBLE);
            findViewById(R.id.rating_fragment_container).setVisibility(View.GONE);
            findViewById(R.id.ad_fragment_container).setVisibility(View.GONE);
        } else {
            if (AdCache.getReadyAd() != null || liked) {
                findViewById(R.id.ad_fragment_container).setVisibility(View.VISIBLE);
                findViewById(R.id.layoutLike).setVisibility(View.GONE);
                findViewById(R.id.rating_fragment_container).setVisibility(View.GONE);
            } else {
                findViewById(R.id.layoutLike).setVisibility(View.VISIBLE);
                findViewById(R.id.rating_fragment_container).setVisibility(View.GONE);
                findViewById(R.id.ad_fragment_container).setVisibility(View.GONE);
            }
        }

        // The show event is logged only when the like row actually ended up on screen.
        if (findViewById(R.id.layoutLike).isShown()) {
            Analytics.logEvent(ConnectedActivity.this, "stat_4_7_0_connected_show_join", "action", "show");
        }

        ViewGroup.LayoutParams params = findViewById(R.id.layoutConnectedContent).getLayoutParams();
        if (params instanceof AppBarLayout.LayoutParams) {
            ((AppBarLayout.LayoutParams) params).setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);
            findViewById(R.id.layoutConnectedContent).setLayoutParams(params);
        }

        // Animates from the header's current measured height to AppUtils.dpToPx(160), decelerating
        // over one second and resetting the height on each frame.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(layoutConnected.getHeight(), AppUtils.dpToPx(160));
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                ViewGroup.LayoutParams params = layoutConnected.getLayoutParams();
                params.height = (int) animation.getAnimatedValue();
                layoutConnected.setLayoutParams(params);
            }
        });
        valueAnimator.setInterpolator(new DecelerateInterpolator());
        valueAnimator.setDuration(1000);
        valueAnimator.start();
    }
}
