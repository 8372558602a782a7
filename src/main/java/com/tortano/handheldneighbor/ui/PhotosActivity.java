/*
 * Shows a list of images full-screen in a swipeable pager, read from the "photos" string-list
 * extra and opening at index "current" (default 0). Each page is an ImageView built when the pager
 * asks for it, loaded through xUtils' image binding with FIT_CENTER scaling and removed when the
 * pager drops it; tapping any image closes the screen.
 */
package com.tortano.handheldneighbor.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.tortano.handheldneighbor.R;
import com.tortano.handheldneighbor.utils.LogUtils;

import java.util.ArrayList;

import org.xutils.image.ImageOptions;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_photos)
public class PhotosActivity extends BaseActivity{

    @ViewInject(R.id.vp_photos)
    private ViewPager photoPager;

    View.OnClickListener finishListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        int current = intent.getIntExtra("current",0);
        LogUtils.logForSource(this,"current:\t"+current);
        ArrayList<String> photos =intent.getStringArrayListExtra("photos");
        photoPager.setAdapter(new PagerAdapter() {
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView imageView = new ImageView(PhotosActivity.this);
                imageView.setLayoutParams(new ViewPager.LayoutParams());
                ImageOptions options = new ImageOptions.Builder().setImageScaleType(ImageView.ScaleType.FIT_CENTER).build();
                // photos is the onCreate local, captured by the adapter; positions run from 0 to
                // photos.size() - 1.
                x.image().bind(imageView,photos.get(position),options);
                imageView.setOnClickListener(finishListener);
                container.addView(imageView);
                return imageView ;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View)object);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Pages are matched by identity because instantiateItem returns the ImageView
                // itself as the key.
                return view == object;
            }

            @Override
            public int getCount() {
                return photos.size();
            }
        });
        // An out-of-range index is ignored, leaving the first photo shown; e.g. current 5 with 3
        // photos stays on page 0.
        if(photos.size() > current)
        photoPager.setCurrentItem(current);

    }
}
