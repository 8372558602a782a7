/*
 * Ranking entry for one user, parsed from JSON and stored in le_share_user_list, keyed by userid.
 * getLeUserList walks an array and calls getLeUser for each element. community is not read from
 * the JSON but copied from MyApplication.currentCommunityId at parse time.
 */
package com.tortano.handheldneighbor.bean;

import com.tortano.handheldneighbor.MyApplication;
import com.tortano.handheldneighbor.http.HttpApi;
import com.tortano.handheldneighbor.utils.LogUtils;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

@Table(name = "le_share_user_list")
public class LeShareUser implements Serializable {

    @Column(name = "userid", isId = true)
    public String userid;
    @Column(name = "community")
    public String community;
    @Column(name = "head")
    public String head;
    @Column(name = "nickname")
    public String nickname;
    @Column(name = "is_top")
    public String is_top;
    @Column(name = "badges")
    public String badges;
    @Column(name = "score")
    public String score;
    @Column(name = "rank")
    public int rank;

    public LeShareUser() {
    }

    /**
     * Fills fields in order; getString and getInt throw when a key is missing, which stops filling
     * but still returns the user. E.g. without "rank", rank stays 0; without "head", only badges
     * is set.
     */
    public static LeShareUser getLeUser(JSONObject jsonObject) {
        LeShareUser user = new LeShareUser();
        try {
            LogUtils.logForSource(user, "json---------------" + jsonObject);

            user.badges = HttpApi.getNonNullString(jsonObject, "badges");
            user.head = jsonObject.getString("head");

            user.nickname = HttpApi.getNonNullString(jsonObject, "nickname");
            user.score = HttpApi.getNonNullString(jsonObject, "score");
            user.community = MyApplication.currentCommunityId;
            user.is_top = jsonObject.getString("is_top");
            user.userid = jsonObject.getString("userid");
            LogUtils.logForSource(user, "userid-----------------" + user.userid);
            user.rank = jsonObject.getInt("rank");
        } catch (JSONException e) {
            LogUtils.logForSource(user, jsonObject.toString());
            e.printStackTrace();
        }
        return user;
    }

    /**
     * @param array 接口获取到的用户列表集合
     */
    public static ArrayList<LeShareUser> getLeUserList(JSONArray array) {
        // A null or empty array returns null rather than an empty list, so callers must check for
        // null.
        if (array == null || !(array.length() > 0))
            return null;
        LogUtils.logForSource("Tarlow", array.toString());
        ArrayList<LeShareUser> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            // An element that is not a JSON object is logged and skipped, so the list can be
            // shorter than the array.
            try {
                JSONObject object = array.getJSONObject(i);

                LeShareUser user = getLeUser(object);
                list.add(user);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }
}
