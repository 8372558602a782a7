/*
 * Reports one stored door-open log record to the server. params[0] is the record's content, sent
 * encrypted as "postdata" together with the SDK version, and params[1] is the id of the cached
 * file that holds it. When the server answers with code 0 the cached file is deleted, so a record
 * stays on disk until a report succeeds.
 */
package com.dalretec.miaodou.sdk.core.request;

import android.content.Context;

import com.dalretec.miaodou.sdk.MiaodouKeyAgent;
import com.dalretec.miaodou.sdk.common.util.CryptoUtil;
import com.dalretec.miaodou.sdk.common.util.MiaodLog;
import com.dalretec.miaodou.sdk.core.bluetooth.MDActionListener;
import com.dalretec.miaodou.sdk.core.storage.CacheFile;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class RegOpenLogTask extends BaseRequestTask<String, Void> {
    /**
     * 请求链接地址
     */
    private final String url = "http://www.service.example/mdwxserver/pservice/regOpenLogService.aspx";

    private String recordId;

    private String tag = this.getClass().getSimpleName();

    public RegOpenLogTask(Context context, MDActionListener listener) {
        super(context, listener);
    }

    @Override
    public String getUrl() {
        return "http://dev.service.example/pservice/regOpenLogService.aspx";
    }

    @Override
    public int getMethod() {
        return 1;
    }

    @Override
    public List<NameValuePair> buildParams(String... params) {
        List<NameValuePair> formParams = createBaseParams();
        MiaodLog.infoIfForced(tag, params[0]);
        String encrypted;
        try {
            encrypted = CryptoUtil.encrypt(params[0]);
        } catch (Exception e) {
            MiaodLog.error(tag, "Encrypt postdata failed");
            encrypted = null;
        }
        // If encryption throws, postdata is left out, but sdk_version is still sent.
        if (encrypted != null) {
            formParams.add(new BasicNameValuePair("postdata", encrypted));
        }
        formParams.add(new BasicNameValuePair("sdk_version", MiaodouKeyAgent.JAR_VERSION));

        // Set here on the background thread and read in handleResponse on the main thread.
        // AsyncTask runs doInBackground before onPostExecute, so the id is set by the time it is
        // read.
        recordId = params[1];
        return formParams;
    }

    @Override
    protected void onResult(JSONObject json) {
        super.onResult(json);
    }

    @Override
    protected boolean handleResponse(JSONObject json) {
        if (json == null) {
            return false;
        }
        MiaodLog.infoIfForced(tag, "Response: " + json.toString());
        // A null context also skips the delete; the method returns false and the record is kept.
        if (isSuccess(json) && context != null) {
            CacheFile record = new CacheFile(context, recordId);
            record.deleteFile();
            MiaodLog.infoIfForced(tag, "Record " + recordId + " deleted.");
            return true;
        }
        return super.handleResponse(json);
    }
}
