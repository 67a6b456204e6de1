/*
 * Drives ImageGridViewActivity under Robolectric. A content provider registered for the "media"
 * authority serves an in-memory table of images and videos written to a temporary folder. setUp
 * fills that table with 59 small PNGs in DCIM, one large PNG and one GIF in Pics, and two videos.
 * The tests open the picker with different purpose extras, click grid cells, switch albums through
 * the folder popup, and check titles, toasts, the started preview and the result intent's file
 * lists. tearDown resets RxJava hooks because some tests replace the io scheduler or observable
 * assembly.
 */
package ak.im.ui.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.*;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.*;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.*;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import ak.im.ContactTypes;
import ak.im.R;
import ak.im.sdk.manager.AppConfigManager;
import app.im.utils.AkeyChatUtils;
import app.im.utils.FileUtil;
import io.reactivex.Observable;
import io.reactivex.internal.operators.observable.ObservableFromCallable;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import server.ImServer;
import support.AppTestSupport;

@RunWith(RobolectricTestRunner.class)
public class ImageGridViewActivityTest {

    /**
     * Static because Robolectric creates the provider itself; setUp clears and refills it for each
     * test. Each row's values follow COLS order.
     */
    static final List<Object[]> ROWS = new ArrayList<>();
    /**
     * A column's index in this list is its position in each row array; query looks selection
     * columns up here by lower-cased name.
     */
    static final List<String> COLS = Arrays.asList("_id", "_data", "mime_type", "date_added", "bucket_display_name", "title", "duration");

