package ak.im.ui.activity;

import ak.im.R;

/**
 * Password screen of the calculator disguise.
 */
public class ModifyPwdCalculator extends PlainTitleActivity {

    public ModifyPwdCalculator() {
        super(R.string.title_calculator_password);
    }
}
