/*
 * Ad banner pager. setAdapterRec pads the ad list to at least three entries, wraps it with a copy
 * of the last ad in front and the first ad behind, and builds one page per entry. It then starts a
 * Handler timer that advances one page every delayMillis. When scrolling stops on a wrap copy, the
 * page change listener jumps to the matching real page, so the loop looks endless in both
 * directions. A finger-down stops the timer, a lift or cancel restarts it, and a near-stationary
 * tap is forwarded to pageChangeListener. Each page is an image, a web view or a built-in default
 * banner, chosen by the ad's type.
 */
package com.tortano.handheldneighbor.view;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.tortano.handheldneighbor.R;
import com.tortano.handheldneighbor.bean.ADbean;
import com.tortano.handheldneighbor.http.HttpApi;
import com.tortano.handheldneighbor.ui.BaseActivity;
import com.tortano.handheldneighbor.ui.WebActivity;
import com.tortano.handheldneighbor.utils.BitmapUtils;
import com.tortano.handheldneighbor.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

import org.xutils.x;

public class ScrollViewPager extends ViewPager {
    /**
     * Used to build page views and to start WebActivity; the click handlers cast it to
     * BaseActivity, so the host must be one.
     */
    private Context context;
    /**
     * adList holds the padded real ads, and loopAdList holds adList plus the two wrap copies,
     * which is what the adapter shows.
     */
    List<ADbean> adList;
    List<ADbean> loopAdList;
    private boolean autoScrolling = false;
    private int delayMillis = 3500;//延迟时间 默认3.5秒

    public ScrollViewPager(Context context) {
        super(context);
        this.context = context;
    }

    public ScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public void startAutoScroll() {
        invalidate();
        autoScrolling = true;
        // Clearing any pending tick before posting keeps a single timer chain, so repeated start
        // calls do not speed up the rotation.
        scrollHandler.removeMessages(0);
        scrollHandler.sendEmptyMessageDelayed(0, delayMillis);
    }

    public void stopAutoScroll() {
        autoScrolling = false;
        scrollHandler.removeMessages(0);
    }

