/*
 * Sends an encrypted SDK request as POST: params[0] is encrypted into a "postdata" field and sent
 * with the SDK version. handleResponse reports true only when the server's code is 0 and a context
 * is present. Unlike RegOpenLogTask, it keeps no record id and changes no local state on success.
 */
package com.dalretec.miaodou.sdk.core.request;

import android.content.Context;

import com.dalretec.miaodou.sdk.MiaodouKeyAgent;
import com.dalretec.miaodou.sdk.common.util.CryptoUtil;
import com.dalretec.miaodou.sdk.common.util.MiaodLog;
import com.dalretec.miaodou.sdk.core.bluetooth.MDActionListener;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class SdkRequestTask extends BaseRequestTask<String, Void> {
    /**
     * 请求链接地址
     */
    private final String url = "http://dev.service.example/pservice/sdkService.aspx";

    private String tag = this.getClass().getSimpleName();

    public SdkRequestTask(Context context, MDActionListener listener) {
        super(context, listener);
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public int getMethod() {
        return 1;
    }

    @Override
    public List<NameValuePair> buildParams(String... params) {
        List<NameValuePair> formParams = createBaseParams();
        MiaodLog.info(tag, params[0]);
        String encrypted;
        try {
            encrypted = CryptoUtil.encrypt(params[0]);
        } catch (Exception e) {
            MiaodLog.error(tag, "Encrypt postdata failed");
            encrypted = null;
        }
        // When encryption throws, the request still goes out, with sdk_version only.
        if (encrypted != null) {
            formParams.add(new BasicNameValuePair("postdata", encrypted));
        }
        formParams.add(new BasicNameValuePair("sdk_version", MiaodouKeyAgent.JAR_VERSION));
        return formParams;
    }

    @Override
    protected void onResult(JSONObject json) {
        super.onResult(json);
    }

    @Override
    protected boolean handleResponse(JSONObject json) {
        // A null json means the network request or JSON parsing failed, and it yields false.
        if (json == null) {
            return false;
        }

        MiaodLog.info(tag, "Response: " + json.toString());
        if (isSuccess(json) && context != null) {
            // Both the success and failure paths only return a flag, and BaseRequestTask.onResult
            // does not use it.
            return true;
        }
        return super.handleResponse(json);
    }
}
