/*
 * Runs the door-opening screen: a key list under an ad pager and a community header, a full-screen
 * result dialog, and the key agent's callbacks. A key tap or a scan callback opens the dialog with
 * a random stored surprise, then asks the agent to open the door. onComplete and onError fill and
 * save an OpenDoorRecord, show the result in that dialog and refresh banners, top posts and
 * communities for the key's community. Every network reply arrives at the one handler. The handler
 * also gets timer messages: 0 closes the dialog after three seconds, and 1001, fifteen seconds
 * after the dialog opens, counts as a failed open.
 */
package com.tortano.handheldneighbor.ui;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dalretec.miaodou.sdk.MiaodouKeyAgent;
import com.dalretec.miaodou.sdk.core.bluetooth.MDActionListener;
import com.dalretec.miaodou.sdk.core.model.BigSurprise;
import com.dalretec.miaodou.sdk.core.model.MDVirtualKey;
import com.tortano.handheldneighbor.MyApplication;
import com.tortano.handheldneighbor.R;
import com.tortano.handheldneighbor.adapter.KeyListAdapter;
import com.tortano.handheldneighbor.adapter.SelectCommunityClickListener;
import com.tortano.handheldneighbor.bean.ADbean;
import com.tortano.handheldneighbor.bean.OpenDoorRecord;
import com.tortano.handheldneighbor.bean.SurprisedBean;
import com.tortano.handheldneighbor.bean.TopPosts;
import com.tortano.handheldneighbor.bean.VirtualKey;
import com.tortano.handheldneighbor.dao.MyDBManager;
import com.tortano.handheldneighbor.http.HttpApi;
import com.tortano.handheldneighbor.utils.BitmapUtils;
import com.tortano.handheldneighbor.utils.DebugUtils;
import com.tortano.handheldneighbor.utils.LogUtils;
import com.tortano.handheldneighbor.utils.PxUtils;
import com.tortano.handheldneighbor.utils.ScreenUtils;
import com.tortano.handheldneighbor.utils.ToastUtils;
import com.tortano.handheldneighbor.view.ScrollViewPager;
import com.tortano.handheldneighbor.view.TopPostListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.xutils.db.sqlite.WhereBuilder;
import org.xutils.ex.DbException;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.fragment_open_door)
public class OpenDoorFragment extends BaseFragment implements MDActionListener {

    @ViewInject(R.id.lv_key)
    private ListView listView;

    @ViewInject(R.id.srl_keylist)
    private SwipeRefreshLayout swipeRefreshLayout;


    /**
     * Created in onViewCreated over MiaodouKeyAgent.keyList; its virtualKeys list is indexed with
     * the same position as keyList in onItemClick and searched by pid in getLockId.
     */
    private KeyListAdapter mKeyListAdapter;

