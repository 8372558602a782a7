// Stand-in for the Luban image compression library (me.shaohui.advancedluban, rx 1 flavour). Each file
// is decoded scaled down (inSampleSize, longer side at most MAX_SIDE) and written in the chosen format to
// cacheDir/luban_disk_cache, lowering the quality from 60 while the output is over the size limit. The
// work runs when the Observable is subscribed, on the subscribing thread. The gear is not used.
package me.shaohui.advancedluban;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import rx.Observable;

/**
 * Builder: compress() captures the context's cache folder and the file list, the setters return
 * the same instance, and asListObservable defers all work to subscription, where compressOne
 * decodes each file twice (bounds, then pixels) and returns the input file itself when it cannot
 * be decoded.
 */
public class Luban {
    private static final int MAX_SIDE = 1280;

    private final File cacheDir;
    private final List<File> files;
    private int maxSizeKb;
    private Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;

    private Luban(Context context, List<File> files) {
        this.cacheDir = new File(context.getCacheDir(), "luban_disk_cache");
        this.files = files;
    }

    public static Luban compress(Context context, List<File> files) {
        return new Luban(context, files);
    }

    public Luban setMaxSize(int kb) {
        maxSizeKb = kb;
        return this;
    }

    public Luban setCompressFormat(Bitmap.CompressFormat format) {
        this.format = format;
        return this;
    }

    public Luban putGear(int gear) {
        return this;
    }

    public Observable<List<File>> asListObservable() {
        return Observable.fromCallable(new Callable<List<File>>() {
            @Override
            public List<File> call() throws IOException {
                cacheDir.mkdirs();
                List<File> out = new ArrayList<>();
                for (File file : files) {
                    out.add(compressOne(file));
                }
                return out;
            }
        });
    }

    private File compressOne(File file) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        options.inSampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIDE) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
        if (bitmap == null) {
            return file;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int quality = 60;
        bitmap.compress(format, quality, bytes);
        while (maxSizeKb > 0 && bytes.size() > maxSizeKb * 1024 && quality > 10) {
            quality -= 10;
            bytes.reset();
            bitmap.compress(format, quality, bytes);
        }
        bitmap.recycle();
        String suffix = format == Bitmap.CompressFormat.PNG ? ".png" : ".jpg";
        File target = File.createTempFile("luban", suffix, cacheDir);
        FileOutputStream stream = new FileOutputStream(target);
        try {
            bytes.writeTo(stream);
        } finally {
            stream.close();
        }
        return target;
    }
}
