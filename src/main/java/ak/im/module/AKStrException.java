package ak.im.module;

/**
 * A failure that carries a text meant for the user.
 */
public class AKStrException extends RuntimeException {

    public String des;

    public AKStrException(String des) {
        super(des);
        this.des = des;
    }
}
