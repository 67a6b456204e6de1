package events;

/**
 * The user's public info or AKey id was updated; tag is "update.info" or "update.akeyid".
 */
public class UpdateAkeyIdEvent {

    private final String tag;

    public UpdateAkeyIdEvent(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }
}
