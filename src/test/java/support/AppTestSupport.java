package support;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.ConnectionManager;
import server.ImServer;

/**
 * The host's part of a test or a run: the stand-in server, the sign-in, and waiting for the app's
 * background work to come back to the main looper.
 */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    /** Starts the stand-in server on a free port and points the app's settings at it. */
    public static ImServer startServer() {
        ImServer server = ImServer.start(0);
        AppConfigManager.getInstance().setServerBaseUrl("http://localhost:" + server.getPort());
        return server;
    }

    /** Signs in with the given account through the app's own ConnectionManager. */
    public static boolean signIn(String username, String password) {
        AppConfigManager config = AppConfigManager.getInstance();
        config.setUsername(username);
        config.setPassword(password);
        return ConnectionManager.getInstance().login();
    }

    /** Lets background work finish, then runs what it posted to the main looper. */
    public static void idle() {
        for (int i = 0; i < 20; i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The texts of the shown TextViews under a view, in drawing order. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
