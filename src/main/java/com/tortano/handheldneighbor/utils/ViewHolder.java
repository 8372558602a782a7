/*
 * Caches child view lookups per row view, so repeated lookups in list adapters hit a SparseArray
 * kept in the view's tag.
 */
package com.tortano.handheldneighbor.utils;

import android.util.SparseArray;
import android.view.View;

/**
 * ViewHolder,滚动列表时缓存组件提升效率
 */
public class ViewHolder {

    public static <T extends View> T findViewCached(final View view, int id) {
        // The row view's tag must be unused or already this cache; any other tag object makes this
        // cast throw ClassCastException.
        SparseArray<View> holderSparseArray = (SparseArray<View>) view.getTag();
        if (null == holderSparseArray) {
            holderSparseArray = new SparseArray<>();
            view.setTag(holderSparseArray);
        }
        View resultView = holderSparseArray.get(id);
        if (null == resultView) {
            // A missing id stores null, so the next call for that id searches again.
            resultView = view.findViewById(id);
            holderSparseArray.put(id, resultView);
        }
        // Unchecked cast: the type the caller asks for must match the view that was found.
        return (T) resultView;
    }
}
