package ak.im;

/**
 * Contact-list row kinds, picker purposes and other shared contact constants.
 */
public class ContactTypes {

    /** Broadcast sent when the app's theme (secure/normal title colours) changed. */
    public static final String ACTION_THEME_CHANGED = "ak.im.action.THEME_CHANGED";

    /** Server version type checked with AppConfigManager.isOldServer(int). */
    public static final int OLD_SERVER = 1;

    public static final String WAIT_ADD_TITLE = "wait_add_title";
    public static final String UNREGISTERED_TITLE = "unregistered_title";
    public static final String ADDED_TITLE = "added_title";
    public static final String WAIT_ADD_ITEM = "wait_add_item";
    public static final String ADDED_ITEM = "added_item";

    /** Picker purpose: pick images with a caller-given limit ("maxNum"). */
    public static final String PURPOSE_PICK_IMAGE_LIMITED = "purpose_pick_image_limited";

    /** Largest file (bytes) accepted as a custom emoticon. */
    public static final long EMOTICON_MAX_SIZE = 2L * 1024 * 1024;
}
