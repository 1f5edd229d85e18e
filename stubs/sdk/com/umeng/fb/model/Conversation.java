// Stand-in for the Umeng feedback SDK's Conversation: the replies, oldest first, and the id of the
// app's conversation, kept in the preferences FeedbackAgent hands over. sync has no server: it
// marks the user's unsent replies sent and reports them, then reports the developer replies,
// which never arrive, so that list is empty; both are posted to the main looper.
package com.umeng.fb.model;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.umeng.fb.SyncListener;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Conversation {
    private SharedPreferences prefs;
    private String id;
    private List<Reply> replies = new ArrayList<>();

    public Conversation(SharedPreferences prefs) {
        this.prefs = prefs;
        id = prefs.getString("conversation_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("conversation_id", id).apply();
        }
        try {
            JSONArray array = new JSONArray(prefs.getString("replies", "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                replies.add(new Reply(json.getString("content"), json.getString("type"),
                        json.getString("status"), json.getLong("created_at")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getId() {
        return id;
    }

    public List<Reply> getReplyList() {
        return replies;
    }

    public void addUserReply(String content) {
        replies.add(new Reply(content, "user_reply", "not_sent", System.currentTimeMillis()));
        save();
    }

    public void sync(final SyncListener listener) {
        final List<Reply> sent = new ArrayList<>();
        for (Reply reply : replies) {
            if ("user_reply".equals(reply.type) && "not_sent".equals(reply.status)) {
                reply.status = "sent";
                sent.add(reply);
            }
        }
        save();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onSendUserReply(sent);
                listener.onReceiveDevReply(new ArrayList<Reply>());
            }
        });
    }

    private void save() {
        JSONArray array = new JSONArray();
        try {
            for (Reply reply : replies) {
                array.put(new JSONObject().put("content", reply.content).put("type", reply.type)
                        .put("status", reply.status).put("created_at", reply.createdAt));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        prefs.edit().putString("replies", array.toString()).apply();
    }
}