    /**
     * Built without a Looper argument, so it handles messages on the looper of the thread that
     * creates the fragment; every HttpApi call here passes it as the reply target, and this class
     * also posts its own timers 0 and 1001 to it.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HttpApi.DOWN_KEY_SUCCESSFUL:
                    // The download has finished, so the adapter re-reads its keys and the
                    // pull-to-refresh spinner is stopped.
                    mKeyListAdapter.reloadKeys();
                    swipeRefreshLayout.setRefreshing(false);
                    break;
                case HttpApi.DOWN_KWY_FAIL:
                    ToastUtils.getInstance(getActivity()).showToast(msg.obj.toString());
                    swipeRefreshLayout.setRefreshing(false);
                    break;
                case HttpApi.GET_MY_COMMUNITY_SUCCESSFUL:
                    // Kept in the public field because loadCommunities reads the array from there
                    // rather than taking a parameter.
                    communityArray = (JSONArray) msg.obj;
                    loadCommunities();
                    break;

                case HttpApi.GET_MY_COMMUNITY_FAIL:
                case HttpApi.GET_COMMUNITY_TOP_POSTS_FAIL:
                case HttpApi.GET_SURPRISED_FAIL:
                    // Appending "" turns a null obj into the text null instead of throwing on
                    // toString.
                    ToastUtils.getInstance(activity).showToast(msg.obj + "");
                    break;
                case HttpApi.GET_SURPRISED_SUCCESSFUL:
                    saveSurprisedBeans(msg);
                    break;
                case HttpApi.GET_BANNER_SUCCESSFUL:
                    loadAds();
                    break;
                case HttpApi.GET_BANNER_FAIL:
                    // Clears the pager with an empty list when banners cannot be fetched.
                    adPager.setAdapterRec(new ArrayList<ADbean>());
                    break;
                case HttpApi.GET_COMMUNITY_TOP_POSTS_SUCCESSFUL:
                    loadTopPosts();
                    break;
                // Delayed close posted by showOpenResult three seconds after a result is shown.
                case 0:
                    dismissListener.onClick(null);
                    break;
                // Open timeout posted by showOpenSurprisedDialog; showOpenResult removes it, so it
                // only fires when no result came in fifteen seconds, and it then runs the error
                // path with action 1009 and no key, which shows failure without saving a record.
                case 1001:
                    onError(1009, 0, null);
                    break;
            }
        }
    };
    /**
     * Filled by the GET_MY_COMMUNITY_SUCCESSFUL message and read by loadCommunities.
     */
    public JSONArray communityArray;
    private ScrollViewPager adPager;
    MediaPlayer mediaPlayer;
    /**
     * Set to "1" when an open starts, "3" after success and "2" after an error; read when a
     * surprise link is clicked to fill its ${open_status} placeholder.
     */
    private String openStatus = "1";
    /**
     * Set by findAvaliableKey from the key's pid; used for ${key_id} in the surprise link when the
     * dialog was built without a VirtualKey.
     */
    private String lockId = "";
    private View headerView;
    /**
     * Assigned in onViewCreated; methods that read activity.preferences need that to have run.
     */
    MainActivity activity;
    private List<SurprisedBean> surprisedBeans;
    /**
     * Drawn at random each time a dialog is built; null means no surprise is stored for the
     * community.
     */
    private SurprisedBean currentSurprise;
    private AlertDialog surprisedDialog;
    private ImageView surpriseImage;
    private ImageView lockStateView;
    private TextView lockNameView;
    private LinearLayout rootLayout;
    /**
     * Rebuilt with the four view fields above for every dialog; showOpenResult does nothing until
     * a dialog has been inflated once.
     */
    private View dialogView;

