/*
 * Shows the users of the current community as a list topped by the signed-in user's own row, and
 * lets the user switch community from the title bar. onViewCreated draws from the local database
 * cache, then HttpApi requests post their results to messageHandler. There, own info leads to a
 * first-page list request, and list results replace or extend shareUsers before showShareUsers
 * rebuilds the header and adapter. Pull-to-refresh goes through onRefresh, and bottom loading goes
 * through onLoad, which sends the current list size as the offset. The community popup fetches the
 * user's communities, and a selection writes the id to MyApplication and the preferences before
 * refreshing.
 */
package com.tortano.handheldneighbor.ui;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tortano.handheldneighbor.MyApplication;
import com.tortano.handheldneighbor.R;
import com.tortano.handheldneighbor.adapter.LeShareListAdapter;
import com.tortano.handheldneighbor.bean.LeShareUser;
import com.tortano.handheldneighbor.bean.User;
import com.tortano.handheldneighbor.dao.MyDBManager;
import com.tortano.handheldneighbor.http.HttpApi;
import com.tortano.handheldneighbor.utils.BitmapUtils;
import com.tortano.handheldneighbor.utils.PxUtils;
import com.tortano.handheldneighbor.utils.ToastUtils;
import com.tortano.handheldneighbor.view.MySwipeRefreshLayout;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.xutils.ex.DbException;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 乐享
 */
@ContentView(R.layout.fragment_share)
public class LeShareFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, MySwipeRefreshLayout.OnLoadListener {
    /**
     * Users shown below the header, with pinned users first when read from the cache; a first-page
     * result replaces it and appendShareUsers grows it in place.
     */
    List<LeShareUser> shareUsers;
    /**
     * Data for the header row, taken from the cache or from GET_LESHARE_SELF_INFO_SUCCESSFUL;
     * addMyHeaderView, onitemclick and openUpdateUserInfo read it and need it to be set when they
     * run.
     */
    LeShareUser myShareUser;
    /**
     * Request code for the profile edit screen, matched in onActivityResult.
     */
    public static final int OPEN_UPDATE_USERINFO_ACTIVITY = 1100;
    /**
     * Recreated by each showCommunityPopup; a selection or GET_MY_COMMUNITY_FAIL dismisses it.
     */
    private PopupWindow communityPopup;
    /**
     * List inside the current popup, filled by showCommunityList.
     */
    private ListView listCommunities;
    @ViewInject(R.id.lv_neighbor)
    private ListView neighborListView;
    @ViewInject(R.id.tv_have_message)
    private TextView messageHint;
    @ViewInject(R.id.srl_userlist)
    private MySwipeRefreshLayout swipeRefreshLayout;

    /**
     * Last saved community name as read from the preferences; refreshTitleBar compares the title
     * text against it.
     */
    private String currentCommunityName;
    private MainActivity mainActivity;
    /**
     * Spinner of the current popup, replaced on each open.
     */
    private ProgressBar progressBar;
    /**
     * The own-row header last added; showShareUsers removes it before adding a new one, so the
     * list keeps a single own row.
     */
    private View headerView;
    /**
     * Created by the first showShareUsers and reused afterwards, with its users field pointed at
     * the current shareUsers.
     */
    LeShareListAdapter shareAdapter;

