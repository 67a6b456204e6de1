/*
 * Holds one user's identity, contact IDs, security switches and org placement. Most members are
 * plain accessors. A few add logic: the display name falls back from nick name to name, the group,
 * org, detail-org and duty getters never return null, and showPhoneNumber is parsed from text. jid
 * is reached through getJID/setJID, and presence can be read but has no setter.
 */
package ak.im.module;

import android.text.TextUtils;

/**
 * A user or contact, filled from the server's JSON through Gson (field names are the JSON keys).
 * FriendListAdapter also uses bare instances as section title rows (only contacFriend set).
 */
public class User {

    private String name;
    private String jid;
    private String nickName;
    private String akeyId;
    private String phone;
    private String emailAddress;
    private String user_role_id;
    /**
     * AKeyPresenter compares this with "akey.sc_" plus the inserted card's serial, so a bound
     * safety card is stored with that prefix.
     */
    private String bindingID;
    private String securityPhone;
    /**
     * Read through getPasscodeSwitch rather than an is-prefixed getter.
     */
    private boolean passcodeSwitch;
    private boolean showPhoneNumber;
    private boolean screenShotPunish;
    private boolean feedBackMaster;
    private String contacFriend;
    private String sortLetters;
    private String mGroup;
    private String mOrgName;
    private String detailOrgName;
    private String duty;
    private String weChatNick;
    private String thurayaId;
    private String bdsId;
    private String whatsAppId;
    private String phoneName;
    private String phoneNumber;
    /**
     * Typed Object, so callers must cast whatever is stored here.
     */
    private Object newGroup;
    /** As the server shows it to the signed-in user: "online", when last seen (ms), or null (hidden). */
    private String presence;

    /**
     * Leaves every field null or false.
     */
    public User() {
    }

    /**
     * With only the name set, nickName is null and getDisplayName returns this name.
     */
    public User(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getJID() {
        return jid;
    }

    public void setJID(String jid) {
        this.jid = jid;
    }

    /**
     * The nick name when one is set, otherwise the user name.
     */
    public String getDisplayName() {
        // For example, nickName "" with name "alice" returns "alice". When both are null, the
        // result is null.
        return TextUtils.isEmpty(nickName) ? name : nickName;
    }

    public String getDisplayNameWithoutOrgAndGroup() {
        // Returns exactly getDisplayName; group and org names are never added.
        return getDisplayName();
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

    public String getUser_role_id() {
        return user_role_id;
    }

    public void setUser_role_id(String user_role_id) {
        this.user_role_id = user_role_id;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getWeChatNick() {
        return weChatNick;
    }

    public void setWeChatNick(String weChatNick) {
        this.weChatNick = weChatNick;
    }

    public String getThurayaId() {
        return thurayaId;
    }

    public void setThurayaId(String thurayaId) {
        this.thurayaId = thurayaId;
    }

    public String getBdsId() {
        return bdsId;
    }

    public void setBdsId(String bdsId) {
        this.bdsId = bdsId;
    }

    public String getWhatsAppId() {
        return whatsAppId;
    }

    public void setWhatsAppId(String whatsAppId) {
        this.whatsAppId = whatsAppId;
    }

    public String getPhoneName() {
        return phoneName;
    }

    public void setPhoneName(String phoneName) {
        this.phoneName = phoneName;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getSortLetters() {
        return sortLetters;
    }

    public void setSortLetters(String sortLetters) {
        this.sortLetters = sortLetters;
    }

    public String getContacFriend() {
        return contacFriend;
    }

    public void setContacFriend(String contacFriend) {
        this.contacFriend = contacFriend;
    }

    public String getBindingID() {
        return bindingID;
    }

    public void setBindingID(String bindingID) {
        this.bindingID = bindingID;
    }

    public String getSecurityPhone() {
        return securityPhone;
    }

    public void setSecurityPhone(String securityPhone) {
        this.securityPhone = securityPhone;
    }

    public boolean getPasscodeSwitch() {
        return passcodeSwitch;
    }

    public void setPasscodeSwitch(boolean passcodeSwitch) {
        this.passcodeSwitch = passcodeSwitch;
    }

    public boolean isShowPhoneNumber() {
        return showPhoneNumber;
    }

    /**
     * @param showPhoneNumber "true" or "false"
     */
    public void setShowPhoneNumber(String showPhoneNumber) {
        // The setter takes text while the getter returns boolean. parseBoolean ignores case, so
        // "TRUE" gives true, while null, "yes" and "1" all give false.
        this.showPhoneNumber = Boolean.parseBoolean(showPhoneNumber);
    }

    public boolean isScreenShotPunish() {
        return screenShotPunish;
    }

    public void setScreenShotPunish(boolean screenShotPunish) {
        this.screenShotPunish = screenShotPunish;
    }

    public boolean isFeedBackMaster() {
        return feedBackMaster;
    }

    public void setFeedBackMaster(boolean feedBackMaster) {
        this.feedBackMaster = feedBackMaster;
    }

    public String getmGroup() {
        // Unlike getName or getPhone, this returns "" instead of null.
        return mGroup == null ? "" : mGroup;
    }

    public void setmGroup(String mGroup) {
        this.mGroup = mGroup;
    }

    /**
     * Never null ("" when unset): OrgDepartmentManager builds a StringBuilder from it.
     */
    public String getmOrgName() {
        return mOrgName == null ? "" : mOrgName;
    }

    public void setmOrgName(String mOrgName) {
        this.mOrgName = mOrgName;
    }

    /**
     * Never null ("" when unset): OrgDepartmentManager builds a StringBuilder from it.
     */
    public String getDetailOrgName() {
        return detailOrgName == null ? "" : detailOrgName;
    }

    public void setDetailOrgName(String detailOrgName) {
        this.detailOrgName = detailOrgName;
    }

    public String getDuty() {
        // Returns "" for an unset duty, like the group and org getters.
        return duty == null ? "" : duty;
    }

    public void setDuty(String duty) {
        this.duty = duty;
    }

    public Object getNewGroup() {
        return newGroup;
    }

    public void setNewGroup(Object newGroup) {
        this.newGroup = newGroup;
    }

    public String getPresence() {
        return presence;
    }

    @Override
    public String toString() {
        // Prints identity and security fields only; group, org names, duty, presence and the other
        // contact IDs are left out.
        return "User{name=" + name + ", jid=" + jid + ", nickName=" + nickName + ", akeyId=" + akeyId
                + ", phone=" + phone + ", emailAddress=" + emailAddress + ", user_role_id=" + user_role_id
                + ", bindingID=" + bindingID + ", securityPhone=" + securityPhone
                + ", passcodeSwitch=" + passcodeSwitch + ", showPhoneNumber=" + showPhoneNumber
                + ", screenShotPunish=" + screenShotPunish + ", contacFriend=" + contacFriend + "}";
    }
}
