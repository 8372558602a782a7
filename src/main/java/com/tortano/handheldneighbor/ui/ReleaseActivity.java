/*
 * Lets the user write a post with text and photos and publish it through HttpApi, either as a
 * "LeShare" or a "Neighbor" post, with every network result arriving as a message to the handler.
 * For LeShare, onCreate first fetches the content already released. restoreDraft puts its text in
 * the editor and its compressed picture paths in the grid, and keeps those paths and their ids in
 * compressedPaths and picIds, which publishWithImages later uses to turn URLs back into ids.
 * Photos picked from the grid come back in onActivityResult and are compressed with Luban before
 * they join the adapter's list ahead of the trailing "native_add" entry. After a successful
 * release the activity sets a result, finishes, and clears the image caches on a background
 * thread.
 */
package com.tortano.handheldneighbor.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.tortano.handheldneighbor.R;
import com.tortano.handheldneighbor.adapter.ReleaseGrideViewAdapter;
import com.tortano.handheldneighbor.http.HttpApi;
import com.tortano.handheldneighbor.utils.DialogUtils;
import com.tortano.handheldneighbor.utils.LogUtils;
import com.tortano.handheldneighbor.utils.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.shaohui.advancedluban.Luban;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

import rx.functions.Action1;

@ContentView(R.layout.activity_release_posts)
public class ReleaseActivity extends BaseActivity {
    @ViewInject(R.id.et_posts_content)
    private EditText contentEdit;
    @ViewInject(R.id.gv_photos)
    private GridView photoGrid;
    private ReleaseGrideViewAdapter photoAdapter;
    @ViewInject(R.id.tv_words_num)
    private TextView wordsCountView;
    /**
     * Trimmed length of the editor text, updated by the TextWatcher after each edit and shown as
     * "n/800".
     */
    public int contentLength;
    private String releaseType;
    public String communityId;
    /**
     * Filled side by side in restoreDraft; publishWithImages takes the index of a URL in
     * compressedPaths and reads picIds at the same index.
     */
    private ArrayList<String> compressedPaths;
    private ArrayList<String> picIds;

    public static final int COMPRESSION_START = 10001;
    public static final int COMPRESSION_END = 10002;
    /**
     * Receives the results that HttpApi posts for release and for fetching released LeShare
     * content, and runs them on the thread that created the activity.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // 发布失败
                case HttpApi.RELEASE_FAIL:
                    ToastUtils.getInstance(ReleaseActivity.this).showToast(msg.obj.toString());
                    // The dialog is dismissed only if it is showing and DialogUtils recorded this
                    // class's simple name as its owner. "native_add" is appended again because
                    // onClick removed it from the same list before sending.
                    if (DialogUtils.progressDialog != null && DialogUtils.progressDialog.isShowing()
                            && ReleaseActivity.this.getClass().getSimpleName().equals(DialogUtils.contextName)) {
                        DialogUtils.dismissProgressDialog();
                        photoAdapter.imageUrls.add("native_add");
                        photoAdapter.notifyDataSetChanged();
                    }
                    break;
                // 发布成功
                case HttpApi.RELEASE_SUCCESSFUL:
                    ToastUtils.getInstance(ReleaseActivity.this).showToast(getString(R.string.release_successful));
                    DialogUtils.dismissProgressDialog();
                    // Returns the launching intent with release_state set, under result code 0.
                    // deleteCacheFiles still runs after finish() because finish only schedules the
                    // close.
                    Intent intent = ReleaseActivity.this.getIntent();
                    intent.putExtra("release_state", "release_successful");
                    setResult(0, intent);
                    finish();
                    deleteCacheFiles();
                    break;
                // 已发布的乐享内容
                case HttpApi.GET_LESHARE_RELEASED_SUCCESSFUL:
                    // An empty or null map skips restoreDraft, so the editor and grid keep what
                    // they had.
                    ArrayMap<String, Object> map = (ArrayMap<String, Object>) msg.obj;
                    if (map != null && map.size() > 0) {
                        restoreDraft(map);
                    }
                    break;
                case HttpApi.GET_LESHARE_RELEASED_FAIL:
                    ToastUtils.getInstance(ReleaseActivity.this).showToast(msg.obj.toString());
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 恢复草稿
     */
    private void restoreDraft(ArrayMap<String, Object> map) {
        // "enjoy_content" fills the editor, and each entry of "enjoy_pic_list" gives a "pic_zip"
        // path and an "id". Null values are skipped, so the two lists stay index-aligned only when
        // each picture has both.
        String content = (String) map.get("enjoy_content");
        contentEdit.setText(content);
        ArrayList<ArrayMap<String, Object>> pictures = (ArrayList<ArrayMap<String, Object>>) map.get("enjoy_pic_list");
        // Both lists are rebuilt on every call, so earlier ids are dropped.
        compressedPaths = new ArrayList<>();
        picIds = new ArrayList<>();
        for (ArrayMap<String, Object> picture : pictures) {
            String path = (String) picture.get("pic_zip");
            if (path != null)
                compressedPaths.add(path);
            String id = (String) picture.get("id");
            if (id != null)
                picIds.add(id);
        }

        // 如果最后一张是添加照片，去掉，再添加图片、然后再添加。
        if ("native_add".equals(photoAdapter.imageUrls.get(photoAdapter.imageUrls.size() - 1)))
            photoAdapter.imageUrls.remove(photoAdapter.imageUrls.size() - 1);
        // The restored paths go after the current entries, with the placeholder removed first.
        // addAddButton then runs last.
        photoAdapter.imageUrls.addAll(compressedPaths);
        photoAdapter.addAddButton();
    }

