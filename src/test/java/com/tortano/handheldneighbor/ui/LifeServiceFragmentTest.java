/*
 * Checks the main screen's life-service tab against the stub backend: service cells and their
 * counters, cell and banner taps that open web pages, pull-to-refresh, and the return to login
 * when the token is refused. The test seeds the app's config preferences before logging in. It
 * waits for the grid and the cached ADbean data before reading any cell.
 */
package com.tortano.handheldneighbor.ui;

import static com.tortano.handheldneighbor.Host.click;
import static com.tortano.handheldneighbor.Host.fragment;
import static com.tortano.handheldneighbor.Host.toasted;
import static com.tortano.handheldneighbor.Host.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.tortano.handheldneighbor.Host;
import com.tortano.handheldneighbor.MyApplication;
import com.tortano.handheldneighbor.R;
import com.tortano.handheldneighbor.bean.ADbean;
import com.tortano.handheldneighbor.dao.MyDBManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LifeServiceFragmentTest {

    @Rule
    public final Host.Backend backend = new Host.Backend();

    /**
     * Opens the same preference file the app uses, named by app_config_file; mode 0 is
     * MODE_PRIVATE.
     */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(
                RuntimeEnvironment.getApplication().getString(R.string.app_config_file), 0);
    }

    private static TextView number(GridView grid, int cell) {
        // Service cells start at adapter position 3, after leading items such as the banner at
        // position 0, so cell 0 is position 3; each view is built fresh with getView.
        return grid.getAdapter().getView(3 + cell, null, grid).findViewById(R.id.tv_num);
    }

    @Test
    public void lifeTabShowsServicesNumbersAndBannersACellOpensItsPageAndPullRefreshes() throws Exception {
        // A door of community 1 was opened before, and community 1 was picked.
        prefs().edit().putString("current_communityid", "1")
                .putString(RuntimeEnvironment.getApplication().getString(R.string.url_sp_save_open_lock_community), "1").commit();
        MainActivity main = Host.logIn("13800000001");
        GridView grid = main.findViewById(R.id.gv_service);
        // Six items means the three service cells, positions 3 to 5, have arrived.
        waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 6);
        waitUntil(() -> {
            try {
                // Exactly one ADbean row with position 2 must be cached; a database error is
                // rethrown so the test fails instead of waiting.
                return MyDBManager.db.selector(ADbean.class).where("position", "=", "2").findAll().size() == 1;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        click(main.findViewById(R.id.rb_lifeservice));

        assertEquals("···", main.numText.getText().toString());
        assertEquals(View.VISIBLE, main.numText.getVisibility());
        assertEquals("2", number(grid, 0).getText().toString());
        assertEquals("···", number(grid, 1).getText().toString());
        assertEquals(View.VISIBLE, number(grid, 1).getVisibility());
        assertEquals(View.GONE, number(grid, 2).getVisibility());

        Thread.sleep(310);
        // The click passes the cell view at position 3; the started page's url carries community
        // id 1, seeded above, and the user's token.
        grid.performItemClick(grid.getAdapter().getView(3, null, grid), 3, 3);
        assertEquals("http://127.0.0.1:18765/web/repairs?communityid=1&token=" + MyApplication.currentUser.bizobj.token,
                shadowOf(main).getNextStartedActivity().getStringExtra("url"));

        ViewPager banners = (ViewPager) ((ViewGroup) grid.getAdapter().getView(0, null, grid)).getChildAt(0);
        ((View) banners.getAdapter().instantiateItem(banners, 1)).performClick();
        assertEquals("http://127.0.0.1:18765/web/offers", shadowOf(main).getNextStartedActivity().getStringExtra("url"));

        SwipeRefreshLayout pull = main.findViewById(R.id.srl_service);
        // The spinner is switched on by hand so the wait sees it turn off when the refresh
        // finishes.
        pull.setRefreshing(true);
        fragment(main, LifeServiceFragment.class).onRefresh();
        waitUntil(() -> !pull.isRefreshing());

        // With a token the stub does not accept, the refresh ends in the login-again toast and a
        // login screen started from the application context.
        MyApplication.currentUser.bizobj.token = "stale";
        fragment(main, LifeServiceFragment.class).onRefresh();
        waitUntil(() -> toasted(main.getString(R.string.login_again)));
        assertEquals(LoginActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }
}
