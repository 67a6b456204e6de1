package ak.im.uitls;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.HashMap;
import java.util.List;

/**
 * Small app-wide helpers.
 */
public class AKTools {

    /**
     * True when some installed app can open uri (ACTION_VIEW).
     */
    public static boolean hasBrowserApp(Context context, Uri uri) {
        if (context == null || uri == null) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, 0);
        return list != null && !list.isEmpty();
    }

    /**
     * Language tags of the language choices above 4 (0-4 are system, zh-CN, zh-HK, en, vi).
     */
    public static HashMap<Integer, String> getIntegerStringHashMap() {
        HashMap<Integer, String> map = new HashMap<>();
        map.put(5, "ja");
        map.put(6, "ko");
        return map;
    }
}
