/*
 * Holds one post parsed from a JSON array and stored through xUtils in the postslist table, keyed
 * by album_id. In memory, photo URLs live in the two lists photo and photo_zip. Lists have no
 * column, so saveReady copies the first nine of each into the flat photoN and photoN_zip columns
 * before saving. After a query, selectAfter rebuilds the lists from those columns. getPosts calls
 * saveReady itself for posts that have photos, and equals and hashCode both compare only album_id,
 * so two beans with the same id count as one in sets and list lookups.
 */
package com.tortano.handheldneighbor.bean;

import com.tortano.handheldneighbor.utils.LogUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

@Table(name = "postslist")
public class PostsBean implements Serializable{
    @Column(name = "album_id",property = "UNIQUE", isId = true)
    public String album_id;
    @Column(name = "content")
    public String content;
    @Column(name = "userid")
    public String userid;
    @Column(name = "user_head")
    public String user_head;
    @Column(name = "user_nickname")
    public String user_nickname;
    /**
     * In-memory photo URL list in server order. It is not a column, so it stays empty on beans
     * read back from the database until selectAfter fills it.
     */
    public ArrayList<String> photo = new ArrayList<>();
    /**
     * Parallel to photo: index j holds the photo_zip value from the same photo_list entry, because
     * getPosts adds to both lists in one loop step.
     */
    public ArrayList<String> photo_zip = new ArrayList<>();
    @Column(name = "ctime")
    public String ctime;
    @Column(name = "is_like")
    public String is_like;
    @Column(name = "like_time")
    public String like_time;
    @Column(name = "community")
    public String community;
    @Column(name = "version_code")
    public String version_code;

    /**
     * Flat storage slots photo0 to photo8 and their _zip twins, written by saveReady and read by
     * selectAfter, so a post keeps at most nine photos in the table.
     */
    @Column(name = "photo0")
    public String photo0;
    @Column(name = "photo0_zip")
    public String photo0_zip;
    @Column(name = "photo1")
    public String photo1;
    @Column(name = "photo1_zip")
    public String photo1_zip;
    @Column(name = "photo2")
    public String photo2;
    @Column(name = "photo2_zip")
    public String photo2_zip;
    @Column(name = "photo3")
    public String photo3;
    @Column(name = "photo3_zip")
    public String photo3_zip;
    @Column(name = "photo4")
    public String photo4;
    @Column(name = "photo4_zip")
    public String photo4_zip;
    @Column(name = "photo5")
    public String photo5;
    @Column(name = "photo5_zip")
    public String photo5_zip;
    @Column(name = "photo6")
    public String photo6;
    @Column(name = "photo6_zip")
    public String photo6_zip;
    @Column(name = "photo7")
    public String photo7;
    @Column(name = "photo7_zip")
    public String photo7_zip;
    @Column(name = "photo8")
    public String photo8;
    @Column(name = "photo8_zip")
    public String photo8_zip;

