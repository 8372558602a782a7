/*
 * Backs a chat list: getView inflates or reuses item_talk rows through ViewHolder, then shows
 * either the current user's half of the row or the other sender's half, depending on who sent the
 * message. It fills in the avatar, the time, and either emoji text or an image thumbnail.
 * Thumbnails first get a loading placeholder, which is then replaced by an xUtils bind or a local
 * decode. Tapping an image rebuilds the shared imageUrls and imageIndex fields from every message
 * and opens PhotosActivity at the tapped image.
 */
package com.tortano.handheldneighbor.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tortano.handheldneighbor.MyApplication;
import com.tortano.handheldneighbor.R;
import com.tortano.handheldneighbor.bean.LeShareMessage;
import com.tortano.handheldneighbor.ui.PhotosActivity;
import com.tortano.handheldneighbor.utils.BitmapUtils;
import com.tb.emoji.EmojiUtil;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xutils.x;

public class TalkListAdapter extends BaseAdapter {
    public List<LeShareMessage> messages;
    public Context context;
    /**
     * Overwritten on every getView call, so it only refers to the holder of the row currently
     * being bound.
     */
    private ViewHolder holder;
    /**
     * Fixed at construction and applied to every row's nickname view; only its visibility is set
     * here, never its text.
     */
    boolean showNickname;

    /**
     * Emptied and refilled on each image tap, then sent to PhotosActivity as the "photos" extra.
     */
    ArrayList<String> imageUrls = new ArrayList<>();

    /**
     * Sent as "current" to PhotosActivity: the clicked image's index in imageUrls, or 0 when it is
     * not among them.
     */
    int imageIndex = 0;

    public TalkListAdapter(List<LeShareMessage> messages, Context context, boolean showNickname) {
        this.messages = messages;
        this.context = context;
        this.showNickname = showNickname;
    }

