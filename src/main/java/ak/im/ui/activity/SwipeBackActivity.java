package ak.im.ui.activity;

/**
 * Base of the settings and picker screens; nothing beyond BaseActivity.
 */
public class SwipeBackActivity extends BaseActivity {
}
