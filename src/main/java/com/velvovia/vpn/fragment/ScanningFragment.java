/*
 * Shows four site rows, each with a spinner or a coloured status line, and checks in the
 * background whether each site URL answers. Rows are added in array order, so siteStates and the
 * three SITE_ arrays are all read by the same index. onStart starts one ScanThread for each
 * non-empty URL. Each thread probes with isReachable and posts a ScanResultRunnable to the handler
 * created in onCreateView, which writes the state and redraws the rows on that handler's thread.
 * resetScan sets every row to a blocked or not-secured result in a single step.
 */
package com.velvovia.vpn.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import free.indiavpn.unblock.proxy.R;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

public class ScanningFragment extends Fragment {

    /**
     * The three site arrays are parallel and must keep the same length and order. Index 0 has an
     * empty URL, so it is never probed and leaves the scanning state only through resetScan.
     */
    private static String[] SITE_NAMES = new String[]{"Browser privacy", "Youtube", "Facebook", "Twitter"};
    private static String[] SITE_URLS = new String[]{"", "http://www.youtube.com", "http://www.facebook.com", "http://www.twitter.com"};
    private static int[] SITE_ICON_RES = new int[]{R.drawable.icon_website_browser,
            R.drawable.icon_website_youtube,
            R.drawable.icon_website_facebook,
            R.drawable.icon_website_twitter};

    private ViewGroup container;
    private Handler handler;

    // 0 = blocked, 1 = scanning, 2 = not secured, 3 = secured / unblocked
    private int[] siteStates = new int[]{1, 1, 1, 1};

    @Override
    public
    @Nullable
    View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Created here, on the thread that builds the view, so scan results posted from worker
        // threads run on that thread.
        handler = new Handler();
        this.container = (ViewGroup) inflater.inflate(R.layout.fragment_scanning, null);
        for (int i = 0; i < SITE_NAMES.length; i++) {
            View item = inflater.inflate(R.layout.layout_website_item_view, null);
            ((TextView) item.findViewById(R.id.website_name)).setText(SITE_NAMES[i]);
            ((ImageView) item.findViewById(R.id.website_icon)).setImageResource(SITE_ICON_RES[i]);
            // Inserting at index i puts the rows ahead of any children the layout already has,
            // which refreshSiteViews relies on when it reads getChildAt(0) to getChildAt(3).
            this.container.addView(item, i);
        }
        return this.container;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Current states are drawn before the threads start and are not reset here, so a restarted
        // fragment shows earlier results until the new ones arrive.
        refreshSiteViews();
        for (int i = 0; i < SITE_URLS.length; i++) {
            if (!TextUtils.isEmpty(SITE_URLS[i]))
                new ScanThread(i).start();
        }
    }

    public void resetScan() {
        // Row 0 becomes not secured and every probed row becomes blocked.
        siteStates[0] = 2;
        for (int i = 1; i < siteStates.length; i++) {
            siteStates[i] = 0;
        }
        refreshSiteViews();
    }

    private void refreshSiteViews() {
        // Skips the redraw when the fragment has no host, since getResources() below needs one; a
        // late scan result still updates siteStates.
        if (!isAdded())
            return;

        for (int i = 0; i < siteStates.length; i++) {
            ProgressBar progressBar = (ProgressBar) container.getChildAt(i).findViewById(R.id.progressbar);
            TextView textView = (TextView) container.getChildAt(i).findViewById(R.id.tv_status);
            switch (siteStates[i]) {
                case 0:
                    progressBar.setVisibility(View.GONE);
                    textView.setVisibility(View.VISIBLE);
                    textView.setText(R.string.scanning_blocked);
                    textView.setTextColor(getResources().getColor(R.color.scanning_red));
                    break;
                case 1:
                    progressBar.setVisibility(View.VISIBLE);
                    textView.setVisibility(View.GONE);
                    break;
                case 2:
                    progressBar.setVisibility(View.GONE);
                    textView.setVisibility(View.VISIBLE);
                    textView.setText(R.string.scanning_not_secured);
                    textView.setTextColor(getResources().getColor(R.color.scanning_orange));
                    break;
                case 3:
                    progressBar.setVisibility(View.GONE);
                    textView.setVisibility(View.VISIBLE);
                    // A finished row with no URL (row 0) reads secured, while a reachable site
                    // reads unblocked.
                    textView.setText(TextUtils.isEmpty(SITE_URLS[i]) ? R.string.scanning_secured : R.string.scanning_unblocked);
                    textView.setTextColor(getResources().getColor(R.color.scanning_green));
                    break;
                default:
                    progressBar.setVisibility(View.GONE);
                    textView.setVisibility(View.GONE);
                    break;
            }
        }
    }

    private boolean isReachable(String url) {
        boolean ret = false;
        try {
            // Waits 1 to 5 whole seconds first: nextInt(5) returns 0 to 4, so a draw of 2 sleeps
            // (1 + 2) * 1000 = 3000 ms.
            SystemClock.sleep((1 + new Random().nextInt(5)) * 1000);
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setReadTimeout(5000);
            connection.setConnectTimeout(5000);
            // Only a 200 status counts as reachable; any other code, a timeout or any thrown error
            // leaves ret false.
            ret = HttpURLConnection.HTTP_OK == connection.getResponseCode();
            connection.disconnect();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return ret;
    }

    private class ScanResultRunnable implements Runnable {

        private int siteIndex;
        private boolean reachable;

        public ScanResultRunnable(int siteIndex, boolean reachable) {
            this.siteIndex = siteIndex;
            this.reachable = reachable;
        }

        @Override
        public void run() {
            // A reachable site maps to state 3 and an unreachable one to state 0.
            siteStates[siteIndex] = reachable ? 3 : 0;
            refreshSiteViews();
        }
    }

    private class ScanThread extends Thread {
        private int siteIndex;

        public ScanThread(int siteIndex) {
            this.siteIndex = siteIndex;
        }

        @Override
        public void run() {
            // isReachable, with its sleep and network call, runs on this worker thread, and only
            // the result is posted to the handler.
            handler.post(new ScanResultRunnable(siteIndex, isReachable(SITE_URLS[siteIndex])));
        }
    }
}
