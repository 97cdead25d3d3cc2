/*
 * Keeps the user's chosen display language and applies it to Android contexts. The choice is
 * stored as a Locale string under the "language" key; when nothing is stored, the device locale is
 * used instead. getLanguageKeyPosition turns either string into a LanguageLocale ordinal, which
 * getCurrentLocale and getLanguageKey map to a Locale or a server key. After a switch, the static
 * strings cached in other classes are rebuilt so they follow the new language.
 */
package im.xinda.youdu.sdk.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

import im.xinda.youdu.sdk.R;
import im.xinda.youdu.sdk.YouduSDK;
import im.xinda.youdu.sdk.impl.EventImpl;
import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.model.AssistantModel;
import im.xinda.youdu.sdk.model.StateModel;
import im.xinda.youdu.sdk.model.YDOrgModel;

import java.util.Locale;

public class LanguageUtil {
    /**
     * Locale used for the traditional Chinese choice; its string form "zh_HK" maps back to
     * CHINESE_TRADITIONAL.
     */
    public static final Locale HK = new Locale("zh" ,"HK");
    public static final Locale MO = new Locale("zh" ,"MO");

    public static final String SIMPLIFIED_CHINESE_SERVER_KEY = "zh-hans";
    public static final String TRADITIONAL_CHINESE_HONG_KONG_SERVER_KEY = "zh-hant";
    public static final String ENGLISH_SERVER_KEY = "en";
    public static final String JAPANESE_SERVER_KEY = "ja";

    public static final String OLD_SIMPLIFIED_CHINESE_SERVER_KEY = "simplified";
    public static final String OLD_TRADITIONAL_CHINESE_HONG_KONG_SERVER_KEY = "traditional";
    public static final String OLD_ENGLISH_SERVER_KEY = "english";

    /**
     * Created on first use with whichever context reaches it first, then reused by every later
     * call, even calls that pass another context.
     */
    private static SharedPreferenceManager sharedPreferenceManager = null;

    /**
     * Positions returned by getLanguageKeyPosition are these ordinals, so reordering the constants
     * changes the ints callers compare.
     */
    public enum LanguageLocale {
        ENGLISH,
        JAPANESE,
        CHINESE_TRADITIONAL
    }

    private static SharedPreferenceManager getSharedPreferenceManager() {
        return getSharedPreferenceManager(YDApiClient.INSTANCE.getContext());
    }

    private static SharedPreferenceManager getSharedPreferenceManager(Context context) {
        if(sharedPreferenceManager == null){
            sharedPreferenceManager = new SharedPreferenceManager(context, "LanguageUtil");
        }
        return sharedPreferenceManager;
    }

    /**
     * setLocale may return a new configuration context (API 25+), and updateConfiguration then
     * also writes the locale into that context's Resources, so both carry it.
     */
    public static Context initCurrentLocale(Context context) {
        Locale locale = getCurrentLocale(context);
        Log.e("language",locale.getDisplayName() );
        if (locale != null) {
            context = setLocale(context,locale);
            updateConfiguration(context,locale);
        }
        return context;
    }

    /**
     * Maps the stored choice through its position: traditional Chinese gives zh_HK, English gives
     * en_US and Japanese gives ja. An empty value on a zh_CN device falls through to English and
     * gives en_US.
     */
    public static Locale getCurrentLocale(Context context){
        String value = getSharedPreferenceManager(context).getValue("language","");
        int position = getLanguageKeyPosition(context,value);
        Locale locale = Locale.ENGLISH;
        if(position == LanguageLocale.CHINESE_TRADITIONAL.ordinal()){
            locale = HK;
        }else if(position == LanguageLocale.ENGLISH.ordinal()){
            locale = Locale.US;
        }else if (position == LanguageLocale.JAPANESE.ordinal()) {
            locale = Locale.JAPANESE;
        }
        return locale;
    }

    /**
     * Resources.getSystem() holds the device-wide configuration, so an app-level locale override
     * does not change this result; on API 24+ the first entry of the locale list is used.
     */
    public static Locale getSystemLocale(Context context) {
        if (Build.VERSION.SDK_INT >= 24) {
            return Resources.getSystem().getConfiguration().getLocales().get(0);
        } else {
            return Resources.getSystem().getConfiguration().locale;
        }
    }

