/*
 * Font size screen whose only code supplies its title to PlainTitleActivity.
 */
package ak.im.ui.activity;

import ak.im.R;

/**
 * Font size screen.
 */
public class FontSizeActivity extends PlainTitleActivity {

    public FontSizeActivity() {
        super(R.string.title_font_size);
    }
}
