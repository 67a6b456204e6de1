package ak.im.sdk.manager;

import ak.im.module.EnterpriseInfo;

/**
 * The enterprise the signed-in user belongs to: by default the configured server.
 */
public class EnterpriseManager {

    private static final EnterpriseManager INSTANCE = new EnterpriseManager();

    private EnterpriseInfo current;

    private EnterpriseManager() {
    }

    public static EnterpriseManager getInstance() {
        return INSTANCE;
    }

    /**
     * Never null; without an explicit one, the enterprise id is the configured server.
     */
    public synchronized EnterpriseInfo getCurrentEnterpriseInfo() {
        if (current != null) {
            return current;
        }
        String server = AppConfigManager.getInstance().getServer();
        return new EnterpriseInfo(server == null ? "" : server, server);
    }

    public synchronized void setCurrentEnterpriseInfo(EnterpriseInfo info) {
        this.current = info;
    }
}
