/*
 * Shows the posts for the current community in a pull-to-refresh list with load-more, backed by a
 * local database cache. A refresh or load-more asks HttpApi for posts, and the handler stores
 * them. checkPostComments then compares each post's comment version with the cached comments and
 * requests the stale ones, and loadPosts finally binds the posts to the adapter. refreshTitleBar
 * sets up the host MainActivity's title bar and attaches a popup for switching community; picking
 * one stores the new id and name and triggers a refresh. Every network reply arrives through the
 * single handler, and posts, currentCommunityName and MyApplication.currentCommunityId are shared
 * across these paths.
 */
package com.tortano.handheldneighbor.ui;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tortano.handheldneighbor.MyApplication;
import com.tortano.handheldneighbor.R;
import com.tortano.handheldneighbor.adapter.PostsListAdapter;
import com.tortano.handheldneighbor.bean.PostsBean;
import com.tortano.handheldneighbor.bean.PostsCommentBean;
import com.tortano.handheldneighbor.dao.MyDBManager;
import com.tortano.handheldneighbor.http.HttpApi;
import com.tortano.handheldneighbor.utils.PxUtils;
import com.tortano.handheldneighbor.utils.ToastUtils;
import com.tortano.handheldneighbor.view.MySwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.xutils.ex.DbException;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.fragment_good_neighbor)
public class GoodNeighborFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener
{

    @ViewInject(R.id.lv_postslist)
    private ListView postsListView;
    @ViewInject(R.id.srl_postslist)
    private MySwipeRefreshLayout refreshLayout;
    @ViewInject(R.id.et_reply)
    public EditText replyInput;
    @ViewInject(R.id.bt_send_reply)
    private Button sendReplyButton;
    @ViewInject(R.id.iv_face)
    private ImageView faceButton;
    /**
     * Taken from MainActivity.container in onViewCreated and handed to the adapter together with
     * the reply controls.
     */
    private FrameLayout faceContainer;

    /**
     * Recreated on every title tap. showCommunityList and the failure branch act on the most
     * recent one.
     */
    private PopupWindow communityPopup;
    private ListView communityListView;

    private ProgressBar loadingBar;
    private MainActivity mainActivity;

    private PostsListAdapter postsAdapter;
    @ViewInject(R.id.tv_have_message)
    private TextView newMessageTip;


    private String currentCommunityName;
    /**
     * Read in onViewCreated only to decide whether to refresh automatically on the first run.
     */
    private PostsBean latestPost;//数据库最新的一条数据

