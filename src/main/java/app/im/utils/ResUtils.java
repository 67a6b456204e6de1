package app.im.utils;

import ak.application.AKApplication;

import android.text.TextUtils;

public class ResUtils {

    /** Joins a user name and the box (server) it belongs to: "name#box". */
    public static final String SPLICER = "#";
    private static final String DEFAULT_PASSCODE = "000000";
    private static final String SYMBOL_PREFIX = "-";

    private ResUtils() {
    }

    /**
     * The passcode used when the user has not set one.
     */
    public static String getDefaultPasscode() {
        return DEFAULT_PASSCODE;
    }

    /**
     * True for a user of another box, whose name carries the box after the splicer.
     */
    public static boolean isContainsSplicer(String name) {
        return name != null && name.contains(SPLICER);
    }

    public static String getStrByResId(int resId) {
        return StringUtils.getString(AKApplication.appContext, resId);
    }

    /**
     * The text with the separator symbol in front, or "" for null or empty text.
     */
    public static String getStringWithSymbolPrefix(String text) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        return SYMBOL_PREFIX + text;
    }
}
