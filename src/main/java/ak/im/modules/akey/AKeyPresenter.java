/*
 * Reads whether a safety card is bound and what card is inserted, then calls exactly one of five
 * view methods. A null serial from the reader means no card is inserted. In the bound case,
 * "akey.sc_" plus the serial is compared with the signed-in user's binding ID to tell the bound
 * card from another one.
 */
package ak.im.modules.akey;

import ak.im.module.User;
import ak.im.sdk.manager.UserManager;
import akey.ASCKeyStatusView;
import device.SafetyCardReader;

/**
 * Works out the safety-card state (bound or not, card inserted or not, same card or not) and
 * tells the view.
 */
public class AKeyPresenter {
    private final ASCKeyStatusView view;

    private AKeyPresenter(ASCKeyStatusView view) {
        this.view = view;
    }

    public static AKeyPresenter newInstance(ASCKeyStatusView view) {
        return new AKeyPresenter(view);
    }

    public void refreshCurrentStatus() {
        boolean bound = ASCKey.Companion.isBindingASCKey();
        // Read once before branching, so every branch works from the same reading.
        String serial = SafetyCardReader.readSerial();
        if (bound) {
            // Non-null here, because isBindingASCKey returns true only when it found this user's
            // binding ID.
            User me = UserManager.getInstance().getUserMe();
            if (serial == null) {
                view.bindingOffline();
            } else if (("akey.sc_" + serial).equals(me.getBindingID())) {
                view.bindingOnline();
            } else {
                view.bindingOnLineDiff();
            }
        } else if (serial == null) {
            view.unBindingOffline();
        } else {
            view.unBindingOnline();
        }
    }
}
