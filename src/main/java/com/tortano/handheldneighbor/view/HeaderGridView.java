package com.tortano.handheldneighbor.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

/**
 * A GridView whose header view fills the first row. The row counts as numColumns positions:
 * the header in the first, empty cells of the header's height in the rest.
 */
public class HeaderGridView extends GridView {
    private View header;
    // Set by the GridView constructor through setNumColumns, so it has no initializer.
    private int columns;

    public HeaderGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setNumColumns(int numColumns) {
        super.setNumColumns(numColumns);
        columns = numColumns;
    }

    public void addHeaderView(View v) {
        FrameLayout row = new FrameLayout(getContext()) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                int width = HeaderGridView.this.getMeasuredWidth() - HeaderGridView.this.getPaddingLeft()
                        - HeaderGridView.this.getPaddingRight();
                super.onMeasure(MeasureSpec.makeMeasureSpec(Math.max(0, width), MeasureSpec.EXACTLY),
                        heightMeasureSpec);
            }
        };
        row.addView(v);
        header = row;
    }

    @Override
    public void setAdapter(final ListAdapter adapter) {
        if (header == null) {
            super.setAdapter(adapter);
            return;
        }
        super.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return columns + adapter.getCount();
            }

            @Override
            public Object getItem(int position) {
                return position < columns ? null : adapter.getItem(position - columns);
            }

            @Override
            public long getItemId(int position) {
                return position < columns ? -1 : adapter.getItemId(position - columns);
            }

            @Override
            public boolean isEnabled(int position) {
                return position >= columns && adapter.isEnabled(position - columns);
            }

            @Override
            public int getItemViewType(int position) {
                // The header is the same view each time, so it is kept out of the recycler; the
                // empty cells are made anew and dropped.
                if (position == 0) {
                    return AdapterView.ITEM_VIEW_TYPE_HEADER_OR_FOOTER;
                }
                return position < columns ? AdapterView.ITEM_VIEW_TYPE_IGNORE
                        : adapter.getItemViewType(position - columns);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (position == 0) {
                    return header;
                }
                if (position < columns) {
                    return new View(getContext()) {
                        @Override
                        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), header.getMeasuredHeight());
                        }
                    };
                }
                return adapter.getView(position - columns, convertView, parent);
            }

            // The grid observes the wrapped adapter, so its notifyDataSetChanged reaches the grid.
            @Override
            public void registerDataSetObserver(DataSetObserver observer) {
                adapter.registerDataSetObserver(observer);
            }

            @Override
            public void unregisterDataSetObserver(DataSetObserver observer) {
                adapter.unregisterDataSetObserver(observer);
            }
        });
    }
}
