/*
 * Collects a one-to-five star rating through five tappable star icons. Choosing a star fills that
 * many icons and compares the count with the configured rate_feedback_stars threshold, which
 * defaults to 3. At or below it, a button fades in that opens the feedback conversation and stores
 * a new rating_hide value. Above it, the app's store page opens, rating_client is set and, when
 * show_rate_hint is enabled, RateHintActivity is launched afterwards. On API 21 and below a timer
 * first waits to see the store in the foreground; newer versions wait a fixed 2 seconds.
 */
package com.velvovia.vpn.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import co.mellevel.lib.analytics.Analytics;

import com.velvovia.vpn.ad.InterstitialAdManager;
import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.app.ConversationDetailActivity;
import com.velvovia.vpn.app.RateHintActivity;
import com.velvovia.vpn.util.AppUtils;
import com.velvovia.vpn.service.CheckP2pService;
import com.umeng.fb.FeedbackAgent;

import free.indiavpn.unblock.proxy.R;

public class RatingFragment extends Fragment {
    private View rateButton;
    private ImageView[] starViews;
    /**
     * The last selected count, 0 until a star is tapped. It is reported in the feedback analytics
     * event.
     */
    private int starCount = 0;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_rating, null);
        rateButton = view.findViewById(R.id.textViewRate);
        rateButton.setVisibility(View.GONE);
        // Index i holds star i+1, which the fill loop in onStarSelected depends on.
        starViews = new ImageView[5];
        starViews[0] = (ImageView) view.findViewById(R.id.imageViewStar1);
        starViews[1] = (ImageView) view.findViewById(R.id.imageViewStar2);
        starViews[2] = (ImageView) view.findViewById(R.id.imageViewStar3);
        starViews[3] = (ImageView) view.findViewById(R.id.imageViewStar4);
        starViews[4] = (ImageView) view.findViewById(R.id.imageViewStar5);

        rateButton.setOnClickListener(starClickListener);
        for (ImageView button : starViews) {
            button.setOnClickListener(starClickListener);
        }
        return view;
    }

    private void openFeedbackConversation() {
        Intent intent = new Intent();
        intent.setClass(getActivity(), ConversationDetailActivity.class);
        intent.putExtra("conversation_id", new FeedbackAgent(getActivity()).getDefaultConversation().getId());
        startActivity(intent);
        Analytics.logEvent(getActivity(), "stat_1_0_0_user_feedback", "from_connected");
        Analytics.logEvent(getActivity(), "stat_4_7_0_rate", "feedback", "star" + starCount);
        // rating_hide becomes connected_count plus show_rate_count from config (default 3). For
        // example, 7 connections give 7 + 3 = 10.
        int nextShowCount = AppContext.getAppPrefs().getInt("connected_count", 0) + AppUtils.getConfig(getActivity()).optInt("show_rate_count", 3);
        AppContext.getAppPrefs().edit().putInt("rating_hide", nextShowCount).apply();
    }

    private View.OnClickListener starClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The rate button shares this listener; its ID opens feedback instead of setting a
            // rating.
            switch (v.getId()) {
                case R.id.textViewRate:
                    openFeedbackConversation();
                    break;
                case R.id.imageViewStar1:
                    onStarSelected(1);
                    break;
                case R.id.imageViewStar2:
                    onStarSelected(2);
                    break;
                case R.id.imageViewStar3:
                    onStarSelected(3);
                    break;
                case R.id.imageViewStar4:
                    onStarSelected(4);
                    break;
                case R.id.imageViewStar5:
                    onStarSelected(5);
                    break;
            }
        }
    };

    private void showRateButton() {
        // isShown() is false while the button is hidden, so the 500 ms fade-in plays only the
        // first time. After that, any later choice, high or low, leaves the button visible as it
        // is.
        if (!rateButton.isShown()) {
            rateButton.setVisibility(View.VISIBLE);
            Animation anim = new AlphaAnimation(0.0f, 1.0f);
            anim.setDuration(500);
            rateButton.startAnimation(anim);
        }
    }

    /**
     * Uses the same steps as MenuFragment.rateApp, suppressing CheckP2pService and calling
     * recordShowTime, before opening this app's own package in the market. The hint screen follows
     * only when show_rate_hint is true; it defaults to false.
     */
    private void showRateHint() {
        CheckP2pService.setSuppressed(true);
        InterstitialAdManager.recordShowTime();
        AppUtils.openMarket(getActivity(), getActivity().getPackageName());
        if (AppUtils.getConfig(getActivity()).optBoolean("show_rate_hint", false)) {
            // LOLLIPOP is API 21, and the comparison includes it. Those versions poll for the
            // store before showing the hint, while newer ones use a fixed 2000 ms delay.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                new HintCheckTimer().start();
            } else {
                new Handler().postDelayed(new RateHintLauncher(), 2000);
            }
        }
    }

    private void onStarSelected(int count) {
        starCount = count;
        // For example, count 3 gives ic_start_1 to indices 0–2 and ic_start_2 to indices 3–4.
        for (int i = 0; i < starViews.length; i++) {
            if (count > i) {
                starViews[i].setImageResource(R.drawable.ic_start_1);
            } else {
                starViews[i].setImageResource(R.drawable.ic_start_2);
            }
        }

        // Low ratings offer feedback; higher ones go to the store
        int showRateThreshold = AppUtils.getConfig(getActivity()).optInt("rate_feedback_stars", 3);
        // With the default threshold of 3, stars 1–3 show the button and stars 4–5 go to the
        // store. A configured value of 5 or more means no star reaches the store branch.
        if (count <= showRateThreshold) {
            showRateButton();
        } else {
            showRateHint();
            Analytics.logEvent(getActivity(), "stat_4_7_0_rate", "click", "star" + count);
            AppContext.getAppPrefs().edit().putBoolean("rating_client", true).apply();
        }
    }

    /**
     * Takes the activity when it is constructed, not when it runs, and does nothing if that was
     * null. The intent carries FLAG_ACTIVITY_NEW_TASK.
     */
    private class RateHintLauncher implements Runnable {
        private Context context = getActivity();

        @Override
        public void run() {
            if (context != null) {
                Intent intent = new Intent(context, RateHintActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }
    }

    /**
     * Ticks every second for 10 seconds. The first tick that sees the market in the foreground
     * posts a single RateHintLauncher with a 1000 ms delay, and storeDetected stops later ticks
     * from posting again. If the market never appears, no hint is shown because onFinish does
     * nothing.
     */
    private class HintCheckTimer extends CountDownTimer {
        private boolean storeDetected = false;
        private Context context = getActivity();

        public HintCheckTimer() {
            super(10000, 1000);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            if (!storeDetected) {
                storeDetected = AppUtils.isMarketInForeground();
                if (storeDetected && context != null) {
                    new Handler().postDelayed(new RateHintLauncher(), 1000);
                }
            }
        }

        @Override
        public void onFinish() {

        }
    }
}
