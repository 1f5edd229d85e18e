/*
 * Expandable FAQ list for the topic passed as the "type" extra, defaulting to "general", with a
 * footer whose icon leads to the feedback conversation. Tapping the icon closes the FAQ and opens
 * ConversationDetailActivity with the id of the feedback agent's default conversation.
 */
package com.velvovia.vpn.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import com.velvovia.vpn.adapter.FaqAdapter;
import com.umeng.fb.FeedbackAgent;

import free.indiavpn.unblock.proxy.R;

public class FaqActivity extends BaseActivity {
    private LayoutInflater inflater;
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.iv_app_icon:
                    // finish only marks this activity to close, so the new activity below still
                    // starts.
                    finish();
                    Intent intent = new Intent();
                    intent.setClass(FaqActivity.this, ConversationDetailActivity.class);
                    FeedbackAgent agent = new FeedbackAgent(FaqActivity.this);
                    intent.putExtra("conversation_id", agent.getDefaultConversation().getId());
                    startActivity(intent);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);
        inflater = LayoutInflater.from(this);
        setupFaqList();
    }

    private void setupFaqList() {
        // Inflated with no parent, so layout params from the footer's root element are not
        // applied.
        View footer = inflater.inflate(R.layout.layout_other_faq, null);
        ImageView ivAppIcon = (ImageView) footer.findViewById(R.id.iv_app_icon);
        ivAppIcon.setOnClickListener(clickListener);

        String type = getIntent().getStringExtra("type");
        if (type == null) {
            type = "general";
        }
        ExpandableListView listView = (ExpandableListView) findViewById(R.id.faq_listview);
        // The footer goes in before setAdapter, because older platform ListViews reject
        // addFooterView once an adapter is set.
        listView.addFooterView(footer);
        listView.setAdapter(new FaqAdapter(this, type));
    }
}
