// Part of the backend stand-in: the LeShare operations. "leshare_members" holds one row per user and
// community (building, pinned flag, LeShare text and pictures, who gave a badge); score and badges
// are the user's own. "leshare_messages" holds the chat; one id serves as msg_id and as unread id.
package com.tortano.handheldneighbor.stub;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LeShareApis {
    private final BackendServer server;
    private int nextId;

    /** Rows per page of the ranking and of a chat; tests may set them smaller. */
    public static int rankPage = 10;
    public static int talkPage = 10;

    LeShareApis(BackendServer server) {
        this.server = server;
        for (Object row : server.db.getJSONArray("leshare_messages")) {
            nextId = Math.max(nextId, ((JSONObject) row).getIntValue("id"));
        }
        server.apis.put("Enjoy_Get_My_Request", this::myInfo);
        server.apis.put("Enjoy_Get_List_Request", this::ranking);
        server.apis.put("url_get_user_leshare_dateils", this::details);
        server.apis.put("url_get_leshare_user_simple", this::simple);
        server.apis.put("Enjoy_User_Info_Update_Request", this::updateInfo);
        server.apis.put("url_get_leshare_released", this::released);
        server.apis.put("url_release_leshare", this::release);
        server.apis.put("url_gift_badge", this::giftBadge);
        server.apis.put("url_get_leshare_unread_message", this::unread);
        server.apis.put("url_person_talk_list", this::talkList);
        server.apis.put("url_send_leshare_msg", this::send);
    }

    private JSONObject member(String userid, String communityid) {
        for (Object row : server.db.getJSONArray("leshare_members")) {
            JSONObject member = (JSONObject) row;
            if (member.getString("userid").equals(userid) && member.getString("communityid").equals(communityid)) {
                return member;
            }
        }
        throw new BackendServer.ApiError("1", "Not a member of this community");
    }

    /** The community's users by score, highest first. */
    private List<JSONObject> byScore(String communityid) {
        List<JSONObject> users = new ArrayList<>();
        for (Object row : server.db.getJSONArray("leshare_members")) {
            if (((JSONObject) row).getString("communityid").equals(communityid)) {
                users.add(server.find("users", "userid", ((JSONObject) row).getString("userid")));
            }
        }
        users.sort((a, b) -> b.getIntValue("score") - a.getIntValue("score"));
        return users;
    }

    private JSONObject rankRow(JSONObject user, String communityid, List<JSONObject> ranked) {
        JSONObject row = new JSONObject();
        row.put("userid", user.getString("userid"));
        row.put("nickname", user.getString("nickname"));
        row.put("head", user.getString("photo"));
        row.put("score", user.getIntValue("score"));
        row.put("badges", user.getIntValue("badge"));
        row.put("rank", ranked.indexOf(user) + 1);
        row.put("is_top", member(user.getString("userid"), communityid).getString("is_top"));
        return row;
    }

    private Object myInfo(JSONObject request) {
        JSONObject user = server.auth(request);
        String communityid = request.getString("communityid");
        member(user.getString("userid"), communityid);
        return rankRow(user, communityid, byScore(communityid));
    }

    private Object ranking(JSONObject request) {
        server.auth(request);
        String communityid = request.getString("communityid");
        List<JSONObject> ranked = byScore(communityid);
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject user : ranked) {
            rows.add(rankRow(user, communityid, ranked));
        }
        rows.sort((a, b) -> b.getString("is_top").compareTo(a.getString("is_top")));
        int from = request.getString("next_rank") == null ? 0 : request.getIntValue("next_rank");
        return new JSONArray(new ArrayList<>(rows.subList(Math.min(from, rows.size()), Math.min(from + rankPage, rows.size()))));
    }

    private Object details(JSONObject request) {
        JSONObject me = server.auth(request);
        String communityid = request.getString("communityid");
        JSONObject user = server.find("users", "userid", request.getString("target_userid"));
        JSONObject member = member(request.getString("target_userid"), communityid);
        List<JSONObject> ranked = byScore(communityid);
        JSONObject answer = rankRow(user, communityid, ranked);
        answer.put("score_rank", answer.get("rank"));
        answer.put("highest_score", ranked.get(0).getIntValue("score"));
        answer.put("enjoy_content", member.getString("enjoy_content"));
        answer.put("enjoy_pic_list", member.getJSONArray("pics"));
        answer.put("is_send_badge", member.getJSONArray("badge_givers").contains(me.getString("userid")) ? "1" : "0");
        return answer;
    }

    private Object simple(JSONObject request) {
        server.auth(request);
        JSONObject user = server.find("users", "userid", request.getString("target_userid"));
        JSONObject member = member(request.getString("target_userid"), request.getString("communityid"));
        JSONObject answer = new JSONObject();
        answer.put("nickname", user.getString("nickname"));
        answer.put("head", user.getString("photo"));
        answer.put("sex", user.getString("sex"));
        answer.put("birthday", user.getString("birthday") == null ? "" : user.getString("birthday"));
        answer.put("build_id", member.getString("build_id"));
        answer.put("build_name", server.find("buildings", "id", member.getString("build_id")).getString("name"));
        return answer;
    }

    /** The URLs of the files that the request's multipart part of this name brought. */
    private List<String> files(JSONObject request, String name) {
        List<String> urls = new ArrayList<>();
        for (Object file : request.getJSONArray(name) == null ? new JSONArray() : request.getJSONArray(name)) {
            urls.add(server.fileUrl((String) file));
        }
        return urls;
    }

    private Object updateInfo(JSONObject request) {
        JSONObject user = server.auth(request);
        // Empty or absent fields stay as they are: the app sends only what was changed.
        for (String field : new String[]{"nickname", "sex"}) {
            if (request.getString(field) != null && !request.getString(field).isEmpty()) {
                user.put(field, request.getString(field));
            }
        }
        String birthday = request.getString("birthday");
        if (birthday != null && !birthday.isEmpty()) {
            user.put("birthday", String.valueOf(LocalDate.parse(birthday, DateTimeFormatter.BASIC_ISO_DATE)
                    .atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()));
        }
        if ("1".equals(request.getString("is_change_head"))) {
            if (files(request, "head_img").isEmpty()) {
                throw new BackendServer.ApiError("1", "No picture received");
            }
            user.put("photo", files(request, "head_img").get(0));
        }
        return new JSONObject();
    }

    private Object released(JSONObject request) {
        JSONObject me = server.auth(request);
        JSONObject member = member(me.getString("userid"), request.getString("communityid"));
        JSONObject answer = new JSONObject();
        answer.put("enjoy_content", member.getString("enjoy_content"));
        answer.put("enjoy_pic_list", member.getJSONArray("pics"));
        return answer;
    }

    private Object release(JSONObject request) {
        JSONObject me = server.auth(request);
        JSONObject member = member(me.getString("userid"), request.getString("communityid"));
        List<String> kept = Arrays.asList(String.valueOf(request.getString("pic_id")).split(","));
        JSONArray pics = new JSONArray();
        for (Object pic : member.getJSONArray("pics")) {
            if (kept.contains(((JSONObject) pic).getString("id"))) {
                pics.add(pic);
            }
        }
        for (String url : files(request, "enjoy_img")) {
            JSONObject pic = new JSONObject();
            pic.put("id", String.valueOf(++nextId));
            pic.put("pic", url);
            pic.put("pic_zip", pic.getString("pic"));
            pics.add(pic);
        }
        member.put("enjoy_content", request.getString("content"));
        member.put("pics", pics);
        return new JSONObject();
    }

    private Object giftBadge(JSONObject request) {
        JSONObject me = server.auth(request);
        JSONObject member = member(request.getString("target_userid"), request.getString("communityid"));
        JSONArray givers = member.getJSONArray("badge_givers");
        if (givers.contains(me.getString("userid"))) {
            throw new BackendServer.ApiError("1", "You have already given this neighbour a badge");
        }
        givers.add(me.getString("userid"));
        JSONObject user = server.find("users", "userid", member.getString("userid"));
        user.put("badge", String.valueOf(user.getIntValue("badge") + 1));
        return new JSONObject();
    }

    /** A message as the talk list gives it. */
    private JSONObject talkRow(JSONObject message) {
        JSONObject sender = server.find("users", "userid", message.getString("sender_userid"));
        JSONObject receiver = server.find("users", "userid", message.getString("receiver_userid"));
        JSONObject row = new JSONObject();
        row.put("msg_id", message.getString("id"));
        row.put("sender_userid", sender.getString("userid"));
        row.put("sender_nickname", sender.getString("nickname"));
        row.put("sender_head_zip", sender.getString("photo"));
        row.put("receiver_userid", receiver.getString("userid"));
        row.put("receiver_nickname", receiver.getString("nickname"));
        row.put("receiver_head_zip", receiver.getString("photo"));
        row.put("content", message.getString("content"));
        row.put("content_type", message.getString("content_type"));
        row.put("p", message.getString("pic"));
        row.put("p_zip", message.getString("pic"));
        row.put("publish_time", message.getLongValue("publish_time"));
        row.put("status", message.getBooleanValue("read") ? 1 : 0);
        return row;
    }

    private Object unread(JSONObject request) {
        JSONObject me = server.auth(request);
        JSONArray list = new JSONArray();
        for (Object row : server.db.getJSONArray("leshare_messages")) {
            JSONObject message = (JSONObject) row;
            if (message.getString("receiver_userid").equals(me.getString("userid")) && !message.getBooleanValue("read")) {
                message.put("read", true);
                JSONObject talk = talkRow(message);
                JSONObject item = new JSONObject();
                item.put("id", talk.get("msg_id"));
                item.put("type", "1");
                for (String field : new String[]{"content", "sender_userid", "sender_nickname", "publish_time"}) {
                    item.put(field, talk.get(field));
                }
                item.put("sender_head", talk.get("sender_head_zip"));
                list.add(item);
            }
        }
        return list;
    }

    /** The chat with one user, newest first, before next_msg_id when given. */
    private Object talkList(JSONObject request) {
        JSONObject me = server.auth(request);
        String peer = request.getString("target_userid");
        String next = request.getString("next_msg_id");
        JSONArray list = new JSONArray();
        JSONArray messages = server.db.getJSONArray("leshare_messages");
        for (int i = messages.size() - 1; i >= 0 && list.size() < talkPage; i--) {
            JSONObject message = messages.getJSONObject(i);
            String sender = message.getString("sender_userid");
            String receiver = message.getString("receiver_userid");
            if ((next == null || message.getIntValue("id") < Integer.parseInt(next))
                    && (sender.equals(me.getString("userid")) && receiver.equals(peer)
                    || sender.equals(peer) && receiver.equals(me.getString("userid")))) {
                if (receiver.equals(me.getString("userid"))) {
                    message.put("read", true);
                }
                list.add(talkRow(message));
            }
        }
        return list;
    }

    private Object send(JSONObject request) {
        JSONObject me = server.auth(request);
        if (server.find("users", "userid", request.getString("receiver_userid")) == null) {
            throw new BackendServer.ApiError("1", "No such user");
        }
        JSONObject message = new JSONObject();
        message.put("id", ++nextId);
        message.put("sender_userid", me.getString("userid"));
        message.put("receiver_userid", request.getString("receiver_userid"));
        message.put("content_type", request.getString("content_type"));
        message.put("content", "2".equals(request.getString("content_type")) ? "" : request.getString("content"));
        message.put("pic", "");
        if ("2".equals(request.getString("content_type"))) {
            if (files(request, "pic").isEmpty()) {
                throw new BackendServer.ApiError("1", "No picture received");
            }
            message.put("pic", files(request, "pic").get(0));
        }
        message.put("publish_time", System.currentTimeMillis());
        message.put("read", false);
        server.db.getJSONArray("leshare_messages").add(message);
        JSONObject answer = new JSONObject();
        answer.put("msg_id", message.getString("id"));
        return answer;
    }
}
