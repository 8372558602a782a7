/*
 * Serializable profile details for one user: shared text, a list of pictures with full and
 * compressed URLs, and badge and score figures as ints; not mapped to a table.
 */
package com.tortano.handheldneighbor.bean;

import java.io.Serializable;
import java.util.List;

public class LeShareUserDetails implements Serializable {

    public String enjoy_content;
    public List<EnjoyPicListBean> enjoy_pic_list;
    public int badges;
    public String head;
    public int highest_score;
    public String is_send_badge;
    public String nickname;
    public int score;
    public int score_rank;

    /**
     * One shared picture: pic is the full URL, pic_zip the compressed one.
     */
    public static class EnjoyPicListBean implements Serializable {
        public String pic;
        public String pic_zip;
    }

}