    public static Context initLocale(Context context) {
        return setLocale(context,getCurrentLocale(context));
    }

    /**
     * Writes into the existing Configuration and pushes it back, changing the resources in place
     * rather than producing a new context.
     */
    public static void updateConfiguration(Context context,Locale locale) {
        Resources res = context.getResources();
        Configuration config = res.getConfiguration();
        config.locale = locale;
        DisplayMetrics dm = res.getDisplayMetrics();
        res.updateConfiguration(config, dm);
    }

    /**
     * Set only by setLocale; true only for exactly en_US, and false until setLocale first runs.
     */
    private static boolean isEnglish = false;
    /**
     * On API 25+ the locale reaches only the returned context, so callers must use the return
     * value; older APIs update the given context in place and return it unchanged.
     */
    public static Context setLocale(Context context,Locale locale) {
        isEnglish = Locale.US.equals(locale);
        if (Build.VERSION.SDK_INT >= 25) {
            Configuration configuration = context.getResources().getConfiguration();
            configuration.setLocale(locale);
            context = context.createConfigurationContext(configuration);
        } else {
            updateConfiguration(context,locale);
        }
        return context;
    }

    /**
     * On API 25+ the context returned by setLocale is dropped, so the in-place updateConfiguration
     * is what changes the application resources. Null is ignored, and the choice is not stored
     * here.
     */
    public static void switchLanguage(Locale locale) {
        if(locale == null){
            return;
        }
        setLocale(YDApiClient.INSTANCE.getContext().getApplicationContext(),locale);
        updateConfiguration(YDApiClient.INSTANCE.getContext().getApplicationContext(),locale);

        initOtherClassStaticString();
    }

    /**
     * Stores locale.toString() first, so getCurrentLocale already sees the new choice while the
     * switch runs; Locale.US is stored as "en_US".
     */
    public static void switchLanguageByUser(Locale locale) {
        if(locale == null){
            return;
        }
        getSharedPreferenceManager().setValue("language",locale.toString());
        switchLanguage(locale);
        MultiLanguageUtil.changeLanguage(YDApiClient.INSTANCE.getContext().getApplicationContext(),locale.getLanguage(),locale.getCountry());

    }

    /**
     * The EventImpl hook runs only when one is registered.
     */
    public static void initOtherClassStaticString() {
        TouchableSpan.initStaticString();
        YDOrgModel.initStaticString();
        StateModel.initStaticString();
        AssistantModel.initStaticString();
        ExpressUtils.initStaticString();

        EventImpl eventImpl = YDApiClient.INSTANCE.getEventImpl();
        if (eventImpl != null) {
            eventImpl.onInitStaticString();
        }
    }

    /**
     * Falls back to "en" if the mapping yields an empty key.
     */
    public static String getLanguageKey(){
        String value = getSharedPreferenceManager().getValue("language","");
        String languageKey = getLanguageKey(value);
        if(languageKey.isEmpty()){
            languageKey = "en";
        }
        return languageKey;
    }

    public static int getLanguageKeyPosition() {
        String value = getSharedPreferenceManager().getValue("language","");
        return getLanguageKeyPosition(value);
    }

    public static int getLanguageKeyPosition(String value) {
        Context context = YDApiClient.INSTANCE.getContext();
        return getLanguageKeyPosition(context,value);
    }

    /**
     * A null or empty value is replaced by the device locale string, so with no stored choice the
     * device language decides.
     */
    public static int getLanguageKeyPosition(Context context,String value) {
        if(value == null || value.length() == 0){
            Locale systemLocale = getSystemLocale(context);
            value = systemLocale.toString();
        }
        // Order matters: an "en" prefix wins first, then the traditional Chinese markers, then any
        // "ja" substring, and anything else counts as English. For example, "zh_TW" gives
        // CHINESE_TRADITIONAL, "ja_JP" gives JAPANESE and "zh_CN" gives ENGLISH.
        if (value.startsWith(ENGLISH_SERVER_KEY)) {
            return LanguageLocale.ENGLISH.ordinal();
        } else if (value.contains("Hant")
                || value.contains("zh_HK")
                || value.contains("zh_TW")
                || value.contains("zh_MO")) {
            return LanguageLocale.CHINESE_TRADITIONAL.ordinal();
        } else if (value.contains(JAPANESE_SERVER_KEY)) {
            return LanguageLocale.JAPANESE.ordinal();
        } else {
            return LanguageLocale.ENGLISH.ordinal();
        }
    }

