/*
 * Shows a one-to-one chat with the user whose id arrives in the "userid" extra, or a community
 * message thread when "is_community" is set. onCreate loads the locally stored conversation, marks
 * it read and shows it, then asks HttpApi for the newest page. Every server reply comes back
 * through handler on the main thread. Pages are reversed into oldest-first order and either
 * replace messages or are put in front of it when the list is scrolled to the top. A sent text or
 * image becomes a local LeShareMessage only after the server reports success; it is then saved to
 * the database and appended, and refreshTalkList keeps messages, the adapter and the ListView in
 * step.
 */
package com.tortano.handheldneighbor.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.tortano.handheldneighbor.MyApplication;
import com.tortano.handheldneighbor.R;
import com.tortano.handheldneighbor.adapter.TalkListAdapter;
import com.tortano.handheldneighbor.bean.LeShareMessage;
import com.tortano.handheldneighbor.bean.LeShareUserDetails;
import com.tortano.handheldneighbor.bean.User;
import com.tortano.handheldneighbor.dao.MyDBManager;
import com.tortano.handheldneighbor.http.HttpApi;
import com.tortano.handheldneighbor.utils.BitmapUtils;
import com.tortano.handheldneighbor.utils.LogUtils;
import com.tortano.handheldneighbor.utils.ToastUtils;
import com.tb.emoji.Emoji;
import com.tb.emoji.FaceFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.nereo.multi_image_selector.MultiImageSelector;

import org.xutils.ex.DbException;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 用户聊天详情界面
 */

@ContentView(R.layout.activity_leshare_talk)
public class LeShareTalkActivity extends BaseActivity {

    /**
     * Holds the FaceFragment added in onCreate; the face button shows it, while sending or
     * touching the input box hides it.
     */
    @ViewInject(R.id.container)
    private FrameLayout emojiContainer;
    private ImageView faceButton;
    /**
     * Created lazily by refreshTalkList the first time there is at least one message, so it stays
     * null for an empty conversation until a page or a sent message arrives.
     */
    private TalkListAdapter adapter;
    /**
     * Peer details from the "user" extra; appendMessage copies its nickname and head into each
     * outgoing message as the receiver.
     */
    public LeShareUserDetails userDetails;
    @ViewInject(R.id.ll_controll_bottom)
    public LinearLayout bottomControls;
    //是否隐藏底部导航栏
    boolean isCommunity;
    /**
     * Id of the other party; it filters the stored messages and is passed to every list and send
     * request.
     */
    private String peerUserId;
    /**
     * Oldest-first list shown by the adapter; onCreate sets it to an empty list if the database
     * gives none, and handler replaces or extends it.
     */
    private List<LeShareMessage> messages;
    @ViewInject(R.id.lv_talk)
    private ListView talkList;
    InputMethodManager inputMethodManager;
    @ViewInject(R.id.et_content)
    private EditText contentInput;
    /**
     * Paths of sent .jpg images, collected by appendMessage and deleted from disk in onDestroy.
     */
    private ArrayList<String> tempImagePaths = new ArrayList<>();

    /**
     * Returns a new list in the opposite order and leaves page unchanged, e.g. [a, b, c] becomes
     * [c, b, a]; handler uses it to put a server page into display order.
     */
    private ArrayList<LeShareMessage> reverse(ArrayList<LeShareMessage> page) {
        ArrayList<LeShareMessage> newList = new ArrayList();
        for (int i = page.size() - 1; i >= 0; i--) {
            newList.add(page.get(i));
        }
        return newList;
    }

    /**
     * Builds the outgoing message after a successful send: sender fields from the logged-in user,
     * receiver fields from userDetails, the id from the "msg_id" bundle entry and, for content
     * type "2", the image path from "pic". It is saved locally so the next onCreate query finds
     * it, then added to the end of messages and shown.
     */
    private void appendMessage(Message msg, String contentType) {
        User me = MyApplication.currentUser.bizobj;
        LeShareMessage newMessage = new LeShareMessage();
        newMessage.sender_userid = me.userid;
        newMessage.sender_head = me.photo;
        newMessage.sender_nickname = me.nickname;
        // The text comes from the last submit() call, not from the handler message; a picture
        // message has none.
        newMessage.content = "2".equals(contentType) ? "" : pendingContent;
        newMessage.receiver_userid = peerUserId;
        newMessage.receiver_nickname = userDetails.nickname;
        newMessage.receiver_head = userDetails.head;
        newMessage.content_type = contentType;
        newMessage.type = "1";
        newMessage.state = 1;//已读
        Bundle data = msg.getData();
        newMessage.id = data.getString("msg_id");
        if ("2".equals(contentType)) {
            newMessage.p_zip = data.getString("pic");
            newMessage.image = data.getString("pic");
            // Only .jpg paths are recorded for deletion, and contains() keeps each path in the
            // list once.
            if (!tempImagePaths.contains(newMessage.p_zip) && newMessage.p_zip.endsWith(".jpg")) {
                tempImagePaths.add(newMessage.p_zip);
            }
        }
        // Stamped with the local clock, which sets its place in the publish_time ordering used
        // when the conversation is reloaded.
        newMessage.publish_time = System.currentTimeMillis();
        try {
            MyDBManager.db.saveOrUpdate(newMessage);
        } catch (DbException e) {
            e.printStackTrace();
        }
        if (messages == null) {
            messages = new ArrayList<LeShareMessage>();
            messages.add(newMessage);
        } else {
            messages.add(newMessage);
        }
        // refreshTalkList either creates the adapter for the first message or hands it the list;
        // the extra notify below swallows any exception it throws.
        refreshTalkList();
        try {
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
        }
    }

