/*
 * Tests the privacy popup on a resumed activity. It reads the guide TextView from the latest
 * PopupWindow, checks its formatted text, and finds three ClickableSpans over the agreement name
 * and the policy name twice. Each link is clicked twice: first with no browser registered, when it
 * opens WebViewActivity with a purpose extra, then after a browser for http VIEW intents is added,
 * when it starts a chooser for the page. Agree then has to call the listener exactly once.
 */
package privacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import ak.im.R;
import ak.im.ui.activity.BaseActivity;
import ak.im.ui.activity.WebViewActivity;

/** The privacy popup: its guide text, its three links (web page or browser chooser) and Agree. */
@RunWith(RobolectricTestRunner.class)
public class PrivacyPopupTest {

    @Test
    public void popupShowsTheGuideWithThreeLinksAndAgree() {
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        // An array so the lambda can increment the count.
        int[] agreed = {0};
        PrivacyPopup popup = PrivacyPopup.newInstance(activity, v -> agreed[0]++);
        popup.show();
        assertTrue(popup.isShowing());
        View content = shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView();
        TextView guide = content.findViewById(R.id.tv_privacy);
        String agreement = activity.getString(R.string.privacy_user_agreement);
        String policy = activity.getString(R.string.privacy_privacy);
        // privacy_guide takes three arguments, and the policy name fills both the second and the
        // third.
        assertEquals(activity.getString(R.string.privacy_guide, agreement, policy, policy), guide.getText().toString());

        Spanned text = (Spanned) guide.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        // The index checks below rely on getSpans returning the spans in text order.
        assertEquals(3, links.length);
        String[] linked = new String[3];
        for (int i = 0; i < 3; i++) {
            linked[i] = text.subSequence(text.getSpanStart(links[i]), text.getSpanEnd(links[i])).toString();
        }
        assertEquals(agreement + "|" + policy + "|" + policy, String.join("|", linked));
        // The two policy spans have different starts, with the second one later in the text.
        assertTrue(text.getSpanStart(links[1]) < text.getSpanStart(links[2]));

        // no browser: the page opens in WebViewActivity with its purpose
        ShadowActivity screen = shadowOf(activity);
        // One purpose string per link; the last two are equal because both links are the policy.
        String[] purposes = {"62c151646774c20e", "234fr56gce5gc5t5", "234fr56gce5gc5t5"};
        for (int i = 0; i < 3; i++) {
            links[i].onClick(guide);
            // getNextStartedActivity removes the intent it returns, so each click is checked on
            // its own.
            Intent web = screen.getNextStartedActivity();
            assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
            assertEquals(purposes[i], web.getStringExtra("purpose"));
        }

        // with a browser: a chooser for the page's address
        ComponentName browser = new ComponentName("test.browser", "test.browser.Browser");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        // The filter lets ACTION_VIEW with the default category and an http address resolve to
        // this activity, which switches the links over to a chooser.
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, filter);
        String[] pages = {"/agreement/user.html", "/agreement/privacy.html", "/agreement/privacy.html"};
        for (int i = 0; i < 3; i++) {
            links[i].onClick(guide);
            Intent chooser = screen.getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            // The chooser wraps the real VIEW intent in EXTRA_INTENT, and only its path is
            // compared.
            Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(pages[i], view.getData().getPath());
        }

        // The agree button is expected to call the listener given to newInstance exactly once.
        content.findViewById(R.id.btn_agree).performClick();
        assertEquals(1, agreed[0]);
    }
}
