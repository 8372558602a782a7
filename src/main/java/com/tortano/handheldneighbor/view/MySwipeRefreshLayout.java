/*
 * Adds load-more paging to a SwipeRefreshLayout whose last child is a ListView. Once the list is
 * found, during layout or when a listener is set, a hidden footer is attached to it and this view
 * becomes its scroll listener. Raw touch Y positions recorded in dispatchTouchEvent are combined
 * with a visible last row and the loading flag in shouldLoadMore, and both the finger lift and
 * every scroll callback run that check. loadMore sets the loading flag and shows the footer before
 * calling OnLoadListener.onLoad, and the caller must call setLoading(false) when done so that
 * another load can start.
 */
package com.tortano.handheldneighbor.view;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

import com.tortano.handheldneighbor.R;

public class MySwipeRefreshLayout extends SwipeRefreshLayout implements
        AbsListView.OnScrollListener {

    /**
     * Receives onLoad. Without one, loadMore does nothing and the loading flag stays false.
     */
    private OnLoadListener onLoadListener;
    private View footerView;// 加载更多
    private ListView listView;
    private boolean loading = false;// 是否正在加载

    /**
     * Screen Y of the latest finger-down and of the latest move; startY minus currentY is the
     * upward pull measured by isPullDistanceEnough.
     */
    private int startY;
    private int currentY;
    /**
     * System-scaled slop, used both as the minimum upward pull and as the sideways drag limit in
     * onInterceptTouchEvent.
     */
    private int touchSlop;

    public MySwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public MySwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        // touchSlop and footerView are set here; the one-argument constructor comes here too.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        footerView = LayoutInflater.from(context).inflate(
                R.layout.listview_footer, null, false);
    }

    /**
     * X of the last ACTION_DOWN seen by onInterceptTouchEvent, used to detect sideways drags.
     */
    private float downX;

    /**
     * 是否应该加载更多
     */
    private boolean shouldLoadMore() {
        return isLastItemVisible()

                && !loading

                && isPullDistanceEnough();
    }

    private boolean isLastItemVisible() {
        // Once a footer has been added, ListView.getAdapter returns the wrapping adapter, whose
        // count includes that footer, so this is true when the footer row's position is on screen.
        return listView != null
                && listView.getAdapter() != null
                && listView.getLastVisiblePosition() == listView.getAdapter()
                .getCount() - 1;
    }

    private boolean isPullDistanceEnough() {
        // Positive only when the finger moved up. For example, with a slop of 16, a down at 800
        // and a last move at 780 give 20, which is enough; a tap with no move leaves the distance
        // at 0.
        return startY - currentY >= touchSlop;
    }

    private void findListView() {
        // Only the last child is examined (SwipeRefreshLayout puts its own spinner first), and
        // nothing happens unless it is a ListView.
        if (getChildCount() > 0) {
            // Called only while listView is null, so the footer is added and the scroll listener
            // set just once.
            View view = getChildAt(getChildCount() - 1);
            if (view instanceof ListView) {
                listView = (ListView) view;

                // A ListView holds a single scroll listener, so this replaces any other listener
                // set on the list.
                listView.setOnScrollListener(this);// 给listview设置onScroll事件

                listView.addFooterView(footerView);// 添加底部视图，放在setAdapter前面

                footerView.setVisibility(View.GONE);// 设置不可见

                Log.d("View", "### 找到listview");
            }
        }
    }

    private void loadMore() {
        if (onLoadListener != null) {
            // The flag is set before onLoad so that shouldLoadMore blocks the repeated onScroll
            // calls while the caller is still loading.
            setLoading(true);// 开始加载

            onLoadListener.onLoad();// 通知调用者加载更多
        }
    }

    /**
     * 是否正在加载
     */
    public boolean isLoading() {
        return loading;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // 记录手指按下时的Y坐标
                startY = (int) ev.getRawY();//获取的是相对于整个屏幕左上角的点
                currentY = startY;
                break;
            case MotionEvent.ACTION_UP:
                // 手指抬起时，检查一下是否应该加载
                if (shouldLoadMore()) {
                    loadMore();
                }
                break;

            case MotionEvent.ACTION_MOVE:
                currentY = (int) ev.getRawY();
                break;
        }

        // Always hands the event on, so the normal refresh gesture is unchanged; only the
        // coordinates are recorded above.
        return super.dispatchTouchEvent(ev);
    }

    /**
     * 当返回值是false时，页面布局中的onTouch才会起作用 如果左右滑动的话 返回false
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                // A sideways drag beyond the slop since the down is not intercepted, so
                // horizontally scrolling children keep the gesture and no refresh pull starts.
                if (Math.abs(ev.getX() - downX) > touchSlop) {
                    return false;
                }
                break;
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                break;
            case MotionEvent.ACTION_CANCEL:
                break;
            default:
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * 这里做了两件事情，1、通过onLayout在SwipeRefreshLayout中找到ListView对象 2、在ListView的底部，放置一个FooterView（放置之前需要LayoutInflater）
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // 初始化ListView对象
        if (listView == null) {
            findListView();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        // 滚动时一直回调，直到停止滚动时才停止回调。单击时回调一次。
        if (shouldLoadMore()) {
            // Runs on every scroll callback; the loading flag and the pull distance keep this from
            // firing again until a new gesture.
            loadMore();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    /**
     * 设置是否加载状态
     *
     * @param loading 是否正在加载
     */
    public void setLoading(boolean loading) {
        this.loading = loading;

        try {
            if (this.loading) {
                footerView.setVisibility(View.VISIBLE);

            } else {
                footerView.setVisibility(View.GONE);

                // Zeroing both makes the pull distance 0, so scroll callbacks after a load cannot
                // reuse the previous gesture to trigger again.
                startY = 0;
                currentY = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置加载更多监听
     *
     * @param onLoadListener 加载更多时的回调接口
     */
    public void setOnLoadListener(OnLoadListener onLoadListener) {
        this.onLoadListener = onLoadListener;
        if (listView == null) {
            // Covers a listener set before the first layout has found the list.
            findListView();
        }
        // The footer stays hidden until a load starts.
        footerView.setVisibility(View.GONE);
    }

    public interface OnLoadListener {
        /**
         * 加载更多时回调
         */
        void onLoad();
    }
}
