package events;

/**
 * Bluetooth key scan state: "type_abkey_scan_start" | "type_abkey_scan_stop" |
 * "type_abkey_bluetooth_close".
 */
public class ABKeyScanEvent {

    public String type;

    public ABKeyScanEvent() {
    }

    public ABKeyScanEvent(String type) {
        this.type = type;
    }
}
