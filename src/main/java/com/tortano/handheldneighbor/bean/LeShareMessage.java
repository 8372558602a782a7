/*
 * Serializable chat message stored in le_share_unread_message. TalkListAdapter reads sender_userid
 * to pick the row side, content_type "2" for image messages, p_zip as the displayed thumbnail,
 * image as the full picture, and publish_time as epoch milliseconds.
 */
package com.tortano.handheldneighbor.bean;

import java.io.Serializable;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

@Table(name = "le_share_unread_message")
public class LeShareMessage implements Serializable {

    @Column(name = "id", isId = true, property = "UNIQUE")
    public String id;

    @Column(name = "sender_userid")
    public String sender_userid;
    @Column(name = "sender_nickname")
    public String sender_nickname;
    @Column(name = "sender_head")
    public String sender_head;

    @Column(name = "receiver_userid")
    public String receiver_userid;
    @Column(name = "receiver_nickname")
    public String receiver_nickname;
    @Column(name = "receiver_head")
    public String receiver_head;

    @Column(name = "type")
    public String type;
    @Column(name = "content")
    public String content;
    @Column(name = "content_type")
    public String content_type;

    @Column(name = "image")
    public String image;
    @Column(name = "p_zip")
    public String p_zip;

    @Column(name = "publish_time")
    public long publish_time;

    @Column(name = "state")
    public int state;

    @Column(name = "ver_desc")
    public String ver_desc;
}
