/*
 * Neighbor notification stored in neighbor_message, keyed by msg_id. getMessage parses every field
 * from a JSON array as a string and tags each item with the logged-in user's id. That id is stored
 * in the self_user_id column.
 */
package com.tortano.handheldneighbor.bean;

import com.tortano.handheldneighbor.MyApplication;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

@Table(name = "neighbor_message")
public class NeighborMessageBean implements Serializable {
    // 消息id
    @Column(name = "msg_id", isId = true)
    public String msg_id;
    @Column(name = "status")
    public String status;
    @Column(name = "msg_type")
    public String msg_type;
    @Column(name = "ctime")
    public String ctime;
    // 用户id
    @Column(name = "userid")
    public String userid;
    @Column(name = "user_nickname")
    public String user_nickname;
    @Column(name = "user_head")
    public String user_head;
    // 相册id
    @Column(name = "album_id")
    public String album_id;
    @Column(name = "self_user_id")
    public String selfUserId;

    /**
     * Null or empty input returns null. Every key is required; the first JSONException ends the
     * loop and keeps only the items parsed before it, e.g. three items with the second missing
     * album_id yields a list holding just the first.
     */
    public static ArrayList<NeighborMessageBean> getMessage(JSONArray jsonArray) {

        ArrayList<NeighborMessageBean> messageBeen = null;

        if (jsonArray != null && jsonArray.length() > 0) {
            messageBeen = new ArrayList<>();
            try {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject item = jsonArray.getJSONObject(i);

                    NeighborMessageBean message = new NeighborMessageBean();
                    message.msg_id = item.getString("msg_id");
                    message.status = item.getString("status");
                    message.msg_type = item.getString("msg_type");
                    message.ctime = item.getString("ctime");
                    message.userid = item.getString("userid");
                    message.user_nickname = item.getString("user_nickname");
                    message.user_head = item.getString("user_head");
                    // Takes the id of the user logged in at parse time; MyApplication.currentUser
                    // must be set before this is called.
                    message.selfUserId = MyApplication.currentUser.bizobj.userid;
                    message.album_id = item.getString("album_id");

                    messageBeen.add(message);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        return messageBeen;
    }
}
