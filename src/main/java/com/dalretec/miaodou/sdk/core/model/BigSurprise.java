/*
 * Parses an API response into a list of advert records and holds each record's fields. parseList
 * checks the top-level code first and turns any nonzero value into an ApiException built from the
 * status object. It then reads each entry of data.ads into one BigSurprise. Each record copies the
 * response code and stores its content location as the base URI followed by the entry's rcontent
 * value.
 */
package com.dalretec.miaodou.sdk.core.model;

import com.dalretec.miaodou.sdk.common.util.ApiException;
import com.dalretec.miaodou.sdk.common.util.AppUtil;
import com.dalretec.miaodou.sdk.common.util.ErrorToast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Advert
 */
public class BigSurprise {
    /**
     * Joined directly in front of each entry's rcontent in parseList, with nothing added between
     * the two.
     */
    private final static String resourceUri = "http://api.vendor.example/file/img/";
    private int    code;
    /** 资源的标题 */
    private String rname;
    /** 资源的类型 */
    private String rtype;
    private String curl;
    /** 资源的contenturi */
    private String rcontenturi;
    private int    visiable;

    public BigSurprise(int code, String rname, String rtype, String curl, String rcontenturi, int visiable) {
        this.code = code;
        this.rcontenturi = rcontenturi;
        this.rname = rname;
        this.rtype = rtype;
        this.curl = curl;
        this.visiable = visiable;
    }

    public static List<BigSurprise> parseList(JSONObject json) throws ApiException {

        JSONObject jStatus = AppUtil.getJSONObject(json, "status");
        // The code is read from the top level, not from status. A missing code defaults to -1 and
        // so also throws.
        int code = AppUtil.getInt(json, "code", -1);
        if (code != 0) {
            ErrorToast errorToast = ErrorToast.parse(jStatus);
            throw new ApiException(errorToast.getErrorCode(), errorToast.getErrorMessage());
        }
        List<BigSurprise> bigSurprises = new ArrayList<>();
        JSONObject data = AppUtil.getJSONObject(json, "data");
        JSONArray ads = AppUtil.getJSONArray(data, "ads");
        // An empty ads array yields an empty list rather than an error.
        for (int i = 0; i < ads.length(); i++) {
            JSONObject jAd = AppUtil.getJSONObject(ads, i);
            String rtype = AppUtil.getString(jAd, "rtype");
            String rname = AppUtil.getString(jAd, "rname");
            String curl = AppUtil.getString(jAd, "curl");
            String rcontenturi = resourceUri + AppUtil.getString(jAd, "rcontent");
            // visiable arrives as a string. A value that is not a decimal integer makes
            // Integer.valueOf throw NumberFormatException, which is unchecked and escapes as
            // itself rather than as ApiException.
            int visiable = Integer.valueOf(AppUtil.getString(jAd, "visiable"));
            // code is always 0 at this point, since any other value threw above, so every record
            // carries the same code.
            bigSurprises.add(new BigSurprise(code, rname, rtype, curl, rcontenturi, visiable));
        }
        return bigSurprises;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getCurl() {
        return curl;
    }

    public void setCurl(String curl) {
        this.curl = curl;
    }

    public String getRcontenturi() {
        return rcontenturi;
    }

    public void setRcontenturi(String rcontenturi) {
        this.rcontenturi = rcontenturi;
    }

    public String getRname() {
        return rname;
    }

    public void setRname(String rname) {
        this.rname = rname;
    }

    public String getRtype() {
        return rtype;
    }

    public void setRtype(String rtype) {
        this.rtype = rtype;
    }

    /**
     * Returns the raw integer flag from the response, not a boolean.
     */
    public int isVisiable() {
        return visiable;
    }

    public void setVisiable(int visiable) {
        this.visiable = visiable;
    }
}
