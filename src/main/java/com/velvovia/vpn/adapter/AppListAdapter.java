/*
 * Fills the per-app list: icon, label and formatted traffic of each AppUsage, plus the app's route
 * read from ForwardStrategyManager by uid. A tap on the route text writes the opposite strategy
 * back to the manager and redraws, so each row reads the new value on its next bind.
 */
package com.velvovia.vpn.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import co.mellevel.lib.openvpn.ForwardStrategyManager;
import co.mellevel.lib.openvpn.TcpForwardServer;

import com.velvovia.vpn.config.AppUsage;
import com.velvovia.vpn.util.AppUtils;

import free.indiavpn.unblock.proxy.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of launcher apps with their traffic and whether their traffic goes through the VPN.
 */
public class AppListAdapter extends BaseAdapter {
    private Context context;
    /**
     * Starts empty so the list can be drawn before setApps supplies data.
     */
    private List<AppUsage> apps = new ArrayList<>();

    public AppListAdapter(Context context) {
        this.context = context;
    }

    public void setApps(List<AppUsage> apps) {
        // Keeps the given list itself rather than a copy.
        this.apps = apps;
        notifyDataSetChanged();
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.layout_app_list_item, parent, false);
        }
        final AppUsage app = apps.get(position);
        ((ImageView) convertView.findViewById(R.id.imageViewAppIcon)).setImageDrawable(app.icon);
        ((TextView) convertView.findViewById(R.id.textViewAppName)).setText(app.label);
        ((TextView) convertView.findViewById(R.id.textViewTraffic)).setText(AppUtils.formatBytes(app.trafficBytes));
        // Any result other than FORWARD, including no strategy found, shows as direct.
        final boolean forward = ForwardStrategyManager.getInstance().findStrategy(app.uid) == TcpForwardServer.ForwardStrategy.FORWARD;
        TextView strategyText = (TextView) convertView.findViewById(R.id.textViewStrategy);
        strategyText.setText(forward ? R.string.forward_through_vpn : R.string.forward_direct);
        // Tapping the route switches the app between the VPN and a direct connection.
        strategyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // forward was captured at bind time, so a direct or unset app becomes FORWARD and
                // a FORWARD app becomes DIRECT.
                ForwardStrategyManager.getInstance().setStrategy(app.uid, forward ? TcpForwardServer.ForwardStrategy.DIRECT : TcpForwardServer.ForwardStrategy.FORWARD);
                // The redraw rereads the strategy, so the row's text follows the change.
                notifyDataSetChanged();
            }
        });
        return convertView;
    }
}
