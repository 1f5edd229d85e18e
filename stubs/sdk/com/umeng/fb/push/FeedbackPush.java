// Stand-in for the Umeng feedback SDK's FeedbackPush: there is no push server, so no developer
// reply is ever pushed to the conversation screen given to init.
package com.umeng.fb.push;

import android.content.Context;

public class FeedbackPush {
    private static FeedbackPush instance;

    public static synchronized FeedbackPush getInstance(Context context) {
        if (instance == null) {
            instance = new FeedbackPush();
        }
        return instance;
    }

    public void init(Class<?> conversationActivity, boolean showNotification) {
    }
}
