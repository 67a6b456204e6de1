/*
 * Reads facts about image and video files and rewrites images before sending. An image's type
 * comes from its leading bytes through readHeader and sniffMimeType, and its size from a
 * bounds-only decode with a GIF header fallback. These results build MediaBasicInfo values and
 * decide whether changeImageToJpg and compressImageNew re-encode a file or leave it as it is.
 * compressImageNew first shrinks by a power-of-two sample at decode time, then fits exactly with
 * zoomBitmap before writeJpeg. compressVideo reads the input's info, starts a Transformer and
 * reports back through VideoCompressListener.
 */
package app.im.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ak.im.module.MediaBasicInfo;

import androidx.media3.transformer.Transformer;

/**
 * Image and video helpers of the picker: sizes and types, JPEG re-encoding, video compression.
 */
public class MediaFileUtil {

    private static final String TAG = "MediaFileUtil";
    /** Longest edge of an image after compressImageNew. */
    private static final int MAX_IMAGE_EDGE = 1920;
    /**
     * Quality on Bitmap.compress's 0-100 scale, used for every JPEG written here.
     */
    private static final int JPEG_QUALITY = 85;

    /**
     * Callbacks of compressVideo; the output info is read with getVideoBasicInfo, so an output
     * that does not exist yields zero size and an empty mime type.
     */
    public interface VideoCompressListener {
        void onCompressSuccess(String outputPath, MediaBasicInfo input, MediaBasicInfo output);

        void onCompressDidNotStart();

        void onCompressFailure(MediaBasicInfo input, MediaBasicInfo output, Exception e);
    }

    /**
     * Every MediaBasicInfo built here goes through this, so callers never see a null mime type.
     */
    private static MediaBasicInfo newInfo(long size, int width, int height, String mimeType) {
        return new MediaBasicInfo(size, width, height, mimeType == null ? "" : mimeType);
    }

    /**
     * Scales src down to fit w x h, keeping its aspect ratio; a bitmap that fits is returned as is.
     */
    public static Bitmap zoomBitmap(Bitmap src, int w, int h) {
        if (src == null || src.getWidth() <= 0 || src.getHeight() <= 0) {
            return src;
        }
        // The smaller ratio makes both edges fit: 4000x3000 into 1920x1920 gives min(0.48, 0.64) =
        // 0.48, so 1920x1440.
        float scale = Math.min((float) w / src.getWidth(), (float) h / src.getHeight());
        // Never enlarges; a bitmap already inside the box comes back as the same object.
        if (scale >= 1f) {
            return src;
        }
        // Rounding can reach zero for a very thin image, so each edge is kept at least 1.
        int dw = Math.max(1, Math.round(src.getWidth() * scale));
        int dh = Math.max(1, Math.round(src.getHeight() * scale));
        return Bitmap.createScaledBitmap(src, dw, dh, true);
    }

