/*
 * Drives the good-neighbour tab from a login against the Backend rule's server. It covers paging,
 * refreshing and switching communities in the feed; likes, comments and replies; releasing posts
 * with photos; one user's posts and deleting one's own; paged neighbour messages; the photo
 * viewer; and a failed picture compression. The helpers work together: feed logs in and waits for
 * the first page of five posts, pick chooses a community from the title's popup, drag fakes a
 * vertical swipe, row scrolls to a position and returns its view, rows leaves footers out of the
 * count, and comments reads a post's comment texts. Loading is asynchronous, so the tests poll
 * with waitUntil.
 */
package com.tortano.handheldneighbor.ui;

import static com.tortano.handheldneighbor.Host.click;
import static com.tortano.handheldneighbor.Host.frames;
import static com.tortano.handheldneighbor.Host.lastToast;
import static com.tortano.handheldneighbor.Host.text;
import static com.tortano.handheldneighbor.Host.toasted;
import static com.tortano.handheldneighbor.Host.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.tortano.handheldneighbor.Host;
import com.tortano.handheldneighbor.R;
import com.tortano.handheldneighbor.bean.PostsBean;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The good-neighbour tab against the backend stand-in, from a login on. */
@RunWith(RobolectricTestRunner.class)
public class GoodNeighborTest {

    @Rule
    public final Host.Backend backend = new Host.Backend();

    /** Logs in, opens the good-neighbour tab and picks Sunny Garden in its title. */
    static MainActivity feed(String tel) throws Exception {
        MainActivity main = Host.logIn(tel);
        click(main.findViewById(R.id.rb_goodneighbor));
        pick(main, "Sunny Garden");
        ListView list = main.findViewById(R.id.lv_postslist);
        // Sunny Garden's first page holds five posts.
        waitUntil(() -> rows(list) == 5);
        return main;
    }