    /**
     * The left title text closes the screen. The right one publishes according to the "release"
     * extra.
     */
    @Event(value = {R.id.title_lefttv, R.id.title_righttv})
    private void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_lefttv:
                finish();
                break;
            case R.id.title_righttv:
                // list is the adapter's own list, not a copy, so removing the trailing
                // "native_add" here also changes what the grid shows.
                List<String> list = photoAdapter.imageUrls;
                if (photoAdapter.imageUrls.size() > 0 &&
                        photoAdapter.imageUrls.get(photoAdapter.imageUrls.size() - 1).
                    equals("native_add")) {
                    list.remove(photoAdapter.imageUrls.size() - 1);
                }
                String content = contentEdit.getText().toString().trim();

                // A null releaseType, or one other than "LeShare" or "Neighbor", sends nothing.
                if (releaseType != null) {
                    switch (releaseType) {
                        case "LeShare":
                            publishWithImages(content, communityId, list);
                            break;
                        case "Neighbor":
                            // A Neighbor post sends every remaining path as is, with no split into
                            // URLs and local files.
                            DialogUtils.showWaitDialog(ReleaseActivity.this, "正在发布...");
                            HttpApi.releasePosts(ReleaseActivity.this, content, communityId, list, handler);
                            break;
                    }
                }

