// Stand-in for the app's backend, good-neighbour part: the post feed per community and per user (newest
// first, in pages after next_album_id), one post, comments and replies, likes, deleting and releasing
// posts (the photos kept as files), and the neighbour messages that a comment, reply or like leaves for
// the author it concerns. A post's version_code rises with each comment or like on it.
package com.tortano.handheldneighbor.stub;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.LinkedHashMap;

class PostsApis {
    private static final int PAGE = 5;
    private static final int MESSAGE_PAGE = 10;

    private final BackendServer server;
    private int nextId = 9001;

    PostsApis(BackendServer server) {
        this.server = server;
        server.apis.put("url_get_posts_list", r -> page(r, "communityid", r.getString("communityid")));
        server.apis.put("Album_Get_ListByUserId_Request", r -> page(r, "userid", r.getString("by_userid")));
        server.apis.put("Album_GetById_Request", r -> item(post(r)));
        server.apis.put("url_get_posts_comment", this::comments);
        server.apis.put("url_send_posts_comment", this::comment);
        server.apis.put("url_send_like", this::like);
        server.apis.put("url_delete_posts", this::delete);
        server.apis.put("url_release_posts", this::release);
        server.apis.put("Album_Msg_List_Request", this::messages);
    }

    private JSONArray table(String name) {
        return server.db.getJSONArray(name);
    }

    /** The posts whose field has the value, newest first, after next_album_id. */
    private Object page(JSONObject request, String field, String value) {
        server.auth(request);
        String after = request.getString("next_album_id");
        JSONArray page = new JSONArray();
        for (int i = table("posts").size() - 1; i >= 0 && page.size() < PAGE; i--) {
            JSONObject post = table("posts").getJSONObject(i);
            if (post.getString(field).equals(value) && (after == null || post.getLongValue("album_id") < Long.parseLong(after))) {
                page.add(item(post));
            }
        }
        return page;
    }

    private JSONObject post(JSONObject request) {
        server.auth(request);
        JSONObject post = server.find("posts", "album_id", request.getString("album_id"));
        if (post == null) {
            throw new BackendServer.ApiError("1", "This post has been deleted");
        }
        return post;
    }

    private JSONObject item(JSONObject post) {
        JSONObject author = server.find("users", "userid", post.getString("userid"));
        JSONObject item = new JSONObject();
        for (String field : new String[]{"album_id", "content", "userid", "communityid", "ctime", "version_code"}) {
            item.put(field, post.get(field));
        }
        item.put("user_nickname", author.getString("nickname"));
        item.put("user_head", author.getString("photo"));
        item.put("like_time", post.getJSONArray("likes").size());
        JSONArray photos = new JSONArray();
        for (Object name : post.getJSONArray("photos")) {
            JSONObject photo = new JSONObject();
            photo.put("photo", server.fileUrl((String) name));
            photo.put("photo_zip", server.fileUrl((String) name));
            photos.add(photo);
        }
        item.put("photo_list", photos);
        return item;
    }

    /** For each of the comma-joined album ids: the user's like, the version and the comments. */
    private Object comments(JSONObject request) {
        JSONObject user = server.auth(request);
        JSONArray answer = new JSONArray();
        for (String albumId : request.getString("album_id").split(",")) {
            JSONObject post = server.find("posts", "album_id", albumId);
            if (post == null) {
                continue;
            }
            JSONObject item = new JSONObject();
            item.put("album_id", albumId);
            item.put("is_like", post.getJSONArray("likes").contains(user.getString("userid")) ? "1" : "0");
            item.put("is_visible", "1");
            item.put("like_time", post.getJSONArray("likes").size());
            item.put("version_code", post.get("version_code"));
            JSONArray list = new JSONArray();
            for (Object row : table("comments")) {
                JSONObject comment = (JSONObject) row;
                if (albumId.equals(comment.getString("album_id"))) {
                    JSONObject from = server.find("users", "userid", comment.getString("userid"));
                    JSONObject to = server.find("comments", "comment_id", comment.getString("to_comment_id"));
                    JSONObject out = new JSONObject();
                    for (String field : new String[]{"comment_id", "content", "ctime", "userid", "to_comment_id"}) {
                        out.put(field, comment.getString(field));
                    }
                    out.put("user_nickname", from.getString("nickname"));
                    out.put("comment_type", to == null ? "1" : "2");
                    out.put("to_userid", to == null ? "" : to.getString("userid"));
                    out.put("to_nickname", to == null ? "" : server.find("users", "userid", to.getString("userid")).getString("nickname"));
                    list.add(out);
                }
            }
            item.put("comment_list", list);
            answer.add(item);
        }
        return answer;
    }

