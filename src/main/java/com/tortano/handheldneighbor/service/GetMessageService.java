package com.tortano.handheldneighbor.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.alibaba.fastjson.JSONObject;
import com.tortano.handheldneighbor.R;
import com.tortano.handheldneighbor.http.HttpApi;

/**
 * While running, asks the server every minute for unread counts and stores them as the unread
 * hints the LeShare and good-neighbour tabs read: "unread_msg" = "msg_leshare" + count and
 * "unread_neighbor_msg" = "msg_neighbor" + count, or "" when the count is 0. Nothing is asked
 * while the push switch is off or nobody is logged in.
 */
public class GetMessageService extends Service {

    private static final int POLL = 1;
    private static final long POLL_INTERVAL = 60 * 1000;
    private SharedPreferences preferences;

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case POLL:
                    if (preferences.getBoolean(getString(R.string.sp_switch_push), true)
                            && preferences.getBoolean(getString(R.string.sp_save_islogin), false))
                        HttpApi.getTipMessages(GetMessageService.this, this);
                    sendEmptyMessageDelayed(POLL, POLL_INTERVAL);
                    break;
                case HttpApi.GET_COMMUNITY_MSG_SUCCESSFUL:
                    JSONObject tips = (JSONObject) msg.obj;
                    int leshare = tips.getIntValue("leshare");
                    int neighbor = tips.getIntValue("neighbor");
                    preferences.edit()
                            .putString("unread_msg", leshare > 0 ? "msg_leshare" + leshare : "")
                            .putString("unread_neighbor_msg", neighbor > 0 ? "msg_neighbor" + neighbor : "")
                            .apply();
                    break;
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        preferences = getSharedPreferences(getString(R.string.app_config_file), MODE_PRIVATE);
        handler.sendEmptyMessage(POLL);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
