/*
 * Posts a user id, community and timestamp to the advertisement endpoint and turns the JSON reply
 * into a list of BigSurprise objects. The base class runs the request on a background thread and
 * delivers the parsed reply to handleResponse on the main thread. handleResponse passes the list
 * to the Callback given at construction, or passes null when parsing raises ApiException.
 */
package com.dalretec.miaodou.sdk.core.request;

import android.content.Context;

import com.dalretec.miaodou.sdk.common.util.ApiException;
import com.dalretec.miaodou.sdk.common.util.ErrorToast;
import com.dalretec.miaodou.sdk.common.util.MiaodLog;
import com.dalretec.miaodou.sdk.core.bluetooth.MDActionListener;
import com.dalretec.miaodou.sdk.core.model.BigSurprise;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 向服务器请求活动或优惠。
 */
public class AdvertisementRequestTask extends BaseRequestTask<String, Void> {

    private final String url = "http://203.0.113.10:18080/mdserver/service/advertisement";

    private final String tag = this.getClass().getSimpleName();

    public interface Callback {
        public void onResult(Object result);
    }

    private Callback callback;

    public AdvertisementRequestTask(Context context, MDActionListener listener, Callback callback) {
        super(context, listener);
        this.callback = callback;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public int getMethod() {
        // 1 selects POST in BaseRequestTask.sendRequest, so the encoded params go in the request
        // body.
        return 1;
    }

    @Override
    public List<NameValuePair> buildParams(String... params) {
        List<NameValuePair> list = new ArrayList<NameValuePair>();
        list.add(new BasicNameValuePair("userId", params[0]));
        list.add(new BasicNameValuePair("community", params[1]));
        list.add(new BasicNameValuePair("timestamp", params[2]));
        return list;
    }

    @Override
    protected void onResult(JSONObject json) {
        super.onResult(json);
    }

    @Override
    protected boolean handleResponse(JSONObject json) {
        MiaodLog.info(tag, "Response : " + json);

        try {
            List<BigSurprise> surprises = BigSurprise.parseList(json);
            if (callback != null) {
                callback.onResult(surprises);
            } else {
                MiaodLog.error(tag, "Null mtaskuicallback ");
            }
        } catch (ApiException e) {
            e.printStackTrace();
            // On ApiException the callback is still called, with null, so callers can tell a
            // failed parse from a list. An ErrorToast is then built from the error code and
            // message.
            if (callback != null) {
                callback.onResult(null);
            }

            new ErrorToast(e.getCode(), e.getMessage());
        }

        // BaseRequestTask.onResult ignores this return value.
        return false;
    }
}
