/*
 * Transparent step that obtains the system's VPN consent and then starts a connection.
 * VpnService.prepare returns an intent only while consent is still needed. With consent already
 * given, it connects and finishes at once; otherwise it waits for the system dialog's result. The
 * node chosen in PromoManager picks the server, and with none chosen the manager is given a null
 * server.
 */
package com.velvovia.vpn.app;

import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;

import co.mellevel.lib.VpnListener;
import co.mellevel.lib.VpnManager;
import co.mellevel.lib.VpnServer;
import co.mellevel.lib.utils.AccountUtils;

import com.velvovia.vpn.config.PromoManager;
import com.velvovia.vpn.listener.VpnListenerAdapter;

import free.indiavpn.unblock.proxy.R;

public class AuthorityActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transparent);

        Intent intent = VpnService.prepare(this);
        if (intent != null) {
            // 10019 is the request code matched in onActivityResult.
            startActivityForResult(intent, 10019);
        } else {
            connectVpn();
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 10019 && resultCode == RESULT_OK) {
            connectVpn();
        }
        // Finishes on every result, so a refused dialog closes this screen without connecting.
        finish();
    }

    private void connectVpn() {
        final VpnManager manager = VpnManager.getExistingInstance();
        // A pick made while connected ends the current session, then connects once the manager
        // has announced the end.
        if (manager.isConnected()) {
            manager.addListener(new VpnListenerAdapter() {
                @Override
                public void onDisconnected(VpnServer server) {
                    // Inside the Runnable, this would be the Runnable itself, so the adapter is
                    // captured here for removal.
                    final VpnListener listener = this;
                    // Removed after the manager's loop over its listeners.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            manager.removeListener(listener);
                        }
                    });
                    // Re-enters connectVpn; if the manager still reports connected, another
                    // listener and disconnect follow.
                    connectVpn();
                }
            });
            manager.disconnect();
            return;
        }

        if (PromoManager.selectedNode != null) {
            VpnManager.getExistingInstance().connectTo(AccountUtils.toVpnServer(PromoManager.selectedNode));
        } else {
            // The cast selects the VpnServer overload of connectTo for the null argument.
            VpnManager.getExistingInstance().connectTo((VpnServer) null);
        }
    }
}
