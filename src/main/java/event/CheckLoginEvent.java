package event;

/**
 * Asks the app to check the login; source names who asked ("boot-receiver" / "receiver").
 */
public class CheckLoginEvent {

    private final String source;

    public CheckLoginEvent(String source) {
        this.source = source;
    }

    public String getSource() {
        return source;
    }
}
