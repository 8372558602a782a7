// Part of the stand-in for the app's backend: the life-service list and the counts of
// unread messages (neighbour messages and LeShare messages) behind the tabs' hints.
package com.tortano.handheldneighbor.stub;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

class LifeApis {
    private final BackendServer server;

    LifeApis(BackendServer server) {
        this.server = server;
        server.apis.put("Life_Get_List_Request", this::lifeServices);
        server.apis.put("Msg_Get4Tip_Request", this::tips);
    }

    private Object lifeServices(JSONObject request) {
        server.auth(request);
        return server.db.getJSONArray("life_services");
    }

    private Object tips(JSONObject request) {
        String userid = server.auth(request).getString("userid");
        JSONObject answer = new JSONObject();
        answer.put("leshare", unread("leshare_messages", "receiver_userid", userid));
        answer.put("neighbor", unread("neighbor_messages", "to_userid", userid));
        return answer;
    }

    private int unread(String table, String field, String userid) {
        int count = 0;
        for (Object row : server.db.getJSONArray(table)) {
            JSONObject message = (JSONObject) row;
            if (userid.equals(message.getString(field)) && !message.getBooleanValue("read")) {
                count++;
            }
        }
        return count;
    }
}
