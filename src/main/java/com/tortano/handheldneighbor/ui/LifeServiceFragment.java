/*
 * Shows a grid of life-service entries under a swipe-to-refresh layout, with an ad pager added as
 * the grid's header row. onViewCreated builds the header, fills items from the local database,
 * then asks HttpApi for fresh entries through handler. The handler replaces items and refreshes
 * both the grid and the tip badge on MainActivity. onResume reloads items from the database
 * ordered by position. The handler, the adapter, the badge update and the click handler all share
 * items, and each of them reads mainActivity, which onViewCreated sets.
 */
package com.tortano.handheldneighbor.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tortano.handheldneighbor.MyApplication;
import com.tortano.handheldneighbor.R;
import com.tortano.handheldneighbor.bean.ADbean;
import com.tortano.handheldneighbor.bean.LifeServiceBean;
import com.tortano.handheldneighbor.dao.MyDBManager;
import com.tortano.handheldneighbor.http.HttpApi;
import com.tortano.handheldneighbor.utils.BitmapUtils;
import com.tortano.handheldneighbor.utils.LogUtils;
import com.tortano.handheldneighbor.utils.ScreenUtils;
import com.tortano.handheldneighbor.view.HeaderGridView;
import com.tortano.handheldneighbor.view.MySwipeRefreshLayout;
import com.tortano.handheldneighbor.view.ScrollViewPager;

import java.util.List;

