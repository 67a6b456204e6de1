package ak.im.module;

/**
 * A chat session's local state: whom it is with and whether burn-after-reading is on.
 */
public class AKSessionBean {

    private String with;
    private boolean readStatus;

    public AKSessionBean() {
    }

    public AKSessionBean(String with, boolean readStatus) {
        this.with = with;
        this.readStatus = readStatus;
    }

    public String getWith() {
        return with;
    }

    public void setWith(String with) {
        this.with = with;
    }

    public boolean isReadStatus() {
        return readStatus;
    }

    public void setReadStatus(boolean readStatus) {
        this.readStatus = readStatus;
    }
}
