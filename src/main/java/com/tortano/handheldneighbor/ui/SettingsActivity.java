/*
 * Shows four on/off settings in a list, each stored as a boolean preference that defaults to true.
 * Each setting's title, preference key and current state sit at the same index of three parallel
 * lists. Tapping a row flips that state, redraws the list and commits the new value at once. The
 * exit button logs out, closes this screen and MainActivity, then opens LoginActivity.
 */
package com.tortano.handheldneighbor.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tortano.handheldneighbor.R;
import com.tortano.handheldneighbor.utils.MyActivityManager;

import java.util.ArrayList;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 设置界面。
 */
@ContentView(R.layout.activity_settings)
public class SettingsActivity extends BaseActivity{
    @ViewInject(R.id.lv_settings) public ListView settingsList;

    /**
     * titles, keys and switchStates share indexes: position i in the list is titles[i], stored
     * under keys[i], with state switchStates[i].
     */
    public ArrayList<String> titles;
    public ArrayList<String> keys;
    public ArrayList<Boolean> switchStates;

    @Event(R.id.title_lefttv)
    private void onBack(View v){finish();}

    @Event(R.id.bt_exit)
    private void onExit(View view) {
        // Order: log out, close this screen, close MainActivity through MyActivityManager, then
        // start the login screen.
        logout();
        finish();
        MyActivityManager.getInstance().finishActivityByClass(MainActivity.class);
        startActivity(new Intent(this, LoginActivity.class));
    }

    @Event(value = R.id.lv_settings, type = AdapterView.OnItemClickListener.class)
    private void onSetting(AdapterView<?> parent, View v, int position, long id){
        // Removing and re-adding at the same position replaces the state in place, so the order of
        // rows does not change.
        Boolean currentSate = switchStates.get(position);
        Boolean newState = ! currentSate;
        switchStates.remove(position);
        switchStates.add(position, newState);
        settingsAdapter.notifyDataSetChanged();
        // commit() writes synchronously, so the new value is stored before the handler returns.
        preferences.edit().putBoolean(keys.get(position), newState).commit();
    }

    /**
     * Reads titles and switchStates only when the list asks, so initData must run before
     * setAdapter.
     */
    BaseAdapter settingsAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return titles.size();
        }

        @Override
        public Object getItem(int position) {
            return titles.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if(convertView == null){
                convertView = View.inflate(SettingsActivity.this, R.layout.item_settings, null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            }else
                holder = (ViewHolder) convertView.getTag();
            holder.nameText.setText(titles.get(position));
            // The state is shown through the image's enabled flag rather than a separate checkbox.
            holder.stateImage.setEnabled(switchStates.get(position));
            return convertView;
        }
    };

    private void initData() {
        titles = new ArrayList<>();
        switchStates = new ArrayList<>();
        keys = new ArrayList<>();
        titles.add("消息提醒");
        titles.add("声音");
        titles.add("摇一摇");
        titles.add("震动");

        keys.add(getString(R.string.sp_switch_push));
        keys.add(getString(R.string.sp_switch_music));
        keys.add(getString(R.string.sp_switch_yaoyiyao));
        keys.add(getString(R.string.sp_switch_zhendong));

        // A setting never saved reads as true, so all four start on.
        switchStates.add(preferences.getBoolean(keys.get(0), true));
        switchStates.add(preferences.getBoolean(keys.get(1), true));
        switchStates.add(preferences.getBoolean(keys.get(2), true));
        switchStates.add(preferences.getBoolean(keys.get(3), true));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideTitleIcons();
        leftTitleText.setText("返回");
        centerTitleText.setText("设置");
        rightTitleText.setText("");

        initData();

        settingsList.setAdapter(settingsAdapter);
    }

    public static class ViewHolder{
        public View rootView;
        public TextView nameText;
        public ImageView stateImage;

        public ViewHolder(View view) {
            rootView = view;
            nameText = (TextView) view.findViewById(R.id.tv_setting_name);
            stateImage = (ImageView) view.findViewById(R.id.iv_state);
        }
    }
}
