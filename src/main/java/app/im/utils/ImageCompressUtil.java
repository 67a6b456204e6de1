package app.im.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Scales images and writes bitmaps to files.
 */
public class ImageCompressUtil {

    private static final String TAG = "ImageCompressUtil";
    private static final int JPEG_QUALITY = 85;

    /**
     * Decodes src, scales its width by widthScale and its height by heightScale and writes it to dest
     * as JPEG. Nothing is written when src cannot be decoded.
     */
    public static void compress(String src, double widthScale, double heightScale, String dest) {
        Bitmap bitmap = BitmapFactory.decodeFile(src);
        if (bitmap == null) {
            Log.w(TAG, "cannot decode " + src);
            return;
        }
        int w = Math.max(1, (int) Math.round(bitmap.getWidth() * widthScale));
        int h = Math.max(1, (int) Math.round(bitmap.getHeight() * heightScale));
        Bitmap scaled = w == bitmap.getWidth() && h == bitmap.getHeight()
                ? bitmap : Bitmap.createScaledBitmap(bitmap, w, h, true);
        saveBitmapFile(scaled, dest, Bitmap.CompressFormat.JPEG);
    }

    /**
     * Writes the bitmap to path in the given format, making the parent directories. Errors are logged.
     */
    public static void saveBitmapFile(Bitmap bitmap, String path, Bitmap.CompressFormat format) {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(format, JPEG_QUALITY, out);
        } catch (IOException e) {
            Log.e(TAG, "save bitmap failed: " + path, e);
        }
    }
}
