/*
 * Tracks open activities in a static stack that the first pushActivity call creates; every other
 * method needs it to exist. Pushing finishes any earlier instance of the same class and then adds
 * the new activity on top. Finishing by instance or by class calls finish and removes the entry.
 * finishAllActivities repeats this from the top until the stack is empty.
 */
package com.tortano.handheldneighbor.utils;

import android.app.Activity;

import java.util.Stack;

/**
 * activity管理器
 */
public class MyActivityManager {
    private static MyActivityManager instance;
    private static Stack<Activity> activityStack; // activity 弹栈

    private MyActivityManager() {
    }

    /**
     * 获取MyActivityManager实例 ,单例模式
     */
    public static MyActivityManager getInstance() {
        // Creates the single instance lazily while holding a lock on Object.class.
        synchronized (Object.class) {
            if (instance == null) {
                instance = new MyActivityManager();
            }
        }
        return instance;
    }

    /**
     * 结束指定的Activity
     */
    public void finishActivity(Activity activity) {
        if (activity != null) {
            activity.finish();
            // Removing the entry here is what lets the loop in finishAllActivities reach an empty
            // stack and stop.
            activityStack.remove(activity);
        }
    }

    /**
     * 结束指定类名的Activity
     */
    public void finishActivityByClass(Class<? extends Activity> cls) {
        Activity activity = null;
        // Scans from the bottom up and finishes only the first activity whose class name matches
        // exactly; subclasses do not match.
        for (int i = 0; i < activityStack.size(); i++) {
            Activity current = activityStack.get(i);
            LogUtils.logForSource(this, current.getClass().getName());
            if (current.getClass().getName().equals(cls.getName())) {
                activity = current;
                break;
            }
        }
        if (activity != null) {
            finishActivity(activity);
        }
    }


    /**
     * 获取当前最顶端的activity，栈为空时返回null
     */
    public Activity getTopActivity() {
        Activity activity = null;
        // The last element is the most recently pushed activity.
        if (!activityStack.empty()) {
            activity = activityStack.lastElement();
        }
        return activity;
    }

    /**
     * 添加 activity 到堆栈
     */
    public void pushActivity(Activity activity) {
        // Creates the stack on first use; before that, the other methods would dereference a null
        // stack.
        synchronized (Activity.class) {
            if (activityStack == null) {
                activityStack = new Stack<>();
            }
        }
        for (int i = 0; i < activityStack.size(); i++) {
            Activity preActivity = activityStack.get(i);
            // Earlier instances of the same class are finished but stay in the stack until
            // removeActivity or finishActivity takes them out.
            if (preActivity.getClass().equals(activity.getClass())) {
                preActivity.finish();
            }
        }
        activityStack.add(activity);
    }

    /**
     * 从堆栈移除 activity
     */
    public void removeActivity(Activity activity) {
        activityStack.remove(activity);
    }

    /**
     * 退出栈中所有Activity
     */
    public void finishAllActivities() {
        Activity activity;
        while ((activity = getTopActivity()) != null) {
            finishActivity(activity);
        }
    }

}
