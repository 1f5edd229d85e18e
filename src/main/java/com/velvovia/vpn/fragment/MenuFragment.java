/*
 * Builds a drawer menu whose text entries each open a screen, the store page of this app or the
 * feedback conversation. Every entry shares one click listener. That listener closes the drawer
 * given to setDrawerLayout, then posts the matching Runnable to the fragment's Handler with a 200
 * ms delay. onDestroy drops anything still queued. onCreate must run before any click, because
 * most actions use the activity it captures. onResume logs a show event and shows the rating entry
 * only while the VPN reports a connection.
 */
package com.velvovia.vpn.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.mellevel.lib.VpnManager;
import co.mellevel.lib.analytics.Analytics;

import com.velvovia.vpn.ad.InterstitialAdManager;
import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.app.ConversationDetailActivity;
import com.velvovia.vpn.app.FaqActivity;
import com.velvovia.vpn.app.ForwardConnectAppActivity;
import com.velvovia.vpn.app.NetworkActivity;
import com.velvovia.vpn.app.QuestActivity;
import com.velvovia.vpn.app.SettingActivity;
import com.velvovia.vpn.app.ShareActivity;
import com.velvovia.vpn.app.VipActivity;
import com.velvovia.vpn.diagnose.VpnDiagnoseActivity;
import com.velvovia.vpn.util.AppUtils;
import com.velvovia.vpn.service.CheckP2pService;
import com.umeng.fb.FeedbackAgent;

import free.indiavpn.unblock.proxy.R;

