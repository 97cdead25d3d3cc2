/*
 * Keeps the table of built-in chat expressions and turns their text keys into images for display.
 * The static block fills a private Table in a fixed order, and build() copies it into parallel
 * arrays indexed the same way, plus a key-to-index map and the longest key length. Callers find
 * expressions in text with matchAt or indexOf, then use the index with getDrawable, getExpression
 * or getText. Localized "[Name]" texts come from initStaticString, which runs once at class load
 * and again after a language switch. CenterImageSpan draws each image centred on the text line,
 * whether it is an expression or a status icon after a title.
 */
package im.xinda.youdu.sdk.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;

import im.xinda.youdu.sdk.R;
import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.item.ExpressInfo;
import im.xinda.youdu.sdk.lib.log.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Built-in emoji expressions. In message text an expression is written as its key, "/:" + name
 * (e.g. "/:smile"); the server stores it as {"em": key}. The 114 expressions of the picker come
 * first in {@link #expressInfos}; older ones are only displayed.
 */
public class ExpressUtils {

    /**
     * The prefix is two characters, and matchAt relies on that: it checks position and position +
     * 1 for '/' and ':' and only tries lengths above this prefix length.
     */
    public static final String KEY_PREFIX = "/:";
    // expressions shown in the picker (5 pages of 23)
    public static final int PANEL_SIZE = 114;

    private static final int DEFAULT_SIZE_DP = 20;
    private static final int TITLE_ICON_SIZE_DP = 16;

    /**
     * Filled once by Table.build(). The position of an entry here is the index that every other
     * method of this class takes or returns.
     */
    public static ExpressInfo[] expressInfos;
    /**
     * keys[i] is always expressInfos[i].key, kept separately so callers get plain strings.
     */
    public static String[] keys;

    /**
     * Parallel to expressInfos, with one name per index, in the order the static block adds them.
     */
    private static String[] englishNames;
    private static String[] chineseNames;
    // localized "[Name]" per expression, refreshed by initStaticString
    private static String[] texts;
    /**
     * Must be declared and initialised above the static block, because Java runs static
     * initialisers in textual order and build() writes into this map. If the key to an index were
     * swapped, a duplicate key would map to the later index.
     */
    private static final Map<String, Integer> KEY_INDEX = new HashMap<>();
    /**
     * The length of the longest key, counting the prefix. For example, "/:congratulations" is 17
     * characters. matchAt uses it to limit how far ahead it reads.
     */
    private static int maxKeyLength;

    static {
        // The order of the add calls sets every index, so picker entries must stay before the
        // older ones. Inserting a line in the middle shifts the index of every expression after
        // it.
        Table t = new Table();
        // picker expressions
        t.add(1, "smile", "Smile", "微笑", R.drawable.a_1_smile);
        t.add(2, "grimace", "Grimace", "撇嘴", R.drawable.a_2_grimace);
        t.add(3, "drool", "Drool", "色", R.drawable.a_3_drool);
        t.add(4, "scowl", "Scowl", "发呆", R.drawable.a_4_scowl);
        t.add(5, "coolguy", "CoolGuy", "得意", R.drawable.a_5_coolguy);
        t.add(6, "sob", "Sob", "流泪", R.drawable.a_6_sob);
        t.add(7, "shy", "Shy", "害羞", R.drawable.a_7_shy);
        t.add(8, "silent", "Silent", "闭嘴", R.drawable.a_8_silent);
        t.add(9, "sleep", "Sleep", "睡", R.drawable.a_9_sleep);
        t.add(10, "cry", "Cry", "大哭", R.drawable.a_10_cry);
        t.add(11, "awkward", "Awkward", "尴尬", R.drawable.a_11_awkward);
        t.add(12, "angry", "Angry", "发怒", R.drawable.a_12_angry);
        t.add(13, "tongue", "Tongue", "调皮", R.drawable.a_13_tongue);
        t.add(14, "grin", "Grin", "呲牙", R.drawable.a_14_grin);
        t.add(15, "astonish", "Astonish", "惊讶", R.drawable.a_15_astonish);
        t.add(16, "frown", "Frown", "难过", R.drawable.a_16_frown);
        t.add(18, "shame", "Blush", "冷汗", R.drawable.a_18_shame);
        t.add(19, "scream", "Scream", "抓狂", R.drawable.a_19_scream);
        t.add(20, "puke", "Puke", "吐", R.drawable.a_20_puke);
        t.add(21, "chuckle", "Chuckle", "偷笑", R.drawable.a_21_chuckle);
        t.add(23, "slight", "Slight", "白眼", R.drawable.a_23_slight);
        t.add(24, "smug", "Smug", "傲慢", R.drawable.a_24_smug);
        t.add(25, "hunger", "Hungry", "饥饿", R.drawable.a_25_hunger);
        t.add(26, "drowsy", "Drowsy", "困", R.drawable.a_26_drowsy);
        t.add(28, "sweat", "Sweat", "流汗", R.drawable.a_28_sweat);
        t.add(29, "laugh", "Laugh", "憨笑", R.drawable.a_29_laugh);
        t.add(31, "determined", "Determined", "奋斗", R.drawable.a_31_determined);
        t.add(32, "scold", "Scold", "咒骂", R.drawable.a_32_scold);
        t.add(33, "shocked", "Shocked", "疑问", R.drawable.a_33_shocked);
        t.add(34, "shhh", "Shhh", "嘘", R.drawable.a_34_shhh);
        t.add(35, "dizzy", "Dizzy", "晕", R.drawable.a_37_dizzy);
        t.add(37, "toasted", "Toasted", "衰", R.drawable.a_37_toasted);
        t.add(40, "bye", "Bye", "再见", R.drawable.a_40_bye);
        t.add(42, "nosepick", "NosePick", "抠鼻", R.drawable.a_42_nosepick);
        t.add(43, "clap", "Clap", "鼓掌", R.drawable.a_43_clap);
        t.add(44, "embarrass", "Embarrassed", "糗大了", R.drawable.a_44_embarrass);
        t.add(45, "trick", "Trick", "坏笑", R.drawable.a_45_trick);
        t.add(48, "yawn", "Yawn", "哈欠", R.drawable.a_48_yawn);
        t.add(49, "poohpooh", "Pooh-pooh", "鄙视", R.drawable.a_49_pooh_pooh);
        t.add(50, "shrunken", "Shrunken", "委屈", R.drawable.a_50_shrunken);
        t.add(51, "tearingup", "TearingUp", "快哭了", R.drawable.a_51_tearingup);
        t.add(52, "sly", "Sly", "阴险", R.drawable.a_52_sly);
        t.add(53, "kiss", "Kiss", "亲亲", R.drawable.a_53_kiss);
        t.add(55, "whimper", "Whimper", "可怜", R.drawable.a_55_whimper);
        t.add(57, "watermelon", "Watermelon", "西瓜", R.drawable.a_57_watermelon);
        t.add(58, "beer", "Beer", "啤酒", R.drawable.a_58_beer);
        t.add(59, "basketball", "Basketball", "篮球", R.drawable.a_59_basketball);
        t.add(60, "pingpong", "PingPong", "乒乓", R.drawable.a_60_pingpong);
        t.add(61, "coffee", "Coffee", "咖啡", R.drawable.a_61_coffee);
        t.add(63, "pig", "Pig", "猪头", R.drawable.a_63_pig);
        t.add(64, "rose", "Rose", "玫瑰", R.drawable.a_64_rose);
        t.add(65, "wilt", "Wilt", "凋谢", R.drawable.a_65_wilt);
        t.add(66, "lips", "Lips", "嘴唇", R.drawable.a_66_lips);
        t.add(67, "heart", "Heart", "爱心", R.drawable.a_67_heart);
        t.add(68, "brokenheart", "BrokenHeart", "心碎", R.drawable.a_68_brokenheart);
        t.add(69, "cake", "Cake", "蛋糕", R.drawable.a_69_cake);
        t.add(70, "lightning", "Lightning", "闪电", R.drawable.a_70_lightning);
        t.add(71, "bomb", "Bomb", "炸弹", R.drawable.a_71_bomb);
        t.add(73, "football", "Football", "足球", R.drawable.a_73_football);
        t.add(74, "ladybug", "Ladybug", "瓢虫", R.drawable.a_74_ladybug);
        t.add(76, "moon", "Moon", "月亮", R.drawable.a_76_moon);
        t.add(77, "sun", "Sun", "太阳", R.drawable.a_77_sun);
        t.add(78, "gift", "Gift", "礼物", R.drawable.a_78_gift);
        t.add(79, "hug", "Hug", "拥抱", R.drawable.a_79_hug);
        t.add(80, "thumbsup", "ThumbsUp", "强", R.drawable.a_80_thumbsup);
        t.add(81, "thumbsdown", "ThumbsDown", "弱", R.drawable.a_81_thumbsdown);
        t.add(82, "shake", "Shake", "握手", R.drawable.a_82_shake);
        t.add(83, "peace", "Peace", "胜利", R.drawable.a_83_peace);
        t.add(84, "fight", "Fight", "抱拳", R.drawable.a_84_salute);
        t.add(85, "beckon", "Beckon", "勾引", R.drawable.a_85_beckon);
        t.add(86, "fist", "Fist", "拳头", R.drawable.a_86_fist);
        t.add(87, "poor", "Pinky", "差劲", R.drawable.a_87_poor);
        t.add(88, "loveyou", "LoveYou", "爱你", R.drawable.a_88_loveyou);
        t.add(89, "no", "No", "NO", R.drawable.a_89_no);
        t.add(90, "ok", "OK", "OK", R.drawable.a_90_ok);
        t.add(106, "happy", "Happy", "开心", R.drawable.a_106_happy);
        t.add(107, "awesome", "Awesome", "厉害", R.drawable.a_107_awesome);
        t.add(108, "peep", "Peep", "偷看", R.drawable.a_108_peep);
        t.add(109, "doge", "Doge", "狗头", R.drawable.a_109_doge);
        t.add(110, "doge2", "Husky", "二哈", R.drawable.a_110_doge2);
        t.add(111, "waitandsee", "WaitAndSee", "静观其变", R.drawable.a_111_waitandsee);
        t.add(112, "salute", "Salute", "敬礼", R.drawable.a_112_salute);
        t.add(113, "raisehands", "RaiseHand", "举手", R.drawable.a_113_raisehands);
        t.add(114, "coke", "Coke", "可乐", R.drawable.a_114_coke);
        t.add(115, "milktea", "MilkTea", "奶茶", R.drawable.a_115_milktea);
        t.add(116, "drinkcola", "DrinkCola", "喝可乐", R.drawable.a_116_drink_cola);
        t.add(117, "yeah", "Yeah", "耶", R.drawable.a_117_yeah);
        t.add(118, "pushglasses", "PushGlasses", "推眼镜", R.drawable.a_118_pushglasses);
        t.add(119, "pinkcake", "PinkCake", "粉色蛋糕", R.drawable.a_119_pinkcake);
        t.add(120, "wewillsee", "WeWillSee", "走着瞧", R.drawable.a_120_wewillsee);
        t.add(121, "puzzled", "Puzzled", "疑惑", R.drawable.a_121_puzzled);
        t.add(122, "flower", "Flower", "小花", R.drawable.a_122_flower);
        t.add(123, "redpacket", "RedPacket", "红包", R.drawable.a_123_redpacket);
        t.add(124, "fingerheart", "FingerHeart", "比心", R.drawable.a_124_fingerheart);
        t.add(125, "puzzling", "Puzzling", "费解", R.drawable.a_125_puzzling);
        t.add(126, "snort", "Snort", "哼", R.drawable.a_126_snort);
        t.add(127, "speechless", "Speechless", "无语", R.drawable.a_127_speechless);
        t.add(128, "oh", "Oh", "哦", R.drawable.a_128_oh);
        t.add(132, "celebrating", "Celebrate", "庆祝", R.drawable.a_132_celebrating);
        t.add(133, "please", "Please", "拜托", R.drawable.a_133_please);
        t.add(134, "firecracker", "Firecracker", "鞭炮", R.drawable.a_134_firecracker);
        t.add(135, "roger", "Roger", "收到", R.drawable.a_135_roger);
        t.add(136, "respect", "Respect", "佩服", R.drawable.a_136_respect);
        t.add(138, "darkcircles", "DarkCircles", "黑眼圈", R.drawable.a_138_dark_circles);
        t.add(139, "crazybusy", "CrazyBusy", "忙疯了", R.drawable.a_139_crazybusy);
        t.add(140, "jealous", "Jealous", "酸了", R.drawable.a_140_jealous);
        t.add(141, "baldness", "Bald", "秃了", R.drawable.a_141_baldness);
        t.add(142, "cheers", "Cheers", "干杯", R.drawable.a_142_cheers);
        t.add(143, "shoot", "Shoot", "射门", R.drawable.a_143_shoot);
        t.add(144, "congratulations", "Congrats", "恭喜", R.drawable.a_144_congratulations);
        t.add(145, "smugshrug", "Shrug", "摊手", R.drawable.a_145_smugshrug);
        t.add(147, "broadcast", "Broadcast", "广播", R.drawable.a_147_broadcast);
        t.add(149, "facepalm", "Facepalm", "捂脸", R.drawable.a_149_facepalm);
        t.add(150, "laughandcry", "LaughCry", "笑哭", R.drawable.a_150_laughandcry);
        // older expressions: still shown when received
        t.add(17, "ruthless", "Ruthless", "酷", R.drawable.expression_17);
        t.add(22, "joyful", "Joyful", "愉快", R.drawable.expression_22);
        t.add(27, "panic", "Panic", "惊恐", R.drawable.expression_27);
        t.add(30, "commando", "Commando", "悠闲", R.drawable.expression_30);
        t.add(36, "tormented", "Tormented", "疯了", R.drawable.expression_36);
        t.add(38, "skull", "Skull", "骷髅", R.drawable.expression_38);
        t.add(39, "hammer", "Hammer", "敲打", R.drawable.expression_39);
        t.add(41, "wipesweat", "Relief", "擦汗", R.drawable.expression_41);
        t.add(46, "bahl", "BahL", "左哼哼", R.drawable.expression_46);
        t.add(47, "bahr", "BahR", "右哼哼", R.drawable.expression_47);
        t.add(54, "wrath", "Wrath", "吓", R.drawable.expression_54);
        t.add(56, "cleaver", "Cleaver", "菜刀", R.drawable.expression_56);
        t.add(62, "rice", "Rice", "饭", R.drawable.expression_62);
        t.add(72, "dagger", "Dagger", "刀", R.drawable.expression_72);
        t.add(75, "poop", "Poop", "便便", R.drawable.expression_75);
        t.add(91, "love", "InLove", "爱情", R.drawable.expression_91);
        t.add(92, "blowkiss", "BlowKiss", "飞吻", R.drawable.expression_92);
        t.add(93, "jump", "Jump", "跳跳", R.drawable.expression_93);
        t.add(94, "shiver", "Shiver", "发抖", R.drawable.expression_94);
        t.add(95, "aaagh", "Aaagh", "怄火", R.drawable.expression_95);
        t.add(96, "circle", "Circle", "转圈", R.drawable.expression_96);
        t.add(97, "kotow", "Kotow", "磕头", R.drawable.expression_97);
        t.add(98, "turn", "Turn", "回头", R.drawable.expression_98);
        t.add(99, "jumprope", "JumpRope", "跳绳", R.drawable.expression_99);
        t.add(100, "surrender", "Surrender", "投降", R.drawable.expression_100);
        t.add(101, "excited", "Excited", "激动", R.drawable.expression_101);
        t.add(102, "hiphop", "HipHop", "乱舞", R.drawable.expression_102);
        t.add(103, "smooch", "Smooch", "献吻", R.drawable.expression_103);
        t.add(104, "taichil", "TaiChiL", "左太极", R.drawable.expression_104);
        t.add(105, "taichir", "TaiChiR", "右太极", R.drawable.expression_105);
        t.build();
        // Runs after build() because it sizes its result from the name arrays that build() fills.
        initStaticString();
    }

    /**
     * A temporary builder used only by the static block. It keeps three lists aligned by adding to
     * all of them in the same call.
     */
    private static class Table {
        final List<ExpressInfo> infos = new ArrayList<>();
        final List<String> en = new ArrayList<>();
        final List<String> zh = new ArrayList<>();

        /**
         * The id is stored as given and is not used to order anything here. Position comes only
         * from call order, and the stored key is KEY_PREFIX + name, so "smile" becomes "/:smile".
         */
        void add(int id, String name, String english, String chinese, int drawable) {
            infos.add(new ExpressInfo(id, KEY_PREFIX + name, drawable));
            en.add(english);
            zh.add(chinese);
        }

        /**
         * Converts the lists to the public arrays and builds the lookup map in one pass. It must
         * run once, before any lookup.
         */
        void build() {
            expressInfos = infos.toArray(new ExpressInfo[0]);
            englishNames = en.toArray(new String[0]);
            chineseNames = zh.toArray(new String[0]);
            keys = new String[expressInfos.length];
            for (int i = 0; i < expressInfos.length; i++) {
                keys[i] = expressInfos[i].key;
                KEY_INDEX.put(keys[i], i);
                // maxKeyLength starts at the int default 0 and grows to the longest key seen.
                maxKeyLength = Math.max(maxKeyLength, keys[i].length());
            }
        }
    }

    /**
     * Reloads the localized names after a language switch.
     */
    public static void initStaticString() {
        // Defaults to English when the locale is not Chinese, is null, or cannot be read.
        boolean chinese = false;
        try {
            // At class load the client may have no context yet, so the exception is caught rather
            // than failing class initialisation.
            Locale locale = LanguageUtil.getCurrentLocale(YDApiClient.INSTANCE.getContext());
            chinese = locale != null && "zh".equals(locale.getLanguage());
        } catch (Exception e) {
            // no context yet: English names
        }
        // Builds a new array and assigns it at the end, so getText never sees a half-filled texts
        // array.
        String[] names = chinese ? chineseNames : englishNames;
        String[] result = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            result[i] = "[" + names[i] + "]";
        }
        texts = result;
    }

    /**
     * Index in {@link #expressInfos} of an expression key, or -1.
     */
    public static int indexOf(String key) {
        // HashMap accepts a null key, but a null is rejected here up front to return -1 directly.
        if (key == null) {
            return -1;
        }
        Integer index = KEY_INDEX.get(key);
        return index == null ? -1 : index;
    }

    /**
     * Index of the longest expression key starting at position in text, or -1.
     */
    public static int matchAt(CharSequence text, int position) {
        // Rejects text without room for the two-character prefix or not starting with "/:" at
        // position. The position + 1 check is in range because the length check has already
        // passed.
        if (text == null || position < 0 || position + KEY_PREFIX.length() > text.length()
                || text.charAt(position) != '/' || text.charAt(position + 1) != ':') {
            return -1;
        }
        // Never reads past the end of the text or past the longest known key.
        int max = Math.min(text.length() - position, maxKeyLength);
        // Tries the longest candidate first, so a longer key beats a shorter one that is its
        // prefix. In "hi /:doge2!" at position 3, max is 8; "/:doge2!" fails, then "/:doge2"
        // matches before "/:doge" is tried. A bare "/:" is never tried.
        for (int len = max; len > KEY_PREFIX.length(); len--) {
            Integer index = KEY_INDEX.get(text.subSequence(position, position + len).toString());
            if (index != null) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Readable text of an expression key ("[Smile]"), used for search indexes and plain-text previews.
     */
    public static String getText(String key) {
        // An unknown key is returned unchanged, so text that only looks like a key stays as typed.
        // A null key gives "".
        int index = indexOf(key);
        if (index < 0) {
            return key == null ? "" : key;
        }
        // texts has the same length and order as expressInfos, so any index from indexOf is in
        // range.
        return texts[index];
    }

    /**
     * The key of expression index as a span showing its image, for inserting into an edit box.
     */
    public static CharSequence getExpression(Context context, int index) {
        // Returns an empty string rather than null for an out-of-range index, so callers can
        // insert the result directly.
        if (index < 0 || index >= expressInfos.length) {
            return "";
        }
        String key = expressInfos[index].key;
        // The span's text is the key itself, so copying or sending the edit box content yields
        // "/:name" while the image is shown.
        SpannableString span = new SpannableString(key);
        Drawable drawable = getDrawable(context, index, dp2px(context, DEFAULT_SIZE_DP));
        // If the image cannot load, the plain key text is returned without a span.
        if (drawable != null) {
            span.setSpan(new CenterImageSpan(drawable), 0, key.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return span;
    }

    /**
     * Image of expression index with the given size in pixels, or null if it can't be loaded.
     */
    public static Drawable getDrawable(Context context, int index, int sizePx) {
        // Returns null for a null context or a bad index, as loadDrawable does when loading fails.
        if (context == null || index < 0 || index >= expressInfos.length) {
            return null;
        }
        return loadDrawable(context, expressInfos[index].sourceId, sizePx);
    }

    /**
     * Title followed by the do-not-disturb mark.
     */
    public static CharSequence getBotherString(String title) {
        return appendIcons(title, R.drawable.a1000_014);
    }

    /**
     * Title followed by the listen-only (speaker) mark.
     */
    public static CharSequence getListenString(String title) {
        return appendIcons(title, R.drawable.a1000_015);
    }

    public static CharSequence getListenAndBotherString(String title) {
        return appendIcons(title, R.drawable.a1000_015, R.drawable.a1000_014);
    }

    /**
     * Appends one centred icon per id, in argument order. getListenAndBotherString therefore shows
     * the speaker mark before the do-not-disturb mark.
     */
    private static CharSequence appendIcons(String title, int... drawableIds) {
        SpannableStringBuilder ssb = new SpannableStringBuilder(title == null ? "" : title);
        Context context;
        try {
            context = YDApiClient.INSTANCE.getContext();
        } catch (Exception e) {
            return ssb;
        }
        int size = dp2px(context, TITLE_ICON_SIZE_DP);
        for (int id : drawableIds) {
            Drawable drawable = loadDrawable(context, id, size);
            if (drawable == null) {
                // Skips an icon that failed to load without adding its spacing characters.
                continue;
            }
            // The plain space separates the icon from the title. The image span then replaces a
            // single no-break space, which gives the span one character to cover.
            ssb.append(' ');
            int start = ssb.length();
            ssb.append('\u00a0');
            ssb.setSpan(new CenterImageSpan(drawable), start, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return ssb;
    }

    /**
     * Returns a drawable with bounds sizePx by sizePx starting at 0,0, or null. ImageSpan measures
     * and draws from those bounds, so they must be set before the span is used.
     */
    static Drawable loadDrawable(Context context, int resId, int sizePx) {
        try {
            Drawable drawable = ContextCompat.getDrawable(context, resId);
            if (drawable == null) {
                return null;
            }
            // mutate() gives this drawable its own state, so later state changes on it are not
            // shared with other drawables loaded from the same resource.
            drawable = drawable.mutate();
            drawable.setBounds(0, 0, sizePx, sizePx);
            return drawable;
        } catch (Exception e) {
            Logger.warn("ExpressUtils: drawable " + resId + " unavailable, " + e);
            return null;
        }
    }

    /**
     * Converts dp to whole pixels, rounding half up.
     */
    static int dp2px(Context context, float dp) {
        if (context == null) {
            // Without a context it assumes a density of 2, so 20 dp gives 40 px.
            return (int) (dp * 2);
        }
        // With a density of 2.625, 16 dp gives 42.0 + 0.5, which truncates to 42 px.
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()) + 0.5f);
    }

    /**
     * Image span vertically centred on the text line.
     */
    public static class CenterImageSpan extends ImageSpan {

        public CenterImageSpan(Drawable drawable) {
            super(drawable);
        }

        /**
         * Returns the image width and, when fm is given, widens the line metrics so a tall image
         * fits centred on the font. With font ascent -30 and descent 8, fontHeight is 38; for a 50
         * px image, center = -30 + 19 = -11, so ascent becomes -36 and descent 14.
         */
        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            Rect rect = getDrawable().getBounds();
            if (fm != null) {
                Paint.FontMetricsInt pfm = paint.getFontMetricsInt();
                int fontHeight = pfm.descent - pfm.ascent;
                int height = rect.height();
                if (height > fontHeight) {
                    int center = pfm.ascent + fontHeight / 2;
                    fm.ascent = center - height / 2;
                    fm.descent = fm.ascent + height;
                } else {
                    // An image no taller than the font keeps the font's own ascent and descent, so
                    // the line height does not change.
                    fm.ascent = pfm.ascent;
                    fm.descent = pfm.descent;
                }
                // top and bottom never shrink inside the font's values, and they grow to cover the
                // image.
                fm.top = Math.min(pfm.top, fm.ascent);
                fm.bottom = Math.max(pfm.bottom, fm.descent);
            }
            // Bounds start at 0, so right equals the image width in pixels.
            return rect.right;
        }

        /**
         * Draws the image so its middle lines up with the middle of the font, not with the
         * baseline.
         */
        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x,
                         int top, int y, int bottom, Paint paint) {
            Drawable drawable = getDrawable();
            Paint.FontMetricsInt fm = paint.getFontMetricsInt();
            // y is the baseline. With y = 100, ascent -30, descent 8 and a 50 px image, transY =
            // 100 - 11 - 25 = 64, so the image spans 64 to 114 around the font centre at 89.
            int transY = y + (fm.descent + fm.ascent) / 2 - drawable.getBounds().height() / 2;
            // save() and restore() undo the translate, so text drawn after this span is not
            // shifted.
            canvas.save();
            canvas.translate(x, transY);
            drawable.draw(canvas);
            canvas.restore();
        }
    }
}