    @Event(R.id.ll_back)
    private void onback(View v) {
        finish();
    }

    /**
     * Applies isCommunity to the send bar only once there is at least one message; with none, the
     * bar keeps its layout visibility.
     */
    private void updateBottomVisibility() {
        if (messages != null && messages.size() > 0) {
            if (isCommunity) {
                bottomControls.setVisibility(View.GONE);
            } else {
                bottomControls.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Receives HttpApi results; it is created on the main thread, so its callbacks run there and
     * may touch views.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case HttpApi.GET_LESHARE_TALK_LIST_SUCCESSFUL:
                    ArrayList<LeShareMessage> page = (ArrayList<LeShareMessage>) msg.obj;
                    if (page != null && page.size() > 0) {
                        ArrayList<LeShareMessage> newList = reverse(page);
                        // arg1 of 0 marks the first page, which onCreate requests with a null id;
                        // it replaces whatever the database supplied. Any other value is an older
                        // page, which is put in front of the list.
                        if (msg.arg1 == 0) {
                            messages = newList;
                            refreshTalkList();
                        } else {
                            messages.addAll(0, newList);
                            refreshTalkList();
                            // Keeps the view near where the user was: after 20 messages are put in
                            // front, index 19 is selected, the last of the new page, just above
                            // the previous top message.
                            talkList.setSelection(newList.size() - 1);
                        }
                        updateBottomVisibility();
                    }
                    break;
                case HttpApi.GET_LESHARE_USER_DETAILS_FAIL:
                case HttpApi.SEND_TALK_FAIL:
                case HttpApi.GET_LESHARE_TALK_LIST_FAIL:
                    ToastUtils.getInstance(LeShareTalkActivity.this).showToast((String) msg.obj);
                    break;
                case HttpApi.SEND_TALK_TEXT_SUCCESSFUL:
                    // The text sent is taken from pendingContent. The input box is cleared only
                    // here, after success, so on a failed send the text stays in the box.
                    appendMessage(msg, "1");
                    if (messages.size() >= 1) {
                        talkList.setSelection(messages.size() - 1);
                    }
                    contentInput.setText("");
                    break;
                // Each picked image is sent separately, so this case runs once for each image that
                // succeeds.
                case HttpApi.SEND_TALK_IMAGE_SUCCESSFUL:
                    appendMessage(msg, "2");
                    if (messages.size() > 1) {
                        talkList.setSelection(messages.size() - 1);
                    }
                    contentInput.setText("");
                    break;
            }
        }
    };

    /**
     * Trimmed text of the most recent submit, read by appendMessage when the text-send success
     * arrives.
     */
    private String pendingContent;

