package ak.im.module;

/**
 * One security key: a Bluetooth ABKey, a TF or USB key, or the software key. Its name is
 * "type_serial" (e.g. "akey.sw_SW0001"); the user's binding ID holds the name of the bound key.
 */
public class AKey {
    private final String type;
    private final String serialNumber;
    private boolean working;

    public AKey(String type, String serialNumber, boolean working) {
        this.type = type;
        this.serialNumber = serialNumber;
        this.working = working;
    }

    public String getName() {
        return type + "_" + serialNumber;
    }

    public boolean isWorking() {
        return working;
    }

    public void setWorking(boolean working) {
        this.working = working;
    }

    /** "akey.bt", "akey.tf", "akey.sw", "akey.usb" or another type. */
    public String getType() {
        return type;
    }

    /** Where the key is reached; the name serves as the path. */
    public String getPath() {
        return getName();
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    @Override
    public String toString() {
        return "AKey{" + getName() + ", working=" + working + "}";
    }
}
