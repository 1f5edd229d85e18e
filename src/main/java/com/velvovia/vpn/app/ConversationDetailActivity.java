/*
 * Hosts a FeedbackFragment in R.id.container.
 */
package com.velvovia.vpn.app;

import android.os.Bundle;

import com.velvovia.vpn.fragment.FeedbackFragment;

import free.indiavpn.unblock.proxy.R;

public class ConversationDetailActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conversation_detail);

        // The fragment is added only on first creation. After recreation the fragment manager
        // restores the existing one, so this check avoids a duplicate.
        if (savedInstanceState == null) {
            FeedbackFragment fragment = new FeedbackFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
        }
    }

}
