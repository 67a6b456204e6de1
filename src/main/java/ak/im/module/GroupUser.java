package ak.im.module;

/**
 * One member of a group: the user and the member's role in the group ("owner", "manager" or
 * "member").
 */
public class GroupUser {

    private User user;
    private String role;

    public GroupUser() {
    }

    public GroupUser(User user, String role) {
        this.user = user;
        this.role = role;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public boolean isOwnerOrManager() {
        return "owner".equals(role) || "manager".equals(role);
    }

    @Override
    public String toString() {
        return "GroupUser{user=" + (user == null ? null : user.getName()) + ", role=" + role + "}";
    }
}
