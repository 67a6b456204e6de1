package common;

/**
 * The empty text shown where a value is missing.
 */
public class EmptyStringUtils {

    public static String getEmptyString() {
        return "";
    }
}
