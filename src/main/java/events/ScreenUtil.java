package events;

/**
 * Tells whether sending files is allowed now.
 */
public class ScreenUtil {

    private final boolean allow;

    public ScreenUtil(boolean allow) {
        this.allow = allow;
    }

    public boolean getAllow() {
        return allow;
    }
}