    /**
     * Returns a new list with one bean per element. It returns null when the array is null or
     * empty, or when any element lacks a required key, because a JSONException anywhere drops the
     * whole result instead of skipping that element.
     */
    public static ArrayList<PostsBean> getPosts(JSONArray jsonArray) {
        ArrayList<PostsBean> list;
        try {
            if (jsonArray != null && jsonArray.length() > 0) {
                list = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    PostsBean postsBean = new PostsBean();
                    list.add(postsBean);
                    postsBean.album_id = jsonObject.getString("album_id");
                    postsBean.content = jsonObject.getString("content");
                    postsBean.userid = jsonObject.getString("userid");
                    postsBean.user_head = jsonObject.getString("user_head");
                    postsBean.user_nickname = jsonObject.getString("user_nickname");
                    postsBean.ctime = jsonObject.getString("ctime");
                    // is_like is not read from the JSON, so it stays null on parsed beans.
                    postsBean.like_time = jsonObject.getString("like_time");
                    postsBean.version_code = jsonObject.getString("version_code");
                    // The JSON key is communityid, but the value goes into the community field and
                    // column.
                    postsBean.community = jsonObject.getString("communityid");
                    LogUtils.logMessage("albumid" + postsBean.album_id);
                    // getJSONArray throws when photo_list is absent, which ends the whole parse
                    // with null; an empty array just leaves both lists empty.
                    JSONArray photo_list = jsonObject.getJSONArray("photo_list");
                    if (photo_list != null && photo_list.length() > 0) {
                        for (int j = 0; j < photo_list.length(); j++) {
                            JSONObject ph_object = photo_list.getJSONObject(j);
                            postsBean.photo.add(ph_object.getString("photo"));
                            postsBean.photo_zip.add(ph_object.getString("photo_zip"));
                        }
                        // Runs only when there was at least one photo, so a post with an empty
                        // photo_list keeps all photoN fields null.
                        postsBean.saveReady();
                    }
                }
            } else {
                return null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return list;
    }

    /**
     * Returns null for a null list; otherwise it returns the same list, changed in place. For each
     * post it appends the non-null photoN values to photo and the non-null photoN_zip values to
     * photo_zip, in slot order. It appends without clearing, so it expects lists that start empty,
     * as on beans read from the database.
     */
    public static List<PostsBean> selectAfter(List<PostsBean> list) {
        if (list != null)
            if (list.size() > 0) {
                for (PostsBean post : list) {
                    if (post.photo0!=null){
                        post.photo.add(post.photo0);
                    }
                    if (post.photo1!=null){
                        post.photo.add(post.photo1);
                    }
                    if (post.photo2!=null){
                        post.photo.add(post.photo2);
                    }
                    if (post.photo3!=null){
                        post.photo.add(post.photo3);
                    }
                    if (post.photo4!=null){
                        post.photo.add(post.photo4);
                    }
                    if (post.photo5!=null){
                        post.photo.add(post.photo5);
                    }
                    if (post.photo6!=null){
                        post.photo.add(post.photo6);
                    }
                    if (post.photo7!=null){
                        post.photo.add(post.photo7);
                    }
                    if (post.photo8!=null){
                        post.photo.add(post.photo8);
                    }

                    // Zip slots are scanned separately from photo slots, so a null in one list
                    // does not shift the other; for example, photo0 to photo2 set and the rest
                    // null gives photo a size of 3.
                    if (post.photo0_zip!=null){
                        post.photo_zip.add(post.photo0_zip);
                    }
                    if (post.photo1_zip!=null){
                        post.photo_zip.add(post.photo1_zip);
                    }
                    if (post.photo2_zip!=null){
                        post.photo_zip.add(post.photo2_zip);
                    }
                    if (post.photo3_zip!=null){
                        post.photo_zip.add(post.photo3_zip);
                    }
                    if (post.photo4_zip!=null){
                        post.photo_zip.add(post.photo4_zip);
                    }
                    if (post.photo5_zip!=null){
                        post.photo_zip.add(post.photo5_zip);
                    }
                    if (post.photo6_zip!=null){
                        post.photo_zip.add(post.photo6_zip);
                    }
                    if (post.photo7_zip!=null){
                        post.photo_zip.add(post.photo7_zip);
                    }
                    if (post.photo8_zip!=null){
                        post.photo_zip.add(post.photo8_zip);
                    }
                }
                return list;
            } else {
                return list;
            }
        return null;
    }

    @Override
    public boolean equals(Object o) {
        // True only for a non-null PostsBean with an equal album_id. This bean's album_id must be
        // non-null, since it is dereferenced directly.
        return !(o == null || !(o instanceof PostsBean)) && this.album_id.equals(((PostsBean) o).album_id);
    }

    @Override
    public int hashCode() {
        // Hashes album_id alone, matching equals; a null id hashes to 0.
        return album_id == null ? 0 : album_id.hashCode();
    }

    /**
     * Copies list entries into the nine photoN slots, then into the nine photoN_zip slots. Each
     * try block stops at the first index the list lacks and swallows the exception. With three
     * photos, photo0 to photo2 are set and photo3 to photo8 keep whatever they held before.
     * Entries past index 8 are not copied.
     */
    public void saveReady() {
        try {
            photo0 = photo.get(0);
            photo1 = photo.get(1);
            photo2 = photo.get(2);
            photo3 = photo.get(3);
            photo4 = photo.get(4);
            photo5 = photo.get(5);
            photo6 = photo.get(6);
            photo7 = photo.get(7);
            photo8 = photo.get(8);
        } catch (Exception e) {
        }
        // A separate try block, so a short photo list does not stop the zip slots from being
        // filled.
        try {
            photo0_zip = photo_zip.get(0);
            photo1_zip = photo_zip.get(1);
            photo2_zip = photo_zip.get(2);
            photo3_zip = photo_zip.get(3);
            photo4_zip = photo_zip.get(4);
            photo5_zip = photo_zip.get(5);
            photo6_zip = photo_zip.get(6);
            photo7_zip = photo_zip.get(7);
            photo8_zip = photo_zip.get(8);
        } catch (Exception e) {
        }
    }
}
