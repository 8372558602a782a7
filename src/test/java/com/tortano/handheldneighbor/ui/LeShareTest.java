/*
 * Drives the LeShare tab end to end under Robolectric, against the stub backend that the
 * Host.Backend rule provides. It covers the neighbour ranking and its paging, the offline cache,
 * user pages and badges, editing one's own share with pictures, the profile screens, chat with
 * emoji and pictures, and the unread-message screens. Static helpers log in, tap views, answer
 * activities started for a result and read list rows, and each test chains them in the order the
 * screens open. Because ShadowActivity queues started intents, asked must run right after the tap
 * that starts a screen for a result, before anything else reads the queue. Tests that change the
 * static page sizes in LeShareApis rely on the @After method to restore them.
 */
package com.tortano.handheldneighbor.ui;

import static com.tortano.handheldneighbor.Host.click;
import static com.tortano.handheldneighbor.Host.lastToast;
import static com.tortano.handheldneighbor.Host.layout;
import static com.tortano.handheldneighbor.Host.text;
import static com.tortano.handheldneighbor.Host.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.tortano.handheldneighbor.Host;
import com.tortano.handheldneighbor.MyApplication;
import com.tortano.handheldneighbor.R;
import com.tortano.handheldneighbor.adapter.TalkListAdapter;
import com.tortano.handheldneighbor.bean.LeShareMessage;
import com.tortano.handheldneighbor.bean.LeShareUser;
import com.tortano.handheldneighbor.dao.MyDBManager;
import com.tortano.handheldneighbor.stub.BackendServer;
import com.tortano.handheldneighbor.stub.LeShareApis;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.xutils.ex.DbException;

@RunWith(RobolectricTestRunner.class)
public class LeShareTest {
    /**
     * Runs the stub backend around each test; the offline test stops it and puts a new server into
     * its server field.
     */
    @Rule
    public final Host.Backend backend = new Host.Backend();

    @After
    public void restorePages() {
        // The page sizes are static, so a test that shrinks them to 1 or 2 would otherwise change
        // the paging seen by every test that runs after it.
        LeShareApis.rankPage = 10;
        LeShareApis.talkPage = 10;
    }

    /** Logs in and opens the LeShare tab once the first community is known. */
    static LeShareFragment shareTab(String tel) throws Exception {
        MainActivity main = Host.logIn(tel);
        // The tab is opened only once login has stored a community id; the empty default means
        // none has been stored yet.
        waitUntil(() -> !"".equals(main.preferences.getString("current_communityid", "")));
        click(main.findViewById(R.id.rb_share));
        LeShareFragment tab = Host.fragment(main, LeShareFragment.class);
        // The adapter is set once the first ranking has loaded, so callers can read shareUsers
        // straight away.
        waitUntil(() -> tab.shareAdapter != null);
        return tab;
    }

    static List<String> names(LeShareFragment tab) {
        List<String> names = new ArrayList<>();
        for (LeShareUser user : tab.shareUsers) {
            // Pinned users (is_top "1") are marked instead of ranked, so Neighbor One with rank 1
            // gives "Neighbor One #1" while a pinned user gives "Property Office pinned".
            names.add(user.nickname + (("1".equals(user.is_top) ? " pinned" : " #" + user.rank)));
        }
        return names;
    }

    static long cachedUsers() {
        try {
            // Counts the ranking rows cached in the local database; a database error gives -1,
            // which no test waits for, so a waitUntil on a count keeps polling instead of failing.
            return MyDBManager.db.selector(LeShareUser.class).count();
        } catch (DbException e) {
            return -1;
        }
    }

    /** Taps a row of the ranking (0 is one's own row) and opens the user page it asks for. */
    static LeShareHomeActivity openRow(LeShareFragment tab, int position) throws Exception {
        Thread.sleep(310);
        // Positions count one's own row as 0, so with the ranking [Property Office, Neighbor One,
        // Neighbor Two] position 2 is Neighbor One and position 3 is Neighbor Two.
        shadowOf((ListView) tab.getView().findViewById(R.id.lv_neighbor)).performItemClick(position);
        LeShareHomeActivity page = (LeShareHomeActivity) Host.next();
        // The score text is filled only when the page's data arrives, so a non-empty score marks a
        // loaded page.
        waitUntil(() -> ((TextView) page.findViewById(R.id.tv_score)).length() > 0);
        return page;
    }

