/*
 * Holds one row of the posts_comment table, mapped by xUtils annotations, with comment_id as the
 * key. album_id is a plain, non-unique column here, so many rows can share one value. version_code
 * is a long, unlike the String of the same name in PostsBean. No parsing or logic is attached;
 * callers fill the public fields.
 */
package com.tortano.handheldneighbor.bean;

import java.io.Serializable;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

@Table(name = "posts_comment")
public class PostsCommentBean implements Serializable {
    @Column(name = "comment_id",isId = true)
    public String comment_id;
    @Column(name = "album_id")
    public String album_id;
    @Column(name = "user_nickname")
    public String user_nickname;
    @Column(name = "userid")
    public String userid;
    @Column(name = "version_code")
    public long version_code;
    @Column(name = "ctime")
    public String ctime;
    @Column(name = "is_like")
    public String is_like;
    @Column(name = "like_time")
    public String like_time;
    @Column(name = "content")
    public String content;
    @Column(name = "comment_type")
    public String comment_type;
    @Column(name = "to_comment_id")
    public String to_comment_id;
    @Column(name = "to_userid")
    public String to_userid;
    @Column(name = "to_nickname")
    public String to_nickname;
    @Column(name = "is_visible")
    public String is_visible;
}
