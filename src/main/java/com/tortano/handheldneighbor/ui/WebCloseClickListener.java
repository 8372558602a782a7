package com.tortano.handheldneighbor.ui;

import android.view.View;

/**
 * Click listener that passes the clicked view to the held activity's onCloseClick method.
 */
final class WebCloseClickListener implements View.OnClickListener {
    private final WebActivity activity;

    private WebCloseClickListener(WebActivity webActivity) {
        this.activity = webActivity;
    }

    public static View.OnClickListener create(WebActivity webActivity) {
        return new WebCloseClickListener(webActivity);
    }

    @Override
    public void onClick(View view) {
        this.activity.onCloseClick(view);
    }
}
