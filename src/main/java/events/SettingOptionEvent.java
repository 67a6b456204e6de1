package events;

/**
 * A privacy switch changed elsewhere. Options: 1 receipts, 2 burn receipts, 3 show phone,
 * 4 show receipts, 5 ID search, 6 phone search, 7 screenshot.
 */
public class SettingOptionEvent {

    private final int mOption;
    private final boolean mOptionState;

    public SettingOptionEvent(int option, boolean state) {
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
