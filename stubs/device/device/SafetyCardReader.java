// Stand-in for the safety-card (smart card) reader. The inserted card's serial comes from the system
// property "ak.safetycard" (default "SC0001"; an empty value means no card). insert/remove change it at
// run time and tell the listener, as the reader's insert/remove notifications would.
package device;

public final class SafetyCardReader {

    public interface Listener {
        void onCardChanged(String serial);
    }

    private static Listener listener;

    private SafetyCardReader() {
    }

    /** Serial of the inserted card, or null when none is inserted. */
    public static String readSerial() {
        String serial = System.getProperty("ak.safetycard", "SC0001");
        return serial == null || serial.trim().isEmpty() ? null : serial.trim();
    }

    public static void insert(String serial) {
        System.setProperty("ak.safetycard", serial);
        notifyListener();
    }

    public static void remove() {
        System.setProperty("ak.safetycard", "");
        notifyListener();
    }

    public static synchronized void setListener(Listener l) {
        listener = l;
    }

    private static void notifyListener() {
        Listener l;
        synchronized (SafetyCardReader.class) {
            l = listener;
        }
        if (l != null) l.onCardChanged(readSerial());
    }
}
