// Stand-in for the Umeng feedback SDK's FeedbackAgent: the app's one conversation and the user's
// contact info, kept in the app's own preferences file "feedback". There is no feedback server,
// so updateUserInfo has nowhere to upload to.
package com.umeng.fb;

import android.content.Context;
import android.content.SharedPreferences;

import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.UserInfo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackAgent {
    private SharedPreferences prefs;

    public FeedbackAgent(Context context) {
        prefs = context.getSharedPreferences("feedback", Context.MODE_PRIVATE);
    }

    public Conversation getDefaultConversation() {
        return new Conversation(prefs);
    }

    public UserInfo getUserInfo() {
        String contact = prefs.getString("contact", null);
        if (contact == null) {
            return null;
        }
        Map<String, String> map = new HashMap<>();
        try {
            JSONObject json = new JSONObject(contact);
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, json.getString(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        UserInfo userInfo = new UserInfo();
        userInfo.setContact(map);
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        Map<String, String> contact = userInfo.getContact();
        if (contact == null) {
            prefs.edit().remove("contact").apply();
        } else {
            prefs.edit().putString("contact", new JSONObject(contact).toString()).apply();
        }
    }

    public void updateUserInfo() {
    }
}
