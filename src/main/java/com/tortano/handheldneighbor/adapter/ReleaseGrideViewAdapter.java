/*
 * Backs a grid of images picked for a post: the list holds image paths or http URLs, followed by a
 * "native_add" marker that draws as the add tile. Tapping the add tile opens the multi-image
 * selector for the caller's Activity with request code REQUEST_IMAGE. Tapping a photo's delete
 * icon removes that entry and puts the marker back at the end. All state lives in imageUrls, which
 * is the caller's own list, so the caller sees the marker and any removals too.
 */
package com.tortano.handheldneighbor.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.tortano.handheldneighbor.R;
import com.tortano.handheldneighbor.utils.PxUtils;
import com.tortano.handheldneighbor.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import me.nereo.multi_image_selector.MultiImageSelector;

import org.xutils.image.ImageOptions;
import org.xutils.x;

/**
 * 描述	     发布消息时图片Gridveiw适配器
 *
 */
public class ReleaseGrideViewAdapter extends BaseAdapter {
    public Context context;
    /**
     * Request code the hosting Activity compares in its result callback to recognise the images
     * returned by the selector.
     */
    public static final int REQUEST_IMAGE = 800;
    public List<String> imageUrls;
    public ImageOptions imageOptions;

    public ReleaseGrideViewAdapter(ArrayList<String> imageUrls, Context context) {
        if (imageUrls==null){
            imageUrls=new ArrayList<>();
        }
        // The marker is appended to the list passed in, not to a copy; a caller's list of three
        // paths becomes four entries here.
        imageUrls.add("native_add");
        this.imageUrls=imageUrls;
        this.context=context;
        // Thumbnails skip the memory cache and are center-cropped to a square 80dp tile with 5dp
        // rounded corners, converted to pixels for the device density.
        imageOptions=new ImageOptions.Builder()
                .setUseMemCache(false)
                .setImageScaleType(ImageView.ScaleType.CENTER_CROP)
                .setSquare(true)
                .setRadius(PxUtils.dpToPx(context,5))
                .setSize(PxUtils.dpToPx(context,80),PxUtils.dpToPx(context,80))
                .build();
    }

    public void addAddButton(){
        // Appends the marker only when the list is empty or its last entry is not already the
        // marker, so calling this after a removal does not stack two add tiles.
        if (imageUrls.size()>0){
            if (!"native_add".equals(imageUrls.get(imageUrls.size() - 1))){
                imageUrls.add("native_add");
            }
        }else{
            imageUrls.add("native_add");
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return imageUrls.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself rather than the path, and getItemId returns 0 for every row.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView==null){
            convertView=View.inflate(context,R.layout.item_gv_image,null);
            holder=new ViewHolder(convertView);
            convertView.setTag(holder);
        }else {
            holder= (ViewHolder) convertView.getTag();
        }
        String url=imageUrls.get(position);
        if ("native_add".equals(url)){
            holder.deleteView.setVisibility(View.GONE);
            holder.imageView.setImageResource(R.drawable.add_image);
            holder.imageView.setOnClickListener((View v) -> pickImages(v));
        }else {
            // Remote http URLs and local paths take the same steps: clear the tile's click, show
            // the delete icon, and load through xUtils.
            if (url.startsWith("http")){
                holder.imageView.setOnClickListener(null);
                holder.deleteView.setVisibility(View.VISIBLE);
                // The listener captures the position at bind time; after a removal,
                // notifyDataSetChanged rebinds every row, so each delete icon gets its shifted
                // index.
                holder.deleteView.setOnClickListener(v -> removeImageAndRefresh(position,v));
                x.image().bind(holder.imageView,url,imageOptions);
            }else{
                holder.imageView.setOnClickListener(null);
                holder.deleteView.setVisibility(View.VISIBLE);
                holder.deleteView.setOnClickListener(v -> removeImageAt(position,v));
                x.image().bind(holder.imageView,url,imageOptions);
            }
        }
        return convertView;
    }

    void removeImageAt(int position, View v) {
        imageUrls.remove(position);
        addAddButton();
    }

    void pickImages(View v) {
        // The size includes the marker, so nine photos plus the marker give 10 and a toast is
        // shown instead of the picker.
        if (imageUrls.size()>9){
            ToastUtils.getInstance(context).showToast("发布照片最多9张");
        }else{
            // One entry is the marker; for example, three photos plus the marker give size 4, so
            // the selector allows 9-3 = 6 more.
            int selectLimit =9-(imageUrls.size()-1);  //压入多图选择空间
            // The context is cast to Activity for start, so this adapter must be built with an
            // Activity context, and the picked images come back through that Activity's
            // onActivityResult.
            MultiImageSelector.create(context)
                    .showCamera(true)
                    .count(selectLimit)
                    .multi()
                    .start((Activity) context, ReleaseGrideViewAdapter.REQUEST_IMAGE);
        }
    }

    void removeImageAndRefresh(int position, View v) {
        imageUrls.remove(position);  //移除当前条目的图片链接地址
        addAddButton();  //重新压入添加图片的条目
    }

    public static class ViewHolder{
        public View itemView;
        public ImageView imageView;
        public ImageView deleteView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
            imageView= (ImageView) itemView.findViewById(R.id.iv_image);
            deleteView= (ImageView) itemView.findViewById(R.id.iv_delete);
        }
    }
}