    /**
     * Null until first loaded. A first page replaces it and later pages are appended to it.
     * checkPostComments and loadPosts read it.
     */
    private List<PostsBean> posts;
    /**
     * Built with the no-argument Handler constructor, so it is bound to the looper of the thread
     * that creates the fragment. Each case keys on an HttpApi constant in msg.what.
     */
    Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            switch (msg.what)
            {
                case HttpApi.GET_MY_COMMUNITY_SUCCESSFUL:
                    showCommunityList(msg);
                    loadingBar.setVisibility(View.GONE);
                    break;
                case HttpApi.GET_POSTS_LIST_SUCCESSFUL:
                    // An empty or missing list means nothing came back. On a further page (arg1
                    // not 0) this shows a "no more" toast; on a first page it clears the adapter.
                    // Either way both indicators are stopped.
                    if (msg.obj != null && ((List) msg.obj).size() > 0)
                    {
                        // An arg1 of 0 marks a first page. It replaces posts and the cached
                        // PostsBean table, so the cache holds only the latest first page.
                        if (msg.arg1 == 0)
                        {
                            GoodNeighborFragment.this.posts = (List<PostsBean>) msg.obj;
                            try
                            {
                                MyDBManager.db.delete(PostsBean.class);//删除上次的数据;
                                MyDBManager.db.saveOrUpdate(posts);
                            } catch (DbException e)
                            {
                                e.printStackTrace();
                            }
                        } else
                        {
                            // A further page is appended only when a list already exists.
                            if (GoodNeighborFragment.this.posts != null)
                                GoodNeighborFragment.this.posts.addAll((List<PostsBean>) msg.obj);
                        }
                        // Both branches continue through checkPostComments, which ends in
                        // loadPosts either directly or after a comments request.
                        checkPostComments();

                    } else//没有更多了
                    {
                        if (msg.arg1 != 0)
                        {
                            ToastUtils.getInstance(getActivity()).showToast(getActivity().getString(R.string.no_hava_more));
                        } else
                        {
                            if (postsAdapter != null)
                                postsAdapter.clear();
                        }
                        if (refreshLayout.isRefreshing())
                            refreshLayout.setRefreshing(false);
                        if (refreshLayout.isLoading())
                            refreshLayout.setLoading(false);
                    }
                    break;
                case HttpApi.GET_POSTS_COMMEN_SUCCESSFUL:
                    // The community id and name are re-read here with defaults "0" and the
                    // placeholder name, so they follow what the community picker stored.
                    ArrayList comments = (ArrayList) msg.obj;
                    MyApplication.currentCommunityId = mainActivity.preferences.getString("current_communityid","0");
                    currentCommunityName = mainActivity.preferences.getString("current_community_name","请选择一个小区");
                    if (refreshLayout.isRefreshing())
                    {
                        refreshLayout.setRefreshing(false);
                    }
                    if (refreshLayout.isLoading())
                        refreshLayout.setLoading(false);
                    try
                    {
                        // Comments are cached before loadPosts so it can take is_like from them.
                        // If the save throws, loadPosts is skipped.
                        MyDBManager.db.saveOrUpdate(comments);
                        loadPosts();
                    } catch (DbException e)
                    {
                        e.printStackTrace();
                    }
                    break;
                // There is no break: after the toast and dismissing the popup, this case runs on
                // into the shared failure handling below.
                case HttpApi.GET_MY_COMMUNITY_FAIL:
                    if (msg.obj != null && msg.obj instanceof String)
                    {
                        ToastUtils.getInstance(mainActivity).showToast(msg.obj.toString());
                    }
                    communityPopup.dismiss();
                case HttpApi.GET_POSTS_LIST_FAIL:
                case HttpApi.GET_POSTS_COMMEN_FAIL:
                    // The error text is toasted only while a refresh or load indicator is showing,
                    // and that indicator is then stopped.
                    if (refreshLayout.isRefreshing())
                    {
                        ToastUtils.getInstance(GoodNeighborFragment.this.getActivity()).showToast((String) msg.obj);
                        refreshLayout.setRefreshing(false);
                    }
                    if (refreshLayout.isLoading())
                    {
                        ToastUtils.getInstance(GoodNeighborFragment.this.getActivity()).showToast((String) msg.obj);
                        refreshLayout.setLoading(false);
                    }
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Pages by passing the album_id of the last post in the adapter as the cursor. Any exception,
     * for example when there is no adapter yet, is printed and no request is sent.
     */
    public MySwipeRefreshLayout.OnLoadListener loadListener = new MySwipeRefreshLayout.OnLoadListener()
    {
        @Override
        public void onLoad()
        {
            try
            {
                HttpApi.getPostsList(getActivity(), MyApplication.currentCommunityId, postsAdapter.posts.get(postsAdapter.posts.size()-1).album_id, handler);
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    };

    /**
     * A post is stale when no comment row has its album_id, or when the row's version_code differs
     * from the post's version_code parsed as a long. Posts that are not stale get is_like copied
     * from the cache and are saved. Example: if ids 12 and 15 are stale, the buffer becomes
     * "12,15," and "12,15" is sent. If none are stale, loadPosts runs at once and the indicators
     * are stopped here, because no handler reply will come to stop them.
     */
    private void checkPostComments()
    {
        StringBuffer albumIds = new StringBuffer();
        for (PostsBean bean : posts)
        {
            try
            {
                PostsCommentBean commentBean = MyDBManager.db.selector(PostsCommentBean.class).where("album_id", "=", bean.album_id).findFirst();
                if (commentBean == null || commentBean.version_code != Long.parseLong(bean.version_code))//服务器的数据与数据库的评论版本不一致
                {
                    albumIds.append(bean.album_id).append(",");
                } else
                {
                    bean.is_like = commentBean.is_like;
                    MyDBManager.db.saveOrUpdate(bean);
                }
            } catch (DbException e)
            {
                e.printStackTrace();
            }
        }
        // A length over 1 means at least one id followed by its comma.
        if (albumIds.length() > 1)
        {
            albumIds.deleteCharAt(albumIds.length() - 1);

            HttpApi.getPostsComments(getActivity(), albumIds.toString(), handler);
        } else
        {
            loadPosts();
            if (refreshLayout.isRefreshing())
            {
                refreshLayout.setRefreshing(false);
            }
            refreshLayout.setLoading(false);
        }
    }

    private void showCommunityList(Message msg)
    {
        // An empty array only shows a toast and leaves the list without an adapter. The handler
        // hides the loading bar in both cases.
        final JSONArray communities = (JSONArray) msg.obj;
        {
            if (communities.length() == 0)
            {
                ToastUtils.getInstance(mainActivity).showToast("小区列表为空");
            } else
            {
                // Rows show each object's "cname" and reuse convertView through the tagged
                // ViewHolder. getItem returns an empty string when a position cannot be read as an
                // object.
                communityListView.setAdapter(new BaseAdapter()
                {
                    @Override
                    public int getCount()
                    {
                        return communities.length();
                    }

                    @Override
                    public Object getItem(int position)
                    {
                        Object object = "";
                        try
                        {
                            object = communities.getJSONObject(position);
                        } catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                        return object;
                    }

                    @Override
                    public long getItemId(int position)
                    {
                        return position;
                    }

                    @Override
                    public View getView(int position, View convertView, ViewGroup parent)
                    {

                        ViewHolder holder = null;
                        if (convertView == null)
                        {
                            convertView = View.inflate(mainActivity, R.layout.item_community_select, null);
                            holder = new ViewHolder(convertView);
                            convertView.setTag(holder);
                        } else
                        {
                            holder = (ViewHolder) convertView.getTag();
                        }
                        try
                        {
                            holder.nameText.setText(communities.getJSONObject(position).getString("cname"));
                        } catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                        return convertView;
                    }
                });

                communityListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
                {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                    {
                        try
                        {
                            // Both values are read before anything changes, so a row missing
                            // either key leaves the current community as it was.
                            final String newCommunityid = communities.getJSONObject(position).getString("communityid");
                            final String newCommunityName = communities.getJSONObject(position).getString("cname");

                            // The id is set before onRefresh, which requests posts for
                            // MyApplication.currentCommunityId. The stored name is read back later by
                            // refreshTitleBar and onViewCreated.
                            MyApplication.currentCommunityId = newCommunityid;
                            ((BaseActivity) getActivity()).preferences.edit().putString("current_communityid", newCommunityid).putString
                                    ("current_community_name", newCommunityName).apply();
                            // The spinner is shown and the title changes to the new name at once,
                            // before the request is sent.
                            refreshLayout.setRefreshing(true);
                            communityPopup.dismiss();
                            mainActivity.rightTitleText.setText(newCommunityName);
                            onRefresh();//获取数据

                        } catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                    }
                });
            }

        }

    }

    /**
     * Request code 1000 is matched in onActivityResult. The extras pass the community id and the
     * value "Neighbor" under "release".
     */
    @Event(value = R.id.safeCard_title_release, type = View.OnClickListener.class)
    private void onRelease(View view)
    {
        Intent intent = new Intent(getActivity(), ReleaseActivity.class);
        intent.putExtra("community", MyApplication.currentCommunityId);
        intent.putExtra("release", "Neighbor");
        startActivityForResult(intent, 1000);
    }

    @Override
    public void refreshTitleBar()
    {
        replyInput.clearFocus();
        // For example, if the title reads "A" while currentCommunityName is "B", the title is set
        // to "B" and a refresh starts. A list with no adapter yet also triggers a refresh.
        if (!mainActivity.rightTitleText.getText().toString().equals(currentCommunityName) || postsListView.getAdapter() == null)//当前显示的小区名和真实的不一样
        {
            mainActivity.rightTitleText.setText(currentCommunityName);
            refreshLayout.setRefreshing(true);
            onRefresh();
        }


        String unreadHint = mainActivity.preferences.getString("unread_neighbor_msg", "");
        // A hint starting with "msg_neighbor" shows the tip. Tapping it opens
        // NeighborMessageActivity, clears the hint with commit so the write happens at once, and
        // hides the tip.
        if (unreadHint.startsWith("msg_neighbor"))
        {
            newMessageTip.setVisibility(View.VISIBLE);
            newMessageTip.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Intent intent = new Intent(mainActivity, NeighborMessageActivity.class);
                    startActivity(intent);
                    mainActivity.preferences.edit().putString("unread_neighbor_msg", "").commit();
                    v.setVisibility(View.GONE);
                }
            });
        } else
            newMessageTip.setVisibility(View.GONE);

