/*
 * Lists LeShare message conversations stored in the local database for the current user. It uses
 * type "2" when the "is_community" extra is set and type "1" otherwise. loadConversations reads
 * those messages newest first and groups them by the other user. Each row shows that
 * conversation's newest message, its time, and how many of its messages have state 0.
 * Pull-to-refresh asks HttpApi for unread messages, and the handler rebuilds the list from the
 * database when that succeeds. Tapping a row opens LeShareTalkActivity and marks that conversation
 * read, and the right title text deletes every message of this screen's type.
 */
package com.tortano.handheldneighbor.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tortano.handheldneighbor.MyApplication;
import com.tortano.handheldneighbor.R;
import com.tortano.handheldneighbor.bean.LeShareMessage;
import com.tortano.handheldneighbor.bean.LeShareUserDetails;
import com.tortano.handheldneighbor.bean.MessageListItem;
import com.tortano.handheldneighbor.dao.MyDBManager;
import com.tortano.handheldneighbor.http.HttpApi;
import com.tortano.handheldneighbor.utils.BitmapUtils;
import com.tortano.handheldneighbor.utils.ToastUtils;
import com.tortano.handheldneighbor.view.MySwipeRefreshLayout;
import com.tb.emoji.EmojiUtil;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xutils.db.sqlite.WhereBuilder;
import org.xutils.ex.DbException;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_message)
public class UnReadMessageActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener,
        MySwipeRefreshLayout.OnLoadListener {
    @ViewInject(R.id.lv_neighbor_message)
    private ListView messageList;
    @ViewInject(R.id.srl_message_list)
    private MySwipeRefreshLayout refreshLayout;

    /**
     * Picks the database type ("2" or "1"), the title and whether rows show the reply label.
     */
    boolean isCommunity;
    private BaseAdapter adapter;
    /**
     * One entry per other user, each holding that user's messages in query order, newest first.
     */
    private ArrayList<MessageListItem> conversations;
    /**
     * On a DbException during the query this keeps its previous value, and the list is built from
     * that.
     */
    List<LeShareMessage> messages;

    @Event(value = R.id.lv_neighbor_message, type = AdapterView.OnItemClickListener.class)
    private void onItemClick(AdapterView<?> parent, View v, int position, long id){
        Intent intent = new Intent(this, LeShareTalkActivity.class);
        MessageListItem item = conversations.get(position);
        // The other user's id, avatar and nickname go to the chat screen along with this screen's
        // type.
        intent.putExtra("userid", item.otherUserId);
        LeShareUserDetails detail = new LeShareUserDetails();
        detail.head = item.head;
        detail.nickname = item.nickname;
        intent.putExtra("is_community", isCommunity);
        intent.putExtra("user", detail);
        startActivity(intent);
        // The tapped conversation's messages are marked with state 1. The list is then rebuilt
        // from the database.
        for(LeShareMessage message : item.messages) {
            message.state = 1;
        }
        try {
            // The list is rebuilt only if saving succeeds, so the unread counts then drop to blank
            // for this row.
            MyDBManager.db.saveOrUpdate(item.messages);
            loadConversations();
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    @Event({R.id.title_lefttv, R.id.title_righttv})
    private void onclick(View v){
        switch(v.getId()){
            case R.id.title_lefttv:
                finish();
                break;
            case R.id.title_righttv:
                try {
                    // Only the messages of this screen's type, which are the ones it lists.
                    MyDBManager.db.delete(LeShareMessage.class, WhereBuilder.b("type", "=", isCommunity ? "2" : "1"));
                } catch (DbException e) {
                    e.printStackTrace();
                }
                // Only the view loses its adapter. The adapter field is kept, and the next
                // loadConversations sets it again.
                messageList.setAdapter(null);
                break;
        }
    }

    private void setupTitleBar() {
        hideTitleIcons();
        leftTitleText.setText("返回");
        rightTitleText.setText("清空");
        centerTitleText.setText(isCommunity ? "小区通知" : "乐享消息");
    }

    private void loadConversations() {
        try {
            // Matches messages received by the current user with this screen's type, ordered by
            // publish_time descending, so index 0 of each conversation is the newest.
            messages = MyDBManager.db.selector(LeShareMessage.class)
                    .where("receiver_userid", "=", MyApplication.currentUser.bizobj.userid)
                    .where("type", "=", isCommunity ? "2" : "1")
                    .orderBy("publish_time", true)
                    .findAll();
        } catch (DbException e) {
            e.printStackTrace();
        }

        // With nothing found the adapter is dropped, so the next non-empty load builds a new one.
        if (messages == null || messages.size() <= 0) {
            messageList.setAdapter(null);
            adapter = null;
            return;
        }
        // 按对方用户把消息归并成会话
        conversations = new ArrayList<>();
        // Each message joins the first conversation whose other user is its sender or receiver,
        // otherwise it starts a new one. For example, messages from A, B, A give two
        // conversations: A with two messages and B with one.
        for(LeShareMessage message : messages) {
            boolean found = false;
            for(MessageListItem conversation : conversations){
                if(conversation.otherUserId.equals(message.sender_userid)
                        || conversation.otherUserId.equals(message.receiver_userid)){
                    conversation.messages.add(message);
                    found = true;
                    break;
                }
            }
            if(!found){
                MessageListItem conversation = new MessageListItem();
                conversation.messages = new ArrayList<>();
                conversation.messages.add(message);
                // The other user is the sender when the current user received the message, and the
                // receiver otherwise.
                if(message.receiver_userid.equals(MyApplication.currentUser.bizobj.userid)){
                    conversation.otherUserId = message.sender_userid;
                    conversation.head = message.sender_head;
                    conversation.nickname = message.sender_nickname;
                }else{
                    conversation.otherUserId = message.receiver_userid;
                    conversation.head = message.receiver_head;
                    conversation.nickname = message.receiver_nickname;
                }
                conversations.add(conversation);
            }
        }
        if(conversations != null && conversations.size() > 0) {
            // An existing adapter is only notified, because it reads the conversations field,
            // which now points to the new list.
            if(adapter == null) {
                adapter = new BaseAdapter() {
                    @Override
                    public int getCount() {
                        return conversations == null ? 0 : conversations.size();
                    }

                    @Override
                    public Object getItem(int position) {
                        return conversations.get(position);
                    }

                    @Override
                    public long getItemId(int position) {
                        return position;
                    }

                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        ViewHolder holder;
                        if(convertView == null){
                            convertView = View.inflate(UnReadMessageActivity.this, R.layout.item_leshare_message, null);
                            holder = new ViewHolder(convertView);
                            convertView.setTag(holder);
                        }else{
                            holder = (ViewHolder) convertView.getTag();
                        }
                        MessageListItem item = conversations.get(position);
                        // The first message is the newest because of the descending order of the
                        // query.
                        LeShareMessage topMessage = item.messages.get(0);
                        x.image().bind(holder.avatarView, item.head, BitmapUtils.avatarOptions);
                        holder.nicknameView.setText(item.nickname);
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy年MM月dd日HH:mm");
                        Date date = new Date(topMessage.publish_time);
                        holder.timeView.setText(simpleDateFormat.format(date));

                        try {
                            // Shows the content with its emoji. An IOException is only logged and
                            // leaves the text view as it was.
                            EmojiUtil.showEmojiText(holder.lastMessageView, topMessage.content, UnReadMessageActivity.this);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        if(isCommunity){
                            holder.replyView.setVisibility(View.GONE);
                        }else {
                            holder.replyView.setVisibility(View.VISIBLE);
                        }

                        // Counts messages still at state 0. A count of zero shows an empty label
                        // instead of "0".
                        int unreadCount = 0;
                        for(LeShareMessage message : item.messages){
                            if(message.state == 0){
                                unreadCount ++;
                            }
                        }
                        holder.unreadCountView.setText(unreadCount == 0 ? "" : unreadCount + "");

                        return convertView;
                    }
                };
            }else
                adapter.notifyDataSetChanged();

            messageList.setAdapter(adapter);
        }
    }

    @Override
    public void onRefresh() {
        // Only starts the request; the refresh spinner stops when the handler gets either result.
        HttpApi.getLeshareUnreadMsg(this, handler);
    }

    @Override
    public void onLoad() {
        // Load-more has no paging here; it only turns the loading indicator off right away.
        refreshLayout.setLoading(false);
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case HttpApi.GET_LESHARE_UNREAD_MSG_SUCCESSFUL:
                    // On success the list is rebuilt from the database, with a toast if it is
                    // still empty. Failure only stops the spinner and keeps the current list.
                    if(refreshLayout.isRefreshing())
                        refreshLayout.setRefreshing(false);
                    loadConversations();
                    if(messages == null || messages.size() == 0){
                        ToastUtils.getInstance(UnReadMessageActivity.this).showToast("暂时没有未读消息");
                    }
                    break;
                case HttpApi.GET_LESHARE_UNREAD_MSG_FAIL:
                    if(refreshLayout.isRefreshing())
                        refreshLayout.setRefreshing(false);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getExtras() is called without a null check, so the starting intent must carry extras.
        isCommunity = getIntent().getExtras().getBoolean("is_community");
        setupTitleBar();
        // Database contents are shown first. onRefresh is then called directly and the spinner is
        // shown by hand, because it is not started by a user pull.
        loadConversations();
        refreshLayout.setOnRefreshListener(this);
        onRefresh();
        refreshLayout.setRefreshing(true);

        // Clears the stored "unread_msg" value by writing an empty string.
        preferences.edit().putString("unread_msg", "").commit();
    }

    public static class ViewHolder{
        public View rootView;
        public ImageView avatarView;
        public TextView nicknameView, lastMessageView, timeView, unreadCountView, replyView;

        public ViewHolder(View rootView) {
            this.rootView = rootView;
            this.avatarView = (ImageView) rootView.findViewById(R.id.iv_head);
            this.nicknameView = (TextView) rootView.findViewById(R.id.tv_nickname);
            this.lastMessageView = (TextView) rootView.findViewById(R.id.tv_last_msg);
            this.timeView = (TextView) rootView.findViewById(R.id.tv_time);
            this.unreadCountView = (TextView) rootView.findViewById(R.id.tv_num);
            this.replyView = (TextView) rootView.findViewById(R.id.tv_reply);
        }
    }
}
