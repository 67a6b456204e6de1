/*
 * Holds one update-check answer. Each string getter turns a stored null into "". getUpdateTime
 * goes further and also turns "" into "0", so callers can parse it without a null check. upgrade
 * stays 0, meaning no update, when nothing sets it.
 */
package ak.im.module;

/**
 * Answer of the update centre's "/update/check" (Gson bean).
 */
public class UpdateBean {

    /** 0 no update, 2 forced, other values optional. */
    private int upgrade;
    /**
     * The "" defaults cover values that are never set; the getters still guard against a setter
     * storing null.
     */
    private String targetVersion = "";
    private String releaseTitle = "";
    private String releaseNotes = "";
    private String packageSize = "";
    /** Epoch seconds as text. */
    private String updateTime = "0";

    public int getUpgrade() {
        return upgrade;
    }

    public void setUpgrade(int upgrade) {
        this.upgrade = upgrade;
    }

    public String getTargetVersion() {
        return targetVersion == null ? "" : targetVersion;
    }

    public void setTargetVersion(String targetVersion) {
        this.targetVersion = targetVersion;
    }

    public String getReleaseTitle() {
        return releaseTitle == null ? "" : releaseTitle;
    }

    public void setReleaseTitle(String releaseTitle) {
        this.releaseTitle = releaseTitle;
    }

    public String getReleaseNotes() {
        return releaseNotes == null ? "" : releaseNotes;
    }

    public void setReleaseNotes(String releaseNotes) {
        this.releaseNotes = releaseNotes;
    }

    public String getPackageSize() {
        return packageSize == null ? "" : packageSize;
    }

    public void setPackageSize(String packageSize) {
        this.packageSize = packageSize;
    }

    public String getUpdateTime() {
        // Null and "" both give "0"; "12345" passes through unchanged. Non-numeric text is
        // returned as is, so a caller that parses it can still fail.
        return updateTime == null || updateTime.isEmpty() ? "0" : updateTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    @Override
    public String toString() {
        // Prints the raw fields, so a null shows as 'null' rather than the getter's default; title
        // and notes are left out.
        return "UpdateBean{upgrade=" + upgrade + ", targetVersion='" + targetVersion + "', packageSize='"
                + packageSize + "', updateTime='" + updateTime + "'}";
    }
}
