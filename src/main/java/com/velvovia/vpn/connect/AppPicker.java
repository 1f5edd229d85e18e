/*
 * Shows a dialog in which the user ticks which apps to keep, starting from the entries returned by
 * AppEntry.loadApps, all shown checked. A background thread then adds enabled launcher apps that
 * are not yet listed, unchecked and sorted, and hands them to the adapter on the thread that built
 * it. Tapping a row flips its selection. The positive button passes the checked entries to
 * AppEntry.saveApps and notifies the callback, while the negative button and cancelling only
 * dismiss. AddAppDialogListener holds the dialog, adapter and callback and drops them when the
 * dialog is dismissed.
 */
package com.velvovia.vpn.connect;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvovia.vpn.config.AppEntry;
import com.velvovia.vpn.util.AppUtils;

import free.indiavpn.unblock.proxy.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AppPicker {

    /**
     * Returns a dialog that is already showing; callback may be null, in which case the selection
     * is still passed to saveApps but no one is notified.
     */
    public static Dialog show(final Context context, OnAppsChangedListener callback) {

        final AppListAdapter adapter = new AppListAdapter(context);
        // 显示应用列表，供用户选择
        ListView listView = new ListView(context);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AppItemClickListener());

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.main_app_add);
        builder.setView(listView);
        builder.setNegativeButton(R.string.main_app_add_cancel, null);
        builder.setPositiveButton(R.string.main_app_add_ok, null);
        // show() has to run before getButton, which returns the buttons only once the dialog is
        // shown. Setting each button's own click listener below replaces the dialog's built-in
        // handling, so a press no longer closes the dialog by itself and the listener decides when
        // to close.
        AlertDialog alertDialog = builder.show();

        AddAppDialogListener listener = new AddAppDialogListener(alertDialog, context, callback, adapter);
        // The tag marks which button a view is, because AddAppDialogListener.onClick receives only
        // the view.
        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTag(DialogInterface.BUTTON_NEGATIVE);
        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(listener);
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTag(DialogInterface.BUTTON_POSITIVE);
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(listener);

        alertDialog.setOnCancelListener(listener);
        return alertDialog;
    }

    /**
     * Backs the list with SelectableApp rows and keeps one icon per package name, so a package's
     * icon is looked up again only until one load succeeds.
     */
    private static class AppListAdapter extends BaseAdapter {
        private Context context;
        private List<SelectableApp> items;
        private LayoutInflater inflater;
        private Map<String, Drawable> iconCache;

        public AppListAdapter(Context context) {
            this.context = context;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            items = new ArrayList<>();
            iconCache = new HashMap<>();
            // Entries from AppEntry.loadApps are listed first and start checked, so pressing OK
            // without changes passes them on again.
            List<AppEntry> entries = AppEntry.loadApps(context);
            for (AppEntry entry : entries) {
                items.add(new SelectableApp(entry).setSelected(true));
            }
            // Load installed app
            AppLoader appLoader = new AppLoader(context, this);
            // AppLoader's constructor has already copied the package names of the rows above, so
            // the thread skips them, and its rows arrive later through addItems.
            appLoader.start();
        }

        /**
         * Appends and redraws; AppLoader calls this through a Handler bound to the thread that
         * built it.
         */
        public void addItems(List<SelectableApp> items) {
            this.items.addAll(items);
            this.notifyDataSetChanged();
        }

        /**
         * Returns the checked rows in list order, the loadApps entries first and then the
         * installed apps in sorted order; each is a SelectableApp passed on as an AppEntry.
         */
        public List<AppEntry> getSelectedApps() {
            List<AppEntry> ret = new ArrayList<>();
            for (SelectableApp app : items) {
                if (app.selected) {
                    ret.add(app);
                }
            }

            return ret;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (null == convertView) {
                convertView = inflater.inflate(R.layout.activity_main_add_listitem, null);
                AppRowHolder holder = new AppRowHolder();
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBoxAdded);
                holder.icon = (ImageView) convertView.findViewById(R.id.imageViewAppIcon);
                holder.installedLabel = (TextView) convertView.findViewById(R.id.textViewInstalled);
                holder.name = (TextView) convertView.findViewById(R.id.textViewAppName);
                convertView.setTag(holder);
            }

            SelectableApp app = items.get(position);
            // The icon comes from the cache, then from the installed package, and, when the
            // package is not installed, from AppUtils.loadIconDrawable with the entry's iconUrl.
            Drawable icon = iconCache.get(app.packageName);
            if (icon == null) {
                try {
                    icon = context.getPackageManager().getApplicationIcon(app.packageName);
                } catch (PackageManager.NameNotFoundException e) {
                    try {
                        icon = AppUtils.loadIconDrawable(context, app.iconUrl);
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
            }
            // A failed load leaves icon null and uncached, so the next bind of this row tries
            // again.
            if (icon != null && !iconCache.containsKey(app.packageName)) {
                iconCache.put(app.packageName, icon);
            }

            AppRowHolder holder = (AppRowHolder) convertView.getTag();

            holder.icon.setImageDrawable(icon);
            holder.name.setText(app.appName);
            holder.checkBox.setChecked(app.selected);
            // Pinned rows hide the label; loadApps entries keep their own pinned flag, while every
            // row from AppLoader is pinned.
            holder.installedLabel.setVisibility(app.pinned ? View.GONE : View.VISIBLE);

            return convertView;
        }

    }

    /**
     * Reads installed launcher apps off the calling thread and posts them back through a Handler
     * made in the constructor, which is bound to the looper of the thread that constructs the
     * loader.
     */
    private static class AppLoader extends Thread {
        private Context context;
        private AppListAdapter adapter;
        private List<SelectableApp> apps;
        private Set<String> packageNames;
        private Handler handler;

        public AppLoader(Context context, AppListAdapter adapter) {
            this.context = context;
            this.adapter = adapter;

            handler = new Handler();
            packageNames = new HashSet<>();
            // Seeded with the adapter's existing rows; shouldSkip adds each new package as it is
            // accepted.
            for (AppEntry item : adapter.items) {
                packageNames.add(item.packageName);
            }
        }

        @Override
        public void run() {
            apps = loadInstalledApps();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // An empty result adds nothing and causes no redraw.
                    if (null != apps && apps.size() > 0) {
                        adapter.addItems(apps);
                    }
                }
            });
        }

        private List<SelectableApp> loadInstalledApps() {
            List<SelectableApp> ret = new ArrayList<>();
            PackageManager packageManager = context.getPackageManager();

            // 只列出可从桌面启动且已启用的应用，排除本应用和已在列表中的应用
            Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            List<ResolveInfo> resolves = packageManager.queryIntentActivities(mainIntent, 0);
            for (ResolveInfo resolve : resolves) {
                ApplicationInfo appInfo = resolve.activityInfo.applicationInfo;
                // Disabled apps are left out.
                if (appInfo.enabled && !shouldSkip(appInfo)) {
                    SelectableApp targetApp = new SelectableApp(false);
                    targetApp.iconUrl = "";
                    targetApp.url = "";
                    targetApp.appName = appInfo.loadLabel(packageManager).toString();
                    targetApp.packageName = appInfo.packageName;
                    targetApp.pinned = true;
                    ret.add(targetApp);
                }
            }

            // Only the installed rows are sorted, with AppEntry.AppEntryComparator; the rows
            // already in the adapter keep their order.
            Collections.sort(ret, new AppEntry.AppEntryComparator(null));
            return ret;
        }

        private boolean shouldSkip(ApplicationInfo info) {
            boolean skip = true;
            // Skips this app's own package and any package seen before. Because an accepted
            // package is added here, an app with two launcher activities gives one row: the second
            // resolve finds the name already present.
            if (context.getPackageName().equals(info.packageName) || packageNames.contains(info.packageName)) {
                skip = true;
            } else {
                packageNames.add(info.packageName);
                skip = false;
            }

            return skip;
        }
    }

    private static class AppItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            AppListAdapter adapter = (AppListAdapter) parent.getAdapter();
            SelectableApp app = (SelectableApp) adapter.getItem(position);
            // The tapped row's checkbox is updated directly instead of calling
            // notifyDataSetChanged, so only that row changes.
            app.selected = !app.selected;

            CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBoxAdded);
            checkBox.setChecked(app.selected);
        }
    }

    private static class AppRowHolder {
        public CheckBox checkBox;
        public ImageView icon;
        public TextView name;
        public TextView installedLabel;
    }

    /**
     * 可供列表界面选中的 APP
     */
    private static class SelectableApp extends AppEntry {
        public boolean selected;

        public SelectableApp(boolean selected) {
            this.selected = selected;
        }

        /**
         * Copies the entry's fields; selected starts false and is set afterwards with setSelected.
         */
        public SelectableApp(AppEntry entry) {
            this.selected = false;

            this.iconUrl = entry.iconUrl;
            this.appName = entry.appName;
            this.url = entry.url;
            this.pinned = entry.pinned;
            this.packageName = entry.packageName;
            this.sortRank = entry.sortRank;
        }

        /**
         * Returns this so the call can be chained onto construction.
         */
        public SelectableApp setSelected(boolean selected) {
            this.selected = selected;
            return this;
        }
    }

    private static class AddAppDialogListener
            implements DialogInterface.OnCancelListener, View.OnClickListener {
        private DialogInterface dialog;
        private Context context;
        private OnAppsChangedListener callback;
        private AppListAdapter adapter;

        public AddAppDialogListener(DialogInterface dialog, Context context, OnAppsChangedListener callback,
                                    AppListAdapter adapter) {
            this.dialog = dialog;
            this.context = context;
            this.callback = callback;
            this.adapter = adapter;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            dismissDialog();
        }

        @Override
        public void onClick(View v) {
            // Compares the unboxed Integer tag set in show with the DialogInterface button
            // constants.
            if (DialogInterface.BUTTON_NEGATIVE == (Integer) v.getTag()) {
                dismissDialog();
            } else if (DialogInterface.BUTTON_POSITIVE == (Integer) v.getTag()) {
                saveSelection();
            } else if (DialogInterface.BUTTON_NEUTRAL == (Integer) v.getTag()) {
                showResetConfirm();
            }
        }

        private void showResetConfirm() {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(R.string.main_app_reset_confirm);
            builder.setNegativeButton(R.string.main_app_reset_cancel, null);
            builder.setPositiveButton(R.string.main_app_add_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        resetSelection();
                    }
                }
            });
            builder.show();
        }

        /**
         * Calls AppEntry.deleteSavedApps, notifies the callback, then closes the dialog.
         */
        private void resetSelection() {
            AppEntry.deleteSavedApps(context);
            if (null != callback) {
                callback.onAppsChanged();
            }

            dismissDialog();
        }

        private void saveSelection() {
            // The callback runs after the selection is passed to saveApps and before the dialog
            // closes.
            AppEntry.saveApps(context, this.adapter.getSelectedApps());
            if (null != callback) {
                callback.onAppsChanged();
            }

            dismissDialog();
        }

        /**
         * A second call leaves the dialog alone, since dialog is null by then; context, callback
         * and adapter are cleared so this listener stops holding them.
         */
        private void dismissDialog() {
            if (null != dialog) {
                dialog.dismiss();
                dialog = null;
            }
            context = null;
            callback = null;
            adapter = null;
        }
    }

    /**
     * Called after a save or a reset, before the dialog closes.
     */
    public interface OnAppsChangedListener {
        public void onAppsChanged();
    }
}
