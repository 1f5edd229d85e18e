/*
 * Feeds the main screen's app grid: one tile per AppEntry with name and icon, inflated only when
 * no view is recycled. getView binds the name, resolves the icon through bindIcon and sets a click
 * handler that passes that tile's entry to the OnAppClickListener given at construction. The
 * adapter keeps the caller's list itself, so count and items always reflect its current contents.
 */
package com.velvovia.vpn.adapter;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.velvovia.vpn.config.AppEntry;
import com.velvovia.vpn.config.TrackingInit;
import com.velvovia.vpn.listener.OnAppClickListener;
import com.velvovia.vpn.util.AppUtils;

import free.indiavpn.unblock.proxy.R;

import java.io.IOException;
import java.util.List;

/**
 * Tiles of the main screen's app grid; a tap hands the entry to the listener.
 */
public class AppGridAdapter extends BaseAdapter {
    private Context context;
    private List<AppEntry> apps;
    private OnAppClickListener listener;

    public AppGridAdapter(Context context, List<AppEntry> apps, OnAppClickListener listener) {
        this.context = context;
        this.apps = apps;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return apps.size();
    }

    @Override
    public Object getItem(int position) {
        return apps.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change when the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused as is; its name, icon and click handler are all rebound below.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.layout_app_grid_item, parent, false);
        }
        // final so the click handler captures this position's entry rather than looking the
        // position up later.
        final AppEntry entry = apps.get(position);
        ImageView icon = (ImageView) convertView.findViewById(R.id.imageViewAppIcon);
        ((TextView) convertView.findViewById(R.id.textViewAppName)).setText(entry.appName);
        bindIcon(icon, entry);
        // A new handler on each bind, so a recycled tile reports the entry it now shows.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onAppClick(entry);
            }
        });
        return convertView;
    }

    /**
     * A promoted entry's preloaded bitmap first, then the installed app's icon, then the entry's
     * icon URL: remote ones through the image loader, "assets://" ones from the assets.
     */
    private void bindIcon(ImageView icon, AppEntry entry) {
        // A TrackingInit with a bitmap skips the package lookup entirely.
        if (entry instanceof TrackingInit && ((TrackingInit) entry).icon != null) {
            icon.setImageBitmap(((TrackingInit) entry).icon);
            return;
        }
        Drawable drawable = null;
        try {
            // Throws NameNotFoundException when the package is not installed, which moves on to
            // the URL fallbacks.
            drawable = context.getPackageManager().getApplicationIcon(entry.packageName);
        } catch (PackageManager.NameNotFoundException e) {
            // Entries without an icon URL have no icon while their app is not installed.
            if (!TextUtils.isEmpty(entry.iconUrl)) {
                // Remote icons are loaded into the view by the image loader, and the method
                // returns without touching the drawable.
                if (entry.iconUrl.startsWith("http")) {
                    ImageLoader.getInstance().displayImage(entry.iconUrl, icon);
                    return;
                }
                try {
                    drawable = AppUtils.loadIconDrawable(context, entry.iconUrl);
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
        // A null drawable clears the view, so a recycled tile drops its previous icon when no
        // source gave one.
        icon.setImageDrawable(drawable);
    }
}
