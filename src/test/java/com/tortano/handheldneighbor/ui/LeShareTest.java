package com.tortano.handheldneighbor.ui;

import static com.tortano.handheldneighbor.Host.click;
import static com.tortano.handheldneighbor.Host.lastToast;
import static com.tortano.handheldneighbor.Host.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.tortano.handheldneighbor.Host;
import com.tortano.handheldneighbor.R;
import com.tortano.handheldneighbor.bean.LeShareUser;
import com.tortano.handheldneighbor.stub.BackendServer;
import com.tortano.handheldneighbor.stub.LeShareApis;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LeShareTest {
    private BackendServer server;

    @Before
    public void startServer() throws Exception {
        server = BackendServer.start(18765);
    }

    @After
    public void stopServer() {
        LeShareApis.rankPage = 10;
        LeShareApis.talkPage = 10;
        server.stop();
    }

    static MainActivity login(String tel) throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        LoginActivityTest.fill(login, tel, "123456");
        return (MainActivity) Host.start(LoginActivityTest.waitForStart(login));
    }

    /** Logs in and opens the LeShare tab once the first community is known. */
    static LeShareFragment shareTab(String tel) throws Exception {
        MainActivity main = login(tel);
        waitUntil(() -> !"".equals(main.preferences.getString("current_communityid", "")));
        click(main.findViewById(R.id.rb_share));
        LeShareFragment tab = null;
        for (android.support.v4.app.Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            tab = fragment instanceof LeShareFragment ? (LeShareFragment) fragment : tab;
        }
        LeShareFragment shown = tab;
        waitUntil(() -> shown.shareAdapter != null);
        return shown;
    }

    static List<String> names(LeShareFragment tab) {
        List<String> names = new ArrayList<>();
        for (LeShareUser user : tab.shareUsers) {
            names.add(user.nickname + (("1".equals(user.is_top) ? " pinned" : " #" + user.rank)));
        }
        return names;
    }

    /** Lets the main looper's clock run so that pending layout passes happen. */
    static void layout() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Scrolls the list to its end, then drags a finger upwards over the refresh layout. */
    static void pullUp(ListView list) {
        list.setSelection(list.getCount() - 1);
        layout();
        View view = (View) list.getParent();
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 400, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100, 300, 0));
    }

    @Test
    public void rankingShowsOwnRowPinnedFirstLoadsMoreAndFollowsTheCommunity() throws Exception {
        LeShareApis.rankPage = 2;
        LeShareFragment tab = shareTab("13800000001");
        ListView list = tab.getView().findViewById(R.id.lv_neighbor);
        layout();
        assertEquals("Neighbor One", ((TextView) list.getChildAt(0).findViewById(R.id.tv_nick_name)).getText().toString());
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.tv_edit).getVisibility());
        assertEquals("[Property Office pinned, Neighbor One #1]", names(tab).toString());

        pullUp(list);
        waitUntil(() -> tab.shareUsers.size() == 3);
        assertEquals("Neighbor Two #2", names(tab).get(2));
        pullUp(list);
        waitUntil(() -> tab.getString(R.string.no_hava_more).equals(lastToast()));

        MainActivity main = (MainActivity) tab.getActivity();
        click(main.rightTitleText);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView communities = popup.getContentView().findViewById(R.id.lv_community_list);
        waitUntil(() -> communities.getAdapter() != null && communities.getAdapter().getCount() == 2);
        shadowOf(communities).performItemClick(1);
        waitUntil(() -> tab.shareUsers.size() == 1);
        assertEquals("Riverside Court", main.rightTitleText.getText().toString());
        assertEquals("[Neighbor One #1]", names(tab).toString());
    }
}
