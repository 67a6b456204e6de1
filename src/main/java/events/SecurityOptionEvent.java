package events;

/**
 * A security option changed elsewhere (option 1 = hide the security-mode switch).
 */
public class SecurityOptionEvent {

    private final int mOption;
    private final boolean mOptionState;

    public SecurityOptionEvent(int option, boolean state) {
        this.mOption = option;
        this.mOptionState = state;
    }

    public int getmOption() {
        return mOption;
    }

    public boolean ismOptionState() {
        return mOptionState;
    }
}