import org.xutils.ex.DbException;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.fragment_left_service)
public class LifeServiceFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    @ViewInject(R.id.gv_service)
    private HeaderGridView serviceGrid;
    @ViewInject(R.id.srl_service)
    private MySwipeRefreshLayout refreshLayout;
    private MainActivity mainActivity;
    private ScrollViewPager adPager;
    List<LifeServiceBean> items;
    /**
     * Receives HttpApi's result codes for the life-service request; both outcomes stop the refresh
     * spinner.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case HttpApi.GET_LIFE_SERVICE_FAIL:
                    refreshLayout.setRefreshing(false);
                    break;
                case HttpApi.GET_LIFE_SERVICE_SUCCESSFUL:
                    refreshLayout.setRefreshing(false);
                    // Refilling the existing list keeps the object the adapter reads; the response
                    // list is adopted directly only when nothing was loaded before.
                    if (items != null) {
                        items.clear();
                        items.addAll((List<LifeServiceBean>) msg.obj);
                    } else {
                        items = (List<LifeServiceBean>) msg.obj;
                    }
                    updateTipBadge();
                    gridAdapter.notifyDataSetChanged();
                    // Setting the adapter here covers the case where onViewCreated skipped it
                    // because the database returned null.
                    bindGridAdapter();
                    break;
            }
        }
    };

    /**
     * Sums tip_num over all items for MainActivity's numText. A total of 1 to 3 is shown as the
     * number, and 0 or an empty list hides the badge. Any other total, e.g. 2 + 3 = 5, shows an
     * ellipsis instead.
     */
    private void updateTipBadge() {
        if (items != null && items.size() > 0) {
            int tipNum = 0;
            for (LifeServiceBean item : items) {
                tipNum += item.tip_num;
            }
            if (tipNum > 0 && tipNum < 4) {
                mainActivity.numText.setText(tipNum + "");
                mainActivity.numText.setVisibility(View.VISIBLE);
            } else if (tipNum == 0) {
                mainActivity.numText.setVisibility(View.GONE);
            } else {
                mainActivity.numText.setText("···");
                mainActivity.numText.setVisibility(View.VISIBLE);
            }
        } else {
            mainActivity.numText.setVisibility(View.GONE);
        }
    }

    /**
     * Reads items live, so each replacement of items is followed by notifyDataSetChanged or a
     * fresh setAdapter.
     */
    private BaseAdapter gridAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            // A null list gives an empty grid instead of an exception.
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View v = convertView;
            // Recycled cells reuse the ViewHolder kept in their tag, so the view lookups run once
            // per inflated cell.
            if (v == null) {
                v = View.inflate(mainActivity, R.layout.item_lifeservice, null);
                holder = new ViewHolder(v, mainActivity);
                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }
            LifeServiceBean item = items.get(position);
            x.image().bind(holder.iconView, item.img_url, BitmapUtils.avatarOptions);
            holder.titleView.setText(item.cname);
            // Same thresholds as the total badge: 2 shows "2", 0 hides the view, and 4 or more
            // shows an ellipsis.
            if (item.tip_num > 0 && item.tip_num < 4) {
                holder.numView.setText(item.tip_num + "");
                holder.numView.setVisibility(View.VISIBLE);
            } else if (item.tip_num == 0) {
                holder.numView.setVisibility(View.GONE);
            } else {
                holder.numView.setText("···");
                holder.numView.setVisibility(View.VISIBLE);
            }
            return v;
        }
    };

    private void bindGridAdapter() {
        serviceGrid.setAdapter(gridAdapter);
    }

    /**
     * Loads ads stored with position "2"; on a DbException, ads stays null and is still handed to
     * the pager.
     */
    private void loadAds() {
        List<ADbean> ads = null;
        try {
            ads = MyDBManager.db.selector(ADbean.class).where("position", "=", "2").findAll();
        } catch (DbException e) {
            e.printStackTrace();
        }
        adPager.setAdapterRec(ads);
    }

    @Event(type = AdapterView.OnItemClickListener.class, value = R.id.gv_service)
    private void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // skip the header row of three cells
        position -= 3;
        LogUtils.logForSource(LifeServiceFragment.this, "grideView position" + position);

        // After the shift, a tap at grid position 5 selects items index 2.
        LifeServiceBean item = items.get(position);
        // Rebuilds the item's url from the stored community id (an empty string when none is
        // saved) and the current user's token before WebActivity opens it.
        item.updateUrl(mainActivity.preferences.getString("current_communityid", ""), MyApplication.currentUser.bizobj.token);
        Intent intent = new Intent(mainActivity, WebActivity.class);
        intent.putExtra("url", item.url);
        startActivity(intent);
    }

    /**
     * Sets MainActivity's shared title bar for this screen. It reloads the ads, sets the centre
     * title, hides the community icons, and clears the right title text and its click listener so
     * a listener set elsewhere no longer fires.
     */
    @Override
    public void refreshTitleBar() {
        loadAds();
        if (mainActivity.moreCommunityIcon != null) {
            mainActivity.moreCommunityIcon.setVisibility(View.GONE);
        }
        mainActivity.centerTitleText.setText(R.string.life_service);
        mainActivity.rightCommunityIcon.setVisibility(View.GONE);
        mainActivity.rightTitleText.setText("");
        mainActivity.rightTitleText.setVisibility(View.GONE);
        mainActivity.rightTitleText.setOnClickListener(null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mainActivity = (MainActivity) getActivity();
        adPager = new ScrollViewPager(mainActivity);
        int screenWith = ScreenUtils.getScreenWidth(getContext());
        // The header is 40% of the screen width tall, e.g. 1080 px wide gives a 432 px pager.
        int height = (int) (screenWith * 0.4);
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height);
        adPager.setLayoutParams(params);
        serviceGrid.addHeaderView(adPager);

        // Cached entries show at once while the network request runs; this load is unordered,
        // unlike the one in onResume.
        try {
            items = MyDBManager.db.selector(LifeServiceBean.class).findAll();
        } catch (DbException e) {
            e.printStackTrace();
        }
        if (items != null) {
            updateTipBadge();
            serviceGrid.setAdapter(gridAdapter);
        }
        refreshLayout.setOnRefreshListener(this);
        // setRefreshing does not call onRefresh, so the request is started directly on the next
        // line.
        refreshLayout.setRefreshing(true);
        HttpApi.getLifeServices(mainActivity, handler);
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Replaces items with a new list ordered by the position column; a later successful
            // response refills this list in place.
            items = MyDBManager.db.selector(LifeServiceBean.class).orderBy("position").findAll();
        } catch (DbException e) {
            e.printStackTrace();
        }
        gridAdapter.notifyDataSetChanged();
        updateTipBadge();
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh repeats the same request; handler stops the spinner when the result
        // arrives.
        HttpApi.getLifeServices(mainActivity, handler);
    }

    public static class ViewHolder {
        public ImageView iconView;
        public TextView titleView;
        public TextView numView;

        public View itemView;

        public ViewHolder(View v, Context context) {
            itemView = v;
            iconView = (ImageView) v.findViewById(R.id.iv_icon);
            titleView = (TextView) v.findViewById(R.id.tv_text);
            numView = (TextView) v.findViewById(R.id.tv_num);
            // Each cell is one third of the screen width tall less 6 px, e.g. 1080 / 3 = 360 gives
            // 354 px.
            int width = ScreenUtils.getScreenWidth(context) / 3;

            AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, width - 6);
            v.setLayoutParams(params);
        }

    }
}
