package im.xinda.youdu.sdk.utils;

import android.os.Build;

import im.xinda.youdu.sdk.lib.log.Logger;

import java.nio.charset.Charset;
import java.util.Locale;

/**
 * Chinese text to lower-case pinyin, used to sort and search names.
 * Full pinyin through ICU's Han-Latin transliterator (Android 10+); on older systems
 * only the initial letter of each GB2312 level-1 character is known.
 */
public class Trans2PinYin {

    /**
     * Latin-ASCII strips the tone marks and Lower lower-cases the result, so the output is plain
     * a-z.
     */
    private static final String TRANSLITERATOR_ID = "Han-Latin/Names; Latin-ASCII; Lower";

    // first GB2312 code of the level-1 characters starting with each letter (they are sorted by pinyin)
    private static final int[] GB_LETTER_STARTS = {
            0xB0A1, 0xB0C5, 0xB2C1, 0xB4EE, 0xB6EA, 0xB7A2, 0xB8C1, 0xB9FE, 0xBBF7,
            0xBFA6, 0xC0AC, 0xC2E8, 0xC4C3, 0xC5B6, 0xC5BE, 0xC6DA, 0xC8BB, 0xC8F6,
            0xCBFA, 0xCDDA, 0xCEF4, 0xD1B9, 0xD4D1
    };
    /**
     * One letter per entry of GB_LETTER_STARTS, in the same order; the two arrays must stay the
     * same length.
     */
    private static final char[] GB_LETTERS = "abcdefghjklmnopqrstwxyz".toCharArray();
    private static final int GB_LEVEL1_END = 0xD7F9;

    /**
     * Guards both transliterator and transliteratorFailed; each is read and written only while
     * this lock is held.
     */
    private static final Object LOCK = new Object();
    /**
     * Held as Object and cast only after the Q check in transliterate.
     */
    private static Object transliterator;
    private static boolean transliteratorFailed;

    /**
     * Pinyin of every Chinese character (syllables joined without spaces), other characters lower-cased.
     * Returns "" for null or empty text.
     */
    public static String match(String text) {
        if (text == null || text.length() == 0) {
            return "";
        }
        StringBuilder out = new StringBuilder(text.length() * 3);
        int i = 0;
        int length = text.length();
        while (i < length) {
            // Code points, so a character outside the BMP (extension B and later) is handled as
            // one character, not two surrogates.
            int cp = text.codePointAt(i);
            if (!isHan(cp)) {
                out.append(String.valueOf(Character.toChars(cp)).toLowerCase(Locale.ROOT));
                i += Character.charCount(cp);
                continue;
            }
            // Runs of Han characters go to the transliterator together, so "张三abc" becomes
            // hanToPinyin("张三") followed by "abc".
            int end = i;
            while (end < length && isHan(text.codePointAt(end))) {
                end += Character.charCount(text.codePointAt(end));
            }
            out.append(hanToPinyin(text.substring(i, end)));
            i = end;
        }
        return out.toString();
    }

    // CJK ideographs: unified, extension A, compatibility, extensions B and later
    private static boolean isHan(int cp) {
        return (cp >= 0x4E00 && cp <= 0x9FFF) || (cp >= 0x3400 && cp <= 0x4DBF)
                || (cp >= 0xF900 && cp <= 0xFAFF) || (cp >= 0x20000 && cp <= 0x3134F);
    }

    private static String hanToPinyin(String han) {
        String full = transliterate(han);
        if (full != null) {
            StringBuilder sb = new StringBuilder(full.length());
            for (int i = 0; i < full.length(); i++) {
                char c = full.charAt(i);
                // Spaces between syllables are dropped: "zhang san" becomes "zhangsan".
                if (!Character.isWhitespace(c)) {
                    sb.append(c);
                }
            }
            return sb.toString();
        }
        // Fallback is one letter per char. Characters outside the mapped range, surrogate halves
        // included, are kept as they are.
        StringBuilder sb = new StringBuilder(han.length());
        for (int i = 0; i < han.length(); i++) {
            sb.append(initialOf(han.charAt(i)));
        }
        return sb.toString();
    }

    private static String transliterate(String han) {
        // Below Q this returns null, so callers use the initial-letter fallback.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return null;
        }
        synchronized (LOCK) {
            if (transliteratorFailed) {
                return null;
            }
            try {
                if (transliterator == null) {
                    transliterator = android.icu.text.Transliterator.getInstance(TRANSLITERATOR_ID);
                }
                return ((android.icu.text.Transliterator) transliterator).transliterate(han);
            } catch (Throwable t) {
                transliteratorFailed = true;
                Logger.error("Trans2PinYin: transliterator unavailable, " + t);
                return null;
            }
        }
    }

    /**
     * First pinyin letter of a GB2312 level-1 character, or the character itself if unknown.
     */
    private static String initialOf(char c) {
        try {
            byte[] bytes = String.valueOf(c).getBytes(Charset.forName("GB2312"));
            if (bytes.length == 2) {
                // The two GB2312 bytes are combined big-endian into one code to compare with the
                // table.
                int code = ((bytes[0] & 0xFF) << 8) | (bytes[1] & 0xFF);
                if (code >= GB_LETTER_STARTS[0] && code <= GB_LEVEL1_END) {
                    // Scans from the end, so the largest start not above code gives the letter.
                    for (int i = GB_LETTER_STARTS.length - 1; i >= 0; i--) {
                        if (code >= GB_LETTER_STARTS[i]) {
                            return String.valueOf(GB_LETTERS[i]);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // charset missing: fall through
        }
        return String.valueOf(c);
    }
}
