package app.im.utils;

import ak.application.AKApplication;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * String resources in the language LocaleManager has chosen for the app.
 */
public class StringUtils {

    private StringUtils() {
    }

    public static String getString(Context context, int resId) {
        return localized(context.getResources()).getString(resId);
    }

    public static String getString(Context context, int resId, Object... args) {
        return localized(context.getResources()).getString(resId, args);
    }

    public static String getString(Resources resources, int resId) {
        return localized(resources).getString(resId);
    }

    /**
     * Returns res itself when it already speaks LocaleManager's locale (or the app is not up yet),
     * otherwise resources of the app context set to that locale.
     */
    private static Resources localized(Resources res) {
        Context app = AKApplication.appContext;
        if (app == null) {
            return res;
        }
        Locale locale = LocaleManager.getInstance(app).getCurrentLocale();
        Configuration current = res.getConfiguration();
        if (locale == null || locale.equals(current.getLocales().get(0))) {
            return res;
        }
        Configuration config = new Configuration(current);
        config.setLocale(locale);
        return app.createConfigurationContext(config).getResources();
    }
}
