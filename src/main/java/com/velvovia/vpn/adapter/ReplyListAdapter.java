/*
 * Shows feedback replies as chat bubbles in list order; setReplies replaces the whole list and
 * addReply appends one, both redrawing at once.
 */
package com.velvovia.vpn.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.umeng.fb.model.Reply;

import free.indiavpn.unblock.proxy.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Feedback conversation, oldest first: the user's own replies on the right, the developer's on
 * the left.
 */
public class ReplyListAdapter extends BaseAdapter {
    private Context context;
    /**
     * Starts empty so the list can be drawn before any replies arrive.
     */
    private List<Reply> replies = new ArrayList<>();

    public ReplyListAdapter(Context context) {
        this.context = context;
    }

    public void setReplies(List<Reply> replies) {
        // Copies the given list, so replies added through addReply never change the caller's list.
        this.replies = new ArrayList<>(replies);
        notifyDataSetChanged();
    }

    public void addReply(Reply reply) {
        replies.add(reply);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return replies.size();
    }

    @Override
    public Object getItem(int position) {
        return replies.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.layout_reply_item, parent, false);
        }
        Reply reply = replies.get(position);
        // Only type user_reply counts as the user's own; any other type, null included, shows on
        // the developer's side.
        boolean own = "user_reply".equals(reply.type);
        ((LinearLayout) convertView).setGravity(own ? Gravity.END : Gravity.START);
        TextView content = (TextView) convertView.findViewById(R.id.textViewReply);
        content.setText(reply.content);
        // Gravity and background are both set on every bind, so a recycled row never keeps the
        // other side's look.
        content.setBackgroundResource(own ? R.drawable.shape_rectangle_round_corner_green : R.drawable.shape_rectangle_round_corner_gray);
        return convertView;
    }
}
