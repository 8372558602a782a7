package com.tortano.handheldneighbor.ui;

import android.view.View;

/**
 * Click listener that passes the clicked view to the held activity's a method.
 */
final class WebActivity$$Lambda$3 implements View.OnClickListener {
    private final WebActivity arg$1;

    private WebActivity$$Lambda$3(WebActivity webActivity) {
        this.arg$1 = webActivity;
    }

    public static View.OnClickListener a(WebActivity webActivity) {
        return new WebActivity$$Lambda$3(webActivity);
    }

    @Override
    public void onClick(View view) {
        this.arg$1.a(view);
    }
}
