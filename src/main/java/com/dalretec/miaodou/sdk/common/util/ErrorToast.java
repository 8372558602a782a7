package com.dalretec.miaodou.sdk.common.util;

import org.json.JSONObject;

/**
 * A server error (code and message); making one logs it.
 */
public class ErrorToast {

    private int errorCode;
    private String errorMessage;

    public ErrorToast(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        MiaodLog.error("ErrorToast", "Server error " + errorCode + ": " + errorMessage);
    }

    /**
     * Reads a "status" object: error_code and error_msg.
     */
    public static ErrorToast parse(JSONObject status) {
        return new ErrorToast(AppUtil.getInt(status, "error_code", -1), AppUtil.getString(status, "error_msg"));
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
