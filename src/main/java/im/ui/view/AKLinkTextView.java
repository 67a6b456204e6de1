/*
 * Displays emoji-capable text whose links respond to a press and release on the link, through a
 * shared LinkMovementMethod subclass installed during construction. On ACTION_DOWN over a
 * ClickableSpan, the movement method selects the span and records the time. On ACTION_UP within
 * 500 ms of that, it dispatches the span. URLSpans whose lowercased URL ends in a listed file
 * extension run their own onClick. Web links go to openUrl, which offers a browser chooser when a
 * browser exists and opens the in-app WebViewActivity otherwise.
 */
package im.ui.view;

import ak.im.R;
import ak.im.ui.activity.WebViewActivity;
import ak.im.uitls.AKTools;
import app.im.utils.StringUtils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

public class AKLinkTextView extends EmojiconTextView {

    /**
     * Stored by the three-argument constructor before init runs, because init reads colors through
     * it.
     */
    Context context;
    String tag = "AKLinkTextView";
    public AKLinkTextView(Context context) {
        this(context, null);
    }

    /**
     * Resolved from user_protocol_hint_txt_color in init. Context.getColor is used on API 23 and
     * later, and the Resources variant on older releases.
     */
    int hintColor;
    private void init() {
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hintColor = context.getColor(R.color.user_protocol_hint_txt_color);
        } else {
            hintColor = getResources().getColor(R.color.user_protocol_hint_txt_color);
        }
        // Replacing the movement method sends every link tap through AKLinkMovementMethod instead
        // of the default LinkMovementMethod handling.
        setMovementMethod(AKLinkMovementMethod.getInstance());
    }


    /**
     * Matches by suffix only and is case-sensitive, so callers pass a lowercased string. For
     * example, a link ending in "/report.PDF" lowercases to end in ".pdf" and matches. A query
     * string or fragment after the extension prevents a match.
     */
    public static boolean isFileLink(String url){
         if (url.endsWith(".aac")||url.endsWith(".apk")||url.endsWith(".avi")||url.endsWith(".bin")||url.endsWith(".bmp")
                ||url.endsWith(".class")||url.endsWith(".conf")||url.endsWith(".doc")
                ||url.endsWith(".docx")||url.endsWith(".dotx")||url.endsWith(".dotm")
                ||url.endsWith(".dir")||url.endsWith(".dll")||url.endsWith(".dmp")||url.endsWith(".gif")
                ||url.endsWith(".jar")||url.endsWith(".java")||url.endsWith(".jpg")||url.endsWith(".jpeg")
                ||url.endsWith(".log")||url.endsWith(".mp2")||url.endsWith(".mp3")||url.endsWith(".mp4")
                ||url.endsWith(".rpm")||url.endsWith(".sql")||url.endsWith(".pdf")||url.endsWith(".txt")
                ||url.endsWith(".xls")||url.endsWith(".csv")||url.endsWith(".css")
                ||url.endsWith(".xlsx")||url.endsWith(".ppt")||url.endsWith(".pptx")
                ||url.endsWith(".ipa")||url.endsWith(".exe")||url.endsWith(".tar")
                ||url.endsWith(".taz")||url.endsWith(".tar.gz")||url.endsWith(".dmg")
                ||url.endsWith(".bz")||url.endsWith(".zip")||url.endsWith(".dat")
                ||url.endsWith(".iso")||url.endsWith(".msi")||url.endsWith(".rar")
                ||url.endsWith(".json")||url.endsWith(".7z")||url.endsWith(".md")
                ||url.endsWith(".rmvb")||url.endsWith(".flv")){
            return true;
        }
        return false;
    }

    public AKLinkTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Both shorter constructors chain here, so context is set and init runs on every construction
     * path.
     */
    public AKLinkTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        init();
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    public static class AKLinkMovementMethod extends LinkMovementMethod {
        /**
         * A lazily created single instance shared by every view that calls getInstance, so
         * lastClickTime is shared across those views as well.
         */
        private static AKLinkMovementMethod instance;

        /**
         * Time of the last ACTION_DOWN that landed on a link. ACTION_UP measures the press against
         * it.
         */
        private long lastClickTime;

        public static AKLinkMovementMethod getInstance() {
            if (instance == null) {
                instance = new AKLinkMovementMethod();
            }
            return instance;
        }

        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer,
                                    MotionEvent event) {
            int action = event.getAction();
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
                int x = (int) event.getX();
                int y = (int) event.getY();
                // Converts view coordinates to layout coordinates by removing padding and adding
                // the scroll offset, so the offset lookup matches the scrolled text.
                x -= widget.getTotalPaddingLeft();
                y -= widget.getTotalPaddingTop();
                x += widget.getScrollX();
                y += widget.getScrollY();
                Layout layout = widget.getLayout();
                int line = layout.getLineForVertical(y);
                int off = layout.getOffsetForHorizontal(line, x);
                // A zero-length range returns the spans covering that character offset. Only the
                // first one is acted on.
                ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);
                if (link.length != 0) {
                    if (action == MotionEvent.ACTION_UP) {
                        // Press-duration gate. A down at 1000 ms and an up at 1300 ms give 300,
                        // which is under 500, so the link fires. A 700 ms hold does nothing, but
                        // the event is still consumed below.
                        if (System.currentTimeMillis() - lastClickTime < 500) {
                            ClickableSpan clickableSpan = link[0];
                            if (clickableSpan instanceof URLSpan) {
                                URLSpan urlSpan = (URLSpan) clickableSpan;
                                Uri uri = Uri.parse(urlSpan.getURL());
                                String scheme = uri.getScheme();
                                // File-like links are checked before the scheme, so a web URL
                                // ending in ".zip" runs the span's own onClick rather than
                                // openUrl.
                                if (isFileLink(uri.toString().toLowerCase())) {
                                    link[0].onClick(widget);
                                } else if ("https://".equals(scheme) || "http://".equals(scheme) ||"rtsp://".equals(scheme) ||"http".equals(scheme) || "https".equals(scheme)||"rtsp:".equals(scheme)) {
                                    openUrl(widget.getContext(),urlSpan.getURL());
                                } else {
                                    link[0].onClick(widget);
                                }
                            } else {
                                link[0].onClick(widget);
                            }

                        }
                    } else if (action == MotionEvent.ACTION_DOWN) {
                        // Highlighting the span on press gives visual feedback until a later touch
                        // outside any link clears it.
                        Selection.setSelection(buffer, buffer.getSpanStart(link[0]),
                                buffer.getSpanEnd(link[0]));
                        lastClickTime = System.currentTimeMillis();
                    }
                    // Returning true for any down or up on a link keeps the superclass from also
                    // dispatching the click.
                    return true;
                } else {
                    // A down or up outside any link drops the highlight and leaves the event to
                    // LinkMovementMethod.
                    Selection.removeSelection(buffer);
                }
            }
            // Other actions, such as ACTION_MOVE, reach this line directly.
            return super.onTouchEvent(widget, buffer, event);

        }

        private void openUrl(Context context, String url){
            // The chooser title comes from the "open" string resource. When no browser handles the
            // URI, WebViewActivity receives the URL under "ak-url-k" with the purpose "ak-url".
            if(AKTools.hasBrowserApp(context, Uri.parse(url))) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                context.startActivity(Intent.createChooser(browserIntent, StringUtils.getString(context, R.string.open)));
            }else {

                Intent intent = new Intent(context, WebViewActivity.class);
                intent.putExtra("purpose", "ak-url");
                intent.putExtra("ak-url-k", url);
                context.startActivity(intent);
            }
        }

    }
}