    /**
     * For example, "zh_HK" gives "zh-hant" and "en_US" gives "en".
     */
    public static String getLanguageKey(String value) {
        int languageIndex = getLanguageKeyPosition(value);
        if(languageIndex == LanguageLocale.CHINESE_TRADITIONAL.ordinal()){
            value = TRADITIONAL_CHINESE_HONG_KONG_SERVER_KEY;
        }else if(languageIndex == LanguageLocale.ENGLISH.ordinal()){
            value = ENGLISH_SERVER_KEY;
        }else if (languageIndex == LanguageLocale.JAPANESE.ordinal()) {
            value = JAPANESE_SERVER_KEY;
        }else{
            value = "";
        }
        return value;
    }

    public static String  getString(int resId, Object... formatArgs) {
        Configuration config = YDApiClient.INSTANCE.getContext().getResources().getConfiguration();
        Locale locale = config.locale;
        return getString(YDApiClient.INSTANCE.getContext().getApplicationContext(), resId, formatArgs);
    }

    /**
     * Reads the string through the given context. If the configured locale's language tag differs
     * from the preferred locale and an activity is showing, it reads the string again from a
     * separate Resources built with the preferred locale and that activity's display metrics.
     */
    static String getString(Context context, int id, Object... formatArgs){
        Configuration config = YDApiClient.INSTANCE.getContext().getResources().getConfiguration();
        Locale locale = config.locale;

        Locale locale1 = getCurrentLocale(context);
        String s = context.getString(id);
        if (!locale1.toLanguageTag().equals(locale.toLanguageTag()) && YouduSDK.currentActivity() != null) {
            Configuration configuration = context.getResources().getConfiguration();
            configuration.locale = LanguageUtil.getCurrentLocale(context);
            DisplayMetrics displayMetrics = new DisplayMetrics();
            YouduSDK.currentActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            Resources newResources = new Resources(context.getAssets(), displayMetrics, configuration);
            s = newResources.getString(id);
        }
        // Formatting runs only when arguments are given, so a string containing a literal percent
        // sign is returned as is when there are none.
        if (formatArgs.length == 0) {
            return s;
        } else {
            String result = String.format(s, formatArgs);
            return result;
        }
    }

    /**
     * Reflects the last locale passed to setLocale, not the stored choice.
     */
    public static boolean isEnglish() {
        return isEnglish;
    }

    /**
     * True only for the traditional Chinese choice; zh_CN maps to English and gives false.
     */
    public static boolean isChinese() {
        return getLanguageKeyPosition() == LanguageLocale.CHINESE_TRADITIONAL.ordinal();
    }

    public static String getAppName() {

        return YDApiClient.appImpl.getAppName();
    }

    /**
     * In English a space separates the parts, so app name "App" with suffix "Help" gives "App
     * Help"; otherwise the parts are joined directly.
     */
    public static String getAppNameWithSuffix(String suffix) {
        return getAppName() + (isEnglish() ? " " : "")+suffix;
    }

    public static String getAppNameWithPrefix(String prefix) {
        return prefix + (isEnglish() ? " " : "")+getAppName();
    }


    public static String getLanguageText(LanguageLocale languageLocale) {
        String languageText;
        switch (languageLocale) {
            case CHINESE_TRADITIONAL:
                languageText = getString(R.string.traditional);
                break;
            case JAPANESE:
                languageText = getString(R.string.japanese);
                break;
            case ENGLISH:
            default:
                languageText = getString(R.string.english);
        }
        return languageText;
    }
}
