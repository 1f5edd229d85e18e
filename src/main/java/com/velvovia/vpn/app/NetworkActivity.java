package com.velvovia.vpn.app;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import co.mellevel.lib.server.ServerInfo;
import co.mellevel.lib.utils.VpnState;

import com.velvovia.vpn.config.PromoManager;

import free.indiavpn.unblock.proxy.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Server chooser: one row per country and tier with its best server, VIP first. A pick is saved as
 * the preferred country and connected to through AuthorityActivity.
 */
public class NetworkActivity extends BaseActivity {
    /**
     * Kept in the same order as the labels, so a row position indexes it directly.
     */
    private List<ServerInfo> nodes;

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ServerInfo node = nodes.get(position);
            // VIP servers are for VIP users only, as in PromoManager.chooseNode; others are offered
            // VIP instead.
            if (node.vip && !VpnState.isVip()) {
                startActivity(new Intent(NetworkActivity.this, VipActivity.class));
                return;
            }
            // Saved to prefs so the chosen country and tier are kept across launches.
            AppContext.getAppPrefs().edit()
                    .putString("checked_country", node.country)
                    .putBoolean("checked_vip", node.vip)
                    .apply();
            // Also set in memory, so MainActivity's menu title shows the pick on its next
            // onResume.
            PromoManager.selectedNode = node;
            startActivity(new Intent(NetworkActivity.this, AuthorityActivity.class));
            // Finished so that back from AuthorityActivity skips the list.
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_network);

        nodes = PromoManager.getAllNodes(this);
        List<String> labels = new ArrayList<>();
        for (ServerInfo node : nodes) {
            // For example, country "IN" gives "India", then the host if there is one, then the VIP
            // label.
            String label = new Locale("", node.country).getDisplayCountry();
            // Countries without a server of their own are listed with an empty host.
            if (!TextUtils.isEmpty(node.host)) {
                label += "  " + node.host;
            }
            if (node.vip) {
                label += "  " + getString(R.string.vip_label);
            }
            labels.add(label);
        }
        ListView listView = (ListView) findViewById(R.id.network_listview);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
        listView.setOnItemClickListener(itemClickListener);
    }
}
