/*
 * Maps a key record between three forms: the JSON names given in @JSONField, the keylist table
 * columns given in @Column, and the SDK's MDVirtualKey. getMDVirtualKey and getMDVirtualKeys build
 * SDK keys from userId, keyName, community and keyId. getVirtualKey goes the other way, looking up
 * the stored row whose pid matches the SDK key's pid.
 */
package com.tortano.handheldneighbor.bean;

import android.content.Context;

import com.alibaba.fastjson.annotation.JSONField;
import com.dalretec.miaodou.sdk.MiaodouKeyAgent;
import com.dalretec.miaodou.sdk.core.model.MDVirtualKey;
import com.tortano.handheldneighbor.dao.MyDBManager;

import java.util.ArrayList;
import java.util.List;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;
import org.xutils.ex.DbException;

@Table(name = "keylist")
public class VirtualKey {
    @Column(name = "pid")
    @JSONField(name = "pid")
    public String pid;
    @Column(name = "keyName")
    @JSONField(name = "key_name")
    public String keyName;
    /**
     * Unique column holding the key_content value, passed as the last argument to makeVirtualKey;
     * the table's id is lock_id, not this field.
     */
    @Column(name = "keyId", property = "UNIQUE")
    @JSONField(name = "key_content")
    public String keyId;
    @Column(name = "community")
    @JSONField(name = "plat_community")
    public String community;
    @Column(name = "userId")
    @JSONField(name = "sdk_userid")
    public String userId;
    @Column(name = "expire")
    @JSONField(name = "expire")
    public String expire;
    /**
     * deadline is a long while expire stays text; none of the methods below reads either one.
     */
    @Column(name = "deadline")
    @JSONField(name = "deadline")
    public long deadline;
    @Column(name = "bak1")
    @JSONField(name = "bak1")
    public String bak1;
    @Column(name = "userphone")
    @JSONField(name = "tel")
    public String userPhone;
    @Column(name = "lock_id",isId = true)
    @JSONField(name="id")
    public String lock_id;
    @Column(name = "communityid")
    @JSONField(name="communityid")
    public String communityid;
    @Column(name = "community_name")
    @JSONField(name="community_name")
    public String communityName;

    /**
     * Returns null for a null input. Otherwise the SDK builds the key from four fields, in the
     * order userId, keyName, community, keyId; pid, lock_id and the other fields are not passed.
     */
    public static MDVirtualKey getMDVirtualKey(Context context, VirtualKey virtualKey) {
        MDVirtualKey vk = null;
        if (virtualKey != null) {
            vk = MiaodouKeyAgent.makeVirtualKey(context, virtualKey.userId, virtualKey.keyName, virtualKey.community, virtualKey.keyId);
        }
        return vk;
    }

    /**
     * Never returns null: a null or empty input gives an empty list. A null element yields a null
     * entry at the same position, so the result is as long as the input.
     */
    public static ArrayList<MDVirtualKey> getMDVirtualKeys(Context context, List<VirtualKey> virtualKeys) {
        ArrayList<MDVirtualKey> mdVirtualKeyArrayList = new ArrayList<>();
        if (virtualKeys != null && virtualKeys.size() > 0) {

            for (VirtualKey v : virtualKeys) {
                mdVirtualKeyArrayList.add(getMDVirtualKey(context, v));
            }
            return mdVirtualKeyArrayList;
        }
        return mdVirtualKeyArrayList;
    }

    /**
     * Matches on pid only, so when several rows share a pid, findFirst returns just one of them. A
     * DbException is printed and yields null.
     */
    public static VirtualKey getVirtualKey(MDVirtualKey mdVirtualKey) {
        try {
            return MyDBManager.db.selector(VirtualKey.class).where("pid", "=", mdVirtualKey.pid).findFirst();
        } catch (DbException e) {
            e.printStackTrace();
        }
        return null;
    }
}
