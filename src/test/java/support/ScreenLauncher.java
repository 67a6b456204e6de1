package support;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import server.ImServer;

/**
 * README's start command: runs the app in its host, Robolectric. Starts the stand-in server,
 * signs in its account, opens the screen named by -Dscreen (optional string extras in
 * -Dextras=key=value,key=value), prints the screen's visible texts and writes its picture to
 * -Dpng (default target/screen.png). Not a test: surefire runs it only when named with -Dtest.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenLauncher {

    @Test
    public void run() throws Exception {
        ImServer server = AppTestSupport.startServer();
        try {
            if (!AppTestSupport.signIn(System.getProperty("user", "alice"), System.getProperty("password", "alice123"))) {
                throw new IllegalStateException("sign-in failed");
            }
            Intent intent = new Intent();
            String extras = System.getProperty("extras", "");
            for (String pair : extras.split(",")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    intent.putExtra(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
            Class<? extends Activity> screen = Class.forName(System.getProperty("screen",
                    "ak.im.ui.activity.SettingAccountActivity")).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
            AppTestSupport.idle();
            View root = activity.getWindow().getDecorView();
            for (String text : AppTestSupport.visibleTexts(root)) {
                System.out.println("text: " + text);
            }
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
            Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            String png = System.getProperty("png", "target/screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screen: " + screen.getName() + " -> " + png);
        } finally {
            server.stop();
        }
    }
}
