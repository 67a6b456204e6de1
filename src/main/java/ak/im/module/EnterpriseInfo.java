/*
 * Enterprise ID and name; the constructor turns nulls into "".
 */
package ak.im.module;

/**
 * The enterprise (server) the user belongs to.
 */
public class EnterpriseInfo {

    private String enterpriseID = "";
    private String enterpriseName = "";

    public EnterpriseInfo() {
    }

    public EnterpriseInfo(String enterpriseID, String enterpriseName) {
        this.enterpriseID = enterpriseID == null ? "" : enterpriseID;
        this.enterpriseName = enterpriseName == null ? "" : enterpriseName;
    }

    public String getEnterpriseID() {
        // Re-guards because setEnterpriseID stores null as given; getEnterpriseName has no such
        // guard.
        return enterpriseID == null ? "" : enterpriseID;
    }

    public void setEnterpriseID(String enterpriseID) {
        this.enterpriseID = enterpriseID;
    }

    public String getEnterpriseName() {
        return enterpriseName;
    }

    public void setEnterpriseName(String enterpriseName) {
        this.enterpriseName = enterpriseName;
    }
}