    /** A small real JPEG file, as the picture picker would return it. */
    static String picture(String name, int color) throws IOException {
        // A 40 by 30 bitmap of one colour, compressed as a JPEG at quality 90, gives a small real
        // image; different colours make the files differ, and reusing a name overwrites the
        // earlier file in the cache directory.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file.getPath();
    }

    /** The intent that the activity started for a result last, taken off both queues. */
    static Intent asked(Activity activity) {
        // Robolectric records an activity started for a result in the plain started queue too;
        // popping it there first keeps a later getNextStartedActivity from returning this stale
        // intent.
        shadowOf(activity).getNextStartedActivity();
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    /** Answers the picture picker that the activity opened last with these files. */
    static void pick(Activity activity, String... paths) {
        Intent asked = asked(activity);
        // The paths go back under "select_result" as a string list, one entry per file, with
        // RESULT_OK; the picker must have been started just before, since asked reads the newest
        // for-result intent.
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("select_result", new ArrayList<>(Arrays.asList(paths))));
    }

    /** Opens the release screen from one's own page, removes the first kept picture if asked, adds
     *  the files, publishes and gives the reloaded page. */
    static LeShareHomeActivity editLeShare(LeShareHomeActivity home, String content, boolean removeFirst, String... paths) throws Exception {
        click(home.findViewById(R.id.tv_release_leshare));
        Intent asked = asked(home);
        ReleaseActivity release = (ReleaseActivity) Host.start(asked);
        // The release screen fills the content field from the existing share; the wait holds the
        // edit back until that load is done.
        waitUntil(() -> text(release, R.id.et_posts_content).length() > 0);
        GridView grid = release.findViewById(R.id.gv_photos);
        if (removeFirst) {
            // Grid children exist only after a layout pass, so each tap lays out first; the second
            // layout also picks up the grid as it stands after a removal.
            layout();
            click(grid.getChildAt(0).findViewById(R.id.iv_delete));
        }
        layout();
        // The last cell's image opens the picture picker that pick answers, so added files come
        // after the kept ones.
        click(grid.getChildAt(grid.getChildCount() - 1).findViewById(R.id.iv_image));
        pick(release, paths);
        ((EditText) release.findViewById(R.id.et_posts_content)).setText(content);
        // The right title text publishes; once the release screen finishes, its result is handed
        // back to the user page by hand, since Robolectric does not deliver it.
        click(release.rightTitleText);
        waitUntil(release::isFinishing);
        shadowOf(home).receiveResult(asked, shadowOf(release).getResultCode(), shadowOf(release).getResultIntent());
        // The user page starts a new user page on that result, and that page is returned once its
        // share text shows the new content.
        LeShareHomeActivity reloaded = (LeShareHomeActivity) Host.next();
        waitUntil(() -> text(reloaded, R.id.tv_leshare).equals(content));
        return reloaded;
    }

    /** The full picture URLs that a tap on a user page's first picture shows. */
    static List<String> photos(LeShareHomeActivity home) throws InterruptedException {
        Thread.sleep(310);
        // Tapping the first picture starts a viewer whose "photos" extra lists the full URL of
        // every picture, so the list size is the share's picture count.
        shadowOf((GridView) home.findViewById(R.id.gv_photos)).performItemClick(0);
        return shadowOf(home).getNextStartedActivity().getStringArrayListExtra("photos");
    }

    /** Starts the activity that this one opened for a result, lets the test act on it, and hands
     *  its result back. */
    static <T extends Activity> void forResult(Activity from, Class<T> type, Act<T> act) throws Exception {
        Intent asked = asked(from);
        // Host.start launches the asked intent; the cast throws if it opened a different class.
        T to = type.cast(Host.start(asked));
        act.on(to);
        // act must make the target finish, directly or through a tap, or this wait never ends; the
        // target's result code and intent then go to the opener as its activity result.
        waitUntil(to::isFinishing);
        shadowOf(from).receiveResult(asked, shadowOf(to).getResultCode(), shadowOf(to).getResultIntent());
    }

