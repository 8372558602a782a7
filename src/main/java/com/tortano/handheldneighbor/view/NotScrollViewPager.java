/*
 * ViewPager whose swiping can be switched off for every instance at once through the static
 * touchDisabled flag, which starts as true.
 */
package com.tortano.handheldneighbor.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class NotScrollViewPager extends ViewPager {

    public static boolean touchDisabled = true;

    public NotScrollViewPager(Context context) {
        super(context);
    }

    public NotScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // When both touch methods return false, the gesture goes to other views, so pages change
        // only through setCurrentItem.
        if (touchDisabled) {
            return false;
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (touchDisabled) {
            return false;
        }
        return super.onTouchEvent(event);
    }
}