    /** A comment on the post, or with to_comment_id a reply to one of its comments. */
    private Object comment(JSONObject request) {
        JSONObject user = server.auth(request);
        JSONObject post = post(request);
        if (request.getString("content") == null || request.getString("content").trim().isEmpty()) {
            throw new BackendServer.ApiError("1", "Write something first");
        }
        JSONObject to = server.find("comments", "comment_id", request.getString("to_comment_id"));
        JSONObject comment = new JSONObject();
        comment.put("comment_id", String.valueOf(nextId++));
        comment.put("album_id", post.getString("album_id"));
        comment.put("userid", user.getString("userid"));
        comment.put("ctime", String.valueOf(System.currentTimeMillis()));
        comment.put("content", request.getString("content"));
        comment.put("to_comment_id", to == null ? "" : to.getString("comment_id"));
        table("comments").add(comment);
        changed(post, user, to == null ? post.getString("userid") : to.getString("userid"), to == null ? "1" : "3");
        JSONObject answer = new JSONObject();
        answer.put("comment_id", comment.getString("comment_id"));
        return answer;
    }

    private Object like(JSONObject request) {
        JSONObject user = server.auth(request);
        JSONObject post = post(request);
        if (post.getJSONArray("likes").contains(user.getString("userid"))) {
            throw new BackendServer.ApiError("1", "You already liked this post");
        }
        post.getJSONArray("likes").add(user.getString("userid"));
        changed(post, user, post.getString("userid"), "2");
        return new JSONObject();
    }

    /** Raises the post's version and leaves a message for the one concerned, unless that is the user. */
    private void changed(JSONObject post, JSONObject user, String toUserId, String type) {
        post.put("version_code", post.getLongValue("version_code") + 1);
        if (toUserId.equals(user.getString("userid"))) {
            return;
        }
        JSONObject message = new JSONObject();
        message.put("msg_id", String.valueOf(nextId++));
        message.put("status", "0");
        message.put("msg_type", type);
        message.put("ctime", String.valueOf(System.currentTimeMillis()));
        message.put("userid", user.getString("userid"));
        message.put("user_nickname", user.getString("nickname"));
        message.put("user_head", user.getString("photo"));
        message.put("album_id", post.getString("album_id"));
        message.put("to_userid", toUserId);
        message.put("read", false);
        table("neighbor_messages").add(message);
    }

    private Object delete(JSONObject request) {
        JSONObject user = server.auth(request);
        JSONObject post = post(request);
        if (!post.getString("userid").equals(user.getString("userid"))) {
            throw new BackendServer.ApiError("1", "Only the author can delete this post");
        }
        table("posts").remove(post);
        table("comments").removeIf(c -> post.getString("album_id").equals(((JSONObject) c).getString("album_id")));
        return new JSONObject();
    }

    private Object release(JSONObject request) {
        JSONObject user = server.auth(request);
        JSONArray photos = request.getJSONArray("album_img");
        String content = request.getString("content");
        if ((content == null || content.trim().isEmpty()) && photos == null) {
            throw new BackendServer.ApiError("1", "Write something or add a photo");
        }
        JSONObject post = new JSONObject();
        post.put("album_id", String.valueOf(nextId++));
        post.put("userid", user.getString("userid"));
        post.put("communityid", request.getString("communityid"));
        post.put("ctime", String.valueOf(System.currentTimeMillis()));
        post.put("version_code", 1);
        post.put("content", content);
        post.put("photos", photos == null ? new JSONArray() : photos);
        post.put("likes", new JSONArray());
        table("posts").add(post);
        return new JSONObject();
    }

    /** The user's messages, newest first, after next_msg_id; those returned count as read. */
    private Object messages(JSONObject request) {
        JSONObject user = server.auth(request);
        String after = request.getString("next_msg_id");
        JSONArray page = new JSONArray();
        for (int i = table("neighbor_messages").size() - 1; i >= 0 && page.size() < MESSAGE_PAGE; i--) {
            JSONObject message = table("neighbor_messages").getJSONObject(i);
            if (user.getString("userid").equals(message.getString("to_userid"))
                    && (after == null || message.getLongValue("msg_id") < Long.parseLong(after))) {
                message.put("read", true);
                JSONObject item = new JSONObject(new LinkedHashMap<>(message));
                item.remove("to_userid");
                item.remove("read");
                page.add(item);
            }
        }
        return page;
    }
}
