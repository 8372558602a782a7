/*
 * Base for server requests run as an AsyncTask. doInBackground calls requestJson, which has
 * sendRequest build the subclass's params, URL-encode them and send them by GET or POST, then
 * parses a non-empty body into a JSONObject. onPostExecute runs on the main thread and passes that
 * object, or null on any failure, through onResult to the subclass's handleResponse. Subclasses
 * supply getUrl, getMethod and buildParams, and check the server's "code" field through isSuccess.
 */
package com.dalretec.miaodou.sdk.core.request;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.dalretec.miaodou.sdk.common.http.HttpClientHelper;
import com.dalretec.miaodou.sdk.common.http.HttpResponse;
import com.dalretec.miaodou.sdk.common.util.AppUtil;
import com.dalretec.miaodou.sdk.common.util.MiaodLog;
import com.dalretec.miaodou.sdk.core.bluetooth.MDActionListener;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 所有与服务器交互的请求都派生自此类。
 */
public abstract class BaseRequestTask<Params, Progress> extends AsyncTask<Params, Progress, JSONObject> {

    protected MDActionListener listener;

    protected Context context;

    public BaseRequestTask(Context context, MDActionListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * 服务器端访问URL
     */
    public abstract String getUrl();

    /**
     * 请求方式：0 为 GET，1 为 POST。
     */
    public abstract int getMethod();

    /**
     * 构建请求参数。
     */
    public abstract List<NameValuePair> buildParams(
            Params... params);

    /**
     * Returns a fresh empty list that subclasses start from and add their own pairs to.
     */
    protected List<NameValuePair> createBaseParams() {
        return new ArrayList<NameValuePair>();
    }

    /**
     * Returns the response body. It returns null when the method code is neither 0 nor 1, when the
     * helper returns no response, or when any exception is thrown while sending.
     */
    protected final String sendRequest(Params... params) {
        String content = "";
        try {
            content = encodeParams(buildParams(params));
        } catch (IOException e) {
            // Won't happen here.
            e.printStackTrace();
        }

        MiaodLog.infoIfForced("BaseRequestTask",
                "Content: " + content);

        String resultString = null;

        String url = getUrl();
        final HttpClientHelper httpHelper = new HttpClientHelper();

        try {
            HttpResponse httpResponse = null;
            // For GET the encoded params become the query string, e.g. the url followed by
            // "?userId=7&community=a".
            if (getMethod() == 0) {
                url += "?" + content;
            }
            Map<String, String> headers = new HashMap<String, String>();

            switch (getMethod()) {
                case 0:
                    MiaodLog.infoIfForced("BaseRequestTask",
                            "Http Get begin");
                    headers
                            .put("Content-Type",
                                    "application/x-www-form-urlencoded");
                    httpResponse = httpHelper.get(url, headers, null);
                    break;
                case 1:
                    MiaodLog.infoIfForced("BaseRequestTask",
                            "Http Post begin");
                    // POST sends the encoded string as the body, with an empty header map.
                    httpResponse = httpHelper.post(url, headers, content);
                    break;
            }
            if (httpResponse != null) {
                resultString = httpResponse.getBody();
                MiaodLog.infoIfForced("BaseRequestTask",
                        resultString);
            } else {
                MiaodLog.infoIfForced("BaseRequestTask",
                        "Network error!");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resultString;
    }

    /**
     * Joins pairs as name=value with "&", encoding names and values in UTF-8, so [("a","1
     * 2"),("b","x")] gives "a=1+2&b=x". A pair writes its name and value only when the value is
     * non-null.
     */
    private String encodeParams(List<NameValuePair> params)
            throws UnsupportedEncodingException {
        StringBuilder content = new StringBuilder();

        boolean first = true;
        for (NameValuePair nvp : params) {
            if (first) {
                first = false;
            } else {
                content.append("&");
            }
            String value;
            if (nvp.getValue() != null) {

                content.append(URLEncoder.encode(nvp.getName(), "UTF-8"));
                content.append("=");
                value = nvp.getValue();
                content.append(URLEncoder.encode(value, "UTF-8"));

                MiaodLog.info("BaseRequestTask", "Name: "
                        + nvp.getName() + " Value: " + value);
            }
        }

        return content.toString();
    }


    /**
     * A null json, as after a network failure, counts as failure; otherwise only a "code" of 0
     * counts as success.
     */
    public final boolean isSuccess(JSONObject json) {
        if (json != null) {
            int error = getResultCode(json);
            return error == 0;
        }
        return false;
    }

    protected int getResultCode(JSONObject json) {
        return AppUtil.getInt(json, "code");
    }

    /**
     * Every result reaches handleResponse, a failed request (network error or empty body) as a
     * null json, which each task handles.
     */
    protected void onResult(JSONObject json) {
        super.onPostExecute(json);
        handleResponse(json);
    }

    /**
     * 执行后台任务
     */
    protected JSONObject requestJson(Params... params) {
        // A null or empty body and a body that is not valid JSON both leave the result null, so
        // handleResponse must accept null.
        JSONObject result = null;
        try {
            String response = sendRequest(params);
            if (!TextUtils.isEmpty(response)) {
                result = new JSONObject(response);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The default handler ignores the reply and returns false; subclasses override it.
     */
    protected boolean handleResponse(JSONObject json) {
        return false;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @SuppressWarnings("deprecation")
    public final void execute2(Params... params) {
        // Before ICE_CREAM_SANDWICH, execute is called directly. From that level on, tasks go to
        // THREAD_POOL_EXECUTOR, because plain execute there runs all AsyncTasks one after another
        // on a single serial executor.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            execute(params);
        } else {
            executeParallel(params);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @SafeVarargs
    @SuppressWarnings("ACR_EXECUTE_PARALLEL")
    private final void executeParallel(Params... params) {
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    @Override
    protected JSONObject doInBackground(Params... params) {
        // Runs on the AsyncTask's background thread, which keeps the network I/O off the main
        // thread.
        return requestJson(params);
    }

    @Override
    protected void onPostExecute(JSONObject json) {
        // Runs on the main thread with the value doInBackground returned.
        onResult(json);
    }

}
