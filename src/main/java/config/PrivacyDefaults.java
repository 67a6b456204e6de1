package config;

/**
 * Build flavor and the default agreement pages.
 */
public class PrivacyDefaults {

    /** Path of the user agreement page (see AkeyChatUtils.getSmsUrl). */
    public static final String defaultUserAgreement = "/agreement/user.html";

    /** Path of the privacy policy page. */
    public static final String defaultPrivacy = "/agreement/privacy.html";

    /**
     * The build's flavor is the system property "ak.flavor" (default "", no flavor).
     */
    public static boolean isFlavor(String flavor) {
        return System.getProperty("ak.flavor", "").equals(flavor);
    }

    /**
     * True when the unstable-chat entry must be hidden.
     */
    public static boolean CantShowUnstable() {
        return false;
    }
}
