/*
 * Base for the app's fragments: onCreateView returns whatever x.view().inject builds from the
 * inflater and container, and each subclass must supply refreshTitleBar, which
 * GoodNeighborFragment uses to set up the host activity's title bar.
 */
package com.tortano.handheldneighbor.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.xutils.x;

public abstract class BaseFragment extends Fragment
{
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        return x.view().inject(this, inflater, container);
    }

    public abstract void refreshTitleBar();
}
