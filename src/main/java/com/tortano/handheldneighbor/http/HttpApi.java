/*
 * Wraps the app's server calls as static methods. Each builds a JSON request, posts it to the
 * single base URL, and most report the outcome to the caller's Handler as a Message whose what is
 * one of the constants below. Requests start from buildRequestObject's app and device fields, and
 * buildAuthedRequest adds the user id, phone and token from MyApplication.currentUser, so login or
 * restoreLoginUser must have filled that user first. Plain calls go through HttpUtils.postJson
 * with an OkHttp Callback, while file uploads go as xUtils multipart with the JSON in a
 * "requestjson" part. Replies are read as a "status" object plus a "bizobj" payload: err_code "0"
 * means success, and where checkLoginExpired is called, "9999999" sends the user back to login and
 * ends the method. Several methods also replace cached rows in MyDBManager.db, and login writes
 * the SharedPreferences that restoreLoginUser reads back.
 */
package com.tortano.handheldneighbor.http;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.tortano.handheldneighbor.MyApplication;
import com.tortano.handheldneighbor.R;
import com.tortano.handheldneighbor.bean.ADbean;
import com.tortano.handheldneighbor.bean.LeShareMessage;
import com.tortano.handheldneighbor.bean.LeShareUser;
import com.tortano.handheldneighbor.bean.LeShareUserDetails;
import com.tortano.handheldneighbor.bean.LifeServiceBean;
import com.tortano.handheldneighbor.bean.NeighborMessageBean;
import com.tortano.handheldneighbor.bean.OpenDoorRecord;
import com.tortano.handheldneighbor.bean.PostsBean;
import com.tortano.handheldneighbor.bean.PostsCommentBean;
import com.tortano.handheldneighbor.bean.ResponseBean;
import com.tortano.handheldneighbor.bean.SurprisedBean;
import com.tortano.handheldneighbor.bean.TopPosts;
import com.tortano.handheldneighbor.bean.User;
import com.tortano.handheldneighbor.bean.VirtualKey;
import com.tortano.handheldneighbor.dao.MyDBManager;
import com.tortano.handheldneighbor.ui.BaseActivity;
import com.tortano.handheldneighbor.ui.LoginActivity;
import com.tortano.handheldneighbor.utils.HttpUtils;
import com.tortano.handheldneighbor.utils.LogUtils;
import com.tortano.handheldneighbor.utils.MyActivityManager;
import com.tortano.handheldneighbor.utils.ToastUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.db.sqlite.WhereBuilder;
import org.xutils.ex.DbException;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class HttpApi {
    /**
     * Values for Message.what. A request method sends either its success code or its failure code.
     * Failure messages mostly carry the server's err_msg or the connection-failure text in obj.
     */
    public static final int LOGIN_SUCCESSFUL = 100;
    public static final int LOGIN_ERROR = 101;
    public static final int LOGIN_FAIL = 102;

    public static final int REGISTER_SUCCESSFUL = 103;
    public static final int REGISTER_FAIL = 104;

    public static final int RESET_SUCCESSFUL = 105;
    public static final int RESET_FAIL = 106;

    public static final int SEND_SMS_SUCCESSFUL = 107;
    public static final int SEND_SMS_FAIL = 108;

    public static final int DOWN_KEY_SUCCESSFUL = 109;
    public static final int DOWN_KWY_FAIL = 110;

    public static final int GET_POSTS_LIST_SUCCESSFUL = 111;
    public static final int GET_POSTS_LIST_FAIL = 112;

    public static final int RELEASE_SUCCESSFUL = 113;
    public static final int RELEASE_FAIL = 114;

    public static final int GET_POSTS_COMMEN_SUCCESSFUL = 115;
    public static final int GET_POSTS_COMMEN_FAIL = 116;

    public static final int SEND_POSTS_COMMENT_SUCCESSFUL = 118;
    public static final int SEND_POSTS_COMMENT_FAIL = 117;

    public static final int DIAN_ZAN_SUCCESSFUL = 119;
    public static final int DIAN_ZAN_FAIL = 120;

    public static final int GET_PERSION_POSTS_LIST_SUCCESSFUL = 122;
    public static final int GET_PERSION_POSTS_LIST_FAIL = 121;

    public static final int DELETE_POSTS_SUCCESSFUL = 123;
    public static final int DELETE_POSTS_FAIL = 122;

    public static final int GET_NEIGHBOR_MESSAGE_SUCCESSFUL = 123;
    public static final int GET_NEIGHBOR_MESSAGE_FAIL = 124;

    public static final int GET_POSTS_SUCCESSFUL = 125;
    public static final int GET_POSTS_FAIL = 126;

    public static final int GET_LESHARE_SELF_INFO_SUCCESSFUL = 127;
    public static final int GET_LESHARE_SELF_INFO_FAIL = 128;

    public static final int GET_LESHARE_LIST_SUCCESSFUL = 129;
    public static final int GET_LESHARE_LIST_FAIL = 130;

    public static final int GET_LESHARE_USER_DETAILS_SUCCESSFUL = 131;
    public static final int GET_LESHARE_USER_DETAILS_FAIL = 132;

    public static final int GET_LESHARE_USER_SIMPLE_SUCCESSFUL = 133;
    public static final int GET_LESHARE_USER_SIMPLE_FAIL = 134;

    public static final int UPDATE_LESHARE_SELF_SUCCESSFUL = 135;
    public static final int UPDATE_LESHARE_SELF_FAIL = 136;

    public static final int GET_LESHARE_RELEASED_FAIL = 137;
    public static final int GET_LESHARE_RELEASED_SUCCESSFUL = 138;

    public static final int SEND_BADGE_SUCCESSFUL = 139;
    public static final int SEND_BADGE_FAIL = 140;

    public static final int SEND_TALK_FAIL = 141;
    public static final int SEND_TALK_TEXT_SUCCESSFUL = 142;

    public static final int GET_LESHARE_UNREAD_MSG_SUCCESSFUL = 143;
    public static final int GET_LESHARE_UNREAD_MSG_FAIL = 144;

    public static final int GET_LESHARE_TALK_LIST_SUCCESSFUL = 145;
    public static final int GET_LESHARE_TALK_LIST_FAIL = 146;

    public static final int GET_MY_COMMUNITY_SUCCESSFUL = 147;
    public static final int GET_MY_COMMUNITY_FAIL = 148;

    public static final int GET_BANNER_SUCCESSFUL = 149;
    public static final int GET_BANNER_FAIL = 150;

    public static final int GET_COMMUNITY_TOP_POSTS_SUCCESSFUL = 151;
    public static final int GET_COMMUNITY_TOP_POSTS_FAIL = 152;

    public static final int SHARE_TO_WECHAT_SUCCESSFUL = 153;
    public static final int SHARE_TO_WECHAT_FAIL = 154;

    public static final int GET_SURPRISED_SUCCESSFUL = 155;
    public static final int GET_SURPRISED_FAIL = 156;

    public static final int GET_LIFE_SERVICE_SUCCESSFUL = 157;
    public static final int GET_LIFE_SERVICE_FAIL = 158;

    public static final int GET_COMMUNITY_COMPLETE = 159;
    public static final int GET_COMMUNITY_FAILD = 160;

    /**
     * From here the codes are written in hex and continue above the decimal ones: 0x00A1 is 161,
     * one past GET_COMMUNITY_FAILD at 160.
     */
    public static final int GET_BUILDS_COMPLETE = 0X00A1;
    public static final int GET_BUILDS_FAILD = 0X00A2;

    public static final int GET_UNITS_COMPLETE = 0X00A3;
    public static final int GET_UNITS_FAILD = 0X00A4;

    public static final int APPLY_COMMUNITY_REQUEST_SUCCESSFUL = 0x00A5;
    public static final int APPLY_COMMUNITY_REQUEST_FAIL = 0x00A6;

    public static final int RENAME_KEY_SUCCESSFUL = 0x00A7;
    public static final int RENAME_KEY_FAIL = 0x00A8;

    public static final int GET_WEBTOKEN_SUCCESSFUL = 0X00A9;
    public static final int GET_WEBTOKEN_FAIL = 0X00AA;

    public static final int SEND_TALK_IMAGE_SUCCESSFUL = 0X00AB;

    public static final int CHECK_UPDATE_FAIL = 0X00AC;
    public static final int CHECK_UPDATE_SUCCESSFUL = 0X00AD;

    public static final int CHECK_WEB_AUTH_SUCCESSFUL = 0x00AE;
    public static final int CHECK_WEB_AUTH_FAIL = 0x00AF;

    public static final int GET_COMMUNITY_MSG_SUCCESSFUL = 0x00B0;
    public static final int GET_COMMUNITY_MSG_FAIL = 0x00B1;

    /**
     * Reads a key that must exist and turns the text "null" into an empty string. org.json's
     * getString renders a JSON null as the text "null", so {"nickname":null} gives "" here. A real
     * string "null" from the server also becomes "", and a missing key still throws JSONException.
     */
    public static String getNonNullString(JSONObject json, String key) throws JSONException {
        String result = json.getString(key);
        return "null".equals(result) ? "" : result;
    }

    /**
     * content_type values for LeShare chat messages: sendLeshareTextMsg sends TYPE_TEXT and
     * sendLeshareImageMsg sends TYPE_IMAGE.
     */
    public static final String TYPE_TEXT = "1";
    public static final String TYPE_IMAGE = "2";

    /**
     * Builds the fields every request carries, with or without a login. They are the api id that
     * picks the server action, the app id and version from resources, the device brand and model
     * joined by one space, os_type "0" and the package name. Register, reset password, SMS and
     * login use this directly, and the other calls go through buildAuthedRequest, which adds the
     * user fields.
     */
    public static JSONObject buildRequestObject(Context context, String apiId) throws JSONException {
        return new JSONObject()
                .put("apiId", apiId)
                .put("appid", context.getString(R.string.appid))
                .put("app_version", context.getString(R.string.app_verson))
                .put("device_model", Build.BRAND + " " + Build.MODEL)
                .put("os_type", "0")
                .put("app_code", context.getPackageName());
    }

    /**
     * Uploads stored door-open records for the current phone number in batches of at most 100. A
     * batch is marked as uploaded only after the server answers err_code "0", so records stay
     * pending after a transport or server failure and go out again on a later call. When more than
     * 100 were pending, the success path calls this method again. Because saved rows no longer
     * match the query, 250 pending rows go out as 100, 100 and 50. MyApplication.currentUser must
     * be filled, since its phone number is read.
     */
    public static void uploadOpenDoorRecords(final Context context) {
        JSONObject requestJson = buildAuthedRequest(context, context.getString(R.string.url_update_opendoor_record));
        try {
            // Selects only rows with isupdate 0 that belong to the logged-in phone number, so
            // records of another account on the same device are not sent.
            List<OpenDoorRecord> pendingRecords = MyDBManager.db
                    .selector(OpenDoorRecord.class)
                    .where("isupdate", "=", "0")
                    .and("user_phone", "=", MyApplication.currentUser.bizobj.tel)
                    .findAll();
            if (pendingRecords != null && pendingRecords.size() > 0) {
                // True from 101 pending rows upward. It decides both the batch size and whether
                // the success path starts another upload.
                boolean isMoreRecords = pendingRecords.size() > 100;
                // subList returns a view of pendingRecords holding the first 100 rows, or all of
                // them when there are fewer.
                final List<OpenDoorRecord> batch = pendingRecords.subList(0, isMoreRecords ? 100 : pendingRecords.size());
                JSONArray jsonArray = new JSONArray();
                for (int i = 0; i < batch.size(); i++) {
                    JSONObject recordJson = new JSONObject();
                    // Because batch starts at index 0 of pendingRecords, index i refers to the same
                    // row in both lists.
                    OpenDoorRecord record = pendingRecords.get(i);
                    recordJson.put("key_id", record.keyId);
                    recordJson.put("open_time", record.startTime);
                    // Duration is end minus start, both parsed as longs from their stored strings:
                    // a start of "1000" and an end of "4500" are sent as "3500". Both fields must
                    // hold decimal integers; a NumberFormatException is not among the exceptions
                    // this method catches.
                    recordJson.put("open_long", (Long.parseLong(record.endTime) - Long.parseLong(record.startTime)) + "");
                    recordJson.put("result", record.openResult);
                    recordJson.put("error_msg", record.errorCode + "");
                    recordJson.put("pid", record.pid + "");
                    // is_new is "1" for a record whose isUpdate is 0 and "2" for any other value.
                    recordJson.put("is_new", "" + (record.isUpdate == 0 ? 1 : 2));
                    recordJson.put("record_uuid", record.uuid);
                    jsonArray.put(recordJson);
                }

                // The records are sent as one JSON string in record_arr, not as a nested array.
                // The device id, app version and device time in milliseconds are added beside
                // them.
                requestJson.put("record_arr", jsonArray.toString());
                requestJson.put("device_code", MyApplication.deviceId);
                requestJson.put("app_version", context.getString(R.string.app_verson));
                requestJson.put("device_time", System.currentTimeMillis());
                HttpUtils.postJson(context.getString(R.string.baseurl), requestJson.toString(), new Callback() {
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        try {
                            // Only the status object is read. The reply has no per-record result,
                            // so the whole batch counts as accepted or not.
                            JSONObject statusJson = new JSONObject(response.body().string()).getJSONObject("status");
                            if (!checkLoginExpired(context, statusJson)) {
                                if ("0".equals(statusJson.getString("err_code"))) {
                                    // Marks exactly the rows that were sent, through the batch
                                    // view, and saves them so the next query skips them. This save
                                    // has to happen before the recursive call, or the same 100
                                    // rows would be selected again.
                                    for (OpenDoorRecord record : batch) {
                                        record.isUpdate = 1;
                                    }
                                    MyDBManager.db.saveOrUpdate(batch);
                                    // more records are left, upload the next batch
                                    if (isMoreRecords) {
                                        // The flag reflects the count pending before this upload,
                                        // so exactly 101 pending rows lead to a second call that
                                        // sends the last one.
                                        LogUtils.logMessage("================记录过多,开始下一次上传================");
                                        uploadOpenDoorRecords(context);
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // A transport failure is silent: nothing is marked, and the rows wait for a
                    // later call.
                    @Override
                    public void onFailure(Call call, IOException e) {
                    }
                });
            }
        } catch (JSONException | DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the user's key list and replaces the local VirtualKey table with it, then sends
     * DOWN_KEY_SUCCESSFUL with no payload, so the caller reads the keys from the database. A reply
     * that cannot be parsed or has no status ends as DOWN_KWY_FAIL with the connection-failure
     * text.
     */
    public static void downloadVirtualKeys(final Context context, final Handler handler) {
        JSONObject requestJson = buildAuthedRequest(context, context.getString(R.string.url_user_down_keylist));
        HttpUtils.postJson(context.getString(R.string.baseurl), requestJson.toString(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                sendResultMessage(context.getString(R.string.server_conn_failure), handler, DOWN_KWY_FAIL);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Parsed with fastjson into the untyped ResponseBean. bizobj is turned into
                // VirtualKey objects from its toString form further on.
                ResponseBean responseBean = JSON.parseObject(response.body().string(), ResponseBean.class);
                if (responseBean == null || responseBean.status == null) {
                    onFailure(null, null);
                    return;
                }
                // err_code is not compared with "0" on this path: any reply that is not an expired
                // login goes on to clear and refill the table.
                if (!checkLoginExpired(context, responseBean)) {
                    try {
                        // All stored keys are deleted before the new list is parsed. If bizobj is
                        // missing, empty or cannot be parsed, the table ends empty and the success
                        // message is still sent.
                        MyDBManager.db.delete(VirtualKey.class);
                    } catch (DbException e) {
                        e.printStackTrace();
                    }
                    List<VirtualKey> virtualKeys = null;
                    try {
                        virtualKeys = JSON.parseArray(responseBean.bizobj.toString(), VirtualKey.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (virtualKeys != null && virtualKeys.size() > 0) {
                        try {
                            MyDBManager.db.save(virtualKeys);
                        } catch (DbException e) {
                            e.printStackTrace();
                        }
                    }
                    // Sent on every path past the expiry check, whether or not any keys were
                    // saved.
                    handler.sendEmptyMessage(DOWN_KEY_SUCCESSFUL);
                }
            }
        });
    }

    /**
     * Renames a key on the server by its lock_id. Only after err_code "0" is the new name stored
     * in the local VirtualKey row. The success message carries the updated VirtualKey object; a
     * rejection carries err_msg and a transport failure the connection-failure text, both as
     * RENAME_KEY_FAIL.
     */
    public static void modifyKeyName(final Context context, final VirtualKey virtualKey,
                                     final String newName, final Handler handler) {
        JSONObject json = buildAuthedRequest(context, context.getString(R.string.url_modify_key_name_api));
        try {
            json.put("key_id", virtualKey.lock_id);
            json.put("new_name", newName);
            HttpUtils.postJson(context.getString(R.string.baseurl), json.toString(), new Callback() {
                @Override
                public void onResponse(Call call, Response response) {
                    try {
                        JSONObject status = new JSONObject(response.body().string()).getJSONObject("status");
                        if (!checkLoginExpired(context, status)) {
                            // The local name and database row change only on this branch, so a
                            // failed request leaves the stored key as it was. Any exception in the
                            // block, including a database error, is printed and no message is
                            // sent.
                            if ("0".equals(status.getString("err_code"))) {
                                virtualKey.keyName = newName;
                                MyDBManager.db.saveOrUpdate(virtualKey);
                                sendResultMessage(virtualKey, handler, RENAME_KEY_SUCCESSFUL);
                            } else {
                                sendResultMessage(status.getString("err_msg"), handler, RENAME_KEY_FAIL);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Call call, IOException e) {
                    sendResultMessage(context.getString(R.string.server_conn_failure),
                            handler, RENAME_KEY_FAIL);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends an image message as multipart, with the request JSON in "requestjson" and the file in
     * "pic". On success the Bundle carries the server msg_id and the local file path (empty
     * without a file), so the caller can match the sent message. A server rejection arrives as
     * SEND_TALK_FAIL, but a transport error arrives as GET_LESHARE_USER_DETAILS_FAIL, so the
     * handler has to watch for both.
     */
    public static void sendLeshareImageMsg(final Context context, final File img,
                                           String receiverId, final Handler handler) {
        // Uses the same api id as sendLeshareTextMsg. It differs only by content_type TYPE_IMAGE
        // and by the picture part, which takes the place of a content field.
        JSONObject json = buildAuthedRequest(context, context.getString(R.string.url_send_leshare_msg));
        try {
            json.put("receiver_userid", receiverId);
            json.put("content_type", TYPE_IMAGE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestParams params = new RequestParams(context.getString(R.string.baseurl));
        params.setMultipart(true);
        params.addBodyParameter("requestjson", json.toString());
        // With no file an empty "pic" part is still added, so the multipart body has the same part
        // names in both cases.
        if (img == null) {
            params.addBodyParameter("pic", null, null, null);
        } else {
            params.addBodyParameter("pic", img);
        }
        x.http().post(params, new org.xutils.common.Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                String msg_id;
                LogUtils.logForSource(this, "onSuccess:" + result);
                try {
                    JSONObject json = new JSONObject(result);
                    JSONObject status = json.getJSONObject("status");
                    if (checkLoginExpired(context, status)) {
                        return;
                    }
                    // An expired login returns earlier without any message to the handler.
                    // Otherwise either SEND_TALK_IMAGE_SUCCESSFUL or SEND_TALK_FAIL is sent. A
                    // JSONException here, such as a missing msg_id, is printed and nothing is
                    // sent.
                    if ("0".equals(status.getString("err_code"))) {
                        json = json.getJSONObject("bizobj");
                        msg_id = json.getString("msg_id");
                        Message msg = Message.obtain();
                        msg.what = SEND_TALK_IMAGE_SUCCESSFUL;
                        Bundle bundle = new Bundle();
                        bundle.putString("msg_id", msg_id);
                        bundle.putString("pic", img == null ? "" : img.getAbsolutePath());
                        msg.setData(bundle);
                        handler.sendMessage(msg);
                    } else {
                        Message msg = Message.obtain();
                        msg.obj = status.getString("err_msg");
                        msg.what = SEND_TALK_FAIL;
                        handler.sendMessage(msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                Message msg = Message.obtain();
                msg.obj = context.getString(R.string.server_conn_failure);
                msg.what = GET_LESHARE_USER_DETAILS_FAIL;
                handler.sendMessage(msg);
            }

            @Override
            public void onCancelled(CancelledException cex) {
                LogUtils.logForSource(this, "onCancelled:");
            }

            @Override
            public void onFinished() {
                LogUtils.logForSource(this, "onFinished:");
            }
        });
    }

    /**
     * Deletes a post on the server. On success arg1 echoes the caller's list position and obj the
     * album id, so the caller can remove the matching row without searching. Cached rows are not
     * touched by this method.
     */
    public static void deletePosts(final Context context, final String albumId,
                                   final int position, final Handler handler) {
        JSONObject json = buildAuthedRequest(context, context.getString(R.string.url_delete_posts));
        try {
            json.put("album_id", albumId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpUtils.postJson(context.getString(R.string.baseurl), json.toString(), new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result = response.body().string();
                try {
                    JSONObject status = new JSONObject(result)
                            .getJSONObject("status");
                    if (!checkLoginExpired(context, status)) {
                        if ("0".equals(status.getString("err_code"))) {
                            Message msg = Message.obtain();
                            msg.what = DELETE_POSTS_SUCCESSFUL;
                            msg.arg1 = position;
                            msg.obj = albumId;
                            handler.sendMessage(msg);
                        } else {
                            sendResultMessage(status.getString("err_msg"), handler, DELETE_POSTS_FAIL);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                sendResultMessage(context.getString(R.string.server_conn_failure),
                        handler, DELETE_POSTS_FAIL);
            }
        });
    }

    /**
     * Fetches the comments for an album and flattens them into one PostsCommentBean list. Each
     * returned album entry first updates is_like on the matching cached PostsBean. Each of its
     * comments then becomes a bean that also copies the album-level fields. The list is saved to
     * the database before it is sent as GET_POSTS_COMMEN_SUCCESSFUL.
     */
    public static void getPostsComments(final Context context, final String albumId, final Handler handler) {
        JSONObject json = buildAuthedRequest(context, context.getString(R.string.url_get_posts_comment));
        try {
            json.put("album_id", albumId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpUtils.postJson(context.getString(R.string.baseurl), json.toString(), new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                Message msg = Message.obtain();
                msg.what = GET_POSTS_COMMEN_FAIL;
                msg.obj = context.getString(R.string.server_conn_failure);
                handler.sendMessage(msg);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result = response.body().string();
                try {
                    JSONObject json = new JSONObject(result);
                    JSONObject status = json.getJSONObject("status");
                    if (checkLoginExpired(context, status)) {
                        return;
                    }
                    if ("0".equals(status.getString("err_code"))) {
                        // bizobj is an array of album entries, not of comments. An entry with an
                        // empty comment_list contributes only its is_like update.
                        JSONArray array = json.getJSONArray("bizobj");
                        List<PostsCommentBean> list = new ArrayList<>();
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject object = array.getJSONObject(i);
                            String album_id = object.getString("album_id");
                            String is_like = object.getString("is_like");
                            LogUtils.logMessage("album_id:\t" + album_id);
                            // Looks up the cached post by album_id. A post that is not in the
                            // cache is skipped, and no row is created for it.
                            PostsBean postsBean = MyDBManager.db.selector(PostsBean.class).where("album_id", "=", album_id).findFirst();
                            if (postsBean != null) {
                                postsBean.is_like = is_like;
                                LogUtils.logMessage("修正过islike的album_id:\t" + postsBean.album_id);
                                MyDBManager.db.saveOrUpdate(postsBean);
                            }
                            JSONArray comment_array = object.getJSONArray("comment_list");
                            if (comment_array != null && comment_array.length() > 0) {
                                for (int j = 0; j < comment_array.length(); j++) {
                                    JSONObject comment = comment_array.getJSONObject(j);
                                    PostsCommentBean bean = new PostsCommentBean();
                                    // The album fields are read again from the outer object for
                                    // each comment, so three comments of one album carry three
                                    // identical copies of is_visible, is_like, like_time and
                                    // version_code.
                                    bean.album_id = object.getString("album_id");
                                    bean.is_visible = object.getString("is_visible");
                                    bean.is_like = object.getString("is_like");
                                    bean.like_time = object.getString("like_time");
                                    bean.version_code = object.getLong("version_code");
                                    LogUtils.logForSource(this, "" + bean.version_code);
                                    bean.comment_id = comment.getString("comment_id");
                                    bean.content = comment.getString("content");
                                    bean.ctime = comment.getString("ctime");
                                    bean.userid = comment.getString("userid");
                                    bean.user_nickname = comment.getString("user_nickname");
                                    bean.comment_type = comment.getString("comment_type");
                                    bean.to_userid = comment.getString("to_userid");
                                    bean.to_comment_id = comment.getString("to_comment_id");
                                    bean.to_nickname = comment.getString("to_nickname");
                                    list.add(bean);
                                }
                            }
                        }
                        Message msg = Message.obtain();
                        msg.what = GET_POSTS_COMMEN_SUCCESSFUL;
                        msg.obj = list;
                        // Saved before the message is sent, so the rows are in the database by the
                        // time the handler runs. With no comments at all, both the save and the
                        // message get an empty list.
                        MyDBManager.db.saveOrUpdate(list);
                        handler.sendMessage(msg);
                    } else {
                        sendResultMessage(status.getString("err_msg"),
                                handler, GET_POSTS_COMMEN_FAIL);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Loads one page of a community's posts, starting after postsId. arg1 tells the handler which
     * page arrived: "" or null gives 0 for the first page, and any other id, such as "57", gives
     * 1.
     */
    public static void getPostsList(final Context context, String communityid, String postsId, final Handler handler) {
        JSONObject json = buildAuthedRequest(context, context.getString(R.string.url_get_posts_list));
        try {
            // A null postsId drops next_album_id from the request, because org.json's put removes
            // a key whose value is null.
            json.put("communityid", communityid)
                    .put("next_album_id", postsId);
            LogUtils.logMessage(json + "");
            json.put("abc", "abc");
            HttpUtils.postJson(context.getString(R.string.baseurl), json.toString(), new Callback() {
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String result = response.body().string();
                    Message msg = new Message();
                    try {
                        JSONObject json = new JSONObject(result);
                        JSONObject status = json.getJSONObject("status");
                        if (!checkLoginExpired(context, status)) {
                            if ("0".equals(status.getString("err_code"))) {
                                ArrayList<PostsBean> list = PostsBean.getPosts(json.getJSONArray("bizobj"));
                                msg.what = GET_POSTS_LIST_SUCCESSFUL;
                                msg.obj = list;
                                // TextUtils.isEmpty treats both null and "" as the first page,
                                // while getUserPostsList and getNeighborMessages test only for
                                // null.
                                msg.arg1 = TextUtils.isEmpty(postsId) ? 0 : 1;
                                handler.sendMessage(msg);
                            } else {
                                msg.what = GET_POSTS_LIST_FAIL;
                                msg.obj = status.getString("err_msg");
                                handler.sendMessage(msg);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Call call, IOException e) {
                    Message msg = new Message();
                    msg.what = GET_POSTS_LIST_FAIL;
                    msg.obj = context.getString(R.string.server_conn_failure);
                    handler.sendMessage(msg);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports an ad click for the given community, resource and strategy ids. The reply and any
     * failure are ignored, and no handler is told.
     */
    public static void updateAdClickCount(final Context context, final String communityid, final String resourceId, String strategyId) {
        JSONObject json = buildAuthedRequest(context, context.getString(R.string.url_update_ad_click_count));
        try {
            json.put("communityid", communityid);
            json.put("resource_id", resourceId);
            json.put("strategy_id", strategyId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpUtils.postJson(context.getString(R.string.baseurl), json.toString(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) {
            }
        });
    }

    /**
     * Registers a phone number with a password and an SMS code. It uses buildRequestObject without
     * user fields, and the reply goes straight to the err_code check with no expiry check.
     */
    public static void userRegister(final Context context, final String tel, String pswd, String smsCode, final Handler handler) {
        JSONObject json = null;
        try {
            json = buildRequestObject(context, context.getString(R.string.url_user_register));
            json.put("tel", tel)
                    .put("passwd", pswd)
                    .put("auth_code", smsCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpUtils.postJson(context.getString(R.string.baseurl), json.toString(), new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String res = response.body().string();
                try {
                    JSONObject status = new JSONObject(res).getJSONObject("status");
                    // REGISTER_SUCCESSFUL carries no data. On rejection obj holds err_msg, which
                    // is also logged.
                    if ("0".equals(status.getString("err_code"))) {
                        handler.sendEmptyMessage(REGISTER_SUCCESSFUL);
                    } else {
                        Message msg = new Message();
                        msg.what = REGISTER_FAIL;
                        msg.obj = status.getString("err_msg");
                        LogUtils.logForSource("err_msg", msg.obj.toString());
                        handler.sendMessage(msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                Message msg = new Message();
                msg.what = REGISTER_FAIL;
                msg.obj = context.getString(R.string.server_conn_failure);
                handler.sendMessage(msg);
            }
        });
    }

    /**
     * Submits a request to join a community unit. The applicant's name is sent as "uname" and the
     * remark as "comm".
     */
    public static void submitCommunity(final Context context, String userName, String remark, String communityId,
                                       String cbuildingId, String installunitid, final Handler handler) {
        // Sends the chosen community, building and install unit ids together with the name and
        // remark. Success is an empty APPLY_COMMUNITY_REQUEST_SUCCESSFUL message, and failures
        // carry err_msg or the connection-failure text.
        JSONObject json = buildAuthedRequest(context, context.getString(R.string.url_submit_community));
        try {
            json.put("communityid", communityId);
            json.put("cbuildingid", cbuildingId);
            json.put("installunitid", installunitid);
            json.put("comm", remark);
            json.put("uname", userName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpUtils.postJson(context.getString(R.string.baseurl), json.toString(), new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String res = response.body().string();
                try {
                    JSONObject json = new JSONObject(res).getJSONObject("status");
                    LogUtils.logForSource(this, json.toString());
                    checkLoginExpired(context, json);
                    if ("0".equals(json.getString("err_code"))) {
                        handler.sendEmptyMessage(APPLY_COMMUNITY_REQUEST_SUCCESSFUL);
                    } else {
                        Message msg = Message.obtain();
                        msg.obj = json.getString("err_msg");
                        msg.what = APPLY_COMMUNITY_REQUEST_FAIL;
                        handler.sendMessage(msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                Message msg = new Message();
                msg.what = APPLY_COMMUNITY_REQUEST_FAIL;
                msg.obj = context.getString(R.string.server_conn_failure);
                handler.sendMessage(msg);
            }
        });
    }

    /**
     * Updates the user's profile as a multipart upload, with the JSON in "requestjson" and the
     * picture in "head_img". is_change_head is passed through as the caller gives it, and the
     * image part is added in every case.
     */
    public static void updateUserInfo(final Context context, String communityid, String nickname, String birthday, String sex,
                                      String isUpdateHead, File image, final Handler handler) {
        // This api id is written inline instead of being read from resources.
        JSONObject json = buildAuthedRequest(context, "Enjoy_User_Info_Update_Request");
        try {
            json.put("communityid", communityid);
            json.put("nickname", nickname);
            json.put("birthday", birthday);
            json.put("sex", sex);
            json.put("is_change_head", isUpdateHead);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestParams params = new RequestParams(context.getString(R.string.baseurl));
        params.setMultipart(true);
        params.addBodyParameter("requestjson", json.toString());
        params.addBodyParameter("head_img", image);
        x.http().post(params, new org.xutils.common.Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject statusJson = new JSONObject(result).getJSONObject("status");
                    if (checkLoginExpired(context, statusJson)) {
                        return;
                    }
                    if ("0".equals(statusJson.getString("err_code"))) {
                        handler.sendEmptyMessage(UPDATE_LESHARE_SELF_SUCCESSFUL);
                    } else {
                        sendResultMessage(statusJson.getString("err_msg"), handler, UPDATE_LESHARE_SELF_FAIL);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                sendResultMessage(context.getString(R.string.server_conn_failure),
                        handler, UPDATE_LESHARE_SELF_FAIL);
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    /**
     * Posts a comment or reply to an album. On success it builds the new comment locally from the
     * arguments, the current user and the server's comment_id, saves it and sends it as obj. Only
     * album_id, content and to_comment_id go to the server. toNickname, toUserId and isLike fill
     * only the local bean.
     */
    public static void sendPostsComment(final Context context, final String albumId,
                                        final String content, final String toCommentId, final String toNickname, final String toUserId, final String isLike,
                                        final Handler handler) {
        JSONObject json = buildAuthedRequest(context, context.getString(R.string.url_send_posts_comment));
        try {
            json.put("album_id", albumId);
            json.put("content", content);
            // For a top-level comment toCommentId is null, which removes to_comment_id from the
            // request.
            json.put("to_comment_id", toCommentId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpUtils.postJson(context.getString(R.string.baseurl), json.toString(), new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result = response.body().string();
                try {
                    JSONObject object = new JSONObject(result);
                    JSONObject status = object.getJSONObject("status");
                    if (!checkLoginExpired(context, status)) {
                        if ("0".equals(status.getString("err_code"))) {
                            Message msg = Message.obtain();
                            msg.what = SEND_POSTS_COMMENT_SUCCESSFUL;
                            PostsCommentBean commentBean = new PostsCommentBean();
                            commentBean.album_id = albumId;
                            commentBean.to_comment_id = toCommentId;
                            commentBean.to_userid = toUserId;
                            commentBean.to_nickname = toNickname;
                            commentBean.content = content;
                            commentBean.user_nickname = MyApplication.currentUser.bizobj.nickname;
                            commentBean.userid = MyApplication.currentUser.bizobj.userid;
                            // comment_type depends on toCommentId alone: null gives "1", and any
                            // string, even "", gives "2".
                            commentBean.comment_type = null == toCommentId ? "1" : "2";
                            commentBean.comment_id = object.getJSONObject("bizobj").getString("comment_id");
                            // ctime is the device's current time in milliseconds as a string, not
                            // a time returned by the server.
                            commentBean.ctime = System.currentTimeMillis() + "";
                            commentBean.is_like = isLike;
                            MyDBManager.db.saveOrUpdate(commentBean);
                            msg.obj = commentBean;
                            handler.sendMessage(msg);
                        } else {
                            sendResultMessage(status.getString("err_msg"),
                                    handler, SEND_POSTS_COMMENT_FAIL);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                sendResultMessage(context.getString(R.string.server_conn_failure),
                        handler, SEND_POSTS_COMMENT_FAIL);
            }
        });
    }

    /**
     * Publishes a post with text and any number of local images as a multipart upload. Each path
     * becomes its own "album_img" part under the same name. Success sends an empty
     * RELEASE_SUCCESSFUL. A rejection or transport error sends RELEASE_FAIL with err_msg or the
     * connection-failure text.
     */
    public static void releasePosts(final Context context, String content, String communityid, final List<String> images, final Handler handler) {
        JSONObject json = buildAuthedRequest(context, context.getString(R.string.url_release_posts));
        try {
            json.put("content", content);
            json.put("communityid", communityid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestParams params = new RequestParams(context.getString(R.string.baseurl));
        params.setMultipart(true);
        params.addBodyParameter("requestjson", json.toString());
        // With no images an empty "album_img" part is still sent, so the request always contains
        // that part name.
        if (images == null || images.size() == 0) {
            params.addBodyParameter("album_img", null, null, null);
        } else {
            // Each path string is wrapped in a File without checking that the file exists.
            for (String path : images) {
                params.addBodyParameter("album_img", new File(path));
            }
        }
        x.http().post(params, new org.xutils.common.Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                LogUtils.logForSource(this, "onSuccess:" + result);
                try {
                    JSONObject object = new JSONObject(result);
                    JSONObject status = object.getJSONObject("status");
                    if (checkLoginExpired(context, status)) {
                        return;
                    }
                    if ("0".equals(status.getString("err_code"))) {
                        handler.sendEmptyMessage(RELEASE_SUCCESSFUL);
                    } else {
                        Message msg = new Message();
                        msg.what = RELEASE_FAIL;
                        msg.obj = status.getString("err_msg");
                        handler.sendMessage(msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                LogUtils.logForSource(this, "onError:");
                Message msg = new Message();
                msg.what = RELEASE_FAIL;
                msg.obj = context.getString(R.string.server_conn_failure);
                handler.sendMessage(msg);
            }

            @Override
            public void onCancelled(CancelledException cex) {
                LogUtils.logForSource(this, "onCancelled:");
            }

            @Override
            public void onFinished() {
                LogUtils.logForSource(this, "onFinished:");
            }
        });
    }

    /**
     * Publishes a LeShare entry the same way releasePosts does, with the pictures under
     * "enjoy_img" and pic_id in the JSON. It reports with the same RELEASE_SUCCESSFUL and
     * RELEASE_FAIL codes, so a handler cannot tell the two uploads apart by what alone.
     */
    public static void releaseLeshare(final Context context, String content, String communityid, List<String> images, String pic_id, final Handler handler) {
        JSONObject json = buildAuthedRequest(context, context.getString(R.string.url_release_leshare));
        try {
            json.put("content", content);
            json.put("communityid", communityid);
            // A null pic_id removes the key from the request.
            json.put("pic_id", pic_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LogUtils.logForSource("Alex", "releaseLeshare:<=======" + images + pic_id);
        RequestParams params = new RequestParams(context.getString(R.string.baseurl));
        params.setMultipart(true);
        params.addBodyParameter("requestjson", json.toString());
        if (images == null || images.size() == 0) {
            params.addBodyParameter("enjoy_img", null, null, null);
        } else {
            for (String path : images) {
                params.addBodyParameter("enjoy_img", new File(path));
            }
        }
        x.http().post(params, new org.xutils.common.Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                LogUtils.logForSource(this, "onSuccess:" + result);
                try {
                    JSONObject object = new JSONObject(result);
                    JSONObject status = object.getJSONObject("status");
                    if (checkLoginExpired(context, status)) {
                        return;
                    }
                    if ("0".equals(status.getString("err_code"))) {
                        handler.sendEmptyMessage(RELEASE_SUCCESSFUL);
                    } else {
                        sendResultMessage(status.getString("err_msg"), handler, RELEASE_FAIL);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                sendResultMessage(context.getString(R.string.server_conn_failure),
                        handler, RELEASE_FAIL);
            }

            @Override
            public void onCancelled(CancelledException cex) {
                LogUtils.logForSource(this, "onCancelled:");
            }

            @Override
            public void onFinished() {
                LogUtils.logForSource(this, "onFinished:");
            }
        });
    }

    /**
     * Asks the server to send an SMS code to a phone number. type is "1" when addUser is true and
     * "2" otherwise. time and sign are passed through unchanged as now_time and sms_sign. No user
     * fields are added, and the reply gets no expiry check.
     */
    public static void sendSms(final Context context, String username, boolean addUser, String time, String sign, final Handler handler) {
        JSONObject json = null;
        try {
            json = buildRequestObject(context, context.getString(R.string.url_user_send_sms));
            json.put("tel", username).put("type", (addUser ? 1 : 2) + "")
                    .put("now_time", time)
                    .put("sms_sign", sign);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpUtils.postJson(context.getString(R.string.baseurl), json.toString(), new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                ResponseBean responseBean = null;
                try {
                    responseBean = JSON.parseObject(response.body().string(), ResponseBean.class);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // An IOException while reading the body, a body that cannot be parsed, or one
                // without status all end in onFailure, which sends SEND_SMS_FAIL with the
                // connection-failure text.
                if (responseBean == null || responseBean.status == null) {
                    onFailure(null, null);
                    return;
                }
                if (!"0".equals(responseBean.status.err_code)) {
                    Message msg = new Message();
                    msg.what = SEND_SMS_FAIL;
                    msg.obj = responseBean.status.err_msg;
                    handler.sendMessage(msg);
                } else {
                    handler.sendEmptyMessage(SEND_SMS_SUCCESSFUL);
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                Message msg = new Message();
                msg.what = SEND_SMS_FAIL;
                msg.obj = context.getString(R.string.server_conn_failure);
                handler.sendMessage(msg);
            }
        });
    }

    /**
     * Rebuilds the in-memory session from SharedPreferences. Every field defaults to "" when
     * absent, so currentUser and its bizobj are never null afterwards, even for a user who never
     * logged in. The keys read here must match the R.string.sp_save_* keys written by login.
     * currentCommunityId is filled from "current_communityid".
     */
    public static void restoreLoginUser(BaseActivity activity) {
        MyApplication.currentUser = new ResponseBean<User>();
        MyApplication.currentUser.bizobj = new User();
        SharedPreferences preferences = activity.preferences;
        MyApplication.currentUser.bizobj.badge = preferences.getString("badge", "");
        MyApplication.currentUser.bizobj.intro = preferences.getString("intro", "");
        MyApplication.currentUser.bizobj.nickname = preferences.getString("nickname", "");
        MyApplication.currentUser.bizobj.photo = preferences.getString("photo", "");
        MyApplication.currentUser.bizobj.score = preferences.getString("score", "");
        MyApplication.currentUser.bizobj.sex = preferences.getString("sex", "");
        MyApplication.currentUser.bizobj.tel = preferences.getString("tel", "");
        MyApplication.currentUser.bizobj.token = preferences.getString("token", "");
        MyApplication.currentUser.bizobj.userid = preferences.getString("userid", "");
        MyApplication.currentCommunityId = preferences.getString("current_communityid", "");
    }

    /**
     * Checks a fastjson-parsed reply for err_code "9999999". When found, it shows the login-again
     * toast, starts LoginActivity, finishes the activities tracked by MyActivityManager and
     * returns true so the caller stops. status must be non-null when this is called.
     */
    public static boolean checkLoginExpired(Context context, ResponseBean responseBean) {
        if ("9999999".equals(responseBean.status.err_code)) {
            Intent intent = new Intent(context, LoginActivity.class);
            ToastUtils.getInstance(context).showToast(context.getString(R.string.login_again));
            // FLAG_ACTIVITY_NEW_TASK is set because the Context may not be an Activity, and
            // starting an activity from such a context needs a new task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            MyActivityManager.getInstance().finishAllActivities();
            return true;
        }
        return false;
    }

    /**
     * The same check on an org.json status object. Reading err_code throws JSONException when the
     * key is missing, and callers catch that together with their parse errors.
     */
    public static boolean checkLoginExpired(Context context, JSONObject statusJson) throws JSONException {
        if ("9999999".equals(statusJson.getString("err_code"))) {
            Intent intent = new Intent(context, LoginActivity.class);
            ToastUtils.getInstance(context).showToast(context.getString(R.string.login_again));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            MyActivityManager.getInstance().finishAllActivities();
            return true;
        }
        return false;
    }

    /**
     * Adds userid, tel and token from MyApplication.currentUser to the base request. Every
     * exception is caught. If currentUser or its bizobj is null, the NullPointerException leaves
     * an object with only the base fields. If the base build itself fails, the method returns
     * null. A User field that is null drops its key, because put with null removes it.
     */
    public static JSONObject buildAuthedRequest(Context context, String apiId) {
        JSONObject json = null;
        try {
            json = buildRequestObject(context, apiId);
            json.put("userid", MyApplication.currentUser.bizobj.userid)
                    .put("tel", MyApplication.currentUser.bizobj.tel)
                    .put("token", MyApplication.currentUser.bizobj.token);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Fetches unread LeShare messages, always asking with type "1". Each message is completed with
     * the current user as receiver, the list is saved, and then it is sent as
     * GET_LESHARE_UNREAD_MSG_SUCCESSFUL.
     */
    public static void getLeshareUnreadMsg(final Context context, final Handler handler) {
        JSONObject json = buildAuthedRequest(context, context.getString(R.string.url_get_leshare_unread_message));
        try {
            json.put("type", "1");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpUtils.postJson(context.getString(R.string.baseurl), json.toString(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                sendResultMessage(context.getString(R.string.server_conn_failure),
                        handler, GET_LESHARE_UNREAD_MSG_FAIL);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result = response.body().string();
                try {
                    JSONObject object = new JSONObject(result);
                    JSONObject status = object.getJSONObject("status");
                    if (checkLoginExpired(context, status)) {
                        return;
                    }
                    if ("0".equals(status.getString("err_code"))) {
                        JSONArray array = object.getJSONArray("bizobj");
                        List<LeShareMessage> list = new ArrayList<>();
                        // Receiver head, nickname and id are not read from the reply. They are
                        // copied from the logged-in user into every message, and state starts at
                        // 0.
                        User user = MyApplication.currentUser.bizobj;
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject item = array.getJSONObject(i);
                            LeShareMessage msg = new LeShareMessage();
                            msg.content = item.getString("content");
                            msg.id = item.getString("id");
                            msg.sender_nickname = item.getString("sender_nickname");
                            msg.sender_userid = item.getString("sender_userid");
                            msg.sender_head = item.getString("sender_head");
                            msg.publish_time = item.getLong("publish_time");
                            msg.type = item.getString("type");

                            msg.receiver_head = user.photo;
                            msg.receiver_nickname = user.nickname;
                            msg.receiver_userid = user.userid;
                            msg.state = 0;
                            list.add(msg);
                        }
                        // Saved before the message is sent, so the rows exist by the time the
                        // handler runs.
                        MyDBManager.db.saveOrUpdate(list);
                        sendResultMessage(list, handler, GET_LESHARE_UNREAD_MSG_SUCCESSFUL);
                    } else {
                        sendResultMessage(status.getString("err_msg"), handler, GET_LESHARE_UNREAD_MSG_FAIL);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sends a like for an album. The success obj is the album id, so the handler can update that
     * post; the failure obj is err_msg or the connection-failure text.
     */
    public static void sendLike(final Context context, final String albumId, final Handler handler) {
        JSONObject json = buildAuthedRequest(context, context.getString(R.string.url_send_like));
        try {
            json.put("album_id", albumId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpUtils.postJson(context.getString(R.string.baseurl), json.toString(), new Callback() {

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result = response.body().string();
                try {
                    JSONObject json = new JSONObject(result);
                    JSONObject status = json.getJSONObject("status");
                    if (!checkLoginExpired(context, status)) {
                        if ("0".equals(status.getString("err_code"))) {
                            sendResultMessage(albumId, handler, DIAN_ZAN_SUCCESSFUL);
                        } else {
                            sendResultMessage(status.getString("err_msg"), handler, DIAN_ZAN_FAIL);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                sendResultMessage(context.getString(R.string.server_conn_failure),
                        handler, DIAN_ZAN_FAIL);
            }
        });
    }

    /**
     * Loads one page of posts written by byUserId, paging after postsId. arg1 is 0 when postsId is
     * null and 1 otherwise, so unlike getPostsList an empty string counts as paging on.
     */
    public static void getUserPostsList(final Context context, final String postsId, final String byUserId, final Handler handler) {
        JSONObject json = buildAuthedRequest(context, "Album_Get_ListByUserId_Request");
        try {
            json.put("next_album_id", postsId)
                    .put("by_userid", byUserId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpUtils.postJson(context.getString(R.string.baseurl), json.toString(), new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result = response.body().string();
                try {
                    JSONObject json = new JSONObject(result);
                    JSONObject status = json.getJSONObject("status");
                    if (!checkLoginExpired(context, status)) {
                        if ("0".equals(status.getString("err_code"))) {
                            ArrayList<PostsBean> list = PostsBean.getPosts(json.getJSONArray("bizobj"));
                            Message msg = Message.obtain();
                            msg.what = GET_PERSION_POSTS_LIST_SUCCESSFUL;
                            msg.arg1 = postsId == null ? 0 : 1;
                            msg.obj = list;
                            handler.sendMessage(msg);
                        } else {
                            sendResultMessage(status.getString("err_msg"), handler, GET_PERSION_POSTS_LIST_FAIL);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                sendResultMessage(context.getString(R.string.server_conn_failure),
                        handler, GET_PERSION_POSTS_LIST_FAIL);
            }
        });
    }

    /**
     * Resets the password of a phone number with an SMS code. It is built like userRegister,
     * without user fields or expiry check, and answers with RESET_SUCCESSFUL or RESET_FAIL.
     */
    public static void resetPassword(final Context context, String tel, String pwd, String code, final Handler handler) {
        JSONObject json = null;
        try {
            json = buildRequestObject(context, context.getString(R.string.url_user_reset_pwd));
            json.put("tel", tel)
                    .put("passwd", pwd)
                    .put("auth_code", code);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpUtils.postJson(context.getString(R.string.baseurl), json.toString(), new Callback() {

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String res = response.body().string();
                try {
                    JSONObject status = new JSONObject(res).getJSONObject("status");
                    if ("0".equals(status.getString("err_code"))) {
                        handler.sendEmptyMessage(RESET_SUCCESSFUL);

                    } else {
                        Message msg = new Message();
                        msg.what = RESET_FAIL;
                        msg.obj = status.getString("err_msg");
                        handler.sendMessage(msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                Message msg = new Message();
                msg.what = RESET_FAIL;
                msg.obj = context.getString(R.string.server_conn_failure);
                handler.sendMessage(msg);
            }

        });
    }

    /**
     * Shared helper for replies with a single object. It takes a Message from Android's pool with
     * Message.obtain, sets what and obj, and posts it to the handler. Messages that also need arg1
     * or a Bundle are built inline instead.
     */
    private static void sendResultMessage(Object objToSend, Handler handler, int whatToSend) {
        Message msg = Message.obtain();
        msg.what = whatToSend;
        msg.obj = objToSend;
        handler.sendMessage(msg);
    }

    /**
     * Fetches tip messages as a free-form object. Only a non-empty bizobj produces
     * GET_COMMUNITY_MSG_SUCCESSFUL. An empty or missing bizobj, a transport failure and a body
     * that cannot be read all send nothing. A rejection sends GET_COMMUNITY_MSG_FAIL with err_msg.
     */
    public static void getTipMessages(final Context context, final Handler handler) {
        JSONObject json = buildAuthedRequest(context, "Msg_Get4Tip_Request");
        HttpUtils.postJson(context.getString(R.string.baseurl), json.toString(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String res = response.body().string();
                ResponseBean responseBean = null;
                try {
                    // bizobj is typed as fastjson's JSONObject, which the later cast and size
                    // check depend on.
                    responseBean = JSON.parseObject(res,
                            ResponseBean.getTypeObj(com.alibaba.fastjson.JSONObject.class));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (responseBean == null) {
                    onFailure(null, null);
                    return;
                }
                if (checkLoginExpired(context, responseBean)) {
                    return;
                }
                if ("0".equals(responseBean.status.err_code)) {
                    if (responseBean.bizobj != null
                            && ((com.alibaba.fastjson.JSONObject) responseBean.bizobj).size() != 0) {
                        sendResultMessage(responseBean.bizobj, handler, GET_COMMUNITY_MSG_SUCCESSFUL);
                    }
                } else {
                    sendResultMessage(responseBean.status.err_msg, handler, GET_COMMUNITY_MSG_FAIL);
                }
            }
        });
    }

    /**
     * Sends an error text to the server. The reply and any failure are ignored.
     */
    public static void uploadErrorLog(final Context context, String errorMsg) {
        JSONObject json = buildAuthedRequest(context, context.getString(R.string.url_update_error_log));
        try {
            json.put("error_msg", errorMsg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpUtils.postJson(context.getString(R.string.baseurl), json.toString(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) {

            }
        });
    }

    /**
     * Loads neighbor messages after maxMsgId. A null maxMsgId drops next_msg_id and gives arg1 0,
     * and any other value gives arg1 1. The parsed list is sent as obj and is not cached here.
     */
    public static void getNeighborMessages(final Context context, final String maxMsgId, final Handler handler) {
        JSONObject json = buildAuthedRequest(context, "Album_Msg_List_Request");
        try {
            json.put("next_msg_id", maxMsgId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpUtils.postJson(context.getString(R.string.baseurl), json.toString(), new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result = response.body().string();
                try {
                    JSONObject json = new JSONObject(result);
                    JSONObject status = json.getJSONObject("status");
                    if (!checkLoginExpired(context, status)) {
                        if ("0".equals(status.getString("err_code"))) {
                            ArrayList<NeighborMessageBean> list = NeighborMessageBean.getMessage(json.getJSONArray("bizobj"));
                            Message msg = Message.obtain();
                            msg.what = GET_NEIGHBOR_MESSAGE_SUCCESSFUL;
                            msg.arg1 = maxMsgId == null ? 0 : 1;
                            msg.obj = list;
                            handler.sendMessage(msg);
                        } else {
                            sendResultMessage(status.getString("err_msg"), handler, GET_NEIGHBOR_MESSAGE_FAIL);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                sendResultMessage(context.getString(R.string.server_conn_failure),
                        handler, GET_NEIGHBOR_MESSAGE_FAIL);
            }
        });
    }

    /**
     * Loads one page of the LeShare user list, fills in missing ranks from list position, sends
     * the list and then replaces every stored LeShareUser row with this page. getLeshareSelfInfo
     * clears the same table, so whichever of the two finishes last decides what the cache holds.
     */
    public static void getLeshareList(final Context context, String communityId, final String next_rank, final Handler handler) {
        JSONObject json = buildAuthedRequest(context, "Enjoy_Get_List_Request");
        try {
            json.put("communityid", communityId);
            json.put("next_rank", next_rank);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpUtils.postJson(context.getString(R.string.baseurl), json.toString(), new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                sendResultMessage(context.getString(R.string.server_conn_failure),
                        handler, GET_LESHARE_LIST_FAIL);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result = response.body().string();
                try {
                    JSONObject json = new JSONObject(result);
                    JSONObject status = json.getJSONObject("status");
                    if (!checkLoginExpired(context, status)) {
                        if ("0".equals(status.getString("err_code"))) {
                            ArrayList<LeShareUser> list = LeShareUser.getLeUserList(json.getJSONArray("bizobj"));
                            Message msg = Message.obtain();
                            msg.what = GET_LESHARE_LIST_SUCCESSFUL;
                            msg.arg1 = next_rank == null ? 0 : 1;
                            msg.obj = list;
                            // A null list still produces GET_LESHARE_LIST_SUCCESSFUL with obj
                            // null, and the cache is left as it was.
                            if (list == null) {
                                handler.sendMessage(msg);
                            } else {
                                for (int i = 0; i < list.size(); i++) {
                                    LeShareUser user = list.get(i);
                                    // A rank of 0 is replaced by one derived from position. On the
                                    // first page (next_rank null), index 0 gets 1 and index 2 gets
                                    // 3. With next_rank "20", index 0 gets 20 and index 2 gets 22.
                                    // next_rank must then be a decimal integer string, or parseInt
                                    // throws.
                                    if (user.rank == 0)
                                        user.rank = (next_rank == null) ? (i + 1) : (Integer.parseInt(next_rank) + i);
                                }
                                // The message goes out before the cache write, so the handler and
                                // the database code work on the same list objects.
                                handler.sendMessage(msg);
                                try {
                                    // Deletes all LeShareUser rows, not just those of this page,
                                    // so after page two is loaded the cache holds only page two.
                                    MyDBManager.db.delete(LeShareUser.class);
                                    MyDBManager.db.save(list);
                                } catch (DbException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            sendResultMessage(status.getString("err_msg"), handler, GET_LESHARE_LIST_FAIL);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Logs in with phone, password and push token. Before the request the session is rebuilt from
     * preferences, and a LOGIN_FAIL is scheduled 5000 ms ahead as a timeout that a response
     * cancels. On success the returned User becomes MyApplication.currentUser, its fields are
     * written to SharedPreferences and LOGIN_SUCCESSFUL is sent. A rejection sends LOGIN_ERROR
     * with err_msg. context must be a BaseActivity, since its preferences are used.
     */
    public static void login(final Context context, String tel, String pswd, String pushToken, final Handler handler) {
        JSONObject json = null;
        try {
            json = buildRequestObject(context, context.getString(R.string.url_user_login));
            json.put("tel", tel).put("passwd", pswd)
                    .put("push_token", pushToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Resets currentUser from stored preferences before the new login, so during the request
        // it holds the last saved session, or empty fields if none was saved.
        restoreLoginUser((BaseActivity) context);
        // The delayed LOGIN_FAIL carries no text. A response that comes after the 5000 ms no
        // longer finds it to remove, so the handler then gets LOGIN_FAIL first and the real result
        // afterwards.
        handler.sendEmptyMessageDelayed(LOGIN_FAIL, 5000);
        HttpUtils.postJson(context.getString(R.string.baseurl), json.toString(),
                new Callback() {
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // Removed before the body is read, so a reply that arrives in time cancels
                        // the timeout whatever its content.
                        handler.removeMessages(LOGIN_FAIL);
                        String res = response.body().string();
                        ResponseBean responseBean =
                                JSON.parseObject(res, ResponseBean.getTypeObj(User.class));
                        Message msg = Message.obtain();
                        // A missing body, status or bizobj is handled as a connection failure
                        // through onFailure.
                        if (responseBean == null || responseBean.status == null || responseBean.bizobj == null) {
                            onFailure(null, null);
                        } else if ("0".equals(responseBean.status.err_code)) {
                            // If the typed parse left bizobj as something other than a User, the
                            // bizobj object is read again with org.json and parsed straight into
                            // User, so the casts that follow can hold.
                            if (!(responseBean.bizobj instanceof User)) {
                                try {
                                    responseBean.bizobj = JSON.parseObject(new JSONObject(res).getJSONObject("bizobj").toString(), User.class);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            // currentUser is replaced before the preferences are written, so
                            // authenticated calls made right after LOGIN_SUCCESSFUL use the new
                            // token.
                            MyApplication.currentUser = responseBean;
                            SharedPreferences preferences = ((BaseActivity) context).preferences;
                            preferences.edit()
                                    .putString(context.getString(R.string.sp_save_sex), ((User) responseBean.bizobj).sex)
                                    .putString(context.getString(R.string.sp_save_nickname), ((User) responseBean.bizobj).nickname)
                                    .putString(context.getString(R.string.sp_save_token), ((User) responseBean.bizobj).token)
                                    .putString(context.getString(R.string.sp_save_tel), ((User) responseBean.bizobj).tel)
                                    .putString(context.getString(R.string.sp_save_score), ((User) responseBean.bizobj).score)
                                    .putString(context.getString(R.string.sp_save_userId), ((User) responseBean.bizobj).userid)
                                    .putString(context.getString(R.string.sp_save_badge), ((User) responseBean.bizobj).badge)
                                    .putString(context.getString(R.string.sp_save_photo), ((User) responseBean.bizobj).photo)
                                    .putString(context.getString(R.string.sp_save_intor), ((User) responseBean.bizobj).intro)
                                    .apply();
                            // The selected community is not part of the login reply. It is read
                            // back from the stored "current_communityid" key.
                            MyApplication.currentCommunityId = preferences.getString("current_communityid", "");
                            handler.sendEmptyMessage(LOGIN_SUCCESSFUL);
                        } else {
                            msg.what = LOGIN_ERROR;
                            msg.obj = responseBean.status.err_msg;
                            handler.sendMessage(msg);
                        }
                    }

                    @Override
                    public void onFailure(Call call, IOException e) {
                        // Also reached from onResponse when the reply is unusable. After
                        // LOGIN_FAIL is sent, the session is rebuilt from preferences, so
                        // currentUser again holds the last saved values.
                        sendResultMessage(context.getString(R.string.server_conn_failure), handler, LOGIN_FAIL);
                        restoreLoginUser((BaseActivity) context);
                    }
                }
        );
    }

    /**
     * On success obj is the raw bizobj JSONArray. A transport failure is reported as
     * GET_MY_COMMUNITY_FAIL.
     */
    public static void getMyCommunity(final Context context, final Handler handler) {
        JSONObject json = buildAuthedRequest(context, context.getString(R.string.url_get_my_community));
        HttpUtils.postJson(context.getString(R.string.baseurl), json.toString(), new Callback() {

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String res = response.body().string();
                try {
                    JSONObject object = new JSONObject(res);
                    JSONObject status = object.getJSONObject("status");
                    if (!checkLoginExpired(context, status)) {
                        if ("0".equals(status.getString("err_code"))) {
                            // bizobj must be a JSON array. Anything else throws JSONException,
                            // which is printed, and no message is sent.
                            sendResultMessage(object.getJSONArray("bizobj"), handler, GET_MY_COMMUNITY_SUCCESSFUL);
                        } else {
                            sendResultMessage(status.getString("err_msg"), handler, GET_MY_COMMUNITY_FAIL);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                sendResultMessage(context.getString(R.string.server_conn_failure),
                        handler, GET_MY_COMMUNITY_FAIL);
            }

        });
    }

    /**
     * Fetches a single post by album id and builds a PostsBean from it, including its photo and
     * photo_zip lists. The bean is sent as GET_POSTS_SUCCESSFUL and is not saved here. A transport
     * failure sends nothing.
     */
    public static void getPostsById(final Context context, String albumId, final Handler handler) {
        JSONObject json = buildAuthedRequest(context, "Album_GetById_Request");
        try {
            json.put("album_id", albumId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpUtils.postJson(context.getString(R.string.baseurl), json.toString(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result = response.body().string();
                try {
                    JSONObject json = new JSONObject(result);
                    JSONObject status = json.getJSONObject("status");
                    if (!checkLoginExpired(context, status)) {
                        if ("0".equals(status.getString("err_code"))) {
                            JSONObject bizObj = json.getJSONObject("bizobj");
                            PostsBean postsBean = new PostsBean();
                            postsBean.album_id = bizObj.getString("album_id");
                            postsBean.content = bizObj.getString("content");
                            postsBean.userid = bizObj.getString("userid");
                            postsBean.user_head = bizObj.getString("user_head");
                            postsBean.user_nickname = bizObj.getString("user_nickname");
                            postsBean.ctime = bizObj.getString("ctime");
                            postsBean.like_time = bizObj.getString("like_time");
                            postsBean.version_code = bizObj.getString("version_code");
                            // The server field communityid is stored in the bean's community
                            // field.
                            postsBean.community = bizObj.getString("communityid");
                            JSONArray photo_array = bizObj.getJSONArray("photo_list");
                            // saveReady is called only when the post has at least one photo.
                            if (photo_array != null && photo_array.length() > 0) {
                                for (int i = 0; i < photo_array.length(); i++) {
                                    JSONObject photo_json = photo_array.getJSONObject(i);
                                    postsBean.photo.add(photo_json.getString("photo"));
                                    postsBean.photo_zip.add(photo_json.getString("photo_zip"));
                                }
                                postsBean.saveReady();
                            }
                            Message msg = Message.obtain();
                            msg.obj = postsBean;
                            msg.what = GET_POSTS_SUCCESSFUL;
                            handler.sendMessage(msg);
                        } else {
                            // The failure obj here is the err_code value, not err_msg as in most
                            // other methods.
                            sendResultMessage(status.getString("err_code"),
                                    handler, GET_POSTS_FAIL);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Fetches another user's LeShare details: badge count, score, score rank, highest score,
     * badge-sent flag, text and picture list. nickname and enjoy_content pass through
     * getNonNullString, so a JSON null becomes "", while head and is_send_badge keep the text
     * "null". The numeric fields use getInt, which throws when a value is missing or not numeric,
     * and the callback then ends with no message.
     */
    public static void getLeshareUserDetails(final Context context, String communityid, String userId, final Handler handler) {
        JSONObject json = buildAuthedRequest(context, context.getString(R.string.url_get_user_leshare_dateils));
        try {
            json.put("target_userid", userId);
            json.put("communityid", communityid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpUtils.postJson(context.getString(R.string.baseurl), json.toString(), new Callback() {

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result = response.body().string();
                LogUtils.logForSource(this, result);
                try {
                    JSONObject json = new JSONObject(result);
                    JSONObject status = json.getJSONObject("status");
                    if (!checkLoginExpired(context, status)) {
                        if ("0".equals(status.getString("err_code"))) {
                            json = json.getJSONObject("bizobj");
                            LeShareUserDetails bean = new LeShareUserDetails();
                            bean.badges = json.getInt("badges");
                            bean.enjoy_content = getNonNullString(json, "enjoy_content");
                            bean.score_rank = json.getInt("score_rank");
                            bean.nickname = getNonNullString(json, "nickname");
                            bean.head = json.getString("head");
                            bean.score = json.getInt("score");
                            bean.is_send_badge = json.getString("is_send_badge");
                            bean.highest_score = json.getInt("highest_score");
                            JSONArray array = json.getJSONArray("enjoy_pic_list");
                            bean.enjoy_pic_list = new ArrayList<>();
                            for (int i = 0; i < array.length(); i++) {
                                // json is reused for each picture entry, so after the loop it no
                                // longer refers to bizobj.
                                json = array.getJSONObject(i);
                                LeShareUserDetails.EnjoyPicListBean enjoy = new LeShareUserDetails.EnjoyPicListBean();
                                enjoy.pic = json.getString("pic");
                                enjoy.pic_zip = json.getString("pic_zip");
                                bean.enjoy_pic_list.add(enjoy);
                            }
                            Message msg = Message.obtain();
                            msg.obj = bean;
                            msg.what = GET_LESHARE_USER_DETAILS_SUCCESSFUL;
                            handler.sendMessage(msg);
                        } else {
                            Message msg = Message.obtain();
                            msg.obj = status.getString("err_msg");
                            msg.what = GET_LESHARE_USER_DETAILS_FAIL;
                            handler.sendMessage(msg);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                Message msg = Message.obtain();
                msg.obj = context.getString(R.string.server_conn_failure);
                msg.what = GET_LESHARE_USER_DETAILS_FAIL;
                handler.sendMessage(msg);
            }
        });
    }

    /**
     * Asks the server for a shareable URL of a key with the given expiry. The success obj is a map
     * of key_name, key_url and key_time. keyName is not sent to the server and comes back only
     * through that map.
     */
    public static void shareToWechat(final Context context, String keyId, final String keyName, final String keyTime, final Handler handler) {
        JSONObject json = buildAuthedRequest(context, context.getString(R.string.url_share_to_wechat_api));
        try {
            json.put("key_id", keyId);
            json.put("expire_time", keyTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpUtils.postJson(context.getString(R.string.baseurl), json.toString(), new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                sendResultMessage(context.getString(R.string.server_conn_failure),
                        handler, SHARE_TO_WECHAT_FAIL);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result = response.body().string();
                try {
                    JSONObject object = new JSONObject(result);
                    JSONObject status = object.getJSONObject("status");
                    if (!checkLoginExpired(context, status)) {
                        if ("0".equals(status.getString("err_code"))) {
                            String key_share_url = object.getJSONObject("bizobj").getString("key_url");
                            Map<String, String> map = new ArrayMap<>();
                            map.put("key_name", keyName);
                            map.put("key_url", key_share_url);
                            map.put("key_time", keyTime);
                            sendResultMessage(map, handler, SHARE_TO_WECHAT_SUCCESSFUL);
                        } else {
                            sendResultMessage(status.getString("err_msg"), handler, SHARE_TO_WECHAT_FAIL);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Fetches the life service list, numbers each entry by its position in the reply, replaces the
     * cached LifeServiceBean table with it and sends the list. A reply that cannot be parsed or
     * has no status ends in GET_LIFE_SERVICE_FAIL with the connection-failure text.
     */
    public static void getLifeServices(final Context context, final Handler handler) {
        JSONObject json = buildAuthedRequest(context, "Life_Get_List_Request");
        HttpUtils.postJson(context.getString(R.string.baseurl), json.toString(), new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBean responseBean = JSON.parseObject(response.body().string(), ResponseBean.class);
                if (responseBean == null || responseBean.status == null) {
                    onFailure(null, null);
                    return;
                }
                if (checkLoginExpired(context, responseBean)) {
                    return;
                }
                // The list is parsed only for err_code "0". Otherwise it stays null, and the
                // failure branch reports err_msg.
                List<LifeServiceBean> lifeServicList = "0".equals(responseBean.status.err_code)
                        ? JSON.parseArray(responseBean.bizobj.toString(), LifeServiceBean.class) : null;
                if (lifeServicList != null) {
                    for (int i = 0; i < lifeServicList.size(); i++) {
                        LifeServiceBean lifeService = lifeServicList.get(i);
                        // position records the server's order: 0 for the first entry, 1 for the
                        // second, and so on.
                        lifeService.position = i;
                    }
                }
                if ("0".equals(responseBean.status.err_code)) {
                    // 更新服务缓存到sqlite
                    try {
                        // The old rows are deleted first, so services missing from the new reply
                        // are gone from the cache. A database error is printed, and the list is
                        // still sent.
                        MyDBManager.db.delete(LifeServiceBean.class);
                        MyDBManager.db.saveOrUpdate(lifeServicList);
                    } catch (DbException e) {
                        e.printStackTrace();
                    }
                    sendResultMessage(lifeServicList, handler, GET_LIFE_SERVICE_SUCCESSFUL);
                } else {
                    sendResultMessage(responseBean.status.err_msg, handler, GET_LIFE_SERVICE_FAIL);
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                sendResultMessage(context.getString(R.string.server_conn_failure),
                        handler, GET_LIFE_SERVICE_FAIL);
            }
        });
    }

    /**
     * Fetches the current user's own LeShare entry. It adds is_top "0" and the user id to the JSON
     * before LeShareUser.getLeUser builds the bean, then sets rank from the reply. The bean is
     * sent first and then becomes the only stored LeShareUser row, replacing whatever
     * getLeshareList cached. A null bean gives GET_LESHARE_SELF_INFO_FAIL with a fixed text.
     */
    public static void getLeshareSelfInfo(final Context context, String communityid, final Handler handler) {
        JSONObject json = buildAuthedRequest(context, "Enjoy_Get_My_Request");
        try {
            json.put("communityid", communityid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpUtils.postJson(context.getString(R.string.baseurl), json.toString(), new Callback() {

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result = response.body().string();
                try {
                    JSONObject json = new JSONObject(result);
                    JSONObject status = json.getJSONObject("status");
                    if (checkLoginExpired(context, status)) {
                        return;
                    }
                    LogUtils.logForSource(this, "err_oce:" + status.getString("err_code"));
                    if ("0".equals(status.getString("err_code"))) {
                        JSONObject object = json.getJSONObject("bizobj");
                        object.put("is_top", "0");
                        object.put("userid", MyApplication.currentUser.bizobj.userid);
                        LeShareUser leUser = LeShareUser.getLeUser(object);
                        LogUtils.logForSource(this, "leUser==null?----------------->" + (leUser == null));
                        if (leUser != null) {
                            // rank is read with getInt, which throws when the reply has no numeric
                            // rank, and then no message is sent.
                            leUser.rank = object.getInt("rank");
                            leUser.userid = MyApplication.currentUser.bizobj.userid;
                            sendResultMessage(leUser, handler, GET_LESHARE_SELF_INFO_SUCCESSFUL);
                            try {
                                MyDBManager.db.delete(LeShareUser.class);
                                MyDBManager.db.saveOrUpdate(leUser);
                            } catch (DbException e) {
                                e.printStackTrace();
                            }
                        } else {
                            sendResultMessage("用户信息为空", handler, GET_LESHARE_SELF_INFO_FAIL);
                        }
                    } else {
                        sendResultMessage(status.getString("err_msg"), handler, GET_LESHARE_SELF_INFO_FAIL);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                sendResultMessage(context.getString(R.string.server_conn_failure),
                        handler, GET_LESHARE_SELF_INFO_FAIL);
            }

        });
    }

    /**
     * Fetches a short profile of another user and sends it as a map of birthday, sex, head,
     * nickname, build_id and build_name, all but head through getNonNullString. A rejection sends
     * GET_LESHARE_USER_SIMPLE_FAIL, but a transport failure sends GET_LESHARE_USER_DETAILS_FAIL,
     * so the handler has to watch for both.
     */
    public static void getLeshareUserSimple(final Context context, String communityid, String targetUserId, final Handler handler) {
        JSONObject json = buildAuthedRequest(context, context.getString(R.string.url_get_leshare_user_simple));
        try {
            json.put("communityid", communityid);
            json.put("target_userid", targetUserId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpUtils.postJson(context.getString(R.string.baseurl), json.toString(), new Callback() {

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result = response.body().string();
                LogUtils.logForSource(this, result);
                try {
                    JSONObject json = new JSONObject(result);
                    JSONObject status = json.getJSONObject("status");
                    if (!checkLoginExpired(context, status)) {
                        if ("0".equals(status.getString("err_code"))) {
                            json = json.getJSONObject("bizobj");
                            Map<String, String> map = new ArrayMap<>();
                            map.put("birthday", getNonNullString(json, "birthday"));
                            map.put("sex", getNonNullString(json, "sex"));
                            map.put("head", json.getString("head"));
                            map.put("nickname", getNonNullString(json, "nickname"));
                            map.put("build_id", getNonNullString(json, "build_id"));
                            map.put("build_name", getNonNullString(json, "build_name"));
                            Message msg = Message.obtain();
                            msg.obj = map;
                            msg.what = GET_LESHARE_USER_SIMPLE_SUCCESSFUL;
                            handler.sendMessage(msg);
                        } else {
                            Message msg = Message.obtain();
                            msg.obj = status.getString("err_msg");
                            msg.what = GET_LESHARE_USER_SIMPLE_FAIL;
                            handler.sendMessage(msg);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                Message msg = Message.obtain();
                msg.obj = context.getString(R.string.server_conn_failure);
                msg.what = GET_LESHARE_USER_DETAILS_FAIL;
                handler.sendMessage(msg);
            }
        });
    }

    /**
     * Fetches a web token and sends the bizobj webToken string as obj. A rejection and a transport
     * failure both use GET_WEBTOKEN_FAIL.
     */
    public static void getWebToken(final Context context, final Handler handler) {
        JSONObject json = buildAuthedRequest(context, context.getString(R.string.url_get_webtoken));
        HttpUtils.postJson(context.getString(R.string.baseurl), json.toString(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                sendResultMessage(context.getString(R.string.server_conn_failure), handler, GET_WEBTOKEN_FAIL);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result = response.body().string();
                try {
                    JSONObject json = new JSONObject(result);
                    JSONObject status = json.getJSONObject("status");
                    if (checkLoginExpired(context, status))
                        return;
                    Message msg = Message.obtain();
                    if ("0".equals(status.getString("err_code"))) {
                        msg.what = GET_WEBTOKEN_SUCCESSFUL;
                        msg.obj = json.getJSONObject("bizobj").getString("webToken");
                        handler.sendMessage(msg);
                    } else {
                        msg.what = GET_WEBTOKEN_FAIL;
                        msg.obj = status.getString("err_msg");
                        handler.sendMessage(msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Fetches the current user's released LeShare content. The success obj is a map with
     * enjoy_content and enjoy_pic_list. The second is a list with one map of id, pic_zip and pic
     * per picture.
     */
    public static void getLeshareReleased(final Context context, String communityid, final Handler handler) {
        JSONObject json = buildAuthedRequest(context, context.getString(R.string.url_get_leshare_released));
        try {
            json.put("communityid", communityid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpUtils.postJson(context.getString(R.string.baseurl), json.toString(), new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                sendResultMessage(context.getString(R.string.server_conn_failure),
                        handler, GET_LESHARE_RELEASED_FAIL);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result = response.body().string();
                try {
                    JSONObject json = new JSONObject(result);
                    JSONObject status = json.getJSONObject("status");
                    if (!checkLoginExpired(context, status)) {
                        if ("0".equals(status.getString("err_code"))) {
                            json = json.getJSONObject("bizobj");
                            Map<String, Object> map = new ArrayMap<>();
                            if (json != null) {
                                map.put("enjoy_content", getNonNullString(json, "enjoy_content"));
                                JSONArray enjoy_pic_list = json.getJSONArray("enjoy_pic_list");
                                List<Map<String, String>> list = new ArrayList<>();
                                for (int i = 0; i < enjoy_pic_list.length(); i++) {
                                    json = enjoy_pic_list.getJSONObject(i);
                                    Map<String, String> map_pic = new ArrayMap<>();
                                    map_pic.put("id", json.getString("id"));
                                    map_pic.put("pic_zip", json.getString("pic_zip"));
                                    map_pic.put("pic", json.getString("pic"));
                                    list.add(map_pic);
                                }
                                map.put("enjoy_pic_list", list);
                            }
                            sendResultMessage(map, handler, GET_LESHARE_RELEASED_SUCCESSFUL);
                        } else {
                            sendResultMessage(status.getString("err_msg"), handler, GET_LESHARE_RELEASED_FAIL);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sends a badge to target_userId in the given community. Success carries no data, and failure
     * carries err_msg or the connection-failure text as SEND_BADGE_FAIL.
     */
    public static void giftBadge(final Context context, String communityId, String target_userId, final Handler handler) {
        JSONObject json = buildAuthedRequest(context, context.getString(R.string.url_gift_badge));
        try {
            json.put("communityid", communityId);
            json.put("target_userid", target_userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LogUtils.logMessage(json.toString());
        HttpUtils.postJson(context.getString(R.string.baseurl), json.toString(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Message msg = Message.obtain();
                msg.obj = context.getString(R.string.server_conn_failure);
                msg.what = SEND_BADGE_FAIL;
                handler.sendMessage(msg);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result = response.body().string();
                try {
                    JSONObject status = new JSONObject(result).getJSONObject("status");
                    if (checkLoginExpired(context, status)) {
                        return;
                    }
                    if ("0".equals(status.getString("err_code"))) {
                        handler.sendEmptyMessage(SEND_BADGE_SUCCESSFUL);
                    } else {
                        Message msg = Message.obtain();
                        msg.obj = status.getString("err_msg");
                        msg.what = SEND_BADGE_FAIL;
                        handler.sendMessage(msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Asks the server for update information and passes the bizobj JSONObject unparsed as the
     * success obj.
     */
    public static void checkUpdate(final Context context, final Handler handler) {
        JSONObject json = buildAuthedRequest(context, context.getString(R.string.url_check_update));
        try {
            // This versionCode is a fixed string and does not follow R.string.app_verson, which
            // the base request sends separately as app_version.
            json.put("versionCode", "20170301");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpUtils.postJson(context.getString(R.string.baseurl), json.toString(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                sendResultMessage(context.getString(R.string.server_conn_failure),
                        handler, CHECK_UPDATE_FAIL);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result = response.body().string();
                try {
                    JSONObject object = new JSONObject(result);
                    JSONObject status = object.getJSONObject("status");
                    // Any exception, not only a JSON error, is printed by the catch and ends with
                    // no message.
                    if (!checkLoginExpired(context, status)) {
                        if ("0".equals(status.getString("err_code"))) {
                            sendResultMessage(object.getJSONObject("bizobj"), handler, CHECK_UPDATE_SUCCESSFUL);
                        } else {
                            sendResultMessage(status.getString("err_msg"), handler, CHECK_UPDATE_FAIL);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Fetches the community's top posts, each with content, type and jump_id. It replaces the
     * whole TopPosts table with them and sends the list.
     */
    public static void getCommunityTopPosts(final Context context, String communityid, final Handler handler) {
        JSONObject json = buildAuthedRequest(context, context.getString(R.string.url_get_community_top_posts));
        try {
            json.put("communityid", communityid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpUtils.postJson(context.getString(R.string.baseurl), json.toString(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                sendResultMessage(context.getString(R.string.server_conn_failure),
                        handler, GET_COMMUNITY_TOP_POSTS_FAIL);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result = response.body().string();
                LogUtils.logMessage(result);
                try {
                    JSONObject json = new JSONObject(result);
                    JSONObject status = json.getJSONObject("status");
                    if (!checkLoginExpired(context, status)) {
                        if ("0".equals(status.getString("err_code"))) {
                            JSONArray array = json.getJSONArray("bizobj");
                            List<TopPosts> list = new ArrayList<>();
                            for (int i = 0; i < array.length(); i++) {
                                json = array.getJSONObject(i);
                                TopPosts topPost = new TopPosts();
                                topPost.content = json.getString("content");
                                topPost.type = json.getString("type");
                                topPost.jump_id = json.getString("jump_id");
                                list.add(topPost);
                            }
                            // The delete has its own catch, so a failure there still lets the new
                            // list be saved and sent.
                            try {
                                MyDBManager.db.delete(TopPosts.class);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            MyDBManager.db.saveOrUpdate(list);
                            sendResultMessage(list, handler, GET_COMMUNITY_TOP_POSTS_SUCCESSFUL);
                        } else {
                            sendResultMessage(status.getString("err_msg"), handler, GET_COMMUNITY_TOP_POSTS_FAIL);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sends a text chat message to receiverId. Success puts the server msg_id into the message
     * Bundle under "msg_id", with no obj. A rejection sends SEND_TALK_FAIL with err_msg, and a
     * transport failure sends GET_LESHARE_USER_DETAILS_FAIL with the connection-failure text.
     */
    public static void sendLeshareTextMsg(final Context context, String content, String receiverId, final Handler handler) {
        JSONObject json = buildAuthedRequest(context, context.getString(R.string.url_send_leshare_msg));
        try {
            json.put("content", content)
                    .put("receiver_userid", receiverId)
                    .put("content_type", TYPE_TEXT);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LogUtils.logMessage(json.toString());
        HttpUtils.postJson(context.getString(R.string.baseurl), json.toString(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Message msg = Message.obtain();
                msg.obj = context.getString(R.string.server_conn_failure);
                msg.what = GET_LESHARE_USER_DETAILS_FAIL;
                handler.sendMessage(msg);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result = response.body().string();
                LogUtils.logForSource(this, result);
                try {
                    JSONObject json = new JSONObject(result);
                    JSONObject status = json.getJSONObject("status");
                    if (checkLoginExpired(context, status)) {
                        return;
                    }
                    if ("0".equals(status.getString("err_code"))) {
                        json = json.getJSONObject("bizobj");
                        String msg_id = json.getString("msg_id");
                        Message msg = Message.obtain();
                        msg.what = SEND_TALK_TEXT_SUCCESSFUL;
                        Bundle bundle = new Bundle();
                        bundle.putString("msg_id", msg_id);
                        msg.setData(bundle);
                        handler.sendMessage(msg);
                    } else {
                        Message msg = Message.obtain();
                        msg.obj = status.getString("err_msg");
                        msg.what = SEND_TALK_FAIL;
                        handler.sendMessage(msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Fetches the community's surprise items, with no expiry check. On success it always sends a
     * non-empty list: when the reply has no items, one bean holding only the community id is sent.
     * Any exception, including a body read error or a missing field, sends GET_SURPRISED_FAIL with
     * the connection-failure text. A transport failure sends the same code with obj null.
     */
    public static void getSurprised(final Context context, final String communityid, final Handler handler) {
        JSONObject json = buildAuthedRequest(context, context.getString(R.string.url_get_surprised));
        try {
            json.put("communityid", communityid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpUtils.postJson(context.getString(R.string.baseurl), json.toString(), new
                Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        handler.sendEmptyMessage(GET_SURPRISED_FAIL);
                    }

                    @Override
                    public void onResponse(Call call, Response response) {
                        try {
                            JSONObject object = new JSONObject(response.body().string());
                            JSONObject status = object.getJSONObject("status");
                            if ("0".equals(status.getString("err_code"))) {
                                JSONArray array = object.getJSONArray("bizobj");
                                List<SurprisedBean> list = new ArrayList<>();
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject json = array.getJSONObject(i);
                                    SurprisedBean bean = new SurprisedBean();
                                    // index is set to 0 for every bean, the server field img_url
                                    // is stored as img_url_v2, and each bean is tagged with the
                                    // requested community.
                                    bean.index = 0;
                                    bean.visiable = getNonNullString(json, "visiable");
                                    bean.curl = getNonNullString(json, "curl");
                                    bean.rcontent = getNonNullString(json, "rcontent");
                                    bean.rname = getNonNullString(json, "rname");
                                    bean.rtype = getNonNullString(json, "rtype");
                                    bean.img_url_v2 = getNonNullString(json, "img_url");
                                    bean.community = communityid;
                                    list.add(bean);
                                }
                                if (list.size() <= 0) {
                                    SurprisedBean bean = new SurprisedBean();
                                    bean.community = communityid;
                                    list.add(bean);
                                }
                                sendResultMessage(list, handler, GET_SURPRISED_SUCCESSFUL);
                            } else {
                                sendResultMessage(getNonNullString(status, "err_msg"), handler, GET_SURPRISED_FAIL);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            sendResultMessage(context.getString(R.string.server_conn_failure),
                                    handler, GET_SURPRISED_FAIL);
                        }
                    }
                });
    }

    /**
     * Loads the chat with targetUserid, paging after maxMessageId. Only the newest page
     * (maxMessageId null) is saved to the database, and older pages are only sent. arg1 is 0 for
     * that first page and 1 otherwise. A non-zero err_code sends no message.
     */
    public static void getPersonTalkList(final Context context, final String maxMessageId, String targetUserid, final Handler handler) {
        JSONObject json = buildAuthedRequest(context, context.getString(R.string.url_person_talk_list));
        try {
            json.put("target_userid", targetUserid);
            json.put("next_msg_id", maxMessageId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpUtils.postJson(context.getString(R.string.baseurl), json.toString(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Message msg = Message.obtain();
                msg.obj = context.getString(R.string.server_conn_failure);
                msg.what = GET_LESHARE_TALK_LIST_FAIL;
                handler.sendMessage(msg);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result = response.body().string();
                try {
                    JSONObject json = new JSONObject(result);
                    JSONObject status = json.getJSONObject("status");
                    if (checkLoginExpired(context, status)) {
                        return;
                    }
                    if ("0".equals(status.getString("err_code"))) {
                        JSONArray array = json.getJSONArray("bizobj");
                        List<LeShareMessage> list = new ArrayList<>();
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject item = array.getJSONObject(i);
                            LeShareMessage msg = new LeShareMessage();
                            msg.sender_userid = item.getString("sender_userid");
                            // Head fields come from the sender_head_zip and receiver_head_zip
                            // fields, and the picture fields from p_zip and p.
                            msg.sender_head = item.getString("sender_head_zip");
                            msg.sender_nickname = item.getString("sender_nickname");
                            msg.content = item.getString("content");
                            msg.receiver_userid = item.getString("receiver_userid");
                            msg.receiver_nickname = item.getString("receiver_nickname");
                            msg.receiver_head = item.getString("receiver_head_zip");
                            // type is fixed to "1" for every row from this list, whatever the
                            // reply holds.
                            msg.type = "1";
                            msg.content_type = item.getString("content_type");
                            // status arrives as a string and must hold a decimal integer to become
                            // state.
                            msg.state = Integer.parseInt(item.getString("status"));
                            msg.id = item.getString("msg_id");
                            msg.publish_time = item.getLong("publish_time");
                            msg.p_zip = item.getString("p_zip");
                            msg.image = item.getString("p");
                            list.add(msg);
                        }
                        if (maxMessageId == null) {
                            MyDBManager.db.saveOrUpdate(list);
                        }
                        Message msg = Message.obtain();
                        msg.what = GET_LESHARE_TALK_LIST_SUCCESSFUL;
                        msg.obj = list;
                        msg.arg1 = maxMessageId == null ? 0 : 1;
                        handler.sendMessage(msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Checks a web key with the server. Any outcome other than err_code "0" sends
     * CHECK_WEB_AUTH_FAIL, including a transport failure and a reply that cannot be read. Neither
     * code carries data, and no expiry check is made.
     */
    public static void checkWebKey(Context context, String webKey, final Handler handler) {
        JSONObject json = buildAuthedRequest(context, context.getString(R.string.url_check_web_key));
        try {
            json.put("web_key", webKey);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpUtils.postJson(context.getString(R.string.baseurl), json.toString(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handler.sendEmptyMessage(CHECK_WEB_AUTH_FAIL);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result = response.body().string();
                try {
                    JSONObject status = new JSONObject(result).getJSONObject("status");
                    if ("0".equals(status.getString("err_code"))) {
                        handler.sendEmptyMessage(CHECK_WEB_AUTH_SUCCESSFUL);
                    } else {
                        handler.sendEmptyMessage(CHECK_WEB_AUTH_FAIL);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(CHECK_WEB_AUTH_FAIL);
                }
            }
        });
    }

    /**
     * Fetches the banners for one position in a community and replaces only the cached ADbean rows
     * of that position. It then sends an empty GET_BANNER_SUCCESSFUL, so the caller reads the
     * banners from the database. A transport failure sends nothing.
     */
    public static void getBanners(final Context context, final String communityid, final String position, final Handler handler) {
        JSONObject json = buildAuthedRequest(context, context.getString(R.string.url_get_banner));
        try {
            json.put("communityid", communityid);
            json.put("position", position);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpUtils.postJson(context.getString(R.string.baseurl), json.toString(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String result = response.body().string();
                try {
                    JSONObject json = new JSONObject(result);
                    JSONObject status = json.getJSONObject("status");
                    if (!checkLoginExpired(context, status)) {
                        if ("0".equals(status.getString("err_code"))) {
                            JSONArray array = json.getJSONArray("bizobj");
                            List<ADbean> list = new ArrayList<>();
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject item = array.getJSONObject(i);
                                ADbean bean = new ADbean();
                                // resource_id from the reply goes into the bean's resoure_id
                                // field. Only url passes through getNonNullString, so a JSON null
                                // url is stored as "".
                                bean.image_url = item.getString("img_url");
                                bean.resoure_id = item.getString("resource_id");
                                bean.strategy_id = item.getString("strategy_id");
                                bean.type = item.getString("type");
                                bean.url = getNonNullString(item, "url");
                                bean.position = position;
                                list.add(bean);
                            }
                            // Deletes by position, so banners cached for other positions survive.
                            // The delete comes before the save, so banners missing from this reply
                            // do not stay in the cache.
                            MyDBManager.db.delete(ADbean.class, WhereBuilder.b("position", "=", position));
                            MyDBManager.db.saveOrUpdate(list);
                            handler.sendEmptyMessage(GET_BANNER_SUCCESSFUL);
                        } else {
                            sendResultMessage(status.getString("err_msg"), handler, GET_BANNER_FAIL);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