                break;

        }
    }

    /**
     * 发布乐享：网络图片按已有图片 id 提交，本地图片随请求上传。
     */
    private void publishWithImages(String content, String communityId, List<String> list) {
        ArrayList<String> paths = new ArrayList<>();
        ArrayList<String> takenPictures = new ArrayList<>();
        for (String path : list) {
            if (path.startsWith("http://")) {
                takenPictures.add(path);
            } else
                paths.add(path);
        }
        StringBuilder ids = new StringBuilder();
        if (takenPictures != null && takenPictures.size() > 0) {
            for (String path : takenPictures) {
                // The first equal entry in compressedPaths gives the id. A URL with no match adds
                // nothing to ids.
                for (int i = 0; i < compressedPaths.size(); i++) {
                    if (path.equals(compressedPaths.get(i))) {
                        ids.append(picIds.get(i)).append(',');
                        break;
                    }
                }
            }
            // Drops the trailing comma, so "7," becomes "7" and "7,9," becomes "7,9".
            if (ids.length() >= 2)
                ids.deleteCharAt(ids.length() - 1);
        }
        DialogUtils.showWaitDialog(this, "正在发布...");
        // ids is the empty string when no URL matched or none were in the list.
        HttpApi.releaseLeshare(this, content, communityId, paths, ids.toString(), handler);
    }

    /**
     * 删除裁剪的图片和 Luban 压缩缓存
     */
    private void deleteCacheFiles() {
        // The file work runs on a new thread so the UI thread does not wait on disk. It removes
        // the updateImage folder under external storage named after app_name, and Luban's
        // luban_disk_cache in the app cache.
        final Context appContext = getApplicationContext();
        new Thread() {
            @Override
            public void run() {
                super.run();
                File file = new File(Environment.getExternalStorageDirectory().getPath() + "/" + getString(R.string.app_name) + "/updateImage");
                deleteRecursively(file);
                file = new File(appContext.getCacheDir().getPath() + "/luban_disk_cache");
                deleteRecursively(file);
            }

            /**
             * 递归删除
             * @param file 要删除的文件（夹）
             */
            public void deleteRecursively(File file) {
                // Depth-first: children are deleted before their folder, since File.delete does
                // not remove a non-empty directory. When listFiles returns null or nothing, only
                // the folder itself is deleted.
                LogUtils.logForSource(this, "delete path : " + file.getPath());
                if (file.exists()) {
                    if (file.isFile()) {
                        file.delete();
                    } else if (file.isDirectory()) {
                        File[] files = file.listFiles();
                        if (files == null || files.length == 0) {
                            file.delete();
                            return;
                        }
                        for (int i = 0; i < files.length; i++) {
                            deleteRecursively(files[i]);
                        }
                        file.delete();
                    }
                }
            }
        }.start();
    }

    private void setupTitleBar() {
        hideTitleIcons();
        leftTitleText.setText("返回");
        rightTitleText.setText("发布");
        // The center title is hidden, leaving only the back and publish texts.
        centerTitleText.setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        LogUtils.logForSource(this, "onActivityResult");
            final List<String> selectedPaths;
        // Only request code REQUEST_IMAGE is handled; other results are ignored.
        if (reqCode == ReleaseGrideViewAdapter.REQUEST_IMAGE) {
            // "select_result" holds the chosen file paths. Without it, or without data, nothing is
            // shown or added.
            if (data != null && data.getStringArrayListExtra("select_result") != null) {
                selectedPaths = data.getStringArrayListExtra("select_result");
                List<File> files = new ArrayList<>();
                for (String path: selectedPaths) {
                    files.add(new File(path));
                }

                // Used only for the log line that reports the compression time.
                final long startTime = System.currentTimeMillis();
                DialogUtils.showWaitDialog(this, "正在处理图片");
                // Compresses every chosen file to JPEG with a size limit of 300 and gear 4. The
                // wait dialog stays until one of the two callbacks dismisses it.
                Luban.compress(this, files)
                        .setMaxSize(300)
                        .setCompressFormat(Bitmap.CompressFormat.JPEG)
                        .putGear(4)
                        .asListObservable()
                        .subscribe(new Action1<List<File>>() {
                            @Override
                            public void call(List<File> files) {
                                // selectedPaths is reused: its original paths are replaced by the
                                // compressed outputs that exist as regular files.
                                selectedPaths.clear();
                                for (File file: files) {
                                    if (file.exists() && file.isFile()) {
                                        LogUtils.logForSource(this, file.getPath());
                                        selectedPaths.add(file.getPath());
                                    }
                                }
                                // Inserting at size - 1 places the new paths before the last
                                // entry, where the "native_add" placeholder sits. For example, [x,
                                // native_add] plus [c1, c2] becomes [x, c1, c2, native_add].
                                photoAdapter.imageUrls.addAll(photoAdapter.imageUrls.size() - 1, selectedPaths);
                                DialogUtils.dismissProgressDialog();
                                // Integer division, so the log shows whole seconds and 1999 ms
                                // logs as 1.
                                LogUtils.logForSource(this, "time: " + (System.currentTimeMillis() - startTime) / 1000);
                                photoAdapter.addAddButton();
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable e) {
                                // A failed compression adds no picture and only closes the dialog.
                                DialogUtils.dismissProgressDialog();
                            }
                        });
            }
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter must exist before any handler message arrives, because cases RELEASE_FAIL and
        // GET_LESHARE_RELEASED_SUCCESSFUL use photoAdapter.
        photoAdapter = new ReleaseGrideViewAdapter(null, this);
        photoGrid.setAdapter(photoAdapter);
        Intent intent = getIntent();

        // "release" picks the publish path in onClick, and "community" is sent with every request.
        releaseType = intent.getStringExtra("release");
        communityId = intent.getStringExtra("community");
        // Only LeShare loads earlier content. For Neighbor posts the grid starts with what the
        // adapter builds from null.
        if (releaseType != null && releaseType.equals("LeShare")) {
            HttpApi.getLeshareReleased(this, communityId, handler);
        }


        setupTitleBar();
        contentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Counts trimmed characters for display only; the watcher does not cut text past
                // 800.
                contentLength = contentEdit.getText().toString().trim().length();
                wordsCountView.setText(contentLength + "/800");
            }
        });
    }
}
