/*
 * Keeps one process-wide current Locale and applies language choices to the context's resources.
 * The instance starts from the device's primary locale. Each setCurrentLanguage overload funnels
 * into the three-argument form, which picks a Locale, writes it into the resource configuration
 * and then records it. setCurrentLocale changes only the stored value and leaves resources
 * untouched.
 */
package app.im.utils;

import ak.application.AKApplication;
import ak.im.uitls.AKTools;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;

import androidx.core.os.ConfigurationCompat;

import java.util.HashMap;
import java.util.Locale;

public class LocaleManager {
    private static LocaleManager instance;
    private Locale locale;
    private Context context;

    private LocaleManager(Context context) {
        this.context = context;
        this.locale = getSystemLocale();
    }

    private Locale getSystemLocale() {
        return ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0);
    }

    public static Locale forLanguageTag(String languageTag) {
        // Script subtags are checked first, so a tag like zh-Hans-CN maps to the
        // SIMPLIFIED_CHINESE constant; other tags go to the standard parser. A null tag throws.
        if (languageTag.contains("zh") && languageTag.contains("Hans")) {
            return Locale.SIMPLIFIED_CHINESE;
        } else if (languageTag.contains("zh") && languageTag.contains("Hant")) {
            return Locale.TRADITIONAL_CHINESE;
        }
        return Locale.forLanguageTag(languageTag);
    }

    public static synchronized LocaleManager getInstance(Context context) {
        if (instance == null) {
            // The passed context is ignored; AKApplication.appContext is used instead.
            instance = new LocaleManager(AKApplication.appContext);
        }
        return instance;
    }

    public Locale getCurrentLocale() {
        return this.locale;
    }

    public void setCurrentLanguage(final int language) {
        setCurrentLanguage(language, null, null);
    }

    public void setCurrentLocale(Locale locale) {
        this.locale = locale;
    }

    public void setCurrentLanguage(final Locale locale) {
        setCurrentLanguage(0, null, locale);
    }

    public void setCurrentLanguage(final String languageTag) {
        setCurrentLanguage(0, languageTag, null);
    }

    public void setCurrentLanguage(int language, final String languageTag, Locale lc) {
        try {
            Resources resources = context.getResources();
            Configuration config = new Configuration(resources.getConfiguration());
            // Priority: an explicit Locale wins, then a non-empty tag, then the numeric code.
            if (lc == null) {
                if (!TextUtils.isEmpty(languageTag)) {
                    lc = forLanguageTag(languageTag);
                    Log.debug("devlan", "当前设置语言为:" + lc);
                } else {
                    switch (language) {
                        case 1:
                            lc = Locale.SIMPLIFIED_CHINESE;
                            break;
                        case 2:
                            lc = Locale.TRADITIONAL_CHINESE;
                            break;
                        case 3:
                            lc = Locale.ENGLISH;
                            break;
                        case 4:
                            lc = new Locale("vi");
                            break;
                        default:
                            // Codes outside 1 through 4 are looked up in the map from AKTools; a
                            // code not found there falls back to the device's primary locale.
                            HashMap<Integer, String> languageMap = AKTools.getIntegerStringHashMap();
                            if(languageMap != null && languageMap.containsKey(language)){
                                lc = forLanguageTag(languageMap.get(language));
                            }else{
                                lc = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0);
                            }
                            break;
                    }
                }
            }
            config.setLocale(lc);
            resources.updateConfiguration(config, resources.getDisplayMetrics());
            // The locale is stored only after the resource update; if any step throws, the
            // exception is logged and the previous locale stays.
            locale = lc;
        } catch (Exception e) {
            AkeyChatUtils.logException(e);
        }
    }
}
