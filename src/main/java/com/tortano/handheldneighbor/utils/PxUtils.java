package com.tortano.handheldneighbor.utils;

import android.content.Context;

public class PxUtils {
    public static int dpToPx(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