    /**
     * Replaces the cached surprises of one community: rows whose community equals the first bean's
     * are deleted, then the whole list is saved. The list must hold at least one bean, since the
     * community to clear is read from its first entry.
     */
    private void saveSurprisedBeans(Message msg) {
        ArrayList<SurprisedBean> result = (ArrayList<SurprisedBean>) msg.obj;
        SurprisedBean firstSurprise = result.get(0);

        WhereBuilder where = WhereBuilder.b("community", "=", firstSurprise.community);
        try {
            MyDBManager.db.delete(SurprisedBean.class,where);
        } catch (DbException e) {
            e.printStackTrace();
        }
        // A null rtype on the first bean leaves that community with no rows, which
        // showOpenSurprisedDialog then treats as no surprise.
        if (firstSurprise.rtype!=null){
            try {
                MyDBManager.db.saveOrUpdate(result);
            } catch (DbException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Started by scaningDevices or a list tap, or lazily in the callbacks with a fresh startTime;
     * onError drops it after a saved failure, while onComplete leaves it set.
     */
    private OpenDoorRecord openDoorRecord;

    /**
     * Called after each open result to refresh data for the community behind the key. With a null
     * key, as on the timeout path, it uses the last saved open-lock community. With a key it looks
     * up the stored VirtualKey by pid, refetches the community list and saves the key's community
     * id and user id as the surprise source for the next dialog.
     */
    void prepareOpenState(MDVirtualKey key) {

        String lastId = activity.preferences.getString(activity.getString(R.string.url_sp_save_open_lock_community), "");

        if (key == null) {
            if (!TextUtils.isEmpty(lastId)) {
                HttpApi.getBanners(activity, lastId, "1", handler);
                HttpApi.getBanners(activity, lastId, "2", handler);
                HttpApi.getCommunityTopPosts(activity, lastId, handler);
            }
        } else {
            VirtualKey virtualKey = null;
            try {
                // Any exception from the query is caught, so a database failure takes the same
                // path as a key with no stored match.
                virtualKey = MyDBManager.db.selector(VirtualKey.class).where("pid", "=", key.pid).findFirst();
            } catch (Exception e) {
                e.printStackTrace();
            }
            HttpApi.getMyCommunity(activity, handler);
            // With no matching stored key this becomes "", so the saved surprise community is
            // overwritten with an empty value rather than kept.
            lastId = virtualKey == null ? "" : virtualKey.communityid;

            activity.preferences.edit().putString(activity.getString(R.string.sp_save_surprised_community), lastId).
                    putString(activity.getString(R.string.sp_save_surprised_userid), key.userId).apply();
            LogUtils.logForSource(this, virtualKey == null ? "key==null" : "key.communityid : " + virtualKey.communityid);

            if (virtualKey != null) {
                // Stores the key's community field under the open-lock key that the null-key
                // branch and reloadBannersAndTopPosts read back.
                activity.preferences.edit().putString(
                        activity.getString(R.string.url_sp_save_open_lock_community), virtualKey.community).apply();

                HttpApi.getBanners(activity, virtualKey.communityid, "1", handler);
                HttpApi.getBanners(activity, virtualKey.communityid, "2", handler);
                HttpApi.getCommunityTopPosts(activity, virtualKey.communityid, handler);
            }
        }

        /*调试时用的代码，【点击开门按钮，五秒钟后，自动打开指定门锁】*/
        if (DebugUtils.enabled) {
            // The target count field must be empty or hold an integer, since Integer.parseInt is
            // applied to any non-empty text.
            String count = debugTestCountInput.getText().toString();
            int testCount = TextUtils.isEmpty(count) ? 0 : Integer.parseInt(count);
            // Repeats only while the target exceeds the attempts counted so far: with target 10,
            // an allCount of 9 schedules one more attempt and 10 stops.
            if (testCount > DebugUtils.allCount) {
                if (pendingKey != null && pendingKeyIndex != -1) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Adds the header count back to turn the stored list index into a row
                            // position, undoing onItemClick's subtraction: index 0 with the debug
                            // header becomes position 3.
                            onItemClick(null, null,
                                    pendingKeyIndex + (DebugUtils.enabled ? 3 : 2), 0);
                        }
                    }, 5000);

                } else {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // With no key tapped yet, the repeat goes through the activity's
                            // onShake instead.
                            activity.onShake();
                        }
                    }, 5000);
                }
            }
        }
    }

    /**
     * Shared by the dialog's close icon and by the handler's message 0.
     */
    private View.OnClickListener dismissListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (surprisedDialog != null) surprisedDialog.dismiss();
        }
    };

    private void showOpenResult(String result, boolean isOpenSuccessful) {
        // Removes the timeout first so message 1001 cannot report a failure after a real result.
        handler.removeMessages(1001);

        // Restores shake sensing from the shake switch, default on, after showOpenSurprisedDialog
        // turned it off.
        MainActivity.needSensor = activity.preferences.getBoolean(getString(R.string.sp_switch_yaoyiyao), true);
        //in this part, 3 views should show, 1.the result content and it's color
        //2. open successful or failed
        //3, surprise picture, if no surprised it should be a default
        if (dialogView != null) {
            if (surprisedDialog != null) surprisedDialog.show();

            if (isOpenSuccessful) {
                lockStateView.setImageResource(R.drawable.open_successful);
                rootLayout.setBackgroundColor(getResources().getColor(R.color.open_successful));
                if (lockNameView != null) {
                    // Only a successful open shows the lock name; on failure the name view keeps
                    // its layout state.
                    lockNameView.setText(result);
                    lockNameView.setVisibility(View.VISIBLE);
                }
            } else {
                lockStateView.setImageResource(R.drawable.open_fail);
                rootLayout.setBackgroundColor(getResources().getColor(R.color.open_fail));
            }

            View closeView = dialogView.findViewById(R.id.iv_close);
            closeView.setVisibility(View.VISIBLE);
            closeView.setOnClickListener(dismissListener);

            // Without a surprise the default picture is shown and the dialog closes after three
            // seconds; with one, the timed close is set only when visiable is "1", otherwise it
            // stays until the close icon is tapped. Removing message 0 first keeps a single close
            // pending.
            if (currentSurprise == null) {
                surpriseImage.setImageResource(R.drawable.opensurprise);
                handler.removeMessages(0);
                handler.sendEmptyMessageDelayed(0, 3000);
            } else {
                if ("1".equals(currentSurprise.visiable)) {
                    handler.removeMessages(0);
                    handler.sendEmptyMessageDelayed(0, 3000);
                }
            }
        }
    }

    /**
     * Reads every stored TopPosts row after the success message; an empty list or a failed read
     * leaves the scrolling list as it was.
     */
    private void loadTopPosts() {
        List<TopPosts> topPosts = null;
        try {
            topPosts = MyDBManager.db.selector(TopPosts.class).findAll();
        } catch (DbException e) {
            e.printStackTrace();
        }
        TopPostListView topPostListView = (TopPostListView) headerView.findViewById(R.id.lv_top_posts);
        if (topPosts != null && topPosts.size() > 0) {
            topPostListView.setAutoScrollDate(topPosts);
        }
    }

    /**
     * Reads only stored ads whose position is "1", although both positions "1" and "2" are
     * requested.
     */
    private void loadAds() {
        List<ADbean> ads = null;
        try {
            ads = MyDBManager.db.selector(ADbean.class)
                    .where("position", "=", "1").findAll();
        } catch (DbException e) {
            e.printStackTrace();
        }
        adPager.setAdapterRec(ads);
    }

    /**
     * Requests both banner positions and the top posts for the last saved open-lock community,
     * then empties the pager at once; loadAds fills it when the banner reply arrives.
     */
    private void reloadBannersAndTopPosts() {
        String lastId = activity.preferences.getString(activity.getString(R.string.url_sp_save_open_lock_community), "");

        if (!TextUtils.isEmpty(lastId)) {
            HttpApi.getBanners(activity, lastId, "1", handler);
            HttpApi.getBanners(activity, lastId, "2", handler);
            HttpApi.getCommunityTopPosts(activity, lastId, handler);
        }

        adPager.setAdapterRec(new ArrayList<ADbean>());
    }


    /**
     * Must run after the ad pager and community header are added so the debug view becomes row 2,
     * which onItemClick's offsets rely on, and before setAdapter, which older Android versions
     * require for header views.
     */
    private void setupDebugView() {
        if (DebugUtils.enabled) {
            View debugView = View.inflate(activity, R.layout.debug_view, null);
            debugAllCountView = (TextView) debugView.findViewById(R.id.debug_all_count);
            debugSuccessCountView = (TextView) debugView.findViewById(R.id.debug_success_count);
            debugSuccessRateView = (TextView) debugView.findViewById(R.id.debug_success_rate);
            debugTestCountInput = (EditText) debugView.findViewById(R.id.debug_test_count);
            debugCleanButton = (Button) debugView.findViewById(R.id.debug_clean);
            debugCleanButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clearDebugStats();
                }
            });
            // Loads the saved counters from preferences before they are displayed.
            DebugUtils.loadDebugStats(activity.preferences);
            refreshDebugStats();

            listView.addHeaderView(debugView);
        }
    }

    private TextView debugAllCountView;
    private TextView debugSuccessCountView;
    private TextView debugSuccessRateView;
    private EditText debugTestCountInput;//测试的目标总次数
    private Button debugCleanButton;
    private MDVirtualKey pendingKey;//正在测试的门锁
    private int pendingKeyIndex = -1;//测试中的门锁在列表中的位置


    private void refreshDebugStats() {
        debugAllCountView.setText("总次数:" + DebugUtils.allCount);
        debugSuccessCountView.setText("成功次数:" + DebugUtils.successfulCount);
        debugSuccessRateView.setText("成功率:" + DebugUtils.successRate + "%");

    }

    private void clearDebugStats() {
        // Resets the three counters and saves them; clearing pendingKey sends the next automatic
        // repeat through onShake.
        DebugUtils.allCount = 0;
        DebugUtils.successfulCount = 0;
        DebugUtils.successRate = 0;
        DebugUtils.saveDebugStats(activity.preferences);
        pendingKey = null;
        refreshDebugStats();
    }

    /**
     * Registered by xUtils as the list's item click listener, so header rows also reach this
     * method.
     */
    @Event(value = R.id.lv_key, type = AdapterView.OnItemClickListener.class)
    private void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position < (DebugUtils.enabled ? 3 : 2)) return;

        // Rows 0 and 1 are the ad pager and community header added in onViewCreated(), and row 2
        // the debug header when it is enabled; the rest map to key index position - 2 (or - 3),
        // which must match in both MiaodouKeyAgent.keyList and mKeyListAdapter.virtualKeys.
        position -= DebugUtils.enabled ? 3 : 2;
        final MDVirtualKey key = MiaodouKeyAgent.keyList.get(position);
        VirtualKey virtualKey = mKeyListAdapter.virtualKeys.get(position);
        // Keys whose expire is "2" are ignored: no dialog opens and no open is attempted.
        if ("2".equals(virtualKey.expire)) {
            return;
        }
        // 开门
        openStatus = "1";
        // The dialog is created before openDoor so the result callbacks find surprisedDialog set.
        showOpenSurprisedDialog(virtualKey);
        if (openDoorRecord == null) {
            openDoorRecord = new OpenDoorRecord();
        }
        // The start time is stamped on every tap, reusing a record object left by a previous
        // success.
        openDoorRecord.startTime = "" + System.currentTimeMillis();
        openDoorRecord.lockName = key.name;
        MiaodouKeyAgent.openDoor(key);
        if (DebugUtils.enabled) {
            // Remembered so prepareOpenState can tap the same row again for the next automatic
            // test.
            pendingKey = key;
            pendingKeyIndex = position;
        }
    }


    @Override
    public void refreshTitleBar() {
        // Both parts check activity separately, so a call before onViewCreated does nothing.
        if (activity != null) {
            if (activity.rightCommunityIcon != null) showCommunitySelector();
        }
        if (activity != null) {
            if (activity.moreCommunityIcon != null) {
                activity.moreCommunityIcon.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Takes the first community as current when there is no current id or no saved community name,
     * then requests surprises for every community in the array; each reply arrives as its own
     * GET_SURPRISED message and replaces that community's cache.
     */
    public void loadCommunities() {
        if (communityArray != null && communityArray.length() > 0) {
            try {
                if (MyApplication.currentCommunityId == null || "".equals(MyApplication.currentCommunityId) ||
                        activity.preferences.getString("current_community_name", "").equals("")) {
                    MyApplication.currentCommunityId = communityArray.getJSONObject(0).getString("communityid");
                    activity.preferences.edit().putString("current_community_name", communityArray.getJSONObject(0).getString("cname"))
                            .putString("current_communityid", MyApplication.currentCommunityId).apply();

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            for (int i = 0; i < communityArray.length(); i++) {
                try {
                    String communityId = communityArray.getJSONObject(i).getString("communityid");
                    HttpApi.getSurprised(activity, communityId, handler);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The order of addHeaderView calls fixes the rows: pager at 0, community header at 1, then
        // the debug view at 2 when enabled.
        adPager = new ScrollViewPager(getActivity());
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                (int) (ScreenUtils.getScreenWidth(getContext()) * 0.4));
        adPager.setLayoutParams(params);
        headerView = View.inflate(getActivity(), R.layout.layout_community_head, null);
        activity = ((MainActivity) getActivity());
        listView.addHeaderView(adPager);
        listView.addHeaderView(headerView);

        setupDebugView();
        // The adapter wraps the agent's keyList itself, so list rows and agent keys share one
        // index.
        mKeyListAdapter = new KeyListAdapter((ArrayList) MiaodouKeyAgent.keyList, getActivity());
        listView.setAdapter(mKeyListAdapter);
        swipeRefreshLayout.setOnRefreshListener(() -> refreshKeys());
        showCommunitySelector();
        reloadBannersAndTopPosts();
        // The community reply runs loadCommunities, which starts the surprise downloads.
        HttpApi.getMyCommunity(activity, handler);
    }

    void refreshKeys() {
        HttpApi.downloadVirtualKeys(getActivity(), handler);
    }

    /**
     * Reads the activity field and the activity's title views, so it needs onViewCreated to have
     * assigned activity; refreshTitleBar checks rightCommunityIcon for null before calling.
     */
    public void showCommunitySelector() {
        SelectCommunityClickListener communityClickListener = new SelectCommunityClickListener((MainActivity) getActivity());
        activity.rightCommunityIcon.setOnClickListener(communityClickListener);
        if (!activity.rightCommunityIcon.isShown())
            activity.rightCommunityIcon.setVisibility(View.VISIBLE);
        if (activity.rightTitleText.isShown())
            activity.rightTitleText.setVisibility(View.GONE);
        activity.centerTitleText.setText("开门");
    }

    public void playSound(Context context, int resourceId) {

        // Stops and releases the previous sound before starting another; nothing plays when the
        // music switch is off, which defaults to on.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }

        if (activity.preferences.getBoolean(getString(R.string.sp_switch_music), true)) {
            mediaPlayer = MediaPlayer.create(context, resourceId);
            mediaPlayer.start();
        }

    }

    /**
     * 显示开门惊喜弹框
     */
    public void showOpenSurprisedDialog(VirtualKey virtualKey) {

        // Shake sensing stays off while the dialog is up; showOpenResult switches it back on.
        MainActivity.needSensor = false;

        // Keeps a single dialog: one that is still showing is dismissed and dropped before a new
        // one is built.
        if (surprisedDialog != null && surprisedDialog.isShowing()) {
            surprisedDialog.dismiss();
            surprisedDialog = null;
        }
        try {
            String lastId = activity.preferences.getString(getString(R.string.sp_save_surprised_community), "");
            LogUtils.logForSource(this, "showOpenSurprisedDialog surprise_community : " + lastId);
            // With a null key, as on the scan path, surprises come from the community saved by the
            // last prepareOpenState.
            surprisedBeans = MyDBManager.db.selector(SurprisedBean.class).
                    where("community", "=", virtualKey != null ? virtualKey.communityid : lastId).findAll();
        } catch (DbException e) {
            e.printStackTrace();
        }

        if (surprisedBeans != null && surprisedBeans.size() > 0) {
            // Uniform pick: with three stored beans, index 0, 1 or 2.
            currentSurprise = surprisedBeans.get(new Random().nextInt(surprisedBeans.size()));
        } else {
            currentSurprise = null;
        }

        // Cancels a close left over from the previous result so it cannot shut the new dialog.
        handler.removeMessages(0);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.Dialog_Fullscreen);


        dialogView = View.inflate(getActivity(), R.layout.dialog_surprised, null);

        lockNameView = (TextView) dialogView.findViewById(R.id.tv_lock_name);
        lockStateView = (ImageView) dialogView.findViewById(R.id.iv_lock_state);
        surpriseImage = (ImageView) dialogView.findViewById(R.id.iv_content);
        rootLayout = (LinearLayout) dialogView.findViewById(R.id.ll_root);
        ViewGroup.LayoutParams params = dialogView.findViewById(R.id.rl_image_content).getLayoutParams();
        // The image area is as wide as the screen and as high as that width minus the pixel value
        // PxUtils gives for 60 dp.
        params.width = ScreenUtils.getScreenWidth(activity);
        params.height = params.width - PxUtils.dpToPx(activity, 60.0F);

        builder.setView(dialogView);

        if (currentSurprise != null) {
            // Only rtype "I" binds a remote image; other types keep the image set in the layout.
            if ("I".equals(currentSurprise.rtype)) {

                x.image().bind(surpriseImage, currentSurprise.img_url_v2, BitmapUtils.surpriseImageOptions);

            }
            // A link is attached only when curl is non-empty and not the literal text null.
            if (!TextUtils.isEmpty(currentSurprise.curl) && !"null".equals(currentSurprise.curl)) {
                surpriseImage.setOnClickListener(new View.OnClickListener() {

                    // Captures the surprise at creation, so a later dialog replacing
                    // currentSurprise does not change this link.
                    SurprisedBean surprise = currentSurprise;

                    @Override
                    public void onClick(View v) {

                        Intent intent = new Intent(activity, WebActivity.class);
                        // Fills the ${token}, ${key_id} and ${open_status} placeholders;
                        // openStatus is read at click time, so the link carries the latest result.
                        String url = surprise.curl.replaceAll("\\$\\{token\\}", MyApplication.currentUser.bizobj.token).
                                replaceAll("\\$\\{key_id\\}", virtualKey != null ? virtualKey.lock_id : lockId).
                                replaceAll("\\$\\{open_status\\}", openStatus);
                        LogUtils.logForSource(this, "url ::" + url);
                        intent.putExtra("url", url);

                        startActivity(intent);

                    }
                });
            }
        }
        surprisedDialog = builder.create();
        // Not cancelable, so the back key cannot close it; only the close icon, message 0 or the
        // next dialog do.
        surprisedDialog.setCancelable(false);
        surprisedDialog.show();
        // Starts the fifteen-second open timeout handled as message 1001.
        handler.sendEmptyMessageDelayed(1001, 15000);
    }

    /**
     * Linear search of the adapter's keys by pid, returning "" when none matches; every stored key
     * must have a non-null pid for equals to be called on it.
     */
    public String getLockId(String pid) {
        for (VirtualKey virtualKey : mKeyListAdapter.virtualKeys) {
            if (virtualKey.pid.equals(pid)) {
                return virtualKey.lock_id;
            }
        }
        return "";
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void findAvaliableKey(MDVirtualKey key) {
        Log.i("OpenDoorLog", "findAvaliableKey");
        openStatus = "1";
        // An invalid key goes to the error path with no key, so the failure is shown but no record
        // is saved.
        if (key.invalid) {//钥匙无效
            onError(0, 0, null);
        } else {
            LogUtils.logForSource(this, "start openDoor");
            if (openDoorRecord == null) {
                openDoorRecord = new OpenDoorRecord();
                openDoorRecord.startTime = "" + System.currentTimeMillis();
            }
            // Kept for the ${key_id} placeholder when the dialog was built without a VirtualKey.
            lockId = getLockId(key.pid);
            MiaodouKeyAgent.openDoor(key);
        }
    }

    @Override
    public void onComplete(int action, MDVirtualKey key) {
        LogUtils.logForSource(this, "onComplete");
        if (DebugUtils.enabled) {
            DebugUtils.allCount++;
            DebugUtils.successfulCount++;
            // Rate in percent, cut to four characters before parsing: 2 of 3 gives
            // "66.66666666666666" and then 66.6, 3 of 3 gives "100.0" and then "100." which parses
            // as 100.0.
            String debug_rate = "" + 1.0 * DebugUtils.successfulCount / DebugUtils.allCount * 100;
            DebugUtils.successRate = Float.parseFloat(debug_rate.length() > 4 ? debug_rate.substring(0, 4) : debug_rate);
            refreshDebugStats();
        }
        // When no VirtualKey is returned, the result text falls back to the agent key's name.
        VirtualKey virtualKey = VirtualKey.getVirtualKey(key);
        openStatus = "3";

        if (openDoorRecord == null) {
            openDoorRecord = new OpenDoorRecord();
            openDoorRecord.startTime = "" + System.currentTimeMillis();
        }
        openDoorRecord.bak1 = MyApplication.currentUser.bizobj.userid;
        openDoorRecord.lockName = key.name;
        openDoorRecord.endTime = "" + System.currentTimeMillis();
        // Code 8888 with openResult 1 marks success; onError stores the real code with 0.
        openDoorRecord.errorCode = 8888;
        openDoorRecord.openResult = 1;
        openDoorRecord.uuid = UUID.randomUUID().toString();
        openDoorRecord.userPhone = MyApplication.currentUser.bizobj.tel;
        openDoorRecord.keyId = this.getLockId(key.pid);
        openDoorRecord.pid = key.pid;
        try {
            // The upload starts only after the local save; a DbException skips both.
            MyDBManager.db.save(openDoorRecord);
            HttpApi.uploadOpenDoorRecords(getActivity());
        } catch (DbException e) {
            e.printStackTrace();
        }

        //开门成功！并显示惊喜窗口
        if (surprisedDialog != null) {
            surprisedDialog.show();
            showOpenResult(virtualKey != null ? virtualKey.keyName : key.name, true);
            playSound(activity, R.raw.door);
            // Runs even when no dialog exists? No: it sits inside this check, so data for the
            // key's community is refreshed only alongside a shown result.
            prepareOpenState(key);
        }
    }

    @Override
    public void onDisconnect() {
        Log.i("OpenDoorLog", "onDisconnect");

    }

    @Override
    public void onError(int action, int errorCode) {

    }

    @Override
    public void onError(int action, int errorCode, MDVirtualKey key) {
        LogUtils.logMessage("onError\taction" + action + "\terrorCode" + errorCode);
        if (DebugUtils.enabled) {
            DebugUtils.allCount++;
            // Same four-character rounding as onComplete, with only the total raised: 2 of 4 gives
            // "50.0".
            String debug_rate = "" + 1.0 * DebugUtils.successfulCount / DebugUtils.allCount * 100;
            DebugUtils.successRate = Float.parseFloat(debug_rate.length() > 4 ? debug_rate.substring(0, 4) : debug_rate);
            refreshDebugStats();
        }
        openStatus = "2";

        if (key != null) {
            if (openDoorRecord == null) {
                openDoorRecord = new OpenDoorRecord();
                openDoorRecord.startTime = "" + System.currentTimeMillis();
            }
            openDoorRecord.bak1 = MyApplication.currentUser.bizobj.userid;
            openDoorRecord.endTime = "" + System.currentTimeMillis();
            openDoorRecord.errorCode = errorCode;
            openDoorRecord.openResult = 0;
            openDoorRecord.lockName = key.name;
            openDoorRecord.uuid = UUID.randomUUID().toString();
            openDoorRecord.userPhone = MyApplication.currentUser.bizobj.tel;
            openDoorRecord.keyId = this.getLockId(key.pid);
            openDoorRecord.pid = key.pid;
            try {
                MyDBManager.db.save(openDoorRecord);
                HttpApi.uploadOpenDoorRecords(getActivity());
                // Dropped only after a successful save, so the next attempt starts a fresh record;
                // a failed save keeps this one.
                openDoorRecord = null;
            } catch (DbException e) {
                e.printStackTrace();
            }
        }

        //开门失败！并显示惊喜窗口
        if (surprisedDialog != null && surprisedDialog.isShowing()) {
            showOpenResult("", false);
            prepareOpenState(key);
        }
    }

    @Override
    public void onOpendoorGetSurpirsed(List<BigSurprise> list) {

    }


    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters from the key agent before the handler timers are cleared.
        MiaodouKeyAgent.unregisterMiaodouAgent();
        // Drops any pending timed dialog close and open timeout, and frees the sound.
        handler.removeMessages(0);
        handler.removeMessages(1);
        handler.removeMessages(1001);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void scaningDevices() {
        // A new record and start time per scan; the dialog opens with no key, so surprises use the
        // saved community and the link uses lockId.
        openDoorRecord = new OpenDoorRecord();
        openDoorRecord.startTime = "" + System.currentTimeMillis();
        showOpenSurprisedDialog(null);
    }
}
