/*
 * Holds the block list with its version number; the list defaults to empty.
 */
package ak.im.module;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's block list and its version (a newer list has a larger version).
 */
public class BlockData {

    private long smallVersion;
    private List<String> users = new ArrayList<>();

    public BlockData() {
    }

    public BlockData(long smallVersion, List<String> users) {
        this.smallVersion = smallVersion;
        // A null list keeps the empty default, but setUsers does not guard, so getUsers returns
        // null after setUsers(null).
        if (users != null) {
            this.users = users;
        }
    }

    public long getSmallVersion() {
        return smallVersion;
    }

    public void setSmallVersion(long smallVersion) {
        this.smallVersion = smallVersion;
    }

    public List<String> getUsers() {
        return users;
    }

    public void setUsers(List<String> users) {
        this.users = users;
    }
}
