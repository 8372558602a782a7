/*
 * Image helpers built on xUtils ImageOptions and Android BitmapFactory. Shared option sets give
 * the image loader placeholders, memory caching, and circular or square cropping. The rounded
 * square set stays a Builder, so callers can adjust it before calling build. For uploads,
 * compressImageToFile decodes a file and shrinks it through compressBitmap and scaleBitmap when
 * its JPEG encoding exceeds 300 KB. It then writes an 80-quality JPEG under the app's folder in
 * external storage. decodeSampledBitmap separately loads a downsampled image sized against a 160
 * by 166 dp box.
 */
package com.tortano.handheldneighbor.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Environment;
import android.util.TypedValue;
import android.widget.ImageView;

import com.tortano.handheldneighbor.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.xutils.image.ImageOptions;

/**
 * 图片加载辅助类
 */
public class BitmapUtils {

    /**
     * 默认的用户头像参数
     */
    public static ImageOptions avatarOptions = new ImageOptions.Builder()
            .setFailureDrawableId(R.drawable.default_head_icon)
            .setUseMemCache(true)
            .setLoadingDrawableId(R.drawable.default_head_icon)
            .setCircular(true)
            .setImageScaleType(ImageView.ScaleType.CENTER_CROP)
            .build();

    /**
     * 默认的图片参数
     */
    public static ImageOptions defaultImageOptions = new ImageOptions.Builder()
            .setFailureDrawableId(R.drawable.default_load)
            .setUseMemCache(true)
            .setIgnoreGif(false)
            .setLoadingDrawableId(R.drawable.default_load)
            .setImageScaleType(ImageView.ScaleType.CENTER_CROP)
            .build();

    /**
     * 默认的正方形图片参数,带圆角
     */
    public static ImageOptions.Builder squareRadiusOptionsBuilder = new ImageOptions.Builder()
            .setFailureDrawableId(R.drawable.default_load)
            .setUseMemCache(true)
            .setIgnoreGif(false)
            .setSquare(true)
            .setLoadingDrawableId(R.drawable.default_load)
            .setAutoRotate(true) //自动适应旋转
            .setRadius(15);

    /**
     * 打开礼盒礼券默认图
     */
    public static ImageOptions surpriseImageOptions = new ImageOptions.Builder()
            .setFailureDrawableId(R.drawable.opensurprise)
            .setUseMemCache(true)
            .setIgnoreGif(false)
            .setLoadingDrawableId(R.drawable.opensurprise)
            .setImageScaleType(ImageView.ScaleType.CENTER_CROP)
            .setSquare(true)
            .build();

    /**
     * 计算typedValue，根据指定的单位和值（如dp和sp转为px）
     * @param context
     * @param unit
     * @param value
     * @return
     */
    public static float convertDimension(Context context, int unit, float value) {
        Resources resources;
        // With no context it falls back to system resources and their display metrics. Example:
        // 160 dp at density 3.0 gives 480 px.
        if (context == null) {
            resources = Resources.getSystem();
        } else {
            resources = context.getResources();
        }
        return TypedValue.applyDimension(unit, value, resources.getDisplayMetrics());
    }

    /**
     * 从文件中加载图片并根据需要设置采样率
     *
     * @param picturePath
     * @return
     */
    public static Bitmap decodeSampledBitmap(Context context, String picturePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(picturePath, options);
        float reqWidth = convertDimension(context, TypedValue.COMPLEX_UNIT_DIP, 160);  //设置一个较低的宽高值
        float reqHeight = convertDimension(context, TypedValue.COMPLEX_UNIT_DIP, 166);
        int height = options.outHeight;//获得图片本身的宽高
        int width = options.outWidth;
        // Stays 1 when neither dimension exceeds its limit, so small images decode at full size.
        int inSampleSize = 1;
        // Example: at density 2 reqWidth is 320 px. A 3000 by 2000 photo counts as landscape, 3000
        // / 320 = 9.375 truncates to 9, and doubling gives a sample size of 18.
        if (width >= height && width > reqWidth) {//获得一个合适的inSampleSize值
            inSampleSize = (int) (options.outWidth / reqWidth) * 2;
        } else if (width < height && height > reqHeight) {
            inSampleSize = (int) (options.outHeight / reqHeight) * 2;
        }
        // Keeps the sample size at 1 or more.
        inSampleSize = inSampleSize > 0 ? inSampleSize : 1;
        options.inSampleSize = inSampleSize;
        // The second pass decodes the pixels with the chosen sample size; BitmapFactory returns
        // null if the file cannot be decoded.
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(picturePath, options);

    }


