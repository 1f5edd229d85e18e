/*
 * Runs a feedback chat screen. It loads the feedback agent's default conversation into a list,
 * writes the account email into the agent's contact info, and lets the user send new messages.
 * onCreateView must call bindViews before initFeedback, because initFeedback sets the adapter on
 * the list view that bindViews looks up. A send shows the message in the list at once, then adds
 * it to the conversation and calls sync with a listener whose callbacks are empty.
 */
package com.velvovia.vpn.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import co.mellevel.lib.utils.AccountUtils;

import com.velvovia.vpn.adapter.ReplyListAdapter;
import com.velvovia.vpn.util.ToastUtils;
import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.SyncListener;
import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.Reply;
import com.umeng.fb.model.UserInfo;

import free.indiavpn.unblock.proxy.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FeedbackFragment extends Fragment {
    public static final String TAG = FeedbackFragment.class.getSimpleName();

    private ListView replyListView;
    private EditText messageInput;

    private FeedbackAgent feedbackAgent;
    private Conversation conversation;

    private ReplyListAdapter replyAdapter;
    /**
     * Passed to every sync call; both callbacks are empty, so replies that a sync returns are not
     * pushed into the adapter by this listener.
     */
    private SyncListener syncListener = new SyncListener() {

        @Override
        public void onSendUserReply(List<Reply> list) {
        }

        @Override
        public void onReceiveDevReply(List<Reply> list) {

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the layout root's layout params are not resolved against
        // the container.
        View v = inflater.inflate(R.layout.fragment_feedback, null);
        bindViews(v);
        initFeedback();
        return v;
    }

    private void bindViews(View root) {
        replyListView = (ListView) root.findViewById(R.id.message_listview);
        messageInput = (EditText) root.findViewById(R.id.et_sendmessage);
        root.findViewById(R.id.btn_send).setOnClickListener(sendClickListener);
    }

    private void initFeedback() {
        feedbackAgent = new FeedbackAgent(getActivity());
        // Every read and send goes through this one conversation; it is kept in a field so the
        // send listener can reach it.
        conversation = feedbackAgent.getDefaultConversation();
        syncContactInfo();
        List<Reply> replyList = conversation.getReplyList();
        replyAdapter = new ReplyListAdapter(getActivity());
        replyListView.setAdapter(replyAdapter);
        replyAdapter.setReplies(replyList);
        // Scrolls to the last reply so the newest message is visible when the screen opens.
        replyListView.setSelection(replyAdapter.getCount() - 1);
    }

    /**
     * Writes the account email under "email", replacing any earlier value and keeping the other
     * contact entries; a missing user info or contact map is created fresh.
     */
    private void syncContactInfo() {
        UserInfo userInfo = feedbackAgent.getUserInfo();
        if (userInfo == null)
            userInfo = new UserInfo();
        Map<String, String> contact = userInfo.getContact();
        if (contact == null)
            contact = new HashMap<String, String>();
        contact.put("email", AccountUtils.getEmail(getActivity()));
        userInfo.setContact(contact);
        feedbackAgent.setUserInfo(userInfo);
    }

    private View.OnClickListener sendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The text is trimmed, so whitespace-only input counts as blank and only shows the
            // hint toast.
            String contents = messageInput.getEditableText().toString().trim();
            if (TextUtils.isEmpty(contents)) {
                ToastUtils.showToast(getActivity(), R.string.feed_back_content_blank_hint);
            } else {
                // This Reply exists only so the message shows in the list at once; addUserReply
                // below gives the conversation its own reply built from the same text.
                Reply reply = new Reply(null, null, null, System.currentTimeMillis());
                reply.content = contents;
                reply.type = "user_reply";
                replyAdapter.addReply(reply);
                messageInput.setText("");
                replyListView.setSelection(replyAdapter.getCount() - 1);

                conversation.addUserReply(contents);
                conversation.sync(syncListener);
                // updateUserInfo runs on a new thread rather than the UI thread and sends the
                // contact info written by syncContactInfo.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        feedbackAgent.updateUserInfo();
                    }
                }).start();
            }
        }
    };
}
