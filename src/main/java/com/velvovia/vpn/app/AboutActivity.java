/*
 * Shows the installed version name and wires two tappable rows. Tapping the version row asks the
 * Umeng update agent for a forced check and reacts to its callback. Tapping the privacy row opens
 * the policy screen. The update listener is registered right before each check, so the answer
 * comes back to this activity's listener.
 */
package com.velvovia.vpn.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.velvovia.vpn.util.AppUtils;
import com.velvovia.vpn.util.ToastUtils;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import free.indiavpn.unblock.proxy.R;

public class AboutActivity extends BaseActivity {
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.textViewVersion:
                    checkForUpdate();
                    break;
                case R.id.textViewPrivacyPolicy:
                    openPrivacyPolicy();
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * A status of 0 sends the user to the market page for this package, and a status of 1 shows
     * the no-update toast. Any other status is ignored without feedback.
     */
    private UmengUpdateListener updateListener = new UmengUpdateListener() {
        @Override
        public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo) {
            switch (updateStatus) {
                case 0: // has update
                    AppUtils.openMarket(AboutActivity.this, getPackageName());
                    break;
                case 1: // has no update
                    ToastUtils.showLong(AboutActivity.this, R.string.settings_version_no_update);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        loadVersion();
    }

    private void loadVersion() {
        String version = AppUtils.getVersionName(this);
        // A version name of 2.3, for example, is shown as "V 2.3".
        version = "V " + version;
        TextView textViewVersion = (TextView) findViewById(R.id.textViewCurrentVersion);
        textViewVersion.setText(version);

        // Both rows share one listener, which dispatches on the view id.
        findViewById(R.id.textViewVersion).setOnClickListener(clickListener);
        findViewById(R.id.textViewPrivacyPolicy).setOnClickListener(clickListener);
    }

    private void checkForUpdate() {
        UmengUpdateAgent.setUpdateListener(updateListener);
        // The checking toast appears at once, while the result arrives later through
        // updateListener.
        UmengUpdateAgent.forceUpdate(this);
        ToastUtils.showToast(this, R.string.settings_version_checking);
    }

    private void openPrivacyPolicy() {
        Intent intent = new Intent(this, PrivacyPolicyActivity.class);
        startActivity(intent);
    }
}
