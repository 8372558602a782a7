/*
 * Records one door-opening attempt for reporting, with every value kept as a string.
 * createOpenDetailRecord copies the lock address, user, community, app key and server id from an
 * MDVirtualKey. It adds the result, the elapsed time, the error code, the phone description and
 * the current time, and sets opentype and ktype to fixed values. Fields start as empty strings, so
 * a record built by hand reports "" rather than null for anything not set.
 */
package com.dalretec.miaodou.sdk.core.model;

import com.dalretec.miaodou.sdk.common.util.AppUtil;
import com.dalretec.miaodou.sdk.common.util.TimeUtil;

import java.util.Calendar;
import java.util.Date;

public class OpenDoorInfo {

    /**
     * 蓝牙地址
     */
    private String mac = "";

    private String tlong = "";

    /**
     * 授权时的帐号ID
     */
    private String auid = "";

    /**
     * 手机型号、android版本等信息描述
     */
    private String phone_detail = "";

    /**
     * Set to the moment of creation, formatted by TimeUtil.
     */
    private String otime = "";

    /**
     * 小区编号(开门地址)
     */
    private String community = "";

    /**
     * Holds the numeric error code as text, not a message.
     */
    private String errmsg = "";

    private String app_key = "";

    /**
     * Filled from the key's server_id, which parseKeyList reads from lock_validity.
     */
    private String sn = "";

    /**
     * Starts as "2", and createOpenDetailRecord sets the same value again, so hand-built and
     * created records agree.
     */
    private String opentype = "2";

    private String ktype = "0";

    private String result = "";

    /**
     * Returns null when virtualKey is null or any step throws. result and errorCode are stored
     * as decimal strings, for example 3 becomes "3". timeDiff fills tlong the same way.
     */
    public static OpenDoorInfo createOpenDetailRecord(MDVirtualKey virtualKey, int result, long timeDiff,
        int errorCode) {
        try {
            // Values copied from virtualKey may be null, since parseKeyList leaves userId,
            // community and appKey unset. The setters store null as given, replacing the ""
            // default.
            if (null != virtualKey) {
                OpenDoorInfo info = new OpenDoorInfo();
                info.setResult(Integer.toString(result));
                info.setMac(virtualKey.address);

                info.setTlong(Long.toString(timeDiff));
                info.setAuid(virtualKey.userId);

                String phoneDetail = AppUtil.getPhoneDetail();
                info.setPhone_detail(phoneDetail);

                // setTime(new Date()) repeats what getInstance already holds: the current moment
                // in the default time zone.
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(new Date());
                String timeStr = TimeUtil.format(calendar);
                info.setOtime(timeStr);

                info.setCommunity(virtualKey.community);
                info.setErrmsg(Integer.toString(errorCode));
                info.setApp_key(virtualKey.appKey);
                info.setSn(virtualKey.server_id);
                info.setOpentype("2");
                info.setKtype("0");

                return info;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public String getApp_key() {
        return app_key;
    }

    public String getAuid() {
        return auid;
    }

    public String getCommunity() {
        return community;
    }

    public String getErrmsg() {
        return errmsg;
    }

    public String getKtype() {
        return ktype;
    }

    public String getMac() {
        return mac;
    }

    public String getOpentype() {
        return opentype;
    }

    public String getOtime() {
        return otime;
    }

    public String getPhone_detail() {
        return phone_detail;
    }

    public String getResult() {
        return result;
    }

    public String getSn() {
        return sn;
    }

    public String getTlong() {
        return tlong;
    }

    public void setApp_key(String app_key) {
        this.app_key = app_key;
    }

    public void setAuid(String auid) {
        this.auid = auid;
    }

    public void setCommunity(String community) {
        this.community = community;
    }

    public void setErrmsg(String errmsg) {
        this.errmsg = errmsg;
    }

    public void setKtype(String ktype) {
        this.ktype = ktype;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setOpentype(String opentype) {
        this.opentype = opentype;
    }

    public void setOtime(String otime) {
        this.otime = otime;
    }

    public void setPhone_detail(String phone_detail) {
        this.phone_detail = phone_detail;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public void setTlong(String tlong) {
        this.tlong = tlong;
    }
}
