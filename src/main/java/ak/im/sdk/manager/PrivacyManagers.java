package ak.im.sdk.manager;

/**
 * The user's privacy switches. Values are kept in AppConfigManager's MMKV under the switch key
 * itself ("sendRecvReadReceipts", "sendDestroyReceipts", "showReceiptsLabel"), where
 * AppConfigManager's getters read them.
 */
public class PrivacyManagers {

    private PrivacyManagers() {
    }

    public static class Manager {

        private static final PrivacyManagers INSTANCE = new PrivacyManagers();

        public static PrivacyManagers getInstance() {
            return INSTANCE;
        }
    }

    public void setPrivacySwitch(boolean value, String key) {
        AppConfigManager.getInstance().getMMKV().putBoolean(key, value);
    }
}
