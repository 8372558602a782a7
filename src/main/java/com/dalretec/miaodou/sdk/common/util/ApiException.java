/*
 * Checked exception that carries a numeric code along with its message.
 */
package com.dalretec.miaodou.sdk.common.util;

public class ApiException extends Exception {

    private int code;

    public ApiException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
