/*
 * Holds a role's id, its name and a flag for whether closing receipts is allowed. The no-arg
 * constructor leaves both strings null and the flag false until setters or Gson fill them.
 * toString prints all three fields.
 */
package ak.im.module;

/**
 * A user role (Gson bean, e.g. {"id":"r1","name":"...","allow_close_receipt":true}).
 */
public class Role {

    private String id;
    private String name;
    private boolean allow_close_receipt;

    public Role() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isAllow_close_receipt() {
        return allow_close_receipt;
    }

    public void setAllow_close_receipt(boolean allow_close_receipt) {
        this.allow_close_receipt = allow_close_receipt;
    }

    @Override
    public String toString() {
        return "Role{id=" + id + ", name=" + name + ", allow_close_receipt=" + allow_close_receipt + "}";
    }
}
