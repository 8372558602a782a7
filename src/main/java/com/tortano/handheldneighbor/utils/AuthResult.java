/*
 * Holds a status, a result and a memo string, and toString prints all three, each wrapped in
 * braces.
 */
package com.tortano.handheldneighbor.utils;

/**
 * 授权返回结果类
 */
public class AuthResult {

    private String resultStatus;
    private String result;
    private String memo;

    @Override
    public String toString() {
        return "resultStatus={"+resultStatus+"};memo={"+memo+"};result={"+result+"}";
    }

}
