/*
 * Shows toasts with a custom layout through a singleton whose state lives in static fields. Each
 * getInstance call stores the given context and inflates a fresh view and text field from the
 * toast layout. showToast puts the message into that view and shows one reused Toast object. With
 * an Activity context the work is posted to the UI thread; with any other context the toast shows
 * only when called on the main thread.
 */
package com.tortano.handheldneighbor.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.tortano.handheldneighbor.R;

/**
 * 使用自定义布局展示Toast的辅助类
 */
public class ToastUtils {
    private static Context context;
    private static ToastUtils instance;

    private static Toast toast;
    private static View toastView;
    private static TextView messageView;

    private ToastUtils() {

    }

    /**
     * 获取ToastUtils单例
     *
     * @param applicationContext
     * @return
     */
    public static synchronized ToastUtils getInstance(Context applicationContext) {
        // The most recent caller's context replaces the earlier one and is kept statically for
        // later showToast calls.
        context = applicationContext;
        if (null == instance) {
            instance = new ToastUtils();
        }
        // Inflated again on every call, so the view shown is always the one from the latest
        // getInstance.
        toastView = View.inflate(context, R.layout.toast_view, null);
        messageView = (TextView) toastView.findViewById(R.id.tv_msg);
        return instance;
    }

    /**
     * 在主线程展示Toast
     * 传入的不是Activity时，只在主线程调用才会展示
     * @param message
     */
    public void showToast(final String message) {
        // Null messages are ignored.
        if (message == null) {
            return;
        }
        if (context instanceof Activity) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The Toast is created once, with the context current at that moment, and then
                    // reused; later messages only replace its text and view. Centering is applied
                    // only when the Toast is created in this branch.
                    if (null == toast) {
                        toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
                    }
                    messageView.setText(message);
                    toast.setView(toastView);
                    toast.show();
                }
            });
        } else {
            try {
                // Off the main thread nothing is shown and no error is raised.
                if (Thread.currentThread() == Looper.getMainLooper().getThread()) {  //在主线程
                    if (null == toast) {
                        toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
                    }
                    messageView.setText(message);
                    toast.setView(toastView);
                    toast.show();
                }
            } catch(Exception e) {
                e.printStackTrace();
            }

        }
    }
}
