package im.xinda.youdu.sdk.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;

import java.util.Locale;

/**
 * Applies the app's language to contexts. The language itself is the one LanguageUtil keeps
 * (the user's choice, else derived from the system).
 */
public class MultiLanguageUtil {

    /** Applies language/country to the context's resources and the application's. */
    public static void changeLanguage(Context context, String language, String country) {
        // Null context or empty language leaves everything unchanged; a null country becomes "" so
        // the locale is language-only.
        if (context == null || language == null || language.isEmpty()) {
            return;
        }
        Locale locale = new Locale(language, country == null ? "" : country);
        // Locale.setDefault changes the process-wide default, so String.format and date formatting
        // without an explicit locale follow the app language too.
        Locale.setDefault(locale);
        apply(context.getResources(), locale);
        Context app = context.getApplicationContext();
        // The application's Resources are a separate object; updating them as well makes strings
        // loaded through the application context follow the same language.
        if (app != null && app != context) {
            apply(app.getResources(), locale);
        }
    }

    /** The context an activity should attach: newBase in the app's language. */
    public static Context attachBaseContext(Context newBase) {
        if (newBase == null) {
            return null;
        }
        Locale locale = LanguageUtil.getCurrentLocale(newBase);
        if (locale == null) {
            return newBase;
        }
        // From N on, newBase is left untouched and a new configuration context is returned, so
        // callers must attach the returned context, not newBase.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Copied so the configuration owned by newBase's resources is not modified in place.
            Configuration config = new Configuration(newBase.getResources().getConfiguration());
            config.setLocales(new LocaleList(locale));
            return newBase.createConfigurationContext(config);
        }
        apply(newBase.getResources(), locale);
        return newBase;
    }

    @SuppressWarnings("deprecation")
    private static void apply(Resources res, Locale locale) {
        // Copied, then handed to updateConfiguration, which installs the new values on res.
        Configuration config = new Configuration(res.getConfiguration());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            config.setLocales(new LocaleList(locale));
        } else {
            config.setLocale(locale);
        }
        res.updateConfiguration(config, res.getDisplayMetrics());
    }
}
