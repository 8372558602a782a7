package com.tortano.handheldneighbor.ui;

import android.view.View;

/**
 * Click listener that passes the clicked view to the held activity's b method.
 */
final class WebActivity$$Lambda$2 implements View.OnClickListener {
    private final WebActivity arg$1;

    private WebActivity$$Lambda$2(WebActivity webActivity) {
        this.arg$1 = webActivity;
    }

    public static View.OnClickListener a(WebActivity webActivity) {
        return new WebActivity$$Lambda$2(webActivity);
    }

    @Override
    public void onClick(View view) {
        this.arg$1.b(view);
    }
}