    /** The host's MediaStore: the rows above, filtered by the selection, newest first, paged. */
    public static class Media extends ContentProvider {
        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] p, String sel, String[] args, String sort) {
            // The older query form is turned into the Bundle form so that both paths share one
            // filter.
            Bundle q = new Bundle();
            q.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, sel);
            q.putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, args);
            return query(uri, p, q, null);
        }

        @Override
        public Cursor query(Uri uri, String[] p, Bundle q, CancellationSignal c) {
            // The URI sets the MIME prefix: a path with a video segment keeps only video/ rows,
            // and any other path keeps only image/ rows.
            String kind = uri.getPathSegments().contains("video") ? "video/" : "image/";
            String[] args = q.getStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS);
            // Pulls out each "column = ?" or "column like ?" from the selection in order, and the
            // i-th match pairs with args[i]. Anything else in the selection, such as OR or
            // parentheses, is ignored, so all the conditions are combined with AND.
            Matcher m = Pattern.compile("(\\w+)\\s*(?:like|=)\\s*\\?", Pattern.CASE_INSENSITIVE)
                    .matcher(String.valueOf(q.getString(ContentResolver.QUERY_ARG_SQL_SELECTION)));
            List<Object[]> hits = new ArrayList<>();
            for (Object[] r : ROWS) {
                boolean ok = ((String) r[2]).startsWith(kind);
                // The first find starts at 0 and each later one at the previous match's end; the
                // whole selection is scanned again for every row.
                for (int i = 0; m.find(i == 0 ? 0 : m.end()); i++) {
                    String v = String.valueOf(r[COLS.indexOf(m.group(1).toLowerCase())]), a = args[i];
                    // An argument ending in % matches as a prefix. For example, "/x/DCIM/%" keeps
                    // any row whose value starts with "/x/DCIM/"; any other argument must equal
                    // the value exactly.
                    ok &= a.endsWith("%") ? v.startsWith(a.substring(0, a.length() - 1)) : v.equals(a);
                }
                if (ok) hits.add(r);
            }
            // Sorted newest first by date_added. With setUp's rows this is id order reversed, so
            // the GIF (61) comes before the large PNG (60).
            hits.sort((a, b) -> Long.compare((Long) b[3], (Long) a[3]));
            // Offset and limit come from the Bundle. With no limit, all hits are returned, and an
            // offset past the end gives an empty cursor. For example, offset 60 over the 61 image
            // hits returns only the oldest row, p1.png.
            int from = Math.min(q.getInt(ContentResolver.QUERY_ARG_OFFSET), hits.size());
            int to = Math.min(hits.size(), from + q.getInt(ContentResolver.QUERY_ARG_LIMIT, hits.size()));
            MatrixCursor cursor = new MatrixCursor(COLS.toArray(new String[0]));
            for (Object[] r : hits.subList(from, to)) cursor.addRow(r);
            return cursor;
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private ImServer server;
    private String gif, big, mp4;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.startServer();
        assertTrue(AppTestSupport.signIn("alice", "alice123"));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(Media.class, "media");
        ROWS.clear();
        // Ids 1 to 59 make date_added grow with the picture number, so p59 is the newest picture
        // in DCIM.
        for (int i = 1; i <= 59; i++) add(i, image("DCIM/p" + i + ".png", 8), "image/png");
        big = add(60, image("Pics/big.png", 1000), "image/png");
        gif = add(61, image("Pics/anim.gif", 200), "image/gif");
        // The same bytes back both video rows; the confirm test expects the copied video to have
        // exactly this length.
        byte[] box = {0, 0, 0, 16, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 0, 0, 0, 12, 'm', 'd', 'a', 't', 1, 2, 3, 4};
        mp4 = add(100, write("Movies/clip.mp4", box), "video/mp4");
        add(101, write("Movies/clip.3gp", box), "video/3gpp");
    }

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
        server.stop();
    }

    private String add(long id, File f, String mime) {
        // date_added is a fixed base plus the id, so a larger id is newer. bucket_display_name is
        // the parent folder's name, which groups rows into albums such as DCIM or Pics.
        ROWS.add(new Object[]{id, f.getPath(), mime, 1_700_000_000L + id, f.getParentFile().getName(), f.getName(), "61000"});
        return f.getPath();
    }

    private File write(String path, byte[] bytes) throws Exception {
        File f = new File(tmp.getRoot(), path);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) { out.write(bytes); }
        return f;
    }

    /** A noise picture written by the JVM's own PNG/GIF encoder. */
    private File image(String path, int side) throws Exception {
        // Seeding the noise with the side length makes the file content repeatable. Noise also
        // compresses poorly, so the 1000-pixel PNG stays large enough for the size tests.
        BufferedImage img = new BufferedImage(side, side, BufferedImage.TYPE_INT_RGB);
        Random random = new Random(side);
        for (int x = 0; x < side; x++) for (int y = 0; y < side; y++) img.setRGB(x, y, random.nextInt());
        // An empty file is written first so that write creates the parent folders. ImageIO then
        // overwrites it in the format named by the path's last three letters, png or gif.
        File f = write(path, new byte[0]);
        ImageIO.write(img, path.substring(path.length() - 3), f);
        return f;
    }

    private ImageGridViewActivity open(String purpose) {
        return open(new Intent(app, ImageGridViewActivity.class).putExtra("purpose", purpose));
    }

    private ImageGridViewActivity open(Intent intent) {
        // setup runs create, start and resume; the idle after it lets the first page load.
        ImageGridViewActivity a = Robolectric.buildActivity(ImageGridViewActivity.class, intent).setup().get();
        AppTestSupport.idle();
        return a;
    }

    private GridView grid(Activity a) { return a.findViewById(R.id.image_grid_view); }

    private String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    /** Clicks the grid cell at position, scrolled into view. */
    private void pick(Activity a, int... positions) {
        for (int position : positions) {
            GridView g = grid(a);
            // setSelection scrolls the cell onto the screen. The child index is then the position
            // minus the first visible position, because the grid has views only for visible cells.
            g.setSelection(position);
            AppTestSupport.idle();
            g.getChildAt(position - g.getFirstVisiblePosition()).performClick();
            AppTestSupport.idle();
        }
    }

    private ListView folders(Activity a) {
        a.findViewById(R.id.tv_folder_name).performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return popup.getContentView().findViewById(R.id.lv_folder_list);
    }

    private void chooseFolder(Activity a, int position) {
        ListView list = folders(a);
        // performItemClick needs a row view, so one is built from the adapter for that position.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        AppTestSupport.idle();
        assertFalse(shadowOf(app).getLatestPopupWindow().isShowing());
    }

    /** An album row as "name count-hint checked". */
    private String album(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        // The count comes from the TextView's hint, and checked means the index marker is visible.
        return ((TextView) row.findViewById(R.id.tv_name_la)).getText() + " " + ((TextView) row.findViewById(R.id.tv_count_la)).getHint()
                + " " + (row.findViewById(R.id.iv_index_la).getVisibility() == View.VISIBLE);
    }

    @Test
    public void opensPagesAlbumsFoldersAndVideos() {
        ImageGridViewActivity a = open((String) null);
        GridView g = grid(a);
        // The first page holds 60 of the 61 pictures; this album shows no video rows.
        assertEquals(60, g.getCount());
        assertEquals(Arrays.asList(gif, big), Arrays.asList(g.getItemAtPosition(0), g.getItemAtPosition(1)));
        assertEquals("Recent pictures", text(a, R.id.tv_folder_name));

        ListView list = folders(a);
        assertEquals(4, list.getCount());
        // After the two built-in albums come Pics and then DCIM: DCIM has its 59 pictures, and
        // Pics has the large PNG and the GIF.
        assertEquals("Recent pictures 61 true|All videos 2 false|Pics 2 false|DCIM 59 false",
                album(list, 0) + "|" + album(list, 1) + "|" + album(list, 2) + "|" + album(list, 3));
        ImageView cover = list.getAdapter().getView(0, null, list).findViewById(R.id.iv_album_la);
        // The cover is the newest picture, the GIF; its loading URI is the file URI followed by an
        // underscore and more text.
        assertTrue(ImageLoader.getInstance().getLoadingUriForView(cover).startsWith("file://" + gif + "_"));
        list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3);
        AppTestSupport.idle();
        assertEquals("DCIM", text(a, R.id.tv_folder_name));
        assertEquals(59, g.getCount());
        // This item is compared with the file name alone, unlike the full paths in Recent
        // pictures.
        assertEquals("p59.png", g.getItemAtPosition(0));

        chooseFolder(a, 1);
        assertEquals("All videos", text(a, R.id.tv_folder_name));
        // All videos lists one of the two video rows, and that one is the mp4.
        assertEquals(1, g.getCount());
        assertEquals(mp4, g.getItemAtPosition(0));

        chooseFolder(a, 0);
        assertEquals(60, g.getCount());
        g.setSelection(59);
        AppTestSupport.idle();
        // The grid's own scroll listener is read through reflection so the test can report an idle
        // scroll state directly.
        AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(g, "mOnScrollListener");
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline()); // the page is read in the call
        scroll.onScrollStateChanged(g, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        assertEquals(60, g.getAdapter().getCount()); // the grid's list grows only on the main thread
        AppTestSupport.idle();
        assertEquals(61, g.getCount());
        // The second page starts at offset 60, which the provider fills with the oldest picture,
        // p1.png.
        assertTrue(((String) g.getItemAtPosition(60)).endsWith("/DCIM/p1.png"));
    }

    @Test
    public void selectionUpdatesTitleAndPreviewReturnsIt() {
        ImageGridViewActivity a = open((String) null);
        a.findViewById(R.id.image_btn_right_lh).performClick();
        // With nothing selected, the preview button only shows a toast.
        assertEquals("Select a picture to preview", ShadowToast.getTextOfLatestToast());
        pick(a, 1, 2);
        // Positions 1 and 2 in Recent pictures are the large PNG and p59.png.
        assertEquals("2 selected", text(a, R.id.image_tv_title_lh));
        assertEquals("OK (2)", text(a, R.id.button_confirm));
        assertTrue(a.findViewById(R.id.button_confirm).isEnabled());

        a.findViewById(R.id.image_btn_right_lh).performClick();
        AppTestSupport.idle();
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        // The preview is started for a result with request code 17; the same intent is used later
        // to carry the preview's answer back.
        assertEquals(17, started.requestCode);
        ArrayList<String> paths = started.intent.getStringArrayListExtra("photodata");
        assertEquals(Arrays.asList(big, grid(a).getItemAtPosition(2)), paths);
        // Each picked path also gets a content URI built from its row id, here 60 for the large
        // PNG.
        assertEquals(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 60),
                started.intent.getParcelableArrayListExtra("photodata_uri").get(0));
        ImageSelectPreviewActivity preview = Robolectric.buildActivity(ImageSelectPreviewActivity.class, started.intent).setup().get();
        assertEquals("2 selected", text(preview, R.id.tv_preview_count));
        preview.findViewById(R.id.btn_preview_ok).performClick();
        assertTrue(preview.isFinishing());
        // Robolectric does not pass results between activities, so the preview's result code and
        // intent are handed to the grid by hand; the grid then finishes with the same paths.
        shadowOf(a).receiveResult(started.intent, shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(paths, shadowOf(a).getResultIntent().getStringArrayListExtra("photodata"));
    }

    @Test
    public void confirmCompressesImageGifAndVideo() throws Exception {
        ImageGridViewActivity a = open((String) null);
        // Positions 0 and 1 are the GIF and the large PNG; with the video picked from All videos,
        // the confirm button shows three items.
        pick(a, 0, 1);
        chooseFolder(a, 1);
        pick(a, 0);
        assertEquals("OK (3)", text(a, R.id.button_confirm));
        a.findViewById(R.id.button_confirm).performClick();
        // the server's config asks for the video check first; the checked video goes on
        Dialog check = ShadowDialog.getLatestDialog();
        assertEquals("Please wait…", ((TextView) check.findViewById(R.id.pg_hint)).getText().toString());
        // The video check runs off the main thread, so the loop sleeps and idles the main looper
        // until a new dialog replaces the wait dialog, giving up after about 200 × 10 ms.
        for (int i = 0; i < 200 && ShadowDialog.getLatestDialog() == check; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(((TextView) dialog.findViewById(R.id.pg_hint)).getText().toString().startsWith("Compressing video"));
        TextView skip = dialog.findViewById(R.id.pg_cancel);
        assertEquals(View.VISIBLE, skip.getVisibility());
        assertEquals("Skip", skip.getText().toString());

        // Up to ten idles, so compression can finish and the activity can close.
        for (int i = 0; i < 10 && !a.isFinishing(); i++) AppTestSupport.idle();
        assertFalse(dialog.isShowing());
        Intent result = shadowOf(a).getResultIntent();
        ArrayList<String> images = result.getStringArrayListExtra("imageUrl");
        assertEquals(2, images.size());
        // The GIF is copied into the cache and scaled from its 200-pixel side down to 150 by 150.
        assertTrue(images.get(0).contains("/cache/gif_") && images.get(0).endsWith("_anim.gif"));
        BufferedImage resized = ImageIO.read(new File(images.get(0)));
        assertEquals(150, resized.getWidth());
        assertEquals(150, resized.getHeight());
        long compressed = new File(images.get(1)).length();
        // The large PNG must come out smaller than its source file.
        assertTrue(images.get(1).contains("/cache/akc_") && compressed > 0 && compressed < new File(big).length());
        ArrayList<String> videos = result.getStringArrayListExtra("videoUrl");
        assertEquals(1, videos.size());
        assertTrue(videos.get(0).contains("/cache/akc_") && videos.get(0).endsWith("clip.mp4"));
        // The video is copied with its bytes unchanged, so the two lengths match.
        assertEquals(new File(mp4).length(), new File(videos.get(0)).length());
        ArrayList<String> thumbs = result.getStringArrayListExtra("videoThumbUrl");
        assertEquals(1, thumbs.size());
        assertTrue(thumbs.get(0).contains("/cache/akc_") && new File(thumbs.get(0)).length() > 0);
    }

    @Test
    public void failedVideoCheckClosesItsDialog() {
        ImageGridViewActivity a = open((String) null);
        chooseFolder(a, 1);
        pick(a, 0);
        // Every fromCallable assembled from here on fails with an IOException, so the video check
        // errors out.
        RxJavaPlugins.setOnObservableAssembly(o -> o instanceof ObservableFromCallable ? Observable.error(new IOException("check")) : o);
        a.findViewById(R.id.button_confirm).performClick();
        Dialog check = ShadowDialog.getLatestDialog();
        AppTestSupport.idle();
        assertEquals("Could not read this video", ShadowToast.getTextOfLatestToast());
        assertFalse(check.isShowing());
    }

    @Test
    public void videoWhoseFrameCannotBeReadKeepsTheListsAligned() {
        AppConfigManager.getInstance().getMMKV().putBoolean(AkeyChatUtils.KEY_CHECK_CHAT_IMAGE, false);
        // Robolectric's retriever throws for this file, and the cached thumbnail is deleted, so no
        // frame can be read for the video.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(mp4), new IllegalArgumentException("no frame"));
        new File(FileUtil.getVideoThumbById(null, mp4)).delete();
        ImageGridViewActivity a = open((String) null);
        pick(a, 1);
        chooseFolder(a, 1);
        pick(a, 0);
        ((CheckBox) a.findViewById(R.id.cb_original)).setChecked(true);
        a.findViewById(R.id.button_confirm).performClick();
        for (int i = 0; i < 10 && !a.isFinishing(); i++) AppTestSupport.idle();
        Intent result = shadowOf(a).getResultIntent();
        assertEquals(1, result.getStringArrayListExtra("imageUrl").size());
        // Whatever happens to the video, the thumbnail and video lists must have the same length
        // so their indexes still pair up.
        assertEquals(result.getStringArrayListExtra("videoThumbUrl").size(), result.getStringArrayListExtra("videoUrl").size());
    }

    @Test
    public void emoticonReturnsItsFileAndLimitedPickReadsMaxNum() {
        ImageGridViewActivity a = open("add_emoticon");
        pick(a, 2);
        a.findViewById(R.id.button_confirm).performClick();
        assertTrue(a.isFinishing());
        // With add_emoticon, the result carries one path under the purpose's own key.
        assertEquals(grid(a).getItemAtPosition(2), shadowOf(a).getResultIntent().getStringExtra("add_emoticon"));

        ImageGridViewActivity l = open(new Intent(app, ImageGridViewActivity.class)
                .putExtra("purpose", ContactTypes.PURPOSE_PICK_IMAGE_LIMITED).putExtra("maxNum", 2));
        assertEquals(View.GONE, l.findViewById(R.id.cb_original).getVisibility());
        // The third pick goes over maxNum 2; it is refused with a toast, and the count stays at
        // two.
        pick(l, 0, 1, 2);
        assertEquals("You can select at most 2 items", ShadowToast.getTextOfLatestToast());
        assertEquals("2 selected", text(l, R.id.image_tv_title_lh));
    }

    @Test
    public void oversizeEmoticonIsRefused() {
        ImageGridViewActivity a = open("add_emoticon");
        pick(a, 1);
        // Confirms the large PNG really is over the emoticon limit, so the toast is caused by its
        // size.
        assertTrue(new File(big).length() > ContactTypes.EMOTICON_MAX_SIZE);
        a.findViewById(R.id.button_confirm).performClick();
        assertEquals("The picture is too large for an emoticon", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
    }

    @Test
    public void qrPickHidesPreviewAndRefusesTwoImages() {
        ImageGridViewActivity a = open("select_a_qr_code_img");
        assertEquals(View.GONE, a.findViewById(R.id.image_btn_right_lh).getVisibility());
        pick(a, 1, 2);
        a.findViewById(R.id.button_confirm).performClick();
        assertEquals("Choose only one QR code image", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
    }

    @Test
    public void permissionTipLinksAskAgainAndOpenSettings() throws Exception {
        // With this extra, the activity shows the partial-access tip.
        ImageGridViewActivity a = open(new Intent(app, ImageGridViewActivity.class).putExtra("READ_MEDIA_VISUAL_USER_SELECTED", true));
        TextView tip = a.findViewById(R.id.tv_permission_tip);
        assertEquals(View.VISIBLE, tip.getVisibility());
        Spanned text = (Spanned) tip.getText();
        assertEquals("You allowed access to only some photos and videos. Grant access again or allow all of them in Settings",
                text.toString());
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        assertEquals("Grant access again", text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString());
        assertEquals("Settings", text.subSequence(text.getSpanStart(links[1]), text.getSpanEnd(links[1])).toString());

        // A row added after the activity opened appears only once the first link reloads the
        // media; as the newest row, it lands at position 0.
        String added = add(62, image("Pics/new.png", 8), "image/png");
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        links[0].onClick(tip);
        AppTestSupport.idle();
        assertEquals(added, grid(a).getItemAtPosition(0));

        links[1].onClick(tip);
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        // Opening the settings screen also finishes the picker.
        assertTrue(a.isFinishing());
    }
}
