package ak.event;

/**
 * An error answered by the IM server; des is its description.
 */
public class DefineXmppErrorEvent extends RuntimeException {

    private final int code;
    private final String des;

    public DefineXmppErrorEvent(int code, String des) {
        super(des);
        this.code = code;
        this.des = des;
    }

    public int getCode() {
        return code;
    }

    public String getDes() {
        return des;
    }
}
