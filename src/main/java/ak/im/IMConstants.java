package ak.im;

/**
 * Broadcast actions sent by AKeyManager when keys or the security state change.
 */
public class IMConstants {

    public static final String ACTION_AKEY_CHANGED = "ak.im.action.AKEY_CHANGED";
    public static final String ACTION_AKEY_LIST_CHANGED = "ak.im.action.AKEY_LIST_CHANGED";
    public static final String ACTION_SECURITY_STATE_CHANGED = "ak.im.action.SECURITY_STATE_CHANGED";
}
