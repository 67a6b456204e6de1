package ak.im.module;

/**
 * Night lock setting: type (global: 0 = user may set own; user: UNL_OFF number = off, 1 = on),
 * time zone and time range as stored on the server.
 */
public class NightLockData {

    private int type;
    private String tz;
    private String time;

    public NightLockData() {
    }

    public NightLockData(int type, String tz, String time) {
        this.type = type;
        this.tz = tz;
        this.time = time;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getTz() {
        return tz;
    }

    public void setTz(String tz) {
        this.tz = tz;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    @Override
    public String toString() {
        return "NightLockData{type=" + type + ", tz=" + tz + ", time=" + time + "}";
    }
}
