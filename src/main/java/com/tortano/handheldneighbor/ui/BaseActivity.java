/*
 * Shared base for the app's activities. onCreate fills the title-bar view fields, hides the
 * support action bar, opens the app's private preferences file and registers the activity with
 * MyActivityManager, and onDestroy removes it again. Subclasses call the hide helpers to trim the
 * title bar and call logout to end a session. logout rewrites preferences so only the remembered
 * phone, password, remember flag and first-run marker survive, clears the door-key list, and
 * rebuilds the database keeping recent door-open records. The emoji callbacks are empty, so
 * subclasses override only the ones they need.
 */
package com.tortano.handheldneighbor.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalretec.miaodou.sdk.MiaodouKeyAgent;
import com.tortano.handheldneighbor.MyApplication;
import com.tortano.handheldneighbor.R;
import com.tortano.handheldneighbor.bean.OpenDoorRecord;
import com.tortano.handheldneighbor.dao.MyDBManager;
import com.tortano.handheldneighbor.utils.MyActivityManager;
import com.tb.emoji.Emoji;
import com.tb.emoji.FaceFragment;

import java.util.List;

import org.xutils.ex.DbException;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class BaseActivity extends AppCompatActivity implements FaceFragment.OnEmojiClickListener
{
    /**
     * Title-bar views shared by all subclasses. The hide helpers null-check each one, so a layout
     * without a given view is tolerated there.
     */
    @ViewInject(R.id.rl_appbar)
    public RelativeLayout appBar;
    @ViewInject(R.id.title_leftiv_user)
    public ImageView leftUserIcon;

    @ViewInject(R.id.title_lefttv)
    public TextView leftTitleText;

    @ViewInject(R.id.title_centertv)
    public TextView centerTitleText;
    @ViewInject(R.id.title_righttv)
    public TextView rightTitleText;
    @ViewInject(R.id.title_rightiv_community)
    public ImageView rightCommunityIcon;
    @ViewInject(R.id.iv_more_community)
    public ImageView moreCommunityIcon;

    /**
     * Created once in onCreate from the config file whose name is a string resource. logout,
     * subclasses and fragments such as GoodNeighborFragment read and write it through this field.
     */
    public SharedPreferences preferences;
    private ActionBar actionBar;

    public void hideTitleTexts()
    {
        if (leftTitleText != null)
            leftTitleText.setVisibility(View.GONE);
        if (rightTitleText != null)
            rightTitleText.setVisibility(View.GONE);
    }

    public void hideTitleIcons()
    {
        if (leftUserIcon != null)
            leftUserIcon.setVisibility(View.GONE);
        if (rightCommunityIcon != null)
            rightCommunityIcon.setVisibility(View.GONE);
    }

    public void hideActionBar()
    {
        if (actionBar != null)
        {
            actionBar.hide();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Subclasses such as ErrorActivity use the title fields right after super.onCreate
        // returns, so this call comes before anything else touches them.
        x.view().inject(this);
        actionBar = getSupportActionBar();
        if (preferences == null)
        {
            preferences = getSharedPreferences(getString(R.string.app_config_file), MODE_PRIVATE);
        }
        hideActionBar();
        // Paired with removeActivity in onDestroy, so each activity pushed here is removed again
        // when it is destroyed.
        MyActivityManager.getInstance().pushActivity(this);
        setTitleColor(getResources().getColor(R.color.blue_shen));
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        MyActivityManager.getInstance().removeActivity(this);
    }

    public void logout()
    {
        // The values to keep are read first, because clear() below wipes the whole file.
        String mobile = preferences.getString(getString(R.string.sp_save_userphone), "");
        String pwd = preferences.getString(getString(R.string.sp_save_password), "");
        boolean rember = preferences.getBoolean(getString(R.string.sp_rember_pwd), false);

        // On a SharedPreferences.Editor, clear() takes effect before the puts whatever the call
        // order, so the re-added values survive. The login flag is written as false and the
        // first-run key is set to the app version string.
        preferences.edit().clear().putString(getString(R.string.sp_save_first_run), getString(R.string.app_verson))
                .putString(getString(R.string.sp_save_userphone), mobile)
                .putString(getString(R.string.sp_save_password),
                        pwd)
                .putBoolean(getString(R.string.sp_rember_pwd), rember)
                .putBoolean(
                        getString(R.string.sp_save_islogin), false
                ).apply();

        // keyList is static, so it is emptied here to keep the door keys from outliving the
        // session.
        if (MiaodouKeyAgent.keyList != null)
            MiaodouKeyAgent.keyList.clear();

        if (MyApplication.currentUser != null)
        {
            // Records whose start_time is later than now minus a fixed offset are read, the whole
            // database is dropped, and then those records are saved back. If the query throws,
            // nothing is dropped.
            try
            {
                /*保存开门记录不被清除*/
                List<OpenDoorRecord> records = MyDBManager.db.selector(OpenDoorRecord.class).where("start_time", ">", System.currentTimeMillis() - 813934592L).findAll();
                MyDBManager.db.dropDb();
                if (records != null)
                    MyDBManager.db.save(records);
            } catch (DbException e)
            {
                e.printStackTrace();
            }
        }
    }
    @Override
    public void onEmojiClick(Emoji emoji)
    {

    }

    @Override
    public void onEmojiDelete()
    {

    }
}