    /** A plain dark 480x640 frame for videos without a thumbnail. */
    public static Bitmap getDefaultVideoThumbnail(Context context) {
        // A new bitmap on each call; context is not used.
        Bitmap bitmap = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.DKGRAY);
        return bitmap;
    }

    public static boolean isGifImage(File file) {
        return "image/gif".equals(sniffMimeType(file));
    }

    /** {width, height}; {0, 0} when the file is not a readable image. */
    public static int[] readBitmapSize(String path) {
        BitmapFactory.Options options = decodeBounds(path);
        // When the decoder reports no bounds for a GIF, the size is read from the GIF header
        // instead.
        if ((options.outWidth <= 0 || options.outHeight <= 0) && path != null && isGifImage(new File(path))) {
            return readGifSize(new File(path));
        }
        // Failed bounds come back as zero or negative and are clamped to 0.
        return new int[]{Math.max(options.outWidth, 0), Math.max(options.outHeight, 0)};
    }

    public static MediaBasicInfo getVideoBasicInfo(String path) {
        File file = path == null ? null : new File(path);
        // A null or non-regular path gives an all-zero info without touching the retriever.
        if (file == null || !file.isFile()) {
            return newInfo(0, 0, 0, "");
        }
        int width = 0;
        int height = 0;
        String mime = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            // Missing or non-numeric metadata becomes 0 rather than an exception.
            width = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            height = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            mime = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
        } catch (Exception e) {
            Log.w(TAG, "cannot read video info of " + path + ": " + e.getMessage());
        } finally {
            // The retriever is released on every path, and a failure while releasing is ignored.
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
        // path is non-null here because file is; only a .mp4 extension supplies a fallback type,
        // and other unknown files keep null, which newInfo turns into "".
        if (mime == null && path.toLowerCase().endsWith(".mp4")) {
            mime = "video/mp4";
        }
        return newInfo(file.length(), width, height, mime);
    }

    public static MediaBasicInfo getImageFileBasicInfo(String path) {
        File file = path == null ? null : new File(path);
        if (file == null || !file.isFile()) {
            return newInfo(0, 0, 0, "");
        }
        int[] size = readBitmapSize(path);
        // The leading bytes take priority; the decoder's reported type is used only for formats
        // sniffMimeType does not recognise.
        String mime = sniffMimeType(file);
        if (mime == null) {
            mime = decodeBounds(path).outMimeType;
        }
        return newInfo(file.length(), size[0], size[1], mime);
    }

    /**
     * Re-encodes the image at path as JPEG in place. GIFs and undecodable files are left alone, and so
     * are JPEGs unless reencodeJpeg is set.
     */
    public static void changeImageToJpg(String path, boolean reencodeJpeg) {
        if (path == null || !new File(path).isFile()) {
            return;
        }
        String mime = sniffMimeType(new File(path));
        // A GIF would lose its animation, and a JPEG is already the target format unless a fresh
        // encode is requested.
        if ("image/gif".equals(mime) || ("image/jpeg".equals(mime) && !reencodeJpeg)) {
            return;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            return;
        }
        // Encoding into a sibling temp file and renaming it keeps the original intact if the
        // encode fails part way.
        File tmp = new File(path + ".tmp");
        // The rename runs only after a successful write; if the rename fails, the temp file is
        // removed and the original stays.
        if (writeJpeg(bitmap, tmp) && !tmp.renameTo(new File(path))) {
            tmp.delete();
        }
    }

    /**
     * Writes src to dest as a JPEG whose longest edge is at most MAX_IMAGE_EDGE; a GIF is copied. When
     * it fails no file is left at dest.
     */
    public static void compressImageNew(String dest, String src) {
        File in = src == null ? null : new File(src);
        if (in == null || !in.isFile() || dest == null) {
            return;
        }
        File out = new File(dest);
        if (out.getParentFile() != null) {
            out.getParentFile().mkdirs();
        }
        // A GIF is copied byte for byte so its animation survives; a failed copy deletes whatever
        // part reached dest.
        if (isGifImage(in)) {
            try {
                FileUtil.copyFile(in, dest);
            } catch (IOException e) {
                out.delete();
            }
            return;
        }
        BitmapFactory.Options options = decodeBounds(src);
        // Longest edge from a bounds-only decode; for an undecodable file it is not positive, so
        // sample stays 1.
        int edge = Math.max(options.outWidth, options.outHeight);
        int sample = 1;
        // Doubles the sample while the halved image would still reach MAX_IMAGE_EDGE: an
        // 8000-pixel edge tests 4000, then 2000, then stops at 1000, so sample ends at 4, the
        // decode is about 2000 pixels, and zoomBitmap brings it to 1920.
        while (edge / (sample * 2) >= MAX_IMAGE_EDGE) {
            sample *= 2;
        }
        BitmapFactory.Options decode = new BitmapFactory.Options();
        decode.inSampleSize = sample;
        // Decoding at the sample size keeps memory near the target size instead of the full image.
        Bitmap bitmap = BitmapFactory.decodeFile(src, decode);
        if (bitmap == null) {
            Log.i(TAG, "compressImageNew: cannot decode " + src);
            return;
        }
        Bitmap scaled = zoomBitmap(bitmap, MAX_IMAGE_EDGE, MAX_IMAGE_EDGE);
        // writeJpeg returns false both for an encoder failure and for an IO error, and either one
        // removes the partial output.
        if (!writeJpeg(scaled, out)) {
            out.delete();
        }
    }

    /**
     * Starts compressing the video src into dest. Returns null when it cannot start: a missing input
     * (the listener is not called) or an output directory that cannot be made (onCompressDidNotStart).
     * Otherwise the listener gets onCompressSuccess or onCompressFailure once, on the transcoder's
     * thread. The stand-in transcoder copies the stream as is, so flag has no effect.
     */
    public static Transformer compressVideo(Context context, String src, String dest, boolean flag,
                                            final VideoCompressListener listener, String logId) {
        Log.i(TAG, "compressVideo " + logId + ": " + src + " -> " + dest);
        // A missing or empty input returns null without any callback.
        if (!FileUtil.isNonEmptyFileExists(src) || dest == null) {
            return null;
        }
        File parent = new File(dest).getParentFile();
        // Creates the output directory when it is absent; only a failed mkdirs calls
        // onCompressDidNotStart.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            listener.onCompressDidNotStart();
            return null;
        }
        // Read before starting, so both callbacks report the input as it was.
        final MediaBasicInfo input = getVideoBasicInfo(src);
        Transformer transformer = new Transformer.Builder(context).addListener(new Transformer.Listener() {
            @Override
            public void onCompleted(String outputPath) {
                // The output is measured after completion so it can be compared with the input.
                listener.onCompressSuccess(outputPath, input, getVideoBasicInfo(outputPath));
            }

            @Override
            public void onError(String outputPath, Exception e) {
                listener.onCompressFailure(input, getVideoBasicInfo(outputPath), e);
            }
        }).build();
        // Returned after start so the caller can keep the running transformer.
        transformer.start(src, dest);
        return transformer;
    }

    private static BitmapFactory.Options decodeBounds(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Fills in only outWidth, outHeight and outMimeType, without allocating pixels.
        options.inJustDecodeBounds = true;
        if (path != null) {
            BitmapFactory.decodeFile(path, options);
        }
        return options;
    }

    private static boolean writeJpeg(Bitmap bitmap, File file) {
        try (OutputStream out = new FileOutputStream(file)) {
            // The stream is closed by try-with-resources on every path, including a false result
            // from compress.
            return bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
        } catch (IOException e) {
            Log.e(TAG, "write jpeg failed: " + file, e);
            return false;
        }
    }

    private static byte[] readHeader(File file, int length) {
        byte[] header = new byte[length];
        try (InputStream in = new FileInputStream(file)) {
            int read = 0;
            // read may return fewer bytes than requested, so this loops until length is filled;
            // reaching end of file first gives null, so files shorter than the header are never
            // typed.
            while (read < length) {
                int n = in.read(header, read, length - read);
                if (n < 0) {
                    return null;
                }
                read += n;
            }
            return header;
        } catch (IOException e) {
            return null;
        }
    }

    /** The type named by the file's first bytes (GIF, PNG, JPEG, WebP), or null. */
    private static String sniffMimeType(File file) {
        if (file == null || !file.isFile()) {
            return null;
        }
        // Twelve bytes cover the furthest byte checked, the WebP marker at offsets 8 and 9.
        byte[] h = readHeader(file, 12);
        if (h == null) {
            return null;
        }
        if (h[0] == 'G' && h[1] == 'I' && h[2] == 'F' && h[3] == '8') {
            return "image/gif";
        }
        // Masking with 0xff compares the signed byte as an unsigned value.
        if ((h[0] & 0xff) == 0x89 && h[1] == 'P' && h[2] == 'N' && h[3] == 'G') {
            return "image/png";
        }
        if ((h[0] & 0xff) == 0xFF && (h[1] & 0xff) == 0xD8) {
            return "image/jpeg";
        }
        if (h[0] == 'R' && h[1] == 'I' && h[2] == 'F' && h[3] == 'F' && h[8] == 'W' && h[9] == 'E') {
            return "image/webp";
        }
        return null;
    }

    /** The logical screen size in a GIF header (bytes 6-9, little endian). */
    private static int[] readGifSize(File file) {
        byte[] h = readHeader(file, 10);
        if (h == null) {
            return new int[]{0, 0};
        }
        // Each size is two bytes, low byte first: bytes 0x80 and 0x02 give 0x0280 = 640.
        int width = (h[6] & 0xff) | (h[7] & 0xff) << 8;
        int height = (h[8] & 0xff) | (h[9] & 0xff) << 8;
        return new int[]{width, height};
    }

    private static int parseInt(String value) {
        if (value == null) {
            return 0;
        }
        try {
            // Surrounding whitespace is trimmed before parsing.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