    interface Act<T> {
        void on(T activity) throws Exception;
    }

    /** Taps the view and waits for the toast that follows. */
    static String toastAfter(View view) throws InterruptedException {
        // The count is taken before the tap so the wait passes only on a new toast, even when its
        // text equals the previous one.
        int shown = ShadowToast.shownToastCount();
        click(view);
        waitUntil(() -> ShadowToast.shownToastCount() > shown);
        return lastToast();
    }

    static void openProfile(LeShareFragment tab) throws InterruptedException {
        layout();
        // The own row is the first list child, and its edit link opens the profile screen that
        // callers then take through forResult or asked.
        click(((ListView) tab.getView().findViewById(R.id.lv_neighbor)).getChildAt(0).findViewById(R.id.tv_edit));
    }

    /** Opens the chat from a user page. */
    static LeShareTalkActivity chat(LeShareHomeActivity page) throws Exception {
        click(page.findViewById(R.id.tv_say_hello));
        LeShareTalkActivity talk = (LeShareTalkActivity) Host.next();
        // Callers read the messages through the list's adapter, so the wait is for that adapter to
        // be set.
        waitUntil(() -> ((ListView) talk.findViewById(R.id.lv_talk)).getAdapter() != null);
        return talk;
    }

    static List<LeShareMessage> messages(LeShareTalkActivity talk) {
        // The adapter's own list is read; tests find older messages at index 0 after a pull, so it
        // runs oldest first.
        return ((TalkListAdapter) ((ListView) talk.findViewById(R.id.lv_talk)).getAdapter()).messages;
    }

    static List<String> contents(LeShareTalkActivity talk) {
        List<String> contents = new ArrayList<>();
        for (LeShareMessage message : messages(talk)) {
            contents.add(message.content);
        }
        return contents;
    }

    /** A finger drag over the view that comes to rest before it lifts. */
    static void drag(View view, int fromY, int toY) {
        long t = SystemClock.uptimeMillis();
        // All four events share one down time; x stays at 100 and only y changes.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, toY, 0));
        // A second move to the same point 900 ms later leaves the finger at rest, so lifting at
        // 1010 ms carries no speed and the list does not fling past where the drag ended.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_MOVE, 100, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 1010, MotionEvent.ACTION_UP, 100, toY, 0));
    }

    static void tapEmoji(Activity activity, String code) throws InterruptedException {
        ArrayList<View> keys = new ArrayList<>();
        // Emoji keys are matched by content description inside the container view; the first match
        // is tapped, and keys.get(0) throws if no key has that code.
        activity.findViewById(R.id.container).findViewsWithText(keys, code, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        click(keys.get(0));
    }

    /** Each conversation row of the unread screen: name, last message, unread count. */
    static List<String> conversations(UnReadMessageActivity unread) {
        ListView list = unread.findViewById(R.id.lv_neighbor_message);
        List<String> rows = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(text(row, R.id.tv_nickname) + ": " + text(row, R.id.tv_last_msg) + " (" + text(row, R.id.tv_num) + ")");
        }
        return rows;
    }

    /** Scrolls the list to its end, then drags a finger upwards over the refresh layout. */
    static void pullUp(ListView list) {
        // Selecting the last item scrolls to the end; after a layout, the upward drag from y 300
        // to 200 over the parent refresh layout asks for the next page.
        list.setSelection(list.getCount() - 1);
        layout();
        drag((View) list.getParent(), 300, 200);
    }

