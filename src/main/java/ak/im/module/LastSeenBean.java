package ak.im.module;

/**
 * The last-seen feature config: whether it is on and the user's option (0/1/2).
 */
public class LastSeenBean {

    private boolean lastSeen;
    private int option;

    public LastSeenBean() {
    }

    public LastSeenBean(boolean lastSeen, int option) {
        this.lastSeen = lastSeen;
        this.option = option;
    }

    public boolean getLastSeen() {
        return lastSeen;
    }

    public void setLastSeen(boolean lastSeen) {
        this.lastSeen = lastSeen;
    }

    public int getOption() {
        return option;
    }

    public void setOption(int option) {
        this.option = option;
    }
}
