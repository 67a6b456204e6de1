/*
 * Language picker screen that only passes its title string to PlainTitleActivity.
 */
package ak.im.ui.activity;

import ak.im.R;

/**
 * Language picker screen.
 */
public class ChangeLanguageActivity extends PlainTitleActivity {

    public ChangeLanguageActivity() {
        super(R.string.multilingual_title);
    }
}
