package com.tortano.handheldneighbor.ui;

import android.view.View;

/**
 * Click listener that passes the clicked view to the held activity's onBackClick method.
 */
final class WebBackClickListener implements View.OnClickListener {
    private final WebActivity activity;

    private WebBackClickListener(WebActivity webActivity) {
        this.activity = webActivity;
    }

    public static View.OnClickListener create(WebActivity webActivity) {
        return new WebBackClickListener(webActivity);
    }

    @Override
    public void onClick(View view) {
        this.activity.onBackClick(view);
    }
}
