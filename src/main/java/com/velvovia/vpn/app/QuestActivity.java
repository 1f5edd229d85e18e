package com.velvovia.vpn.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.velvovia.vpn.fragment.MenuFragment;

import free.indiavpn.unblock.proxy.R;

/**
 * "More usage": the ways to earn traffic, each opening the screen that grants it.
 */
public class QuestActivity extends BaseActivity {
    /**
     * One listener serves all three rows, dispatched by view id. An id without a case does
     * nothing.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.textViewQuestShare:
                    startActivity(new Intent(QuestActivity.this, ShareActivity.class));
                    break;
                case R.id.textViewQuestRate:
                    // Uses MenuFragment.rateApp, the same rating path as the side menu.
                    MenuFragment.rateApp(QuestActivity.this);
                    break;
                case R.id.textViewQuestVip:
                    startActivity(new Intent(QuestActivity.this, VipActivity.class));
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quest);
        // Each row set here needs a matching case in clickListener, or its tap is ignored.
        findViewById(R.id.textViewQuestShare).setOnClickListener(clickListener);
        findViewById(R.id.textViewQuestRate).setOnClickListener(clickListener);
        findViewById(R.id.textViewQuestVip).setOnClickListener(clickListener);
    }
}