    /**
     * Dispatches HttpApi results by msg.what. Own info (GET_LESHARE_SELF_INFO_SUCCESSFUL) chains
     * into the user-list request, so the header data is in place before the list is drawn.
     */
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case HttpApi.GET_LESHARE_SELF_INFO_SUCCESSFUL:
                    // own LeShare info loaded; request the user list and update the cached user
                    myShareUser = (LeShareUser) msg.obj;
                    // A null offset requests the first page; onLoad passes the list size instead.
                    HttpApi.getLeshareList(getActivity(), MyApplication.currentCommunityId, null, messageHandler);
                    // Copies the fresh nickname, photo, score and badge count into the global
                    // user, turning the numbers into strings, before mainActivity.refreshUserInfo
                    // is called.
                    User user = MyApplication.currentUser.bizobj;
                    user.badge = myShareUser.badges + "";
                    user.nickname = myShareUser.nickname;
                    user.photo = myShareUser.head;
                    user.score = myShareUser.score + "";
                    mainActivity.refreshUserInfo();
                    break;
                case HttpApi.GET_MY_COMMUNITY_FAIL:
                    progressBar.setVisibility(View.GONE);
                    communityPopup.dismiss();
                    // falls through to show the error message
                case HttpApi.GET_LESHARE_SELF_INFO_FAIL:
                case HttpApi.GET_LESHARE_LIST_FAIL:
                    // msg.obj carries the error text in each of the three failure cases.
                    ToastUtils.getInstance(getActivity()).showToast(msg.obj.toString());
                    // Both spinner states are cleared, since the failure may come from a pull
                    // refresh or from loading the next page.
                    if (swipeRefreshLayout.isLoading()) {
                        swipeRefreshLayout.setLoading(false);
                    }
                    if (swipeRefreshLayout.isRefreshing()) {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                    break;
                case HttpApi.GET_LESHARE_LIST_SUCCESSFUL:
                    // arg1 0: first page, arg1 1: next page
                    if (msg.arg1 == 0) {
                        // A first page replaces the whole list, so rows from the previous
                        // community or older data are dropped.
                        shareUsers = (List<LeShareUser>) msg.obj;
                        showShareUsers();
                    } else if (msg.arg1 == 1) {
                        appendShareUsers(msg);
                    }
                    // The name is re-read after each list load, so refreshTitleBar compares the
                    // title against the latest saved community.
                    currentCommunityName = mainActivity.preferences.getString("current_community_name", "请选择一个小区");
                    break;
                case HttpApi.GET_MY_COMMUNITY_SUCCESSFUL:
                    // The spinner is hidden after the list is built, also when the array was empty
                    // and only a toast was shown.
                    showCommunityList(msg);
                    progressBar.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Starts a refresh when the title shows a name other than currentCommunityName, or when the
     * list has no adapter yet, as before the first showShareUsers. It then shows or hides the
     * unread hint, puts the saved community name in the title, and makes the title and arrow icon
     * open the community popup. Example: title "A" while the last list load read "B" leads to
     * setRefreshing(true) and onRefresh.
     */
    @Override
    public void refreshTitleBar() {
        if (!mainActivity.rightTitleText.getText().toString().equals(currentCommunityName) || neighborListView.getAdapter() == null) {
            mainActivity.rightTitleText.setText(currentCommunityName);
            swipeRefreshLayout.setRefreshing(true);
            onRefresh();
        }

        // The hint shows only while the "unread_msg" preference starts with "msg_leshare";
        // openUnreadMessages clears it.
        if (mainActivity.preferences.getString("unread_msg", "").startsWith("msg_leshare")) {
            messageHint.setVisibility(View.VISIBLE);
            messageHint.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openUnreadMessages(v);
                }
            });
        } else {
            messageHint.setVisibility(View.GONE);
        }
        // Whatever the check above wrote, the title ends up as the saved name, which may differ
        // from currentCommunityName until the next list load.
        mainActivity.rightTitleText.setText(mainActivity.preferences.getString("current_community_name", "请选择一个小区"));
        if (mainActivity.rightCommunityIcon.isShown()) {
            mainActivity.rightCommunityIcon.setVisibility(View.GONE);
        }
        if (!mainActivity.rightTitleText.isShown()) {
            mainActivity.rightTitleText.setVisibility(View.VISIBLE);
        }
        mainActivity.centerTitleText.setText("乐享");
        if (mainActivity.moreCommunityIcon != null) {
            mainActivity.moreCommunityIcon.setVisibility(View.VISIBLE);
        }

        // One listener serves both the title text and the arrow icon.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCommunityPopup(v);
            }
        };
        mainActivity.rightTitleText.setOnClickListener(onClickListener);
        mainActivity.moreCommunityIcon.setOnClickListener(onClickListener);
    }

    /**
     * Only the edit screen's result counts, and only when its "update_state" extra is
     * "update_successful"; then the list and the activity's user display are reloaded.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == OPEN_UPDATE_USERINFO_ACTIVITY && data != null) {
            if ("update_successful".equals(data.getExtras().getString("update_state"))) {
                onRefresh();
                mainActivity.refreshUserInfo();
            }
        }
    }

    /**
     * Registers the pull and load listeners, then fills the list from the cache and starts the
     * network requests.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        swipeRefreshLayout.setOnLoadListener(this);
        swipeRefreshLayout.setOnRefreshListener(this);
        loadShareUsers();
        mainActivity = (MainActivity) getActivity();
        // The handler and refreshTitleBar read mainActivity and currentCommunityName, which are
        // set here.
        currentCommunityName = mainActivity.preferences.getString("current_community_name", "请选择一个小区");
    }

    /**
     * Reads the cache: the own row by user id, the pinned users (is_top "1"), and the other
     * community users. Both lists are sorted by rank.
     */
    private void loadShareUsers() {
        try {
            myShareUser = MyDBManager.db.selector(LeShareUser.class)
                    .where("userid", "=", MyApplication.currentUser.bizobj.userid).findFirst();
            List<LeShareUser> topUsers = MyDBManager.db.selector(LeShareUser.class)
                    .where("community", "=", MyApplication.currentCommunityId)
                    .and("is_top", "=", "1").orderBy("rank").findAll();
            shareUsers = MyDBManager.db.selector(LeShareUser.class)
                    .where("community", "=", MyApplication.currentCommunityId).and("is_top", "!=", "1").orderBy("rank").findAll();
            // Pinned users go to the front: pinned [P1, P2] and others [A, B] give [P1, P2, A, B],
            // each part in rank order.
            if (topUsers != null) {
                shareUsers.addAll(0, topUsers);
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
        // Without a chosen community (empty or "0"), only the cache is read and nothing is
        // requested.
        if (TextUtils.isEmpty(MyApplication.currentCommunityId) || "0".equals(MyApplication.currentCommunityId)) {
            return;
        }
        // With no cached own row, own info is fetched and the list follows from it. With an own
        // row but no list, only the list is fetched. With both cached, the cache is drawn at once,
        // then own info is fetched again so the list follows.
        if (myShareUser == null) {
            HttpApi.getLeshareSelfInfo(getActivity(), MyApplication.currentCommunityId, messageHandler);
        } else if (shareUsers == null) {
            HttpApi.getLeshareList(getActivity(), MyApplication.currentCommunityId, null, messageHandler);
        } else {
            showShareUsers();
            HttpApi.getLeshareSelfInfo(getActivity(), MyApplication.currentCommunityId, messageHandler);
        }


    }

    /**
     * Rebuilds the own-row header from myShareUser, which must therefore be set, then hands
     * shareUsers to the adapter and stops both spinners.
     */
    private void showShareUsers() {
        // The old header is removed first; without this, every reload would add another own row
        // above the list.
        if (headerView != null && neighborListView.getHeaderViewsCount() > 0) {
            neighborListView.removeHeaderView(headerView);
            addMyHeaderView();
        } else {
            addMyHeaderView();
        }

        // The adapter is created once; later calls swap in the new list and notify it.
        if (shareAdapter == null) {
            shareAdapter = new LeShareListAdapter(getActivity(), shareUsers);
            neighborListView.setAdapter(shareAdapter);
        } else {
            shareAdapter.users = shareUsers;
            shareAdapter.notifyDataSetChanged();
            neighborListView.setAdapter(shareAdapter);
        }
        if (swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }
        if (swipeRefreshLayout.isLoading()) {
            swipeRefreshLayout.setLoading(false);
        }
    }

    /**
     * Fills the popup list from the JSONArray in msg.obj. Each entry needs "cname" for display and
     * "communityid" for selection, and the adapter reads the array directly rather than a copy.
     */
    private void showCommunityList(Message msg) {
        final JSONArray array = (JSONArray) msg.obj;
        // An empty list only shows a toast. The popup stays open, and case
        // GET_MY_COMMUNITY_SUCCESSFUL still hides the spinner.
        if (array.length() == 0) {
            ToastUtils.getInstance(mainActivity).showToast("小区列表为空");
            return;
        }
        listCommunities.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return array.length();
            }

            @Override
            public Object getItem(int position) {
                // An entry that isn't a JSON object is returned as an empty string.
                Object object = "";
                try {
                    object = array.getJSONObject(position);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return object;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                GoodNeighborFragment.ViewHolder viewHolder;
                View view;
                // Row views are recycled with their holder kept in the tag; only the community
                // name is set.
                if (convertView == null) {
                    view = View.inflate(getActivity(), R.layout.item_community_select, null);
                    viewHolder = new GoodNeighborFragment.ViewHolder(view);
                    view.setTag(viewHolder);
                } else {
                    view = convertView;
                    viewHolder = (GoodNeighborFragment.ViewHolder) view.getTag();
                }

                try {
                    viewHolder.nameText.setText(array.getJSONObject(position).getString("cname"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                return view;
            }

        });

        // The selection is passed on with the same array, so the chosen id and name come from the
        // entry shown.
        listCommunities.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onCommunitySelected(array, parent, view, position, id);
            }
        });
    }

    /**
     * Builds the own-row header from myShareUser. It hides the more icon, shows an edit button
     * that opens the profile edit screen, and fills avatar, nickname, score and badge count.
     */
    private void addMyHeaderView() {
        headerView = View.inflate(getActivity(), R.layout.item_leshare, null);
        ((ImageView) headerView.findViewById(R.id.iv_more)).setVisibility(View.GONE);
        TextView editView = (TextView) headerView.findViewById(R.id.tv_edit);
        editView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openUpdateUserInfo(v);
            }
        });
        editView.setVisibility(View.VISIBLE);
        ImageView headIcon = (ImageView) headerView.findViewById(R.id.iv_headicon);

        x.image().bind(headIcon, myShareUser.head, BitmapUtils.avatarOptions);
        ((TextView) headerView.findViewById(R.id.tv_nick_name)).setText(myShareUser.nickname);
        ((TextView) headerView.findViewById(R.id.tv_score)).setText("积分:" + myShareUser.score);
        ((TextView) headerView.findViewById(R.id.tv_badges)).setText("徽章:" + myShareUser.badges);
        // As the first header it takes list position 0, which onitemclick treats as the own row.
        neighborListView.addHeaderView(headerView);
    }

    /**
     * Handles a next page. It stops the load spinner and treats a null page as the end of the list
     * with a toast; otherwise it appends to shareUsers, and a page that arrives before any first
     * page is dropped.
     */
    private void appendShareUsers(Message msg) {
        List<LeShareUser> moreShareUsers = (List<LeShareUser>) msg.obj;
        if (swipeRefreshLayout.isLoading()) {
            swipeRefreshLayout.setLoading(false);
        }
        if (moreShareUsers == null) {
            ToastUtils.getInstance(getActivity()).showToast(getString(R.string.no_hava_more));
        } else if (shareUsers != null) {
            shareUsers.addAll(moreShareUsers);
            shareAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Opens a user's home page. Position 0 is the header, so the own ids go out; other rows map
     * back past the header, e.g. with one header, position 3 reads shareUsers index 2.
     */
    @Event(type = AdapterView.OnItemClickListener.class, value = R.id.lv_neighbor)
    private void onitemclick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(getActivity(), LeShareHomeActivity.class);
        if (position == 0) {
            intent.putExtra("communityId", MyApplication.currentCommunityId);
            intent.putExtra("userId", myShareUser.userid);
            intent.putExtra("nickname", myShareUser.nickname);
            startActivity(intent);
        } else {
            intent.putExtra("nickname", shareUsers.get(position - neighborListView.getHeaderViewsCount()).nickname);
            intent.putExtra("communityId", MyApplication.currentCommunityId);
            intent.putExtra("userId", shareUsers.get(position - 1).userid);
            startActivity(intent);
        }
    }

    /**
     * Stores the chosen community as current, both in MyApplication and in the
     * "current_communityid" and "current_community_name" preferences, then shows the new name and
     * refreshes. The preferences are written before the refresh, so the list load reads the new
     * name into currentCommunityName. If an entry lacks a key, the JSONException leaves the
     * current community unchanged and the popup open.
     */
    void onCommunitySelected(JSONArray array, AdapterView<?> parent, View view, int position, long id) {
        try {
            String communityId = array.getJSONObject(position).getString("communityid");
            String communityName = array.getJSONObject(position).getString("cname");
            MyApplication.currentCommunityId = communityId;
            ((BaseActivity) getActivity()).preferences.edit().
                    putString("current_communityid", communityId).
                    putString("current_community_name", communityName).
                    apply();
            swipeRefreshLayout.setRefreshing(true);
            mainActivity.rightTitleText.setText(communityName);
            onRefresh();
            communityPopup.dismiss();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A new popup and spinner are created on each open. The spinner stays below the list until
     * case GET_MY_COMMUNITY_SUCCESSFUL or GET_MY_COMMUNITY_FAIL hides it.
     */
    void showCommunityPopup(View v) {
        LinearLayout layout = (LinearLayout) View.inflate(mainActivity, R.layout.pop_select_community, null);
        listCommunities = (ListView) layout.findViewById(R.id.lv_community_list);
        progressBar = new ProgressBar(getActivity());
        progressBar.setPadding(10, 10, 10, 10);

        layout.addView(progressBar);
        // The request starts before the popup is shown; its result reaches messageHandler as
        // GET_MY_COMMUNITY_SUCCESSFUL or GET_MY_COMMUNITY_FAIL.
        HttpApi.getMyCommunity(getActivity(), messageHandler);

        // The popup is 120 dp wide, as tall as its content, and focusable.
        communityPopup = new PopupWindow(layout, PxUtils.dpToPx(mainActivity, 120.0F), ViewGroup.LayoutParams.WRAP_CONTENT, true);
        communityPopup.setTouchable(true);
        communityPopup.setOutsideTouchable(true);
        // A transparent background together with outside-touchable lets a tap outside the popup
        // close it.
        communityPopup.setBackgroundDrawable(new ColorDrawable(mainActivity.getResources().getColor(R.color.transparent)));
        communityPopup.showAsDropDown(mainActivity.rightTitleText);
    }

    /**
     * Opens the unread messages screen with "is_community" false, then clears the flag and hides
     * the tapped hint view.
     */
    void openUnreadMessages(View view) {
        Intent intent = new Intent(mainActivity, UnReadMessageActivity.class);
        intent.putExtra("is_community", false);
        startActivity(intent);
        // Clearing the flag keeps the hint hidden on the next refreshTitleBar.
        mainActivity.preferences.edit().putString("unread_msg", "").apply();
        view.setVisibility(View.GONE);
    }

    /**
     * Passes the current nickname and avatar to the edit screen; its result comes back to
     * onActivityResult under OPEN_UPDATE_USERINFO_ACTIVITY.
     */
    void openUpdateUserInfo(View view) {
        Intent intent = new Intent(getActivity(), LeShareUpdataInfoActivity.class);
        intent.putExtra("nickname", myShareUser.nickname);
        intent.putExtra("head", myShareUser.head);
        startActivityForResult(intent, OPEN_UPDATE_USERINFO_ACTIVITY);
    }

    @Override
    public void onRefresh() {
        // A refresh requests only own info. The first page of the list follows through case
        // GET_LESHARE_SELF_INFO_SUCCESSFUL with no offset.
        HttpApi.getLeshareSelfInfo(getActivity(), MyApplication.currentCommunityId, messageHandler);
    }

    @Override
    public void onLoad() {
        // The offset is the number of users already held, pinned ones included: with 20 in
        // shareUsers, the next page is requested from "20". shareUsers must be set before a load
        // starts.
        HttpApi.getLeshareList(getActivity(), MyApplication.currentCommunityId, shareUsers.size() + "", messageHandler);
    }

}
