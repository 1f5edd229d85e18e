/*
 * Lists launcher apps for the connect-app setting and loads them off the main thread. It records
 * that the user has visited this setting and builds the list with a header. A background task then
 * fills PromoManager.appUsages and hands it to the adapter, swapping the loading view for the
 * list. Later visits reuse the apps already held in PromoManager.
 */
package com.velvovia.vpn.app;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.velvovia.vpn.adapter.AppListAdapter;
import com.velvovia.vpn.config.AppUsage;
import com.velvovia.vpn.config.PromoManager;

import free.indiavpn.unblock.proxy.R;

public class ForwardConnectAppActivity extends BaseActivity {
    public static final String TAG = ForwardConnectAppActivity.class.getSimpleName();

    private AppListAdapter appAdapter;
    private ListView appListView;
    private LinearLayout loadingLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // commit writes synchronously, before the screen is built.
        AppContext.getAppPrefs().edit().putBoolean("is_check_setting", true).commit();
        setContentView(R.layout.activity_customized_connect_app);
        initViews();
        // The thread-pool executor runs this task in parallel with other AsyncTasks instead of in
        // the default serial queue. The 0 argument is not used by loadInstalledApps.
        new LoadAppsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
    }

    private void initViews() {
        loadingLayout = (LinearLayout) findViewById(R.id.loading_layout);
        appListView = (ListView) findViewById(R.id.customized_connect_app_listview);
        View headerView = LayoutInflater.from(this).inflate(R.layout.layout_customize_connect_headerview, appListView, false);
        appListView.addHeaderView(headerView);
        appAdapter = new AppListAdapter(this);
        appListView.setAdapter(appAdapter);
    }

    /**
     * The String result carries nothing, since loadInstalledApps always returns null.
     */
    private class LoadAppsTask extends AsyncTask<Integer, Integer, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Integer... params) {
            return loadInstalledApps(params);
        }

        @Override
        protected void onPostExecute(String result) {
            onAppsLoaded(result);
        }

        protected String loadInstalledApps(Integer... params) {
            // Loads only when the shared list is null or empty, so an empty scan is tried again on
            // the next visit.
            if (PromoManager.appUsages == null || PromoManager.appUsages.size() == 0) {
                PromoManager.appUsages = AppUsage.getLauncherApps(ForwardConnectAppActivity.this);
            }
            return null;
        }

        protected void onAppsLoaded(String result) {
            super.onPostExecute(result);
            // Runs on the main thread, where the adapter and views may be updated.
            appAdapter.setApps(PromoManager.appUsages);
            loadingLayout.setVisibility(View.GONE);
            appListView.setVisibility(View.VISIBLE);
        }
    }
}