    // Placeholder image scaled down to 60%
    private Bitmap getPlaceholderBitmap(boolean isSmall) {
        // isSmall picks loding_image, which is shown while an image loads; otherwise it picks
        // default_load, which is shown when loading fails.
        Bitmap defaultImage;
        if (isSmall) {
            defaultImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.loding_image);
        } else {
            defaultImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_load);
        }
        Matrix matrix = new Matrix();
        matrix.postScale(0.6f, 0.6f);

        // The matrix produces a new, smaller bitmap, e.g. a 100x50 resource becomes 60x30; the
        // resource is decoded again on every call, with no caching.
        return Bitmap.createBitmap(defaultImage, 0, 0,
                defaultImage.getWidth(),
                defaultImage.getHeight(), matrix, true);
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable when messages are inserted or
        // removed.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LeShareMessage message = messages.get(position);
        // A recycled row keeps the visibilities of whatever message it showed before, so every
        // view in both halves is set explicitly below.
        if (view == null) {
            view = View.inflate(context, R.layout.item_talk, null);
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        if (showNickname) {
            holder.nicknameText.setVisibility(View.VISIBLE);
        } else {
            holder.nicknameText.setVisibility(View.GONE);
        }


        // publish_time is read as epoch milliseconds and formatted in the default time zone, e.g.
        // "03月05日 14:07"; a new formatter is created per row.
        holder.timeText.setText(new SimpleDateFormat("MM月dd日 HH:mm").format(new Date(message.publish_time)));
        holder.timeText.setVisibility(View.VISIBLE);

        // sender_userid must not be null, since equals is called on it; a match selects the self
        // layout and the current user's own photo.
        if (message.sender_userid.equals(MyApplication.currentUser.bizobj.userid)) {
            holder.personHead.setVisibility(View.GONE);
            holder.personWord.setVisibility(View.GONE);

            holder.selfHead.setVisibility(View.VISIBLE);
            holder.personImage.setVisibility(View.GONE);
            holder.personLayout.setVisibility(View.GONE);
            holder.selfLayout.setVisibility(View.VISIBLE);

            x.image().bind(holder.selfHead, MyApplication.currentUser.bizobj.photo, BitmapUtils.avatarOptions);
            // Set for every message, not only image ones; it passes the full image field, while
            // the row displays p_zip.
            holder.selfImage.setOnClickListener(new imgShowOnClickListener(messages, message.image));
            // Only content_type "2" is treated as an image; any other value, null included,
            // renders content as text.
            if ("2".equals(message.content_type)) {
                holder.selfImage.setVisibility(View.VISIBLE);
                holder.selfWord.setVisibility(View.GONE);

                // Placeholder first, so a recycled row does not keep the previous bitmap while the
                // async bind runs.
                holder.selfImage.setImageBitmap(getPlaceholderBitmap(true));
                try {
                    // An http(s) p_zip loads remotely; anything else is decoded as a local source;
                    // a null p_zip throws here and falls through to the failure image.
                    if (message.p_zip.startsWith("http://") || message.p_zip.startsWith("https://")) {
                        x.image().bind(holder.selfImage, message.p_zip);
                    } else {
                        Bitmap thumbnail = BitmapUtils.decodeSampledBitmap(context, message.p_zip);
                        holder.selfImage.setImageBitmap(thumbnail);
                    }
                } catch (Exception e) {
                    // 加载图片失败
                    Bitmap failureImage = getPlaceholderBitmap(false);
                    holder.selfImage.setImageBitmap(failureImage);
                }
            } else {
                holder.selfImage.setVisibility(View.GONE);
                holder.selfWord.setVisibility(View.VISIBLE);
                try {
                    EmojiUtil.showEmojiText(holder.selfWord, message.content, context);
                } catch (IOException e) {
                }
            }

        } else {
            // Mirror of the self branch, using the sender_head sent with the message as the avatar
            // instead of the user profile photo.
            holder.selfHead.setVisibility(View.GONE);
            holder.selfWord.setVisibility(View.GONE);

            holder.personHead.setVisibility(View.VISIBLE);
            holder.selfImage.setVisibility(View.GONE);
            holder.personLayout.setVisibility(View.VISIBLE);
            holder.selfLayout.setVisibility(View.GONE);
            holder.personImage.setOnClickListener(new imgShowOnClickListener(messages, message.image));

            x.image().bind(holder.personHead, message.sender_head, BitmapUtils.avatarOptions);
            if ("2".equals(message.content_type)) {
                holder.personImage.setVisibility(View.VISIBLE);
                holder.personWord.setVisibility(View.GONE);
                holder.personImage.setImageBitmap(getPlaceholderBitmap(true));
                // For other senders a thumbnail that is empty or no http(s) URL is never decoded
                // locally; it always gets the failure placeholder.
                if (!TextUtils.isEmpty(message.p_zip) && (message.p_zip.startsWith("http://") || message.p_zip.startsWith("https://"))) {
                    x.image().bind(holder.personImage, message.p_zip);
                } else {
                    // 加载图片失败
                    Bitmap failureImage = getPlaceholderBitmap(false);
                    holder.personImage.setImageBitmap(failureImage);
                }
            } else {
                holder.personImage.setVisibility(View.GONE);
                holder.personWord.setVisibility(View.VISIBLE);
                try {
                    EmojiUtil.showEmojiText(holder.personWord, message.content, context);
                } catch (IOException e) {
                }
            }

        }


        return view;
    }


    /**
     * Looks up each child view once per inflated row, so recycled rows skip findViewById.
     */
    public static class ViewHolder {
        public View rootView;
        public ImageView personHead;
        public TextView personWord;
        public LinearLayout personLayout;
        public TextView selfWord;
        public FrameLayout selfLayout;
        public ImageView selfHead;
        public ImageView personImage;
        public ImageView selfImage;
        public TextView timeText;
        public TextView nicknameText;

        public ViewHolder(View rootView) {
            this.rootView = rootView;
            this.personHead = (ImageView) rootView.findViewById(R.id.tv_person_head);
            this.personWord = (TextView) rootView.findViewById(R.id.tv_person_word);
            this.personLayout = (LinearLayout) rootView.findViewById(R.id.fl_persion);
            this.selfWord = (TextView) rootView.findViewById(R.id.tv_self_word);
            this.selfLayout = (FrameLayout) rootView.findViewById(R.id.fl_self);
            this.selfHead = (ImageView) rootView.findViewById(R.id.tv_self_head);
            this.personImage = (ImageView) rootView.findViewById(R.id.tv_person_image);
            this.selfImage = (ImageView) rootView.findViewById(R.id.tv_self_image);
            timeText = (TextView) rootView.findViewById(R.id.tv_time);
            nicknameText = (TextView) rootView.findViewById(R.id.tv_nickname);
        }
    }

    /**
     * Non-static so that a tap writes the adapter's imageUrls and imageIndex; it captures the
     * message list and the tapped message's full image.
     */
    class imgShowOnClickListener implements View.OnClickListener {
        private final List<LeShareMessage> messages;
        private final String imageUrl;

        public imgShowOnClickListener(List<LeShareMessage> messages, String image) {
            this.messages = messages;
            this.imageUrl = image;
        }

        @Override
        public void onClick(View v) {
            // Rebuilt at tap time from the current list, so messages added after the row was bound
            // are included.
            imageUrls.clear();
            for (int i = 0; i < messages.size(); i++) {
                LeShareMessage message = messages.get(i);
                String img = message.image;
                if (!TextUtils.isEmpty(img) && !imageUrls.contains(img)) {
                    if (img.startsWith("http://") || img.startsWith("https://") || img.endsWith(".jpg")) {
                        imageUrls.add(img);
                    }
                }
            }
            if (!TextUtils.isEmpty(imageUrl) && imageUrls.contains(this.imageUrl)) {
                imageIndex = imageUrls.indexOf(this.imageUrl);
            } else {
                imageIndex = 0;
            }
            Intent intent = new Intent(context, PhotosActivity.class);
            intent.putStringArrayListExtra("photos", imageUrls);
            intent.putExtra("current", imageIndex);
            context.startActivity(intent);
        }
    }
}