public class MenuFragment extends Fragment {
    /**
     * Stays null until setDrawerLayout is called. In that case clicks skip closing a drawer but
     * still post their delayed action.
     */
    private DrawerLayout drawerLayout;
    /**
     * Created in onCreate on the main thread, so every posted action runs there. It is shared by
     * all menu entries and cleared in onDestroy.
     */
    private Handler handler;
    private View ratingView;
    /**
     * Host activity captured once in onCreate. The setting, rate, network, FAQ, forward, usage and
     * diagnose actions and openFeedback use it rather than calling getActivity() when they run.
     */
    private FragmentActivity activity;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        handler = new Handler();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with a null parent, so the root's layout parameters are not resolved against a
        // container. The fragment manager attaches the returned view.
        View view = inflater.inflate(R.layout.activity_main_settings, null);
        view.findViewById(R.id.textViewFeedback).setOnClickListener(menuClickListener);
        view.findViewById(R.id.textViewRating).setOnClickListener(menuClickListener);
        view.findViewById(R.id.textViewJoin).setOnClickListener(menuClickListener);
        view.findViewById(R.id.textViewShare).setOnClickListener(menuClickListener);
        view.findViewById(R.id.textViewBuyVip).setOnClickListener(menuClickListener);
        view.findViewById(R.id.textViewMoreUsage).setOnClickListener(menuClickListener);
        view.findViewById(R.id.textViewSetting).setOnClickListener(menuClickListener);
        view.findViewById(R.id.textViewNetwork).setOnClickListener(menuClickListener);
        view.findViewById(R.id.textViewFaq).setOnClickListener(menuClickListener);
        view.findViewById(R.id.textViewDiag).setOnClickListener(menuClickListener);
        view.findViewById(R.id.textViewVpnForward).setOnClickListener(menuClickListener);
        // Kept so onResume can toggle it. It already carries the shared listener from the line
        // above.
        ratingView = view.findViewById(R.id.textViewRating);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.logEvent(getActivity(), "stat_4_7_0_setting_show", "action", "show");
        // VISIBLE when isConnected() is true and GONE otherwise, so the menu closes up around the
        // missing entry. The check is repeated on every resume.
        ratingView.setVisibility(VpnManager.getExistingInstance().isConnected() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A delayed entry must not start anything once the fragment is gone.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Lets the host hand over the drawer that menu clicks should close. Passing null turns the
     * closing off.
     */
    public void setDrawerLayout(DrawerLayout drawerLayout) {
        this.drawerLayout = drawerLayout;
    }

    /**
     * Each Runnable is created once, together with the listener, and reused. Every postDelayed
     * call queues a separate run of the same instance, so each tap that reaches the handler
     * produces one run.
     */
    private View.OnClickListener menuClickListener = new View.OnClickListener() {
        private Runnable settingRunnable = new Runnable() {
            @Override
            public void run() {
                activity.startActivity(new Intent(activity, SettingActivity.class));
            }
        };
        private Runnable feedbackRunnable = new Runnable() {
            @Override
            public void run() {
                openFeedback();
            }
        };
        private Runnable shareRunnable = new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(getActivity(), ShareActivity.class));
                Analytics.logEvent(getActivity(), "stat_4_2_0_share", "action", "open_share");
            }
        };
        private Runnable rateRunnable = new Runnable() {
            @Override
            public void run() {
                rateApp(activity);
            }
        };
        private Runnable joinRunnable = new Runnable() {
            @Override
            public void run() {
                // The view intent is sent first and the preference flag is written right after it.
                // The flag is therefore set as soon as the intent goes out, whatever the user then
                // does.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.mdu.mastervpn.free")));
                AppContext.getAppPrefs().edit().putBoolean("like_facebook", true).apply();
                Analytics.logEvent(getActivity(), "stat_4_7_0_setting_join", "action", "click");
            }
        };
        private Runnable buyVipRunnable = new Runnable() {
            @Override
            public void run() {
                openVip();
            }
        };
        private Runnable networkRunnable = new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(activity, NetworkActivity.class));
            }
        };
        private Runnable faqRunnable = new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(activity, FaqActivity.class));
            }
        };

        private Runnable forwardRunnable = new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(activity, ForwardConnectAppActivity.class));
            }
        };
        private Runnable usageRunnable = new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(activity, QuestActivity.class));
            }
        };
        private Runnable diagnoseRunnable = new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(activity, VpnDiagnoseActivity.class));
                Analytics.logEvent(activity, "stat_4_7_0_diagnose", "scene", "menu");
            }
        };

        // Matching uses view IDs in a fixed if-chain. A clicked view whose ID is not listed only
        // closes the drawer and posts nothing.
        @Override
        public void onClick(View v) {
            if (drawerLayout != null) {
                drawerLayout.closeDrawers();
            }
            // Actions run after a short delay so the drawer can close first
            if (v.getId() == R.id.textViewSetting) {
                handler.postDelayed(settingRunnable, 200);
            } else if (v.getId() == R.id.textViewFeedback) {
                handler.postDelayed(feedbackRunnable, 200);
            } else if (v.getId() == R.id.textViewShare) {
                handler.postDelayed(shareRunnable, 200);
            } else if (v.getId() == R.id.textViewJoin) {
                handler.postDelayed(joinRunnable, 200);
            } else if (v.getId() == R.id.textViewRating) {
                handler.postDelayed(rateRunnable, 200);
            } else if (v.getId() == R.id.textViewBuyVip) {
                handler.postDelayed(buyVipRunnable, 200);
            } else if (v.getId() == R.id.textViewNetwork) {
                handler.postDelayed(networkRunnable, 200);
            } else if (v.getId() == R.id.textViewFaq) {
                handler.postDelayed(faqRunnable, 200);
            } else if(v.getId()==R.id.textViewVpnForward){
                handler.postDelayed(forwardRunnable,200);
            } else if(v.getId()==R.id.textViewMoreUsage){
                handler.postDelayed(usageRunnable,200);
            } else if (v.getId() == R.id.textViewDiag) {
                handler.postDelayed(diagnoseRunnable, 200);
            }
        }
    };

    /**
     * Static, so it can be called with any FragmentActivity. It calls
     * CheckP2pService.setSuppressed(true) and InterstitialAdManager.recordShowTime() before
     * opening the market page for this app's own package name. It then marks rating_client and
     * logs the rating event.
     */
    public static void rateApp(FragmentActivity activity) {
        CheckP2pService.setSuppressed(true);
        InterstitialAdManager.recordShowTime();
        AppUtils.openMarket(activity, activity.getPackageName());

        // commit() writes synchronously, so the flag is stored before the analytics call runs. The
        // other preference write in this file uses apply().
        AppContext.getAppPrefs().edit()
                .putBoolean("rating_client", true)
                .commit();

        Analytics.logEvent(activity, "stat_1_0_0_user_rating");
    }

    /**
     * Uses getActivity() at call time rather than the cached field. It runs only from the posted
     * buy-VIP action.
     */
    private void openVip() {
        getActivity().startActivity(new Intent(getActivity(), VipActivity.class));
    }

    private void openFeedback() {
        Intent intent = new Intent();
        // Targets the default conversation of a newly created FeedbackAgent, passing its ID as
        // conversation_id. The analytics event then records the settings menu as the source.
        intent.setClass(activity, ConversationDetailActivity.class);
        intent.putExtra("conversation_id", new FeedbackAgent(activity).getDefaultConversation().getId());
        startActivity(intent);

        Analytics.logEvent(activity, "stat_1_0_0_user_feedback", "from_setting");
    }

}
