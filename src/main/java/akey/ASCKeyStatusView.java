package akey;

/**
 * Receives the safety-card state worked out by AKeyPresenter.
 */
public interface ASCKeyStatusView {
    void bindingOffline();

    void bindingOnline();

    void bindingOnLineDiff();

    void unBindingOffline();

    void unBindingOnline();
}
