package ak.im.ui.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;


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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import ak.im.R;
import server.ImServer;
import support.AppTestSupport;

@RunWith(RobolectricTestRunner.class)
public class ImageGridViewActivityTest {

    /** MediaStore rows (_id, _data, mime_type, date_added, bucket_display_name, title, duration). */
    static final List<Object[]> ROWS = new ArrayList<>();
    static final String[] COLS = {"_id", "_data", "mime_type", "date_added", "bucket_display_name", "title", "duration"};

    /** The host's media library: filters, sorts newest first and pages the rows above. */
    public static class Media extends ContentProvider {
        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] p, String sel, String[] args, String sort) {
            Bundle q = new Bundle();
            q.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, sel);
            q.putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, args);
            return query(uri, p, q, null);
        }

        @Override
        public Cursor query(Uri uri, String[] p, Bundle q, CancellationSignal c) {
            String kind = uri.getPathSegments().contains("video") ? "video/" : "image/";
            String[] args = q.getStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS);
            Matcher m = Pattern.compile("(\\w+)\\s*(?:like|=)\\s*\\?", Pattern.CASE_INSENSITIVE)
                    .matcher(String.valueOf(q.getString(ContentResolver.QUERY_ARG_SQL_SELECTION)));
            List<String> cols = new ArrayList<>();
            while (m.find()) cols.add(m.group(1).toLowerCase());
            List<Object[]> hits = new ArrayList<>();
            for (Object[] r : ROWS) {
                boolean ok = ((String) r[2]).startsWith(kind);
                for (int i = 0; i < cols.size(); i++) {
                    String v = String.valueOf(r[java.util.Arrays.asList(COLS).indexOf(cols.get(i))]), a = args[i];
                    ok &= a.endsWith("%") ? v.startsWith(a.substring(0, a.length() - 1)) : v.equals(a);
                }
                if (ok) hits.add(r);
            }
            hits.sort((a, b) -> Long.compare((Long) b[3], (Long) a[3]));
            int from = Math.min(q.getInt(ContentResolver.QUERY_ARG_OFFSET), hits.size());
            int to = Math.min(hits.size(), from + q.getInt(ContentResolver.QUERY_ARG_LIMIT, hits.size()));
            MatrixCursor cursor = new MatrixCursor(COLS);
            for (Object[] r : hits.subList(from, to)) cursor.addRow(r);
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            for (Object[] r : ROWS) {
                if ((Long) r[0] == ContentUris.parseId(uri)) {
                    return ParcelFileDescriptor.open(new File((String) r[1]), ParcelFileDescriptor.MODE_READ_ONLY);
                }
            }
            throw new java.io.FileNotFoundException(uri.toString());
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private ImServer server;
    private String gif, big, mp4;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.startServer();
        assertTrue(AppTestSupport.signIn("alice", "alice123"));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(Media.class, "media");
        ROWS.clear();
        for (int i = 1; i <= 59; i++) add(i, image("DCIM", "p" + i + ".png", 8, "png"), "image/png");
        big = add(60, image("Pics", "big.png", 1000, "png"), "image/png");
        gif = add(61, image("Pics", "anim.gif", 200, "gif"), "image/gif");
        byte[] box = {0, 0, 0, 16, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 0, 0, 0, 16, 'm', 'd', 'a', 't', 1, 2, 3, 4, 5, 6, 7, 8};
        mp4 = add(100, write("Movies/clip.mp4", box), "video/mp4");
        add(101, write("Movies/clip.3gp", box), "video/3gpp");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String add(long id, File f, String mime) {
        ROWS.add(new Object[]{id, f.getAbsolutePath(), mime, 1_700_000_000L + id, f.getParentFile().getName(), f.getName(), "61000"});
        return f.getAbsolutePath();
    }

    private File write(String path, byte[] bytes) throws Exception {
        File f = new File(tmp.getRoot(), path);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) { out.write(bytes); }
        return f;
    }

    /** A noise picture of side x side written by the JVM's own encoder. */
    private File image(String dir, String name, int side, String format) throws Exception {
        BufferedImage img = new BufferedImage(side, side, BufferedImage.TYPE_INT_RGB);
        Random random = new Random(side);
        for (int x = 0; x < side; x++) for (int y = 0; y < side; y++) img.setRGB(x, y, random.nextInt());
        File f = new File(tmp.getRoot(), dir + "/" + name);
        f.getParentFile().mkdirs();
        ImageIO.write(img, format, f);
        return f;
    }

    private ImageGridViewActivity open(Intent intent) {
        ImageGridViewActivity a = Robolectric.buildActivity(ImageGridViewActivity.class, intent).setup().get();
        AppTestSupport.idle();
        return a;
    }

    private Intent purpose(String purpose) {
        return new Intent(app, ImageGridViewActivity.class).putExtra("purpose", purpose);
    }

    private GridView grid(Activity a) { return a.findViewById(R.id.image_grid_view); }

    /** Clicks the grid cell of the item at position, scrolling it into view first. */
    private void pick(Activity a, int position) {
        GridView g = grid(a);
        g.setSelection(position);
        AppTestSupport.idle();
        g.getChildAt(position - g.getFirstVisiblePosition()).performClick();
        AppTestSupport.idle();
    }

    private int indexOf(Activity a, String path) {
        for (int i = 0; i < grid(a).getCount(); i++) if (path.equals(grid(a).getItemAtPosition(i))) return i;
        return -1;
    }

    private String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    @Test
    public void opensPagesAlbumsFoldersAndVideos() {
        ImageGridViewActivity a = open(new Intent(app, ImageGridViewActivity.class));
        GridView g = grid(a);
        assertEquals(60, g.getCount());
        assertEquals(gif, g.getItemAtPosition(0));
        assertEquals(big, g.getItemAtPosition(1));
        assertEquals("Recent pictures", text(a, R.id.tv_folder_name));

        a.findViewById(R.id.tv_folder_name).performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ListView list = popup.getContentView().findViewById(R.id.lv_folder_list);
        assertEquals(4, list.getCount());
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("Recent pictures", ((TextView) first.findViewById(R.id.tv_name_la)).getText().toString());
        assertEquals("61", ((TextView) first.findViewById(R.id.tv_count_la)).getHint().toString());
        assertEquals(View.VISIBLE, first.findViewById(R.id.iv_index_la).getVisibility());
        assertEquals("file://" + gif, ImageLoader.getInstance().getLoadingUriForView(
                (android.widget.ImageView) first.findViewById(R.id.iv_album_la)).split("_\\d+x\\d+$")[0]);
        View pics = list.getAdapter().getView(2, null, list);
        assertEquals("Pics", ((TextView) pics.findViewById(R.id.tv_name_la)).getText().toString());
        assertEquals("2", ((TextView) pics.findViewById(R.id.tv_count_la)).getHint().toString());
        assertEquals(View.GONE, pics.findViewById(R.id.iv_index_la).getVisibility());
        View videos = list.getAdapter().getView(1, null, list);
        assertEquals("All videos", ((TextView) videos.findViewById(R.id.tv_name_la)).getText().toString());
        assertEquals("2", ((TextView) videos.findViewById(R.id.tv_count_la)).getHint().toString());

        list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3);
        AppTestSupport.idle();
        assertFalse(popup.isShowing());
        assertEquals("DCIM", text(a, R.id.tv_folder_name));
        assertEquals(59, g.getCount());
        assertEquals("p59.png", g.getItemAtPosition(0));

        a.findViewById(R.id.tv_folder_name).performClick();
        list.performItemClick(videos, 1, 1);
        AppTestSupport.idle();
        assertEquals("All videos", text(a, R.id.tv_folder_name));
        assertEquals(1, g.getCount());
        assertEquals(mp4, g.getItemAtPosition(0));

        a.findViewById(R.id.tv_folder_name).performClick();
        list.performItemClick(first, 0, 0);
        AppTestSupport.idle();
        assertEquals(60, g.getCount());
        g.setSelection(59);
        AppTestSupport.idle();
        AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(g, "mOnScrollListener");
        scroll.onScrollStateChanged(g, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        AppTestSupport.idle();
        assertEquals(61, g.getCount());
        assertTrue(((String) g.getItemAtPosition(60)).endsWith("/DCIM/p1.png"));
    }
    /** Runs the main looper until done() holds, for at most ten idle() rounds. */
    private void idleUntil(java.util.function.BooleanSupplier done) {
        for (int i = 0; i < 10 && !done.getAsBoolean(); i++) AppTestSupport.idle();
    }

    private void chooseFolder(Activity a, int position) {
        a.findViewById(R.id.tv_folder_name).performClick();
        ListView list = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.lv_folder_list);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        AppTestSupport.idle();
    }

    @Test
    public void selectionUpdatesTitleAndPreviewReturnsIt() {
        ImageGridViewActivity a = open(new Intent(app, ImageGridViewActivity.class));
        a.findViewById(R.id.image_btn_right_lh).performClick();
        assertEquals("Select a picture to preview", ShadowToast.getTextOfLatestToast());
        pick(a, 1);
        pick(a, 2);
        assertEquals("2 selected", text(a, R.id.image_tv_title_lh));
        assertEquals("OK (2)", text(a, R.id.button_confirm));
        assertTrue(a.findViewById(R.id.button_confirm).isEnabled());

        a.findViewById(R.id.image_btn_right_lh).performClick();
        AppTestSupport.idle();
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(17, started.requestCode);
        ArrayList<String> paths = started.intent.getStringArrayListExtra("photodata");
        assertEquals(java.util.Arrays.asList(big, grid(a).getItemAtPosition(2)), paths);
        assertEquals(ContentUris.withAppendedId(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 60),
                started.intent.getParcelableArrayListExtra("photodata_uri").get(0));
        ImageSelectPreviewActivity preview = Robolectric.buildActivity(ImageSelectPreviewActivity.class, started.intent).setup().get();
        assertEquals("2 selected", text(preview, R.id.tv_preview_count));
        preview.findViewById(R.id.btn_preview_ok).performClick();
        assertTrue(preview.isFinishing());
        shadowOf(a).receiveResult(started.intent, shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(paths, shadowOf(a).getResultIntent().getStringArrayListExtra("photodata"));
    }

    @Test
    public void confirmCompressesImageGifAndVideo() throws Exception {
        ImageGridViewActivity a = open(new Intent(app, ImageGridViewActivity.class));
        pick(a, 0);
        pick(a, 1);
        chooseFolder(a, 1);
        pick(a, 0);
        assertEquals("OK (3)", text(a, R.id.button_confirm));
        a.findViewById(R.id.button_confirm).performClick();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(((TextView) dialog.findViewById(R.id.pg_hint)).getText().toString().startsWith("Compressing video"));
        TextView skip = dialog.findViewById(R.id.pg_cancel);
        assertEquals(View.VISIBLE, skip.getVisibility());
        assertEquals("Skip", skip.getText().toString());

        idleUntil(a::isFinishing);
        assertFalse(dialog.isShowing());
        Intent result = shadowOf(a).getResultIntent();
        ArrayList<String> images = result.getStringArrayListExtra("imageUrl");
        assertEquals(2, images.size());
        assertTrue(images.get(0).contains("/cache/gif_") && images.get(0).endsWith("_anim.gif"));
        assertEquals(new File(gif).length(), new File(images.get(0)).length());
        assertNotEquals(big, images.get(1));
        assertTrue(new File(images.get(1)).length() > 0 && new File(images.get(1)).length() < new File(big).length());
        ArrayList<String> videos = result.getStringArrayListExtra("videoUrl");
        assertEquals(1, videos.size());
        assertTrue(videos.get(0).contains("/cache/akc_") && videos.get(0).endsWith("clip.mp4"));
        assertEquals(new File(mp4).length(), new File(videos.get(0)).length());
        assertEquals(1, result.getStringArrayListExtra("videoThumbUrl").size());
        assertTrue(new File(result.getStringArrayListExtra("videoThumbUrl").get(0)).length() > 0);
    }

    @Test
    public void emoticonReturnsItsFileAndLimitedPickReadsMaxNum() {
        ImageGridViewActivity a = open(purpose("add_emoticon"));
        pick(a, 2);
        a.findViewById(R.id.button_confirm).performClick();
        assertTrue(a.isFinishing());
        assertEquals(grid(a).getItemAtPosition(2), shadowOf(a).getResultIntent().getStringExtra("add_emoticon"));

        ImageGridViewActivity l = open(purpose(ak.im.ContactTypes.PURPOSE_PICK_IMAGE_LIMITED).putExtra("maxNum", 2));
        assertEquals(View.GONE, l.findViewById(R.id.cb_original).getVisibility());
        pick(l, 0);
        pick(l, 1);
        pick(l, 2);
        assertEquals("You can select at most 2 items", ShadowToast.getTextOfLatestToast());
        assertEquals("2 selected", text(l, R.id.image_tv_title_lh));
    }

    @Test
    public void oversizeEmoticonIsRefused() {
        ImageGridViewActivity a = open(purpose("add_emoticon"));
        pick(a, 1);
        a.findViewById(R.id.button_confirm).performClick();
        assertEquals("The picture is too large for an emoticon", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
    }

    @Test
    public void qrPickHidesPreviewAndRefusesTwoImages() {
        ImageGridViewActivity a = open(purpose("select_a_qr_code_img"));
        assertEquals(View.GONE, a.findViewById(R.id.image_btn_right_lh).getVisibility());
        pick(a, 1);
        pick(a, 2);
        a.findViewById(R.id.button_confirm).performClick();
        assertEquals("Choose only one QR code image", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
    }

    @Test
    public void permissionTipLinksAskAgainAndOpenSettings() throws Exception {
        ImageGridViewActivity a = open(new Intent(app, ImageGridViewActivity.class).putExtra("READ_MEDIA_VISUAL_USER_SELECTED", true));
        TextView tip = a.findViewById(R.id.tv_permission_tip);
        assertEquals(View.VISIBLE, tip.getVisibility());
        Spanned text = (Spanned) tip.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        assertEquals("Grant access again", text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString());
        assertEquals("Settings", text.subSequence(text.getSpanStart(links[1]), text.getSpanEnd(links[1])).toString());

        String added = add(62, image("Pics", "new.png", 8, "png"), "image/png");
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        links[0].onClick(tip);
        AppTestSupport.idle();
        assertEquals(added, grid(a).getItemAtPosition(0));

        links[1].onClick(tip);
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        assertTrue(a.isFinishing());
    }
}
