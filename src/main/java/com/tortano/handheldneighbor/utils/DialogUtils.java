/*
 * Holds one progress dialog in a static field, so any screen can show it and later dismiss it
 * without keeping its own reference.
 */
package com.tortano.handheldneighbor.utils;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 用于展示非线程安全的弹出对话框
 */
public class DialogUtils {

    /**
     *  进度条对话框实例
     */
    public static ProgressDialog progressDialog;
    public static String contextName;

    /**
     * 关闭弹出对话框
     */
    public static void dismissProgressDialog() {
        // Clearing the field makes later calls do nothing until a new dialog is shown.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * 弹出等待对话框
     *
     * @param context 上下文
     * @param message 等待信息
     */
    public static void showWaitDialog(Context context, String message) {
        // The caller's text becomes the dialog title, and a fixed waiting phrase becomes the body.
        showProgressDialog(context, message, "请稍后...");
    }

    /**
     * 弹出对话框
     *
     * @param context 上下文
     * @param waitingMessage 等待信息
     * @param message 默认信息
     */
    public static void showProgressDialog(Context context, String waitingMessage, String message) {
        // Each call replaces the static reference, so dismissProgressDialog acts on the dialog
        // from the latest call.
        progressDialog = new ProgressDialog(context);
        // Records the simple class name of the context that opened the dialog.
        contextName = context.getClass().getSimpleName();
        progressDialog.setTitle(waitingMessage);
        progressDialog.setMessage(message);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }
}
