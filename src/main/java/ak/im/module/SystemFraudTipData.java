package ak.im.module;

/**
 * Anti-fraud tip from the OSS centre's "oss/fraud_tip" (Gson bean); also cached as JSON under "FRAUD:<user>".
 */
public class SystemFraudTipData {

    private int returnCode;
    private String description = "";
    /** Time of the tip's last change, as the server sends it; "" when unknown. */
    private String update_time = "";
    private String title = "";
    private String content = "";
    private String url = "";

    public SystemFraudTipData() {
    }

    public int getReturnCode() {
        return returnCode;
    }

    public void setReturnCode(int returnCode) {
        this.returnCode = returnCode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getUpdate_time() {
        return update_time == null ? "" : update_time;
    }

    public void setUpdate_time(String update_time) {
        this.update_time = update_time;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