    static void pick(MainActivity main, String community) throws Exception {
        click(main.rightTitleText);
        // The title opens a popup window, and its community list is taken from the latest popup.
        ListView list = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.lv_community_list);
        // The communities arrive asynchronously, so the list has no adapter until they load.
        waitUntil(() -> list.getAdapter() != null);
        // Clicks every row whose name matches; if no row matches, nothing is clicked and a later
        // wait fails instead.
        for (int i = 0; i < list.getCount(); i++) {
            if (community.equals(text(list.getAdapter().getView(i, null, list), R.id.tv_community_name))) {
                list.performItemClick(null, i, i);
            }
        }
    }

    /** A finger moving from fromY to toY over the view. */
    static void drag(Activity activity, int id, float fromY, float toY) {
        View view = activity.findViewById(id);
        long t = SystemClock.uptimeMillis();
        // Ten moves 10 ms apart at a fixed x of 100 split the way evenly: from 300 to 50 each step
        // goes 25 up, through 275, 250 and on to 50, with the release at 120 ms.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 100, fromY + (toY - fromY) * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 100, toY, 0));
        frames(activity);
    }

    static int rows(ListView list) {
        // A footer view is part of getCount, so five posts with a footer give a count of 6 but 5
        // rows.
        return list.getCount() - list.getFooterViewsCount();
    }

    /** Scrolls the list to the row and returns its view. */
    static View row(Activity activity, ListView list, int position) {
        list.setSelection(position);
        frames(activity);
        // Children are numbered from the first visible position: position 5 with position 2 first
        // visible is child 3.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    static List<String> comments(View row) {
        List<String> texts = new ArrayList<>();
        // Each child of ll_comment is one comment, read from its tv_comment_content.
        ViewGroup layout = row.findViewById(R.id.ll_comment);
        for (int i = 0; i < layout.getChildCount(); i++) {
            texts.add(text(layout.getChildAt(i), R.id.tv_comment_content));
        }
        return texts;
    }

    @Test
    public void feedLoadsMoreAtItsEndRefreshesOnAPullAndFollowsTheChosenCommunity() throws Exception {
        MainActivity main = feed("13800000001");
        ListView list = main.findViewById(R.id.lv_postslist);
        assertEquals("Sunny Garden", main.rightTitleText.getText().toString());
        View water = row(main, list, 0);
        assertEquals("Water is off tomorrow from 9 to 12 in Building 1.", text(water, R.id.tv_posts_content));
        assertEquals("1", text(water, R.id.tv_comment_count));
        assertEquals(List.of("Neighbor One: Thanks for the notice"), comments(water));

        // Position 5 is the footer after the five posts, so this scrolls to the list's end, where
        // dragging upwards loads the next page.
        row(main, list, 5);
        drag(main, R.id.srl_postslist, 300, 50);
        waitUntil(() -> rows(list) == 6);
        assertEquals("Lost a grey cat near Building 2, please call me if you see her.",
                text(row(main, list, 5), R.id.tv_posts_content));
        row(main, list, 6);
        // At the end of the sixth post, another load finds no more posts and shows the no-more
        // toast.
        drag(main, R.id.srl_postslist, 300, 50);
        waitUntil(() -> toasted(main.getString(R.string.no_hava_more)));

        row(main, list, 0);
        // Dragging downwards at the top refreshes, and the list goes back to the first page of
        // five.
        drag(main, R.id.srl_postslist, 20, 300);
        waitUntil(() -> rows(list) == 5);

        pick(main, "Riverside Court");
        // The new community's feed replaces the old one and holds three posts.
        waitUntil(() -> rows(list) == 3);
        assertEquals("Kayaks for hire this weekend.", text(row(main, list, 0), R.id.tv_posts_content));
        assertEquals("Riverside Court", main.rightTitleText.getText().toString());
    }

    @Test
    public void aLikeCountsAtOnceAndIsKeptByTheServer() throws Exception {
        MainActivity main = feed("13800000002");
        ListView list = main.findViewById(R.id.lv_postslist);
        // This user has already liked the roses post, so its like shows a count of 1 and cannot be
        // pressed.
        View roses = row(main, list, 2);
        assertEquals("1", text(roses, R.id.tv_zan_num));
        assertFalse(roses.findViewById(R.id.iv_zan).isEnabled());
        assertEquals("2", text(roses, R.id.tv_comment_count));

        View water = row(main, list, 0);
        assertTrue(water.findViewById(R.id.iv_zan).isEnabled());
        // The like count and the disabled button change on the click itself, before anything comes
        // back from the server.
        click(water.findViewById(R.id.iv_zan));
        assertEquals("1", text(water, R.id.tv_zan_num));
        assertFalse(water.findViewById(R.id.iv_zan).isEnabled());

        // After a refresh from the server, the like is still counted and the comment count is
        // unchanged.
        drag(main, R.id.srl_postslist, 20, 300);
        SwipeRefreshLayout layout = main.findViewById(R.id.srl_postslist);
        waitUntil(() -> !layout.isRefreshing());
        water = row(main, list, 0);
        assertEquals("1", text(water, R.id.tv_zan_num));
        assertFalse(water.findViewById(R.id.iv_zan).isEnabled());
        assertEquals("1", text(water, R.id.tv_comment_count));
    }

    @Test
    public void aCommentWithAnEmojiAndAReplyToAComment() throws Exception {
        MainActivity main = feed("13800000002");
        ListView list = main.findViewById(R.id.lv_postslist);
        EditText input = main.findViewById(R.id.et_reply);
        // Replying to a post shows the input and hides the bottom navigation.
        click(row(main, list, 0).findViewById(R.id.tv_reply));
        assertEquals(View.VISIBLE, input.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.rg_navigation).getVisibility());
        click(main.findViewById(R.id.bt_send_reply));
        // Sending an empty reply is refused with a toast.
        waitUntil(() -> toasted("Write something first"));

        click(main.findViewById(R.id.iv_face));
        assertEquals(View.VISIBLE, main.container.getVisibility());
        ArrayList<View> keys = new ArrayList<>();
        // The emoji keys are found by their content description, here the key for [good].
        main.container.findViewsWithText(keys, "[good]", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        click(keys.get(0));
        input.append(" see you Saturday");
        click(main.findViewById(R.id.bt_send_reply));
        waitUntil(() -> toasted("发送成功"));
        // The emoji and the appended text go out as one comment, listed before the older comment.
        assertEquals(List.of("Neighbor Two: \uD83D\uDC4D see you Saturday", "Neighbor One: Thanks for the notice"),
                comments(row(main, list, 0)));

        // Clicking the second comment, Neighbor One's, switches the input to a reply to that
        // commenter, as the hint shows.
        click(((ViewGroup) row(main, list, 0).findViewById(R.id.ll_comment)).getChildAt(1));
        assertEquals("回复:Neighbor One", input.getHint().toString());
        input.setText("Glad it helped");
        click(main.findViewById(R.id.bt_send_reply));
        // A sent reply clears the input.
        waitUntil(() -> input.getText().length() == 0);

        drag(main, R.id.srl_postslist, 20, 300);
        waitUntil(() -> !((SwipeRefreshLayout) main.findViewById(R.id.srl_postslist)).isRefreshing());
        View water = row(main, list, 0);
        // After a refresh, the reply is listed first as "replier回复commenter: text", ahead of the
        // earlier comments.
        assertEquals(List.of("Neighbor Two回复Neighbor One: Glad it helped", "Neighbor Two: \uD83D\uDC4D see you Saturday",
                "Neighbor One: Thanks for the notice"), comments(water));
    }

    @Test
    public void aPostWithTwoPickedPhotosIsReleasedAndTopsTheFeed() throws Exception {
        // Two 64×48 PNGs are written to the public Pictures folder so the picker has two files to
        // list.
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        for (String name : new String[]{"chair.png", "table.png"}) {
            Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(0xFF8D6E63);
            try (FileOutputStream out = new FileOutputStream(new File(pictures, name))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        MainActivity main = feed("13800000001");
        click(main.findViewById(R.id.safeCard_title_release));
        // The release screen is started for a result, and the result is handed back to the main
        // screen further down.
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        ReleaseActivity release = (ReleaseActivity) Host.start(request);
        GridView grid = release.findViewById(R.id.gv_photos);
        click(release.rightTitleText);
        waitUntil(() -> toasted("Write something or add a photo"));
        // Before any photos are picked, the grid holds one cell.
        assertEquals(1, grid.getCount());

        frames(release);
        click(grid.getChildAt(0).findViewById(R.id.iv_image));
        ShadowActivity.IntentForResult pick = shadowOf(release).getNextStartedActivityForResult();
        Activity picker = Host.start(pick.intent);
        ViewGroup root = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        // The picker's root view holds the file list first and the button that confirms the choice
        // second.
        ListView files = (ListView) root.getChildAt(0);
        files.performItemClick(null, 0, 0);
        files.performItemClick(null, 1, 1);
        click(root.getChildAt(1));
        // Robolectric does not deliver activity results by itself, so the picker's result is
        // passed back by hand.
        shadowOf(release).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // Two picked photos bring the grid from 1 to 3 cells.
        assertEquals(3, grid.getCount());
        ((EditText) release.findViewById(R.id.et_posts_content)).setText("Two chairs to give away.");
        // "Two chairs to give away." is 24 characters, counted against a limit of 800.
        assertEquals("24/800", text(release, R.id.tv_words_num));
        click(release.rightTitleText);
        waitUntil(release::isFinishing);
        assertEquals(release.getString(R.string.release_successful), lastToast());

        shadowOf(main).receiveResult(request, shadowOf(release).getResultCode(), shadowOf(release).getResultIntent());
        ListView list = main.findViewById(R.id.lv_postslist);
        // The new post must come first in the feed once the main screen has its result.
        waitUntil(() -> "Two chairs to give away.".equals(((PostsBean) list.getItemAtPosition(0)).content));
        ViewGroup photos = (ViewGroup) ((ViewGroup) row(main, list, 0).findViewById(R.id.photos)).getChildAt(0);
        assertEquals(2, photos.getChildCount());
        click(photos.getChildAt(0));
        for (String url : shadowOf(main).getNextStartedActivity().getStringArrayListExtra("photos")) {
            try (InputStream in = new URL(url).openStream()) {
                byte[] head = new byte[2];
                in.read(head);
                // Every photo URL must serve data that begins with the JPEG start-of-image bytes
                // FF D8, although PNG files were picked.
                assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8}, head);
            }
        }
    }

    @Test
    public void releasingAPostShowsWhatItWaitsFor() throws Exception {
        MainActivity main = feed("13800000001");
        click(main.findViewById(R.id.safeCard_title_release));
        ReleaseActivity release = (ReleaseActivity) Host.start(shadowOf(main).getNextStartedActivityForResult().intent);
        ((EditText) release.findViewById(R.id.et_posts_content)).setText("A ladder to lend.");
        click(release.rightTitleText);
        // The progress dialog with its title appears at once on the click, while the release is
        // still waiting for the server.
        assertEquals("正在发布...", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
        waitUntil(release::isFinishing);
    }

    @Test
    public void oneUsersPostsPageOnAndOnesOwnPostIsDeleted() throws Exception {
        MainActivity main = feed("13800000001");
        ListView feed = main.findViewById(R.id.lv_postslist);
        click(row(main, feed, 0).findViewById(R.id.tv_nick_name));
        PersionPostsActivity theirs = (PersionPostsActivity) Host.next();
        ListView list = theirs.findViewById(R.id.lv_postslist);
        waitUntil(() -> rows(list) == 5);
        // On another user's post, the delete button is hidden.
        assertEquals(View.GONE, row(theirs, list, 0).findViewById(R.id.tv_delete_posts).getVisibility());
        row(theirs, list, 5);
        drag(theirs, R.id.srl_postslist, 300, 50);
        // The author's posts page on like the feed: a drag upwards at the end loads the sixth
        // post.
        waitUntil(() -> rows(list) == 6);
        assertEquals("Lost a grey cat near Building 2, please call me if you see her.",
                text(row(theirs, list, 5), R.id.tv_posts_content));

        click(main.findViewById(R.id.ll_good_neighor));
        PersionPostsActivity mine = (PersionPostsActivity) Host.next();
        ListView own = mine.findViewById(R.id.lv_postslist);
        // One's own posts list holds three posts, and deleting one leaves two.
        waitUntil(() -> rows(own) == 3);
        View roses = row(mine, own, 1);
        assertEquals("The garden roses are out.", text(roses, R.id.tv_posts_content));
        click(roses.findViewById(R.id.tv_delete_posts));
        waitUntil(() -> toasted("删除成功"));
        assertEquals(2, rows(own));

        // A message about the deleted post now opens on the code's own message.
        main.preferences.edit().putString("unread_neighbor_msg", "msg_neighbor1").commit();
        // Switching tabs away and back makes the tab show the message hint again from the
        // preference.
        click(main.findViewById(R.id.rb_opendoor));
        click(main.findViewById(R.id.rb_goodneighbor));
        click(main.findViewById(R.id.tv_have_message));
        NeighborMessageActivity messages = (NeighborMessageActivity) Host.next();
        ListView messageList = messages.findViewById(R.id.lv_neighbor_message);
        waitUntil(() -> !((SwipeRefreshLayout) messages.findViewById(R.id.srl_message_list)).isRefreshing());
        messageList.performItemClick(null, 0, 0);
        Host.next();
        // The message points to the post that was deleted, so opening it ends in the
        // posts_load_fail toast.
        waitUntil(() -> toasted(main.getString(R.string.posts_load_fail)));
    }

    @Test
    public void neighbourMessagesPageToTheEndAndACommentsMessageOpensThePostWhole() throws Exception {
        MainActivity neighbour = feed("13800000002");
        // The neighbour's like on post 4 gives user 13800000001 a like message.
        click(row(neighbour, (ListView) neighbour.findViewById(R.id.lv_postslist), 4).findViewById(R.id.iv_zan));

        // 25 older messages before the seed's: 28 with the like's, 10 a page.
        for (int id = 5025; id > 5000; id--) {
            // Each pass inserts a copy of message 1 at the front with ids from 5025 down to 5001,
            // so the table then starts 5001 to 5025.
            JSONObject older = (JSONObject) backend.server.table("neighbor_messages").getJSONObject(1).clone();
            backend.server.table("neighbor_messages").add(0, older.fluentPut("msg_id", String.valueOf(id)));
        }
        MainActivity main = Host.logIn("13800000001");
        // What the message service writes when the server reports unread neighbour messages.
        main.preferences.edit().putString("unread_neighbor_msg", "msg_neighbor1").commit();
        click(main.findViewById(R.id.rb_goodneighbor));
        View hint = main.findViewById(R.id.tv_have_message);
        assertEquals(View.VISIBLE, hint.getVisibility());
        click(hint);
        NeighborMessageActivity messages = (NeighborMessageActivity) Host.next();
        ListView list = messages.findViewById(R.id.lv_neighbor_message);
        waitUntil(() -> list.getAdapter() != null && rows(list) == 10);
        // Pages of ten give 10 rows, then 20, then 28.
        for (int shown : new int[]{20, 28}) {
            row(messages, list, rows(list) - 1);
            drag(messages, R.id.srl_message_list, 300, 50);
            waitUntil(() -> rows(list) == shown);
        }
        row(messages, list, 27);
        drag(messages, R.id.srl_message_list, 300, 50);
        // Past the 28th row, nothing more loads and the no-more toast shows.
        waitUntil(() -> toasted(messages.getString(R.string.no_hava_more)));
        View like = row(messages, list, 0);
        // The list shows the newest message first, here the neighbour's like.
        assertEquals("Neighbor Two", text(like, R.id.tv_nick_name));
        assertEquals("赞一个", text(like, R.id.tv_content));
        assertEquals("有新评论", text(row(messages, list, 1), R.id.tv_content));

        // The comment's message opens its post as the feed shows it: all photos, comments and replies.
        list.performItemClick(null, 1, 1);
        PostsDetailsActivity details = (PostsDetailsActivity) Host.next();
        ListView post = details.findViewById(R.id.lv_postslist);
        // The details list is filled asynchronously, so the wait is for its adapter.
        waitUntil(() -> post.getAdapter() != null);
        View roses = row(details, post, 0);
        assertEquals("The garden roses are out.", text(roses, R.id.tv_posts_content));
        assertEquals(List.of("Neighbor One回复Neighbor Two: Thanks 😄", "Neighbor Two: Lovely!"), comments(roses));
        ViewGroup photos = (ViewGroup) ((ViewGroup) roses.findViewById(R.id.photos)).getChildAt(0);
        click(photos.getChildAt(1));
        PhotosActivity viewer = (PhotosActivity) Host.next();
        // The viewer gets both of the post's photos.
        assertEquals(2, ((ViewPager) viewer.findViewById(R.id.vp_photos)).getAdapter().getCount());
    }

    @Test
    public void thePhotoViewerOpensAtTheTappedPhotoAndClosesOnATap() throws Exception {
        MainActivity main = feed("13800000001");
        ListView list = main.findViewById(R.id.lv_postslist);
        ViewGroup photos = (ViewGroup) ((ViewGroup) row(main, list, 2).findViewById(R.id.photos)).getChildAt(0);
        click(photos.getChildAt(1));
        PhotosActivity viewer = (PhotosActivity) Host.next();
        ViewPager pager = viewer.findViewById(R.id.vp_photos);
        assertEquals(2, pager.getAdapter().getCount());
        // The viewer opens at the tapped photo, the second one, at index 1.
        assertEquals(1, pager.getCurrentItem());
        frames(viewer);
        ImageView shown = (ImageView) pager.getChildAt(1);
        // The photo loads asynchronously, so the wait is for the image view to get a drawable.
        waitUntil(() -> shown.getDrawable() != null);
        click(shown);
        // A tap on the photo finishes the viewer.
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void aPictureThatCannotBeCompressedAddsNothingAndEndsTheWait() throws Exception {
        MainActivity main = feed("13800000001");
        // A plain file where the compression's cache folder goes.
        new File(main.getCacheDir(), "luban_disk_cache").createNewFile();
        click(main.findViewById(R.id.safeCard_title_release));
        ReleaseActivity release = (ReleaseActivity) Host.start(shadowOf(main).getNextStartedActivityForResult().intent);
        GridView grid = release.findViewById(R.id.gv_photos);
        frames(release);
        click(grid.getChildAt(0).findViewById(R.id.iv_image));
        LeShareTest.pick(release, LeShareTest.picture("chair.jpg", Color.RED));
        // When compression fails, the waiting dialog is dismissed and the grid keeps only its one
        // cell.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, grid.getCount());
    }
}
