// Stand-in for the Umeng feedback SDK's Reply: one message of a conversation, with its text, its
// type ("user_reply" from the user, "dev_reply" from the developer), its status ("not_sent" until
// a sync has taken it, then "sent") and its creation time in milliseconds.
package com.umeng.fb.model;

public class Reply {
    public String content;
    public String type;
    public String status;
    public long createdAt;

    public Reply(String content, String type, String status, long createdAt) {
        this.content = content;
        this.type = type;
        this.status = status;
        this.createdAt = createdAt;
    }
}
