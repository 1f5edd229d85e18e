/*
 * Shows a grid of app entries and routes each tap by the entry's type. An add entry opens
 * AppPicker, whose change callback rebuilds the adapter from AppEntry.getSortedApps. A
 * TrackingInit entry opens its URL or store page, starts a click-tracking thread when a click URL
 * exists, and stores the first click time per package in a JSON file. Any other entry is launched
 * when the VPN is connected; otherwise, if MainActivity is the host, it starts a connection and
 * keeps the package in PromoManager.pendingLaunchPackage. context is set in onCreateView, so every
 * tap path relies on the view having been created.
 */
package com.velvovia.vpn.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.mellevel.lib.VpnManager;

import com.velvovia.vpn.adapter.AppGridAdapter;
import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.app.MainActivity;
import com.velvovia.vpn.config.AddAppEntry;
import com.velvovia.vpn.config.AppEntry;
import com.velvovia.vpn.config.PromoManager;
import com.velvovia.vpn.config.TrackingInit;
import com.velvovia.vpn.connect.AppPicker;
import com.velvovia.vpn.listener.OnAppClickListener;
import com.velvovia.vpn.task.ClickTrackThread;
import com.velvovia.vpn.util.AppUtils;
import com.velvovia.vpn.util.FileUtils;
import com.velvovia.vpn.service.CheckP2pService;
import com.velvovia.vpn.view.InnerGridView;

import free.indiavpn.unblock.proxy.R;

import java.io.File;

import org.json.JSONObject;

public class MyAppFragment extends Fragment {

    private Context context;

    private InnerGridView appGrid;

    boolean playStoreFlag = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        context = getContext();
        View view = inflater.inflate(R.layout.layout_my_app, null);
        appGrid = (InnerGridView) view.findViewById(R.id.my_app_grid);
        // adapterRefresher repeats this construction when AppPicker reports a change. The ordering
        // comes from AppEntry.getSortedApps, not from this fragment.
        appGrid.setAdapter(new AppGridAdapter(context, AppEntry.getSortedApps(context), appClickListener));
        return view;
    }

    private void openApp(TrackingInit trackingInit) {
        // TextUtils.isEmpty treats both null and "" as empty, and either falls back to the market
        // page for the package. Otherwise the URL is opened with ACTION_VIEW as given.
        if (TextUtils.isEmpty(trackingInit.url)) {
            AppUtils.openMarket(context, trackingInit.packageName);
        } else {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(trackingInit.url)));
        }

        // Click tracking runs on its own thread, and only when clickUrl is non-null.
        if (trackingInit.clickUrl != null) {
            new ClickTrackThread(trackingInit).start();
        }

        // Remember when each app was first clicked
        try {
            // Read-modify-write of one JSON object that maps package name to currentTimeMillis().
            // A package already present keeps its first value and the file is not rewritten. Any
            // failure, including unparseable file content, is printed and swallowed, so the app
            // has already been opened and the stored record stays unchanged.
            String clickedAppsPath = AppContext.getFilePath("clicked_app.json");
            JSONObject clickedApps;
            File clickedAppsFile = new File(clickedAppsPath);

            if (clickedAppsFile.exists()) {
                clickedApps = new JSONObject(FileUtils.readFile(clickedAppsPath, "UTF-8"));
            } else {
                clickedApps = new JSONObject();
            }

            if (!clickedApps.has(trackingInit.packageName)) {
                clickedApps.put(trackingInit.packageName, System.currentTimeMillis());
                FileUtils.writeFile(clickedAppsPath, clickedApps.toString(), "UTF-8");
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private AppPicker.OnAppsChangedListener adapterRefresher = new AppPicker.OnAppsChangedListener() {
        @Override
        public void onAppsChanged() {
            appGrid.setAdapter(new AppGridAdapter(context, AppEntry.getSortedApps(context), appClickListener));
        }
    };

    private OnAppClickListener appClickListener = new OnAppClickListener() {
        @Override
        public void onAppClick(AppEntry appEntry) {
            // A null entry matches no branch and the tap does nothing.
            if (appEntry instanceof AddAppEntry) {
                AppPicker.show(context, adapterRefresher);
            } else if (appEntry instanceof TrackingInit) {
                openApp((TrackingInit) appEntry);
            } else if (appEntry != null) {
                onAppSelected(appEntry.packageName);
            }
        }
    };
    public void onAppSelected(String pkg) {
        // When connected the app is launched; otherwise the VPN connects and the package is
        // stored, only when hosted by MainActivity.
        if (VpnManager.getExistingInstance().isConnected()) {

            if (!TextUtils.isEmpty(pkg) && pkg.contains("com.android.vending")) {
                playStoreFlag = false;
            }
            AppUtils.launchApp(context, pkg);
        } else {
            // pendingLaunchPackage is set after connectVpn() returns. With any other host, a tap
            // while disconnected does nothing.
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).connectVpn();
                PromoManager.pendingLaunchPackage = pkg;
                CheckP2pService.setSuppressed(true);
            }
        }
    }
}
