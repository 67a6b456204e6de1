// Stand-in for the security-key hardware: the USB, TF and software AKeys plugged into the device and
// the Bluetooth ABKeys in radio range. The keys come from the system property "ak.devices", a
// comma-separated list of "type:serial" entries (type akey.sw, akey.usb, akey.tf or akey.bt; default
// "akey.sw:SW0001,akey.bt:AB0001"). Bluetooth keys are only seen by a scan, which reports after a timer
// ("ak.bt.scanMillis", default 1000 ms); "ak.bluetooth" = "off" makes the radio unavailable.
package device;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public final class SecurityKeys {

    /** One key as the hardware reports it. */
    public static final class Key {
        public final String type;
        public final String serial;

        Key(String type, String serial) {
            this.type = type;
            this.serial = serial;
        }
    }

    /** Told once when a Bluetooth scan finishes, on the timer's thread. */
    public interface ScanListener {
        void onScanFinished(List<Key> found);
    }

    private static Timer scanTimer;

    private SecurityKeys() {
    }

    private static List<Key> listed() {
        List<Key> keys = new ArrayList<>();
        String setting = System.getProperty("ak.devices", "akey.sw:SW0001,akey.bt:AB0001");
        for (String entry : setting.split(",")) {
            String[] parts = entry.trim().split(":");
            if (parts.length == 2 && !parts[0].isEmpty() && !parts[1].isEmpty()) {
                keys.add(new Key(parts[0].trim(), parts[1].trim()));
            }
        }
        return keys;
    }

    /** The keys plugged in or built in (everything but the Bluetooth ones). */
    public static List<Key> attachedKeys() {
        List<Key> keys = new ArrayList<>();
        for (Key k : listed()) {
            if (!"akey.bt".equals(k.type)) keys.add(k);
        }
        return keys;
    }

    /** The Bluetooth keys the device knows of; only a scan tells whether they are in range. */
    public static List<Key> bluetoothKeys() {
        List<Key> keys = new ArrayList<>();
        for (Key k : listed()) {
            if ("akey.bt".equals(k.type)) keys.add(k);
        }
        return keys;
    }

    public static boolean isBluetoothEnabled() {
        return !"off".equals(System.getProperty("ak.bluetooth", "on"));
    }

    public static synchronized boolean isScanning() {
        return scanTimer != null;
    }

    /** Starts a scan; false when the radio is off. A running scan is replaced. */
    public static synchronized boolean startScan(final ScanListener listener) {
        if (!isBluetoothEnabled()) return false;
        stopScan();
        final Timer timer = new Timer("abkey-scan", true);
        scanTimer = timer;
        long delay = Long.getLong("ak.bt.scanMillis", 1000L);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (SecurityKeys.class) {
                    if (scanTimer != timer) return;
                    scanTimer = null;
                }
                timer.cancel();
                listener.onScanFinished(bluetoothKeys());
            }
        }, delay);
        return true;
    }

    public static synchronized void stopScan() {
        if (scanTimer != null) {
            scanTimer.cancel();
            scanTimer = null;
        }
    }
}
