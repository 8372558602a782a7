/*
 * Shows the current user's neighbor messages in a list, first from the local database and then
 * from the server page by page. onCreate shows cached rows stored under the user's id, then asks
 * HttpApi for a page with a null cursor. A pull-up load asks for the next page, using the last
 * shown msg_id as the cursor. Replies arrive in the handler: an arg1 of 0 replaces the list and
 * saves it to the database, and any other value appends to it. Tapping a row opens
 * PostsDetailsActivity for that message's album_id.
 */
package com.tortano.handheldneighbor.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.tortano.handheldneighbor.MyApplication;
import com.tortano.handheldneighbor.R;
import com.tortano.handheldneighbor.adapter.NeighborMessageAdapter;
import com.tortano.handheldneighbor.bean.NeighborMessageBean;
import com.tortano.handheldneighbor.dao.MyDBManager;
import com.tortano.handheldneighbor.http.HttpApi;
import com.tortano.handheldneighbor.utils.LogUtils;
import com.tortano.handheldneighbor.utils.ToastUtils;
import com.tortano.handheldneighbor.view.MySwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import org.xutils.ex.DbException;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_message)
public class NeighborMessageActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, MySwipeRefreshLayout.OnLoadListener {

    @ViewInject(R.id.srl_message_list)
    private MySwipeRefreshLayout refreshLayout;
    @ViewInject(R.id.lv_neighbor_message)
    private ListView neighborMessageList;
    private NeighborMessageAdapter adapter;
    List<NeighborMessageBean> messages;

    @Event(type = AdapterView.OnItemClickListener.class, value = R.id.lv_neighbor_message)
    private void itemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, PostsDetailsActivity.class);
        intent.putExtra("album_id", messages.get(position).album_id);
        startActivity(intent);
    }

    @Event(R.id.img_back_title)
    private void onback(View view) {
        finish();
    }

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case HttpApi.GET_NEIGHBOR_MESSAGE_SUCCESSFUL:
                    // This branch swaps the whole list for msg.obj and persists it, so the next
                    // onCreate can show these rows from the cache.
                    if (msg.arg1 == 0) {
                        if (refreshLayout.isLoading())
                            refreshLayout.setLoading(false);
                        if (refreshLayout.isRefreshing())
                            refreshLayout.setRefreshing(false);
                        messages = (ArrayList<NeighborMessageBean>) msg.obj;
                        if (messages != null && messages.size() > 0) {
                            try {
                                for (NeighborMessageBean bean : messages)
                                    LogUtils.logForSource(this, "Id:" + bean.userid + "\tname" + bean.user_nickname);
                                // saveOrUpdate writes the rows, or updates those already stored.
                                MyDBManager.db.saveOrUpdate(messages);
                            } catch (DbException e) {
                                e.printStackTrace();
                            }
                        } else {
                            ToastUtils.getInstance(NeighborMessageActivity.this).showToast(getString(R.string.no_hava_more));
                            // Leaving the switch here skips the adapter update, so rows already on
                            // screen stay as they were.
                            break;
                        }
                    } else {
                        if (refreshLayout.isLoading())
                            refreshLayout.setLoading(false);
                        if (refreshLayout.isRefreshing())
                            refreshLayout.setRefreshing(false);
                        // messages can still be null here when the cache query returned null and
                        // no replacing page has arrived.
                        if (messages == null)
                            messages = new ArrayList<>();
                        ArrayList<NeighborMessageBean> nextPage = (ArrayList<NeighborMessageBean>) msg.obj;
                        if (nextPage != null && nextPage.size() > 0)
                            messages.addAll(nextPage);
                        else
                            ToastUtils.getInstance(NeighborMessageActivity.this).showToast(getString(R.string.no_hava_more));
                    }
                    // The adapter is made here only if the cache gave nothing in onCreate.
                    if (adapter == null) {
                        adapter = new NeighborMessageAdapter(messages, NeighborMessageActivity.this);
                        neighborMessageList.setAdapter(adapter);
                    } else {
                        // Pointing the adapter at the same list keeps it in step with what
                        // itemClick reads.
                        adapter.messages = messages;
                        adapter.notifyDataSetChanged();
                    }
                    break;
                // Clears whichever indicator is showing, so a failed request does not leave the
                // spinner running.
                case HttpApi.GET_NEIGHBOR_MESSAGE_FAIL:
                    ToastUtils.getInstance(NeighborMessageActivity.this).showToast(msg.obj.toString());
                    if (refreshLayout.isLoading())
                        refreshLayout.setLoading(false);
                    if (refreshLayout.isRefreshing())
                        refreshLayout.setRefreshing(false);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideTitleIcons();
        //初始化数据
        try {
            // The query needs MyApplication.currentUser to be set, and returns only rows whose
            // self_user_id matches that user.
            messages = MyDBManager.db.selector(NeighborMessageBean.class).where("self_user_id", "=", MyApplication.currentUser.bizobj.userid).findAll();
            if (messages != null) {
                adapter = new NeighborMessageAdapter(messages, NeighborMessageActivity.this);
                neighborMessageList.setAdapter(adapter);
            }
        } catch (DbException e) {
            e.printStackTrace();
        }

        // A null cursor asks for the first page, which comes back through the handler.
        HttpApi.getNeighborMessages(this, null, handler);
        refreshLayout.setOnLoadListener(this);
        refreshLayout.setOnRefreshListener(this);
        // The spinner stays on until the handler clears it in either the success or the failure
        // branch.
        refreshLayout.setRefreshing(true);
        hideTitleIcons();
        centerTitleText.setText("邻居留言");
        leftTitleText.setText("返回");
        rightTitleText.setText("");
    }

    @Override
    public void onRefresh() {
        if (refreshLayout.isRefreshing())
            refreshLayout.setRefreshing(false);
    }

    @Override
    public void onLoad() {
        loadMore();
    }

    public void loadMore() {
        // Uses the msg_id of the last message shown as the paging cursor; when the list is empty,
        // no request is sent.
        if (adapter.messages.size() > 0)
            HttpApi.getNeighborMessages(this, adapter.messages.get(adapter.messages.size() - 1).msg_id, handler);
    }
}
