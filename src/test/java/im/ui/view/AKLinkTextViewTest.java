/*
 * Drives AKLinkTextView with synthetic touch events inside a ChatActivity and checks which
 * activity each tapped link starts. show lays the view out at a fixed size so that its Layout
 * exists; touch turns a line number into coordinates at that line's first character, and tap sends
 * a down then an up there. The outcome depends on the URL, since a file-like link goes through the
 * span's own click, and on whether the package manager resolves a browser for the link.
 */
package im.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.Layout;
import android.text.Selection;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ak.im.ui.activity.ChatActivity;
import ak.im.ui.activity.WebViewActivity;

/** Taps on the links of a chat text. */
@RunWith(RobolectricTestRunner.class)
public class AKLinkTextViewTest {

    /**
     * Set by show and read by each test to inspect started activities through its shadow.
     */
    private ChatActivity activity;

    /** "see" over "LINK", the link on the second line. */
    private AKLinkTextView show(String url) {
        activity = Robolectric.buildActivity(ChatActivity.class).setup().get();
        AKLinkTextView view = new AKLinkTextView(activity);
        SpannableString text = new SpannableString("see\nLINK");
        text.setSpan(new URLSpan(url), 4, 8, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        view.setText(text);
        activity.setContentView(view);
        // Explicit measure and layout are needed; without them getLayout returns null and touch
        // cannot compute coordinates.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, 1080, view.getMeasuredHeight());
        return view;
    }

    /** Touches the start of a line (0: plain text, 1: the link). */
    private static void touch(AKLinkTextView view, int action, int line) {
        Layout layout = view.getLayout();
        // The vertical middle of the line, shifted by the top padding because Layout coordinates
        // start at the text area; x sits one pixel inside the left padding so it hits the line's
        // first character.
        float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + view.getTotalPaddingTop();
        view.onTouchEvent(MotionEvent.obtain(0, 0, action, view.getTotalPaddingLeft() + 1, y, 0));
    }

    private static void tap(AKLinkTextView view, int line) {
        touch(view, MotionEvent.ACTION_DOWN, line);
        touch(view, MotionEvent.ACTION_UP, line);
    }

    @Test
    public void aFileLinkRunsTheSpansOwnClick() {
        // The upper-case ".PDF" extension still counts as a file link.
        AKLinkTextView view = show("https://files.example.com/report.PDF");
        tap(view, 1);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://files.example.com/report.PDF", opened.getDataString());
    }

    @Test
    public void aWebLinkOpensABrowserChooserWhenABrowserExists() {
        String url = "https://news.example.com/today";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        AKLinkTextView view = show(url);
        // Registered after show and only for the exact ACTION_VIEW intent of this URL.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), browser);
        tap(view, 1);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the original view intent in EXTRA_INTENT.
        assertEquals(url, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
    }

    @Test
    public void aWebLinkOpensTheInAppPageWithoutABrowser() {
        String url = "http://news.example.com/today";
        // No browser is registered here, so the in-app page is started with purpose "ak-url".
        tap(show(url), 1);
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("ak-url", page.getStringExtra("purpose"));
        // Starting the page from the captured intent shows the URL really reaches the WebView, the
        // first child of the content frame.
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, page).setup().get();
        WebView webView = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void aTapOffTheLinksClearsTheSelection() {
        AKLinkTextView view = show("https://news.example.com/today");
        // A down on the link alone selects its span, 4 to 8, before any up arrives.
        touch(view, MotionEvent.ACTION_DOWN, 1);
        assertEquals(4, Selection.getSelectionStart(view.getText()));
        assertEquals(8, Selection.getSelectionEnd(view.getText()));
        touch(view, MotionEvent.ACTION_DOWN, 0);
        // -1 means the text has no selection.
        assertEquals(-1, Selection.getSelectionStart(view.getText()));
    }
}