    /**
     * 压缩图片
     *
     * @param image
     * @return
     */
    public static Bitmap compressBitmap(Bitmap image) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Encodes at quality 100 only to measure the size; the encoded bytes are then discarded.
        image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        //如果照片大于300K,按比例缩小照片
        double baosSize = baos.toByteArray().length / 1024;
        // baosSize holds whole kilobytes because the division is between integers, e.g. 307199
        // bytes counts as 299 KB and is left unscaled.
        double scale = 1;
        double sizeRatio = 0;
        // Scales both sides by the square root of the size ratio, since pixel count grows with
        // width times height. Example: 1200 KB gives ratio 4 and scale 2, so a 4000 by 3000 image
        // becomes 2000 by 1500.
        if (baosSize > 300) {
            sizeRatio = baosSize / 300.0;
            scale = Math.sqrt(sizeRatio);
            double newWidth = image.getWidth() / scale;
            double newHeight = image.getHeight() / scale;
            image = BitmapUtils.scaleBitmap(image, newWidth, newHeight);
        }
        // Returns the same object unchanged when no scaling was needed.
        return image;
    }

    /**
     * bitmap缩放，以参数宽高为准
     *
     * @param origin 原图
     * @param newWidth  新图的宽
     * @param newHeight 新图的高
     * @return new Bitmap
     */
    public static Bitmap scaleBitmap(Bitmap origin, double newWidth, double newHeight) {
        float width = origin.getWidth();
        float height = origin.getHeight();
        Matrix matrix = new Matrix();
        // Separate factors per axis, so the aspect ratio changes if the targets do not keep it.
        // Example: 1000 by 800 to 500 by 400 gives 0.5 on both axes.
        float scaleWidth = (float) newWidth / width;
        float scaleHeight = (float) newHeight / height;
        matrix.postScale(scaleWidth, scaleHeight);
        // Builds a new filtered bitmap from the whole source; origin is not recycled here.
        Bitmap newBM = Bitmap.createBitmap(origin, 0, 0, (int) width, (int) height, matrix, true);
        System.gc();
        return newBM;
    }

    /**
     * 压缩图片并保存为jpg文件，失败时返回null
     *
     * @param path
     * @return
     */
    public static File compressImageToFile(Context context, String path) {
        try {
            // If the path fails to decode, bitmap is null and compressBitmap throws; the outer
            // catch then ends in a null result.
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            bitmap = BitmapUtils.compressBitmap(bitmap);
            // Names the file by the current time in milliseconds; an existing file with that name
            // is deleted before writing.
            String fileName = String.valueOf(System.currentTimeMillis());
            File appDir = new File(Environment.getExternalStorageDirectory().getPath() + "/" + context.getString(R.string.app_name) + "/updateImage");
            if (!appDir.exists()) {
                appDir.mkdirs();
            }
            File file = new File(appDir + "/" + fileName + ".jpg");
            if (!appDir.exists()) {
                appDir.mkdirs();
            } else {
                if (file.exists()) {
                    file.delete();
                }
            }
            // try-with-resources closes the stream even if compress throws; the bitmap is recycled
            // only after a successful write.
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                out.flush();
                out.close();
                bitmap.recycle();
                return file;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        return null;
    }
}