    @Test
    public void rankingShowsOwnRowPinnedFirstLoadsMoreAndFollowsTheCommunity() throws Exception {
        // With two users per page, the first page holds the pinned user and Neighbor One, and the
        // third user comes only with the next page.
        LeShareApis.rankPage = 2;
        LeShareFragment tab = shareTab("13800000001");
        ListView list = tab.getView().findViewById(R.id.lv_neighbor);
        layout();
        // One's own row is drawn as the first child with an edit link, while shareUsers starts
        // with the pinned user.
        assertEquals("Neighbor One", text(list.getChildAt(0), R.id.tv_nick_name));
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.tv_edit).getVisibility());
        assertEquals("[Property Office pinned, Neighbor One #1]", names(tab).toString());

        pullUp(list);
        waitUntil(() -> tab.shareUsers.size() == 3);
        assertEquals("Neighbor Two #2", names(tab).get(2));
        pullUp(list);
        // A second pull finds nothing more and says so in a toast.
        waitUntil(() -> tab.getString(R.string.no_hava_more).equals(lastToast()));

        MainActivity main = (MainActivity) tab.getActivity();
        click(main.rightTitleText);
        // Tapping the title opens a popup listing the user's two communities; choosing the second
        // reloads the ranking for it and renames the title.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView communities = popup.getContentView().findViewById(R.id.lv_community_list);
        waitUntil(() -> communities.getAdapter() != null && communities.getAdapter().getCount() == 2);
        shadowOf(communities).performItemClick(1);
        waitUntil(() -> tab.shareUsers.size() == 1);
        assertEquals("Riverside Court", main.rightTitleText.getText().toString());
        assertEquals("[Neighbor One #1]", names(tab).toString());
    }

    @Test
    public void offlineTheCachedRankingShowsEachUserOnce() throws Exception {
        LeShareFragment tab = shareTab("13800000001");
        // Waits until all three ranking users are in the local database before the server goes
        // away.
        waitUntil(() -> cachedUsers() == 3);
        backend.server.stop();
        // A new main screen from the same intent must now build the ranking from the cache; the
        // names are read without a wait, and each cached user must appear exactly once.
        MainActivity main = (MainActivity) Host.start(tab.getActivity().getIntent());
        assertEquals("[Property Office pinned, Neighbor One #1, Neighbor Two #2]", names(Host.fragment(main, LeShareFragment.class)).toString());
        // Restarts the stub on port 18765, the port in the file URLs the other tests check, and
        // stores it in the rule's server field.
        backend.server = BackendServer.start(18765);
    }

    @Test
    public void aUserPageShowsTheRankAndTakesOneBadgeFromEachNeighbour() throws Exception {
        LeShareFragment tab = shareTab("13800000001");
        LeShareHomeActivity page = openRow(tab, 3);
        // A second page for the same user is opened before the gift, so its button still offers a
        // gift.
        LeShareHomeActivity stale = openRow(tab, 3);
        assertEquals("Neighbor Two", text(page, R.id.tv_nick_name));
        assertEquals("第2名 5分 第一名: 10分", text(page, R.id.tv_rank) + " " + text(page, R.id.tv_score) + " " + text(page, R.id.tv_first));
        // The release link shows only on one's own page.
        assertEquals(View.GONE, page.findViewById(R.id.tv_release_leshare).getVisibility());

        click(page.findViewById(R.id.tv_gift_badges));
        // A given badge disables the button; the stale page's attempt then gets the server's
        // refusal, and a freshly opened page starts with the button disabled.
        waitUntil(() -> !page.findViewById(R.id.tv_gift_badges).isEnabled());
        assertEquals(page.getString(R.string.gift_badge_successful), lastToast());
        click(stale.findViewById(R.id.tv_gift_badges));
        waitUntil(() -> "You have already given this neighbour a badge".equals(lastToast()));
        assertFalse(openRow(tab, 3).findViewById(R.id.tv_gift_badges).isEnabled());
    }

    @Test
    public void ownLeShareIsEditedKeepingRemovingAndAddingPictures() throws Exception {
        LeShareHomeActivity home = openRow(shareTab("13800000001"), 0);
        assertEquals(View.GONE, home.findViewById(R.id.tv_gift_badges).getVisibility());
        // The first edit adds two pictures to the share.
        home = editLeShare(home, "Basil and mint", false, picture("a.jpg", Color.RED), picture("b.jpg", Color.BLUE));
        List<String> first = photos(home);
        assertEquals(2, first.size());

        home = editLeShare(home, "Only mint now", true, picture("c.jpg", Color.GREEN));
        List<String> second = photos(home);
        assertEquals(2, second.size());
        // The second edit drops the first picture and adds one, so the kept picture moves to the
        // front and the new one follows with a URL not seen before.
        assertEquals(first.get(1), second.get(0));
        assertFalse(first.contains(second.get(1)));
    }

    @Test
    public void profileTakesHeadPhotoBirthdayNicknameAndSex() throws Exception {
        LeShareFragment tab = shareTab("13800000002");
        MainActivity main = (MainActivity) tab.getActivity();
        openProfile(tab);
        forResult(main, LeShareUpdataInfoActivity.class, info -> {
            // The building text marks the profile as loaded.
            waitUntil(() -> text(info, R.id.tv_build).equals("Building 2"));
            click(info.findViewById(R.id.ll_take_photo));
            // The count is taken before pick because the picked head photo is uploaded and
            // answered with a toast.
            int shown = ShadowToast.shownToastCount();
            pick(info, picture("head.jpg", Color.YELLOW));
            waitUntil(() -> ShadowToast.shownToastCount() > shown);
            assertEquals(info.getString(R.string.update_successful), lastToast());

            // DatePicker months count from 0, so updateDate(1990, 2, 7) picks 7 March 1990, shown
            // later as 1990年03月07日.
            click(info.findViewById(R.id.ll_select_birthday));
            ((DatePicker) ShadowDialog.getLatestDialog().findViewById(R.id.tp_time)).updateDate(1990, 2, 7);
            assertEquals(info.getString(R.string.update_successful), toastAfter(ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok)));

            click(info.findViewById(R.id.ll_reName));
            forResult(info, ModifyInfoActivity.class, modify -> {
                ((EditText) modify.findViewById(R.id.et_modify_name)).setText(" ");
                // A nickname of one space is refused with a toast, and the screen stays open for
                // the next try.
                assertEquals("昵称不能为空", toastAfter(modify.findViewById(R.id.tv_submit)));
                ((EditText) modify.findViewById(R.id.et_modify_name)).setText("Herb Keeper");
                click(modify.findViewById(R.id.tv_submit));
            });
            click(info.findViewById(R.id.ll_reSex));
            forResult(info, ModifyInfoActivity.class, modify -> {
                // Submitting before a sex is chosen is refused; choosing ll_wuman then shows as 女
                // on the profile.
                assertEquals("请选择性别", toastAfter(modify.findViewById(R.id.tv_submit)));
                click(modify.findViewById(R.id.ll_wuman));
                click(modify.findViewById(R.id.tv_submit));
            });
            assertEquals("Herb Keeper 女", text(info, R.id.tv_nickname) + " " + text(info, R.id.tv_sex));
            // Finishing the profile ends the outer forResult wait and returns its result to the
            // main screen.
            info.finish();
        });
        // The shared current user gets the new nickname and a head photo URL on the stub's file
        // store.
        waitUntil(() -> "Herb Keeper".equals(MyApplication.currentUser.bizobj.nickname));
        assertTrue(MyApplication.currentUser.bizobj.photo.startsWith("http://127.0.0.1:18765/files/"));

        openProfile(tab);
        forResult(main, LeShareUpdataInfoActivity.class, info -> {
            // Reopening reads the saved birthday back from the stub.
            waitUntil(() -> text(info, R.id.tv_birthday).equals("1990年03月07日"));
            assertEquals("Herb Keeper 女", text(info, R.id.tv_nickname) + " " + text(info, R.id.tv_sex));
            info.finish();
        });
    }

    @Test
    public void chatShowsOlderMessagesOnTopAndSendsTextWithEmojiAndPictures() throws Exception {
        // With two messages per page, the chat first shows the newest two, and older ones come
        // with a downward drag.
        LeShareApis.talkPage = 2;
        LeShareTalkActivity talk = chat(openRow(shareTab("13800000001"), 3));
        assertEquals("[Great, see you at 7 [smile], Shall I bring a pot?]", contents(talk).toString());
        layout();
        // Dragging down from y 50 to 150 over the list asks for the earlier page, which goes above
        // the messages already shown.
        drag(talk.findViewById(R.id.lv_talk), 50, 150);
        waitUntil(() -> messages(talk).size() == 4);
        assertEquals("Hi, are the herb cuttings still free?", contents(talk).get(0));

        // An empty field sends nothing and shows a toast instead.
        assertEquals(talk.getString(R.string.send_content_cannot_null), toastAfter(talk.findViewById(R.id.btn_send)));
        EditText input = talk.findViewById(R.id.et_content);
        input.setText("Yes please");
        // The cursor goes to the end so emoji are inserted after the text.
        input.setSelection(input.length());
        click(talk.findViewById(R.id.iv_face));
        // Traced: [smile] is added, delete removes the whole [smile] token rather than one
        // character, and [good] is added, leaving "Yes please[good]".
        tapEmoji(talk, "[smile]");
        tapEmoji(talk, "delete");
        tapEmoji(talk, "[good]");
        assertEquals("Yes please[good]", input.getText().toString());
        click(talk.findViewById(R.id.btn_send));
        waitUntil(() -> messages(talk).size() == 5);
        // A sent text is appended and the field is cleared.
        assertEquals("", input.getText().toString());

        click(talk.findViewById(R.id.iv_photos));
        pick(talk, picture("pot.jpg", Color.GREEN));
        waitUntil(() -> messages(talk).size() == 6);
        // A picture message has content_type 2 and empty text content.
        assertEquals("2 ", messages(talk).get(5).content_type + " " + messages(talk).get(5).content);

        // The second user opens the first user's chat and finds the text, then the picture, as the
        // last two messages, with the picture at a URL on the stub's file store.
        LeShareTalkActivity other = chat(openRow(shareTab("13800000002"), 2));
        LeShareMessage picture = messages(other).get(messages(other).size() - 1);
        assertEquals("Yes please[good]", contents(other).get(messages(other).size() - 2));
        assertEquals("1001 2", picture.sender_userid + " " + picture.content_type);
        assertTrue(picture.p_zip.startsWith("http://127.0.0.1:18765/files/"));
    }

    @Test
    public void unreadMessagesAreGroupedPerSenderOpenTheChatAndAreCleared() throws Exception {
        LeShareFragment tab = shareTab("13800000001");
        MainActivity main = (MainActivity) tab.getActivity();
        // The tab is left and shown again after the unread marker is stored in the preferences.
        main.preferences.edit().putString("unread_msg", "msg_leshare3").commit();
        click(main.findViewById(R.id.rb_goodneighbor));
        click(main.findViewById(R.id.rb_share));
        click(tab.getView().findViewById(R.id.tv_have_message));
        UnReadMessageActivity unread = (UnReadMessageActivity) Host.next();
        SwipeRefreshLayout spinner = unread.findViewById(R.id.srl_message_list);
        // Rows are read only after the pull-to-refresh spinner stops.
        waitUntil(() -> !spinner.isRefreshing());
        // Messages are grouped per sender, one row each with the last message and the unread
        // count.
        assertEquals("[Property Office: Water is off on Friday morning. (1), Neighbor Two: Shall I bring a pot? (2)]",
                conversations(unread).toString());

        Thread.sleep(310);
        // Tapping a conversation clears its count at once, before the chat it opens is checked.
        shadowOf((ListView) unread.findViewById(R.id.lv_neighbor_message)).performItemClick(1);
        assertEquals("[Property Office: Water is off on Friday morning. (1), Neighbor Two: Shall I bring a pot? ()]",
                conversations(unread).toString());
        LeShareTalkActivity talk = (LeShareTalkActivity) Host.next();
        assertEquals("Neighbor Two", talk.centerTitleText.getText().toString());

        // The title action clears every conversation; a new screen then finds none and says so in
        // a toast.
        click(unread.rightTitleText);
        assertEquals("[]", conversations(unread).toString());
        UnReadMessageActivity again = (UnReadMessageActivity) Host.start(unread.getIntent());
        waitUntil(() -> "暂时没有未读消息".equals(lastToast()));
        assertEquals("[]", conversations(again).toString());
    }

    /** On a screen of one row, scrolling to the end and back gives the pinned row the view of a medal row. */
    @Test
    @Config(qualifiers = "h210dp")
    public void aPinnedRowInARecycledMedalRowShowsNoMedal() throws Exception {
        // At 210 dp high only one ranking row fits, so row views are recycled between rows.
        ListView list = shareTab("13800000001").getView().findViewById(R.id.lv_neighbor);
        // Six upward drags reach the end of the list; dragging back down stops once position 1,
        // the pinned row, is first on screen.
        for (int i = 0; i < 6; i++) {
            layout();
            drag(list, 80, 10);
        }
        for (int i = 0; i < 6 && list.getFirstVisiblePosition() != 1; i++) {
            drag(list, 10, 80);
            layout();
        }
        assertEquals("Property Office", text(list.getChildAt(0), R.id.tv_nick_name));
        // The pinned row's view was last bound to a ranked row with a medal, so its rank icon must
        // be hidden again.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.iv_rank).getVisibility());
    }

    @Test
    public void storedMessagesAreReadOnceTheirChatOpensAndOutliveClearingTheNotices() throws Exception {
        // With one message per page, the chat opens with only the newest message.
        LeShareApis.talkPage = 1;
        LeShareFragment tab = shareTab("13800000001");
        // is_community false picks the LeShare conversations rather than the community notices.
        Intent leShare = new Intent(tab.getActivity(), UnReadMessageActivity.class).putExtra("is_community", false);
        UnReadMessageActivity unread = (UnReadMessageActivity) Host.start(leShare);
        waitUntil(() -> conversations(unread).size() == 2);
        LeShareTalkActivity talk = chat(openRow(tab, 3));
        waitUntil(() -> messages(talk).size() == 1);
        layout();
        drag(talk.findViewById(R.id.lv_talk), 50, 150);
        waitUntil(() -> messages(talk).size() == 2);
        layout();
        View top = ((ListView) talk.findViewById(R.id.lv_talk)).getChildAt(0);
        // The older message, once loaded, is drawn in the top row.
        assertTrue(text(top, R.id.tv_person_word).startsWith("Great, see you at 7"));
        // Opening the chat marks Neighbor Two's messages read, so the count is empty but the
        // conversation stays listed.
        assertEquals("[Property Office: Water is off on Friday morning. (1), Neighbor Two: Shall I bring a pot? ()]",
                conversations((UnReadMessageActivity) Host.start(leShare)).toString());

        // Clearing the community notices leaves the two stored LeShare conversations in place.
        click(((UnReadMessageActivity) Host.start(new Intent(leShare).putExtra("is_community", true))).rightTitleText);
        assertEquals(2, conversations((UnReadMessageActivity) Host.start(leShare)).size());
    }

    @Test
    public void aLargeHeadPhotoThatCannotBeSavedEndsTheWait() throws Exception {
        LeShareFragment tab = shareTab("13800000002");
        openProfile(tab);
        // The profile screen is started straight from the intent the tab asked for; its result is
        // never handed back.
        LeShareUpdataInfoActivity info = (LeShareUpdataInfoActivity) Host.start(asked(tab.getActivity()));
        // A plain file where the app's picture folder goes.
        File blocked = new File(Environment.getExternalStorageDirectory(), info.getString(R.string.app_name));
        // Creating the parent directories first lets createNewFile put a plain file at that path.
        blocked.getParentFile().mkdirs();
        blocked.createNewFile();
        String head = picture("big.jpg", Color.YELLOW);
        try (FileOutputStream out = new FileOutputStream(head, true)) {
            // Appending 310 KB of zero bytes makes the file large while its JPEG start stays
            // intact.
            out.write(new byte[310 * 1024]);
        }
        click(info.findViewById(R.id.ll_take_photo));
        int shown = ShadowToast.shownToastCount();
        pick(info, head);
        waitUntil(() -> ShadowToast.shownToastCount() > shown);
        // Once a toast appears, the wait dialog must no longer be showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
