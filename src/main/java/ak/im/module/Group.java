/*
 * Models a group chat as a name, settings flags and an insertion-ordered map from bare user name
 * to GroupUser, with the owner held separately. isOwnerOrManager strips any domain from a JID,
 * matches it against the owner and then looks up the member's role. getMemberCount counts every
 * map entry, while getRealGroupMemberCount counts only entries that carry a user.
 */
package ak.im.module;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A group chat. name is the full name ("team@group.server"), simpleName its local part. members
 * maps a user name to its GroupUser. GroupManager fills it from the server.
 */
public class Group {

    private String name;
    private String simpleName;
    private String nickName;
    private String akeyId;
    /**
     * Keyed by User.getName(), the bare name without domain; LinkedHashMap keeps join order for
     * display.
     */
    private Map<String, GroupUser> members = new LinkedHashMap<>();
    private User mOwner;
    private boolean security;
    private boolean onlyAudio;
    private boolean onlyOwnerVoice;
    /**
     * -1 means unset until the server supplies a value.
     */
    private int groupMessageStoreDay = -1;
    private int storageDaySetType;

    public Group() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSimpleName() {
        return simpleName;
    }

    public void setSimpleName(String simpleName) {
        this.simpleName = simpleName;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getAkeyId() {
        return akeyId;
    }

    public void setAkeyId(String akeyId) {
        this.akeyId = akeyId;
    }

    public Map<String, GroupUser> getMemberMap() {
        return members;
    }

    public void setMemberMap(Map<String, GroupUser> members) {
        // A null map is replaced by an empty one, so getMemberMap never returns null.
        this.members = members == null ? new LinkedHashMap<>() : members;
    }

    /**
     * A null member or one with no user is ignored; an existing key is overwritten, and
     * LinkedHashMap keeps that key in its original position.
     */
    public void addMember(GroupUser member) {
        if (member != null && member.getUser() != null) {
            members.put(member.getUser().getName(), member);
        }
    }

    public User getmOwner() {
        return mOwner;
    }

    public void setmOwner(User owner) {
        this.mOwner = owner;
    }

    /**
     * True when jid (or a bare user name) is the owner or a member with the owner/manager role.
     */
    public boolean isOwnerOrManager(String jid) {
        if (jid == null) {
            return false;
        }
        String user = jid.contains("@") ? jid.substring(0, jid.indexOf('@')) : jid;
        // The owner matches on either the bare name or the full JID, so both input forms work.
        if (mOwner != null && (user.equals(mOwner.getName()) || jid.equals(mOwner.getJID()))) {
            return true;
        }
        // Members are looked up by bare name, which is how addMember keys them.
        GroupUser member = members.get(user);
        return member != null && member.isOwnerOrManager();
    }

    /**
     * Counts every entry, including any with a null value or a null user set through setMemberMap.
     */
    public int getMemberCount() {
        return members.size();
    }

    /**
     * Members that carry a user (placeholder entries without one are not counted).
     */
    public int getRealGroupMemberCount() {
        int count = 0;
        for (GroupUser gu : members.values()) {
            if (gu != null && gu.getUser() != null) {
                count++;
            }
        }
        return count;
    }

    public boolean isSecurity() {
        return security;
    }

    public void setSecurity(boolean security) {
        this.security = security;
    }

    public boolean isOnlyAudio() {
        return onlyAudio;
    }

    public void setOnlyAudio(boolean onlyAudio) {
        this.onlyAudio = onlyAudio;
    }

    public boolean isOnlyOwnerVoice() {
        return onlyOwnerVoice;
    }

    public void setOnlyOwnerVoice(boolean onlyOwnerVoice) {
        this.onlyOwnerVoice = onlyOwnerVoice;
    }

    /**
     * Days messages are kept; below 0 when unset.
     */
    public int getGroupMessageStoreDay() {
        return groupMessageStoreDay;
    }

    public void setGroupMessageStoreDay(int groupMessageStoreDay) {
        this.groupMessageStoreDay = groupMessageStoreDay;
    }

    public int getStorageDaySetType() {
        return storageDaySetType;
    }

    public void setStorageDaySetType(int storageDaySetType) {
        this.storageDaySetType = storageDaySetType;
    }

    @Override
    public String toString() {
        return "Group{name=" + name + ", nickName=" + nickName + ", members=" + members.size()
                + ", storeDay=" + groupMessageStoreDay + ", setType=" + storageDaySetType + "}";
    }
}