    /**
     * Loads older history: when scrolling stops with the first row visible, it asks for messages
     * before the id of the adapter's first, oldest message.
     */
    private void setupScrollListener() {
        talkList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                LogUtils.logForSource(this, "TalkListScrollState: " + scrollState);
                if (scrollState == SCROLL_STATE_IDLE && view.getFirstVisiblePosition() == 0) {
                    //到顶部
                    HttpApi.getPersonTalkList(LeShareTalkActivity.this, adapter.messages.get(0).id, peerUserId, handler);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }

    /**
     * With no adapter, it creates one only for a non-empty list and jumps to the last row. Once
     * the adapter exists, it is given the current list reference and redrawn. A null or empty list
     * with no adapter does nothing.
     */
    private void refreshTalkList() {
        if (adapter == null && messages != null && messages.size() > 0) {
            adapter = new TalkListAdapter(messages, LeShareTalkActivity.this, isCommunity);
            talkList.setAdapter(adapter);
            talkList.setSelection(messages.size() - 1);
        } else if (adapter != null && messages != null) {
            adapter.messages = messages;
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Opens the multi-image picker without the camera, allowing up to 9 images; the choice returns
     * to onActivityResult under request code 0x133.
     */
    @Event(R.id.iv_photos)
    private void shouwpic(View v) {
        MultiImageSelector
                .create(this)
                .showCamera(false)
                .count(9)
                .multi().start(this, 0x133);
    }


    /**
     * Closes the emoji panel and keyboard, then sends the trimmed text; blank input, including
     * input of only spaces, shows a toast and sends nothing.
     */
    @Event(R.id.btn_send)
    private void submit(View v) {
        emojiContainer.setVisibility(View.GONE);
        inputMethodManager.hideSoftInputFromWindow(contentInput.getWindowToken(), 0);
        pendingContent = contentInput.getText().toString().trim();
        if (TextUtils.isEmpty(pendingContent)) {
            ToastUtils.getInstance(this).showToast(getString(R.string.send_content_cannot_null));
        } else {
            HttpApi.sendLeshareTextMsg(this, pendingContent, peerUserId, handler);
        }
    }

    /**
     * Inserts the emoji's text at the cursor; a negative selection start, meaning no cursor,
     * appends it to the end instead.
     */
    @Override
    public void onEmojiClick(Emoji emoji) {
        if (emoji != null) {
            int index = contentInput.getSelectionStart();
            Editable editable = contentInput.getEditableText();// 按照指定下表插入
            if (index < 0) {
                editable.append(emoji.getContent());
            } else {
                editable.insert(index, emoji.getContent());
            }
        }
    }

    /**
     * Works on the end of the text, not at the cursor. If the text ends with "]", everything from
     * the last "[" is removed as one emoji, e.g. "hi[abc]" loses indices 2 to 7 and leaves "hi".
     * Otherwise, or when there is no "[", a simulated delete key press is passed to the input box.
     */
    @Override
    public void onEmojiDelete() {
        String text = contentInput.getText().toString();
        if (text.isEmpty()) {
            return;
        }
        if ("]".equals(text.substring(text.length() - 1, text.length()))) {
            int index = text.lastIndexOf("[");
            if (index == -1) {
                KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
                contentInput.onKeyDown(KeyEvent.KEYCODE_DEL, event);
                return;
            }
            contentInput.getText().delete(index, text.length());
            return;
        }
        KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
        contentInput.onKeyDown(KeyEvent.KEYCODE_DEL, event);

    }

    /**
     * For picker results, compresses each selected path through BitmapUtils and sends it as its
     * own image message; null data or a missing "select_result" sends nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0x133) {
            if (data != null && data.getStringArrayListExtra("select_result") != null) {
                List<String> paths = data.getStringArrayListExtra("select_result");
                for (int i = 0; i < paths.size(); i++) {
                    File imageFile = BitmapUtils.compressImageToFile(this, paths.get(i));
                    HttpApi.sendLeshareImageMsg(this, imageFile, peerUserId, handler);
                }
            }
        }
    }

    /**
     * Face button handler: shows the emoji panel and hides the soft keyboard.
     */
    class faceOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            emojiContainer.setVisibility(View.VISIBLE);
            inputMethodManager.hideSoftInputFromWindow(contentInput.getWindowToken(), 0);
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //表情
        faceButton = (ImageView) findViewById(R.id.iv_face);
        faceButton.setOnClickListener(new faceOnClickListener());

        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        hideTitleIcons();
        leftTitleText.setText("返回");
        rightTitleText.setVisibility(View.GONE);
        userDetails = (LeShareUserDetails) getIntent().getSerializableExtra("user");

        isCommunity = getIntent().getBooleanExtra("is_community", false);
        peerUserId = getIntent().getStringExtra("userid");
        String peerNickname = getIntent().getStringExtra("nickname");
        if (isCommunity) {
            centerTitleText.setText("社区消息");
        } else {
            centerTitleText.setText(peerNickname == null ? "" : peerNickname);
        }
        try {
            // Takes every stored message sent by or to the peer, oldest first by publish_time.
            messages = MyDBManager.db.selector(LeShareMessage.class)
                    .where("sender_userid", "=", peerUserId).or("receiver_userid", "=", peerUserId)
                    .orderBy("publish_time")
                    .findAll();
            if (messages != null && messages.size() > 0) {
                // Every stored message is marked read. The title takes the peer's nickname from the
                // last stored message, each of which names the peer.
                for (LeShareMessage message : messages) {
                    message.state = 1;
                    if (message.receiver_userid.equals(peerUserId)) {
                        centerTitleText.setText(message.receiver_nickname);
                        continue;
                    }
                    if (message.sender_userid.equals(peerUserId)) {
                        centerTitleText.setText(message.sender_nickname);
                        continue;
                    }
                }
                // Writes the read state back to the database for the whole list.
                MyDBManager.db.saveOrUpdate(messages);
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
        refreshTalkList();
        setupScrollListener();
        // Gives handler and appendMessage a list to extend even when the database returned null.
        if (messages == null) {
            messages = new ArrayList<LeShareMessage>();
        }
        // A null id asks for the newest page; the reply arrives in handler with arg1 checked
        // there.
        HttpApi.getPersonTalkList(this, null, peerUserId, handler);
        updateBottomVisibility();

        // Touching the input hides the emoji panel; returning false lets the EditText still handle
        // the touch itself.
        contentInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                emojiContainer.setVisibility(View.GONE);
                return false;
            }
        });

        //初始化fragment
        FaceFragment faceFragment = FaceFragment.newInstance();
        getSupportFragmentManager().beginTransaction().add(R.id.container, faceFragment).commit();
    }

    @Override
    protected void onDestroy() {
        // Removes the .jpg files recorded by appendMessage, only those that still exist, before
        // the activity is torn down.
        if (tempImagePaths.size() > 0) {
            for (int i = 0; i < tempImagePaths.size(); i++) {
                File imageFile = new File(tempImagePaths.get(i));
                if (imageFile.exists()) {
                    imageFile.delete();
                }
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
