/*
 * A plain ID-and-name pair describing a workflow definition, with a no-arg constructor for
 * deserialization and a two-argument one for direct use.
 */
package ak.im.module;

/**
 * A workflow definition (the kind of an approval).
 */
public class BaseWorkflow {

    private String id;
    private String name;

    public BaseWorkflow() {
    }

    public BaseWorkflow(String id, String name) {
        this.id = id;
        this.name = name;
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
}