        // The title is then reset from preferences, so the stored name wins over the value set
        // above.
        mainActivity.rightTitleText.setText(mainActivity.preferences.getString("current_community_name", "请选择一个小区"));
        if (mainActivity.rightCommunityIcon.isShown())
            mainActivity.rightCommunityIcon.setVisibility(View.GONE);
        if (!mainActivity.rightTitleText.isShown())
            mainActivity.rightTitleText.setVisibility(View.VISIBLE);
        mainActivity.centerTitleText.setText("好邻居");
        if (mainActivity.moreCommunityIcon != null)
            mainActivity.moreCommunityIcon.setVisibility(View.VISIBLE);
        // Each tap builds a new popup 120dp wide with a loading bar and asks for the user's
        // communities; the reply fills communityListView through the handler. The background
        // drawable together with outside touch lets a tap outside close the popup.
        View.OnClickListener listener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                //显示popup
                LinearLayout popView = (LinearLayout) View.inflate(mainActivity, R.layout.pop_select_community, null);
                communityListView = (ListView) popView.findViewById(R.id.lv_community_list);
                //创建进度条
                loadingBar = new ProgressBar(getActivity());
                loadingBar.setPadding(10, 10, 10, 10);
                popView.addView(loadingBar);
                HttpApi.getMyCommunity(getActivity(), handler);
                communityPopup = new PopupWindow(popView, PxUtils.dpToPx(mainActivity, 120.0F), ViewGroup.LayoutParams.WRAP_CONTENT, true);
                communityPopup.setTouchable(true);
                communityPopup.setOutsideTouchable(true);
                communityPopup.setBackgroundDrawable(new ColorDrawable(mainActivity.getResources().getColor(R.color.transparent)));
                communityPopup.showAsDropDown(mainActivity.rightTitleText);
            }
        };
        mainActivity.rightTitleText.setOnClickListener(listener);
        mainActivity.moreCommunityIcon.setOnClickListener(listener);
    }

    /**
     * When posts is null, it is filled from the cache: the 15 newest posts of the current
     * community by ctime, passed through PostsBean.selectAfter. Posts lacking is_like take it from
     * the cached comment row, or "0" when there is none. The adapter is created once; later calls
     * give it a new list holding the same posts and notify it. An empty result leaves the list
     * unchanged.
     */
    public void loadPosts()
    {
        try
        {
            if (posts == null)
            {
                posts = MyDBManager.db.selector(PostsBean.class).where("community", "=", MyApplication.currentCommunityId).orderBy("ctime", true).limit(15).findAll();
                posts = PostsBean.selectAfter(posts);
            }
            if (posts != null && posts.size() > 0)
            {
                for (PostsBean bean : posts)
                {
                    if (bean.is_like == null)
                    {
                        PostsCommentBean commentBean = MyDBManager.db.selector(PostsCommentBean.class).where("album_id", "=", bean.album_id).findFirst();
                        bean.is_like = (commentBean == null ? "0" : commentBean.is_like);
                    }
                }
                if (postsAdapter == null)
                {
                    postsAdapter = new PostsListAdapter(posts, getActivity(), replyInput, sendReplyButton, faceButton, faceContainer);
                    postsListView.setAdapter(postsAdapter);
                } else
                {
                    postsAdapter.posts = new ArrayList<>();
                    postsAdapter.posts.addAll(posts);
                    postsAdapter.notifyDataSetChanged();
                }
            }
        } catch (DbException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // 1000 is the code onRelease uses, and only a "release_successful" state triggers a
        // refresh.
        if (requestCode == 1000)
        {
            if (data != null)
            {
                String state = data.getExtras().getString("release_state");
                if ("release_successful".equals(state))
                {
                    onRefresh();
                }
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // The host must be MainActivity, since its preferences, title views and container are used
        // throughout.
        mainActivity = (MainActivity) getActivity();
        faceContainer = mainActivity.container;

        // Cached posts are shown first, before any network reply arrives.
        loadPosts();
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setOnLoadListener(loadListener);
        // Touching the list clears focus from the reply box; returning false leaves scrolling and
        // clicks to the list.
        postsListView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                replyInput.clearFocus();
                return false;
            }
        });
        try
        {
            latestPost = MyDBManager.db.selector(PostsBean.class).orderBy("ctime", true).findFirst();
        } catch (DbException e)
        {
            e.printStackTrace();
        }
        // Refreshes automatically only when the cache holds no posts at all and a community id is
        // set.
        if (latestPost == null && !TextUtils.isEmpty(MyApplication.currentCommunityId))
        {
            onRefresh();//第一次运行自动请求一次
        }
        // refreshTitleBar compares the title text against this value.
        currentCommunityName = mainActivity.preferences.getString("current_community_name", "请选择一个小区");
    }

    @Override
    public void onRefresh()
    {
        // The check avoids turning the indicator on again when a pull gesture has already started
        // it.
        if (!refreshLayout.isRefreshing())
            refreshLayout.setRefreshing(true);
        HttpApi.getPostsList(getActivity(), MyApplication.currentCommunityId, null, handler);//刷新，不用传ＩＤ
    }

    /**
     * Holds the name text of a community row, so a reused row skips findViewById.
     */
    public static class ViewHolder
    {
        public TextView nameText;
        public View view;

        public ViewHolder(View view)
        {
            this.view = view;
            nameText = (TextView) view.findViewById(R.id.tv_community_name);
        }
    }
}