    private float downX;
    private float downY;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Stops the timer so the page does not move under the finger.
                stopAutoScroll();
                downX = event.getX();
                downY = event.getY();
                break;
            case MotionEvent.ACTION_CANCEL:
                startAutoScroll();
                break;
            case MotionEvent.ACTION_UP:
                startAutoScroll();
                // Movement under 15 px on both axes counts as a tap. The current item goes to
                // pageChangeListener.onPageScrollStateChanged, and returning true keeps super
                // from seeing this UP.
                if ((Math.abs(event.getX() - downX) < 15)
                        && Math.abs(event.getY() - downY) < 15) {
                    if (null != pageChangeListener) {
                        pageChangeListener
                                .onPageScrollStateChanged(ScrollViewPager.this
                                        .getCurrentItem());
                        return true;
                    }
                }
                break;
        }
        return super.onTouchEvent(event);
    }


    ///////////////定时滚动

    Handler scrollHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    if (autoScrolling) {
                        // Animated step; landing on the trailing wrap copy is corrected by the
                        // idle jump in pageChangeListener.
                        setCurrentItem(getCurrentItem() + 1);

                        // Re-posting from inside the handler keeps the tick repeating until
                        // stopAutoScroll clears both the flag and the queue.
                        removeMessages(0);
                        sendEmptyMessageDelayed(0, delayMillis);
                    }
                    break;
            }
        }
    };


    public void setAdapterRec(List<ADbean> list) {
        //至少有3页
        adList = list;
        if (adList == null) {
            adList = new ArrayList<ADbean>();
        }

        int length = adList.size();
        // For example, one ad gets two type "3" fillers, giving three; a null list gets three
        // fillers.
        for (int i = length; i < 3; i++) {
            ADbean adBean = new ADbean();
            adBean.type = "3";//模拟一个默认图片的广告
            adList.add(adBean);
        }

        //为了滑动时左右都还能滑动 所以需要首尾各添加一个item
        loopAdList = new ArrayList<ADbean>();
        // For example, [A, B, C] becomes [C, A, B, C, A].
        loopAdList.add(adList.get(adList.size() - 1));
        loopAdList.addAll(adList);
        loopAdList.add(adList.get(0));

        setAdapter(new MyPagerAdapter());

        // Keeps up to four pages on each side alive; with the minimum of five entries, every page
        // stays built, so a wrap jump rebuilds nothing.
        this.setOffscreenPageLimit(4);

        this.addOnPageChangeListener(pageChangeListener);

        // Index 1 is the first real ad; false skips the animation.
        this.setCurrentItem(1, false);

        adapterReady = true;

        startAutoScroll();

    }

    boolean adapterReady;

    // 滚动时间间隔
    public void setDelayMillis(int delayMillis) {
        this.delayMillis = delayMillis;
    }

    private class MyPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            // Includes the two wrap copies.
            return loopAdList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so an identity check is
            // enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LogUtils.logForSource(this, "instantiateItem - - - - - >");

            final View view;
            final ADbean adBean = loopAdList.get(position);
            if ("1".equals(adBean.type)) {//图片
                ImageView image = new ImageView(context);
                x.image().bind(image, adBean.image_url, BitmapUtils.defaultImageOptions);
                view = image;

                // A click handler is attached only when the ad has a non-empty url.
                if (!"".equals(adBean.url)) {
                    image.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            Intent intent = new Intent(context, WebActivity.class);
                            intent.putExtra("url", adBean.url);
                            context.startActivity(intent);

                            // The click is reported after WebActivity starts, passing the string
                            // saved under url_sp_save_open_lock_community, or "" if none is saved.
                            HttpApi.updateAdClickCount(context, ((BaseActivity) context).preferences.getString(context.getString(R.string.url_sp_save_open_lock_community), ""), adBean.resoure_id, adBean.strategy_id);
                        }
                    });
                }

            } else if ("2".equals(adBean.type)) {//外链
                WebView webView = new WebView(context);
                view = webView;
                WebSettings settings = webView.getSettings();

                settings.setCacheMode(WebSettings.LOAD_DEFAULT);
                settings.setAppCacheEnabled(true);

                settings.setJavaScriptEnabled(true);
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {

                        Intent intent = new Intent(context, WebActivity.class);
                        intent.putExtra("url", url);

                        HttpApi.updateAdClickCount(context, ((BaseActivity) context).preferences.getString(context.getString(R.string.url_sp_save_open_lock_community), ""), adBean.resoure_id, adBean.strategy_id);
                        context.startActivity(intent);
                        return true;
                    }

                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    }
                });
                webView.loadUrl(adBean.url);
            } else {//将广告类型默认设置为3吧   默认的图片
                ImageView imageView = new ImageView(context);
                view = imageView;
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // position is the index into loopAdList. With three fillers, positions 0 and 3 get
                // banner1, 1 and 4 get banner2, and 2 gets banner3, so each wrap copy matches its
                // real page; positions above 4 get no image.
                switch (position) {
                    case 0:
                    case 3:
                        imageView.setImageResource(R.drawable.banner1);

                        break;
                    case 1:
                    case 4:
                        imageView.setImageResource(R.drawable.banner2);
                        break;
                    case 2:
                        imageView.setImageResource(R.drawable.banner3);
                        break;
                }
            }

            // The page must be in the container before it is returned as the key.
            container.addView(view);

            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }


    ViewPager.OnPageChangeListener pageChangeListener = new OnPageChangeListener() {
        // Last index from onPageSelected; onPageScrollStateChanged reads it once scrolling stops.
        int selectedPosition;

        @Override
        public void onPageScrollStateChanged(int state) {
            // When state is 0 and a wrap copy is selected, this moves to the matching real page.
            // In [C, A, B, C, A], the last position (4) maps to 1 and position 0 maps to the last
            // real page (3).
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                //页面停止了或 切换页面后

                //实现到页末时，快速跳转到下一界面的功能
                if (selectedPosition == loopAdList.size() - 1) {
                    // Without animation, so the jump from the copy to the real page is not
                    // visible.
                    ScrollViewPager.this.setCurrentItem(1, false);
                } else if (selectedPosition == 0) {
                    ScrollViewPager.this.setCurrentItem(loopAdList.size() - 2, false);
                }
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            //滑动的百分比

        }

        @Override
        public void onPageSelected(int position) {
            //滑到了哪个item
            selectedPosition = position;


        }
    };
}
