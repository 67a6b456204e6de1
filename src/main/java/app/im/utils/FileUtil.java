package app.im.utils;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import ak.application.AKApplication;

/**
 * The app's file locations and small file helpers. Everything lives under one root: the app's files
 * directory (the JVM temp directory when no app context is set).
 */
public class FileUtil {

    private static final String TAG = "FileUtil";

    private static String rootPath;

    private static String getRootPath() {
        if (rootPath != null) {
            return rootPath;
        }
        Context context = AKApplication.appContext;
        if (context == null) {
            // Not cached, so the app's directory is used as soon as there is an app.
            return new File(System.getProperty("java.io.tmpdir"), "akim").getAbsolutePath() + File.separator;
        }
        rootPath = context.getFilesDir().getAbsolutePath() + File.separator;
        return rootPath;
    }

    private static String ensureDir(String path) {
        new File(path).mkdirs();
        return path;
    }

    /**
     * Called after the app language changed: the cached root is looked up again on next use.
     */
    public static void changeLan() {
        Log.i(TAG, "language changed, reset cached paths");
        rootPath = null;
    }

    /** Directory of the encrypted storage, ends with a separator. */
    static String getVaultPath() {
        return ensureDir(getRootPath() + "vault" + File.separator);
    }

    public static boolean isVaultPath(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        return new File(path).getAbsolutePath().startsWith(getRootPath() + "vault" + File.separator);
    }

    /** Existing cache directory, ends with a separator. */
    public static String getGlobalCachePath() {
        return ensureDir(getRootPath() + "cache" + File.separator);
    }

    /** The user's image directory, ends with a separator (not created here). */
    public static String getImagePathByWith(String userName) {
        return getRootPath() + userName + File.separator + "image" + File.separator;
    }

    /**
     * The given thumbnail path, or for an empty one a JPEG path in the cache named after the video.
     */
    public static String getVideoThumbById(String thumbPath, String videoPath) {
        if (!TextUtils.isEmpty(thumbPath)) {
            return thumbPath;
        }
        String name = videoPath == null ? "video" : new File(videoPath).getName();
        return getGlobalCachePath() + "vthumb_" + name + ".jpg";
    }

    /** A new cache path for the compressed copy of src, keeping its file name. */
    public static String getNewCompressFilePath(String src) {
        String name = src == null ? "file" : new File(src).getName();
        return getGlobalCachePath() + "akc_" + System.currentTimeMillis() + "_" + name;
    }

    public static boolean isFileExist(String path) {
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }

    public static boolean isNonEmptyFileExists(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        File file = new File(path);
        return file.isFile() && file.length() > 0;
    }

    /** True for a non-empty path naming a non-empty file. */
    public static boolean checkPathValid(String path) {
        return isNonEmptyFileExists(path);
    }

    public static void copyFile(File src, String dest) throws IOException {
        copyFile(new FileInputStream(src), dest);
    }

    /**
     * Writes the stream to dest (parent directories are made) and closes it.
     */
    public static void copyFile(InputStream src, String dest) throws IOException {
        if (src == null) {
            throw new IOException("no input stream");
        }
        StreamFileWriter.writeToFile(src, dest);
    }
}
