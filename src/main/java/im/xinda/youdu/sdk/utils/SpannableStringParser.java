/*
 * Builds styled text for chat messages: expression keys become image spans first, and a
 * per-character covered mask records which characters are already taken. Message link infos and
 * @mentions then add to that mask, and findLinks runs the URL, e-mail, bare-domain, mobile and
 * phone patterns in that priority order over a copy of the mask, so no two spans overlap. Every
 * span goes through setSpan, which drops ranges outside the builder, so a builder passed in must
 * hold exactly the text whose offsets are computed. The static check methods validate whole
 * strings with anchored patterns and share nothing with the span path.
 */
package im.xinda.youdu.sdk.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import im.xinda.youdu.sdk.item.UILinkInfo;
import im.xinda.youdu.sdk.item.UITextInfo;
import im.xinda.youdu.sdk.segment.MsgSegmentBase;
import im.xinda.youdu.sdk.segment.SegmentInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns message text into spans: expression keys become images, URLs / e-mail addresses /
 * phone numbers become clickable {@link TouchableSpan}s, @mentions are coloured.
 */
public class SpannableStringParser {

    /**
     * Callback of matchExpression: for each key, onRangePrefix comes first with the text since the
     * previous key, then onRange; matchExpression ignores the String that onRangePrefix returns,
     * and text after the last key is never reported.
     */
    public interface OnExpression {
        /**
         * An expression key sign (index in ExpressUtils.expressInfos) found at position.
         */
        void onRange(int position, String sign, int index);

        /**
         * Called before onRange with the plain text between the previous expression and this one.
         */
        String onRangePrefix(int position, String prefix, int index);
    }

    /**
     * Image sizes in dp, converted to pixels once per replaceExpressions call; the small size is
     * for one-line previews.
     */
    private static final int EXPRESSION_DP = 20;
    private static final int EXPRESSION_SMALL_DP = 16;
    private static final int LINK_COLOR = TouchableSpan.DEFAULT_LEFT_TEXT_COLOR;
    private static final int AT_COLOR = TouchableSpan.DEFAULT_LEFT_TEXT_COLOR;

    private static final String URL_CHARS = "[^\\s<>\"'\\u3000-\\u303f\\u4e00-\\u9fff\\uff00-\\uffef]";
    private static final Pattern URL_PATTERN = Pattern.compile(
            "(?i)(?:(?:https?|ftp|youdu)://|www\\.)" + URL_CHARS + "+");
    /**
     * A bare host ending in one of the listed top-level domains, with an optional path; the
     * lookbehind stops it from starting inside a word, path or e-mail address, and the lookahead
     * rejects a longer label, so "foo.company" does not match while "foo.com/x?y" does.
     */
    private static final Pattern DOMAIN_PATTERN = Pattern.compile(
            "(?i)(?<![\\w.@/-])(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+"
                    + "(?:com|cn|net|org|jp|io|me|edu|gov|info|biz|co|cc|tv|hk|tw|us|uk|de)"
                    + "(?![\\w-])(?:[/?#]" + URL_CHARS + "*)?");
    /**
     * Unanchored e-mail form for finding addresses inside text; EMAIL below is the same form
     * anchored for checkEmail.
     */
    private static final Pattern EMAIL_PATTERN = Pattern.compile(
            "[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(?:\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}");
    /**
     * Mobile numbers inside text, 1[3-9] numbers with an optional +86 and single space or dash
     * separators, or 070/080/090 numbers; the lookarounds keep it from matching part of a longer
     * digit run.
     */
    private static final Pattern MOBILE_IN_TEXT = Pattern.compile(
            "(?<![\\d+])(?:(?:\\+?86[- ]?)?1[3-9]\\d[- ]?\\d{4}[- ]?\\d{4}|0[789]0-?\\d{4}-?\\d{4})(?!\\d)");
    /**
     * Other phone numbers: optional +country code, optional area code starting with 0 (possibly in
     * parentheses), then 3-4 and 4 digits; it runs after MOBILE_IN_TEXT, so mobiles keep the
     * mobile type.
     */
    private static final Pattern PHONE_IN_TEXT = Pattern.compile(
            "(?<![\\d+])(?:\\+\\d{1,3}[- ]?)?(?:\\(?0\\d{1,4}\\)?[- ]?)?\\d{3,4}[- ]?\\d{4}(?!\\d)");

    /**
     * Whole-string checks applied after stripSeparators: an 11-digit 1[3-9] number with an
     * optional 86 or +86, or an 11-digit 0[789]0 number.
     */
    private static final Pattern MOBILE = Pattern.compile("^(?:\\+?86)?1[3-9]\\d{9}$|^0[789]0\\d{8}$");
    /**
     * Between 6 and 15 digits with a first digit of 1-9, after an optional "+" or "00".
     */
    private static final Pattern INTERNATIONAL_MOBILE = Pattern.compile("^(?:\\+|00)?[1-9]\\d{5,14}$");
    private static final Pattern EMAIL = Pattern.compile(
            "^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(?:\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");

    public SpannableStringParser() {
    }

    /**
     * Mainland China (1xx xxxx xxxx, optional +86) or Japanese (070/080/090) mobile number;
     * spaces and dashes are ignored.
     */
    public static boolean checkMobile(String mobile) {
        // Spaces, dashes and parentheses are removed first, so a number written in groups is
        // tested as its bare digits plus any leading "+"; null input gives false.
        String s = stripSeparators(mobile);
        return s != null && MOBILE.matcher(s).matches();
    }

    /**
     * Mobile number with a country code, 6 to 15 digits (E.164), optional leading "+" or "00".
     */
    public static boolean checkInternationalMobile(String mobile) {
        // Same separator stripping as checkMobile, then the anchored 6-15 digit pattern; null
        // input gives false.
        String s = stripSeparators(mobile);
        return s != null && INTERNATIONAL_MOBILE.matcher(s).matches();
    }

    public static boolean checkEmail(String email) {
        // Leading and trailing whitespace is ignored; the anchored pattern must cover all the
        // rest.
        return email != null && EMAIL.matcher(email.trim()).matches();
    }

    private static String stripSeparators(String s) {
        if (s == null) {
            return null;
        }
        // Removes whitespace, '-', '(' and ')' anywhere in the string, not only at the edges.
        return s.replaceAll("[\\s\\-()]", "");
    }

    /**
     * Replaces the expression keys of text (the content of ssb) with images.
     */
    public void changeExpression(Context context, String text, SpannableStringBuilder ssb) {
        // The returned covered mask is dropped; only image spans are added to ssb.
        replaceExpressions(context, text, ssb, EXPRESSION_DP);
    }

    /**
     * Smaller images, for one-line previews (session list, titles).
     */
    public void changeExpressionSmall(Context context, String text, SpannableStringBuilder ssb) {
        replaceExpressions(context, text, ssb, EXPRESSION_SMALL_DP);
    }

    /**
     * Expressions as images and links coloured but not clickable, for quoted text.
     */
    public void changeExpressionWithColor(Context context, String text, SpannableStringBuilder ssb) {
        if (text == null || ssb == null) {
            return;
        }
        // The mask keeps links from being found inside expression keys; the links get only a
        // colour span and no TouchableSpan, so nothing becomes clickable.
        boolean[] covered = replaceExpressions(context, text, ssb, EXPRESSION_DP);
        for (Link link : findLinks(text, covered)) {
            setSpan(ssb, new ForegroundColorSpan(LINK_COLOR), link.start, link.end);
        }
    }

    /**
     * Makes the range of linkInfo in text clickable (vote links open the vote page).
     */
    public void changeForLink(Context context, String text, SpannableStringBuilder ssb, UILinkInfo linkInfo) {
        if (text == null || ssb == null || linkInfo == null) {
            return;
        }
        // The link info range is not checked against the expression ranges; addLinkInfo skips it
        // only when it lies outside ssb or is empty.
        replaceExpressions(context, text, ssb, EXPRESSION_DP);
        addLinkInfo(context, ssb, linkInfo, true);
    }

    /**
     * Splits text into expression and plain-text segments (ranges into text).
     */
    public List<SegmentInfo> getSegmentInfos(Context context, String text) {
        // Example: for "ab" followed by a key K of 3 characters and then "c", the result is
        // PLAIN_TEXT(0,2), EMOJI(2,5), PLAIN_TEXT(5,6).
        List<SegmentInfo> segments = new ArrayList<>();
        if (text == null || text.length() == 0) {
            return segments;
        }
        int plainStart = 0;
        int i = 0;
        while (i < text.length()) {
            // matchAt gives the index of the key starting at i in ExpressUtils.keys, or a negative
            // value; the scan moves one character at a time until a key starts.
            int index = ExpressUtils.matchAt(text, i);
            if (index < 0) {
                i++;
                continue;
            }
            // Plain text before the key is added only when non-empty, so adjacent keys give
            // consecutive EMOJI segments.
            if (i > plainStart) {
                segments.add(new SegmentInfo(plainStart, i, MsgSegmentBase.ContentType.PLAIN_TEXT));
            }
            int end = i + ExpressUtils.keys[index].length();
            segments.add(new SegmentInfo(i, end, MsgSegmentBase.ContentType.EMOJI));
            i = end;
            plainStart = end;
        }
        // Trailing plain text after the last key, or the whole text when it has no key.
        if (plainStart < text.length()) {
            segments.add(new SegmentInfo(plainStart, text.length(), MsgSegmentBase.ContentType.PLAIN_TEXT));
        }
        return segments;
    }

    /**
     * Expressions and clickable links of a message text.
     */
    public SpannableStringBuilder match(Context context, String text, boolean isMine) {
        // Null text yields an empty builder rather than null.
        SpannableStringBuilder ssb = new SpannableStringBuilder(text == null ? "" : text);
        if (text == null || text.length() == 0) {
            return ssb;
        }
        boolean[] covered = replaceExpressions(context, text, ssb, EXPRESSION_DP);
        for (Link link : findLinks(text, covered)) {
            // The fourth argument is !isMine: true for other people's messages, false for the
            // user's own.
            setSpan(ssb, new TouchableSpan(context, link.content, link.type, !isMine), link.start, link.end);
        }
        return ssb;
    }

    /**
     * A chat text message: expressions, links, the message's own link infos and highlighted @mentions.
     */
    public SpannableStringBuilder mathForChat(Context context, UITextInfo textInfo, List<String> atUserName) {
        // textInfo may be null here; it is dereferenced again only after the empty-text return,
        // which a null textInfo always takes.
        String text = textInfo == null ? null : textInfo.getContent();
        SpannableStringBuilder ssb = new SpannableStringBuilder(text == null ? "" : text);
        if (text == null || text.length() == 0) {
            return ssb;
        }
        boolean[] covered = replaceExpressions(context, text, ssb, EXPRESSION_DP);
        // Message link infos come before @mentions and automatic links; only infos that
        // addLinkInfo accepted are marked covered, so an invalid range leaves its text open to
        // later matches.
        if (textInfo.getLinkInfos() != null) {
            for (UILinkInfo info : textInfo.getLinkInfos()) {
                if (addLinkInfo(context, ssb, info, true)) {
                    cover(covered, info.getStart(), info.getEnd());
                }
            }
        }
        if (atUserName != null) {
            for (String name : atUserName) {
                if (name == null || name.trim().length() == 0) {
                    continue;
                }
                // Names are trimmed and given an "@" when they lack one, so " name" and "@name"
                // both search for "@name".
                String at = name.trim().startsWith("@") ? name.trim() : "@" + name.trim();
                int from = 0;
                int pos;
                // Each occurrence is checked; from jumps past the match so occurrences never
                // overlap, and one touching any covered character (an expression, a link info or
                // an earlier mention) is left unstyled.
                while ((pos = text.indexOf(at, from)) >= 0) {
                    int end = pos + at.length();
                    if (!isCovered(covered, pos, end)) {
                        setSpan(ssb, new ForegroundColorSpan(AT_COLOR), pos, end);
                        cover(covered, pos, end);
                    }
                    from = end;
                }
            }
        }
        // Automatic links come last, so they never overlap expressions, link infos or highlighted
        // mentions; here the span's left flag is always true, unlike in match.
        for (Link link : findLinks(text, covered)) {
            setSpan(ssb, new TouchableSpan(context, link.content, link.type, true), link.start, link.end);
        }
        return ssb;
    }

    /**
     * Reports each expression key of str, in order, to listener.
     */
    public void matchExpression(String str, OnExpression listener) {
        if (str == null || listener == null) {
            return;
        }
        int plainStart = 0;
        int i = 0;
        while (i < str.length()) {
            // Same scan as getSegmentInfos: step one character while no key starts at i.
            int index = ExpressUtils.matchAt(str, i);
            if (index < 0) {
                i++;
                continue;
            }
            String sign = ExpressUtils.keys[index];
            // The prefix is the text since the end of the previous key and may be empty; its
            // returned String is discarded.
            listener.onRangePrefix(i, str.substring(plainStart, i), index);
            listener.onRange(i, sign, index);
            i += sign.length();
            plainStart = i;
        }
    }

    // replaces expression keys with images; returns the ranges taken by expressions
    private boolean[] replaceExpressions(Context context, String text, SpannableStringBuilder ssb, int sizeDp) {
        // The mask length equals the text length, and the mask is returned even when no key is
        // present, so callers can always pass it on.
        boolean[] covered = new boolean[text == null ? 0 : text.length()];
        if (text == null || ssb == null || text.indexOf(ExpressUtils.KEY_PREFIX) < 0) {
            return covered;
        }
        int size = ExpressUtils.dp2px(context, sizeDp);
        // The scan jumps between occurrences of KEY_PREFIX instead of testing every position; a
        // prefix that starts no key moves the search one character on.
        int i = text.indexOf(ExpressUtils.KEY_PREFIX);
        while (i >= 0 && i < text.length()) {
            int index = ExpressUtils.matchAt(text, i);
            if (index < 0) {
                i = text.indexOf(ExpressUtils.KEY_PREFIX, i + 1);
                continue;
            }
            int end = i + ExpressUtils.keys[index].length();
            Drawable drawable = ExpressUtils.getDrawable(context, index, size);
            // A key with no drawable gets no image but is still marked covered, so its text cannot
            // become part of a link.
            if (drawable != null) {
                setSpan(ssb, new ExpressUtils.CenterImageSpan(drawable), i, end);
            }
            cover(covered, i, end);
            // The search resumes after the key, so keys never overlap.
            i = text.indexOf(ExpressUtils.KEY_PREFIX, end);
        }
        return covered;
    }

    private boolean addLinkInfo(Context context, SpannableStringBuilder ssb, UILinkInfo info, boolean left) {
        // Returns false, and the caller then leaves the range uncovered, for a null info or
        // content, or for a range outside ssb or empty.
        if (info == null || info.getContent() == null) {
            return false;
        }
        int start = info.getStart();
        int end = info.getEnd();
        if (start < 0 || end > ssb.length() || start >= end) {
            return false;
        }
        TouchableSpan span;
        // Type 1 is a vote; any other type opens as a URL, using the id when it is non-empty and
        // the content otherwise.
        if (info.getType() == 1) {
            // vote: the span carries the vote id
            span = new TouchableSpan(context, info.getId(), TouchableSpan.SPAN_VOTEID, left);
        } else {
            String target = info.getId() != null && info.getId().length() > 0 ? info.getId() : info.getContent();
            span = new TouchableSpan(context, target, TouchableSpan.SPAN_URL, left);
        }
        // The session id is set on every span, vote or URL.
        span.setSessionId(info.getSessionId());
        setSpan(ssb, span, start, end);
        return true;
    }

    /**
     * One detected link: its [start, end) range in the text, its TouchableSpan type, and the
     * matched text that becomes the span's content.
     */
    private static final class Link {
        final int start;
        final int end;
        final int type;
        final String content;

        Link(int start, int end, int type, String content) {
            this.start = start;
            this.end = end;
            this.type = type;
            this.content = content;
        }
    }

    // URLs, e-mails, mobile and other phone numbers outside the covered ranges, in text order
    private static List<Link> findLinks(String text, boolean[] covered) {
        List<Link> links = new ArrayList<>();
        if (text == null || text.length() == 0) {
            return links;
        }
        // Works on a copy so the caller's mask is unchanged; a null mask or one of the wrong
        // length is replaced by an empty one.
        boolean[] used = covered != null && covered.length == text.length() ? covered.clone() : new boolean[text.length()];
        collect(text, URL_PATTERN, TouchableSpan.SPAN_URL, used, links, true);
        collect(text, EMAIL_PATTERN, TouchableSpan.SPAN_EMAIL, used, links, false);
        collect(text, DOMAIN_PATTERN, TouchableSpan.SPAN_URL, used, links, true);
        collect(text, MOBILE_IN_TEXT, TouchableSpan.SPAN_MOBILE, used, links, false);
        collect(text, PHONE_IN_TEXT, TouchableSpan.SPAN_PHONE, used, links, false);
        // Links are added pattern by pattern, so the list is re-sorted by start to return them in
        // text order.
        Collections.sort(links, new Comparator<Link>() {
            @Override
            public int compare(Link a, Link b) {
                return a.start - b.start;
            }
        });
        return links;
    }

    private static void collect(String text, Pattern pattern, int type, boolean[] used, List<Link> links, boolean trimTail) {
        Matcher m = pattern.matcher(text);
        while (m.find()) {
            int start = m.start();
            int end = m.end();
            // Only the URL patterns are trimmed; the e-mail and phone patterns always end in a
            // letter or digit.
            if (trimTail) {
                end = trimTrailingPunctuation(text, start, end);
            }
            // A match that overlaps any taken character is dropped whole, not shortened, and find
            // continues after it.
            if (end <= start || isCovered(used, start, end)) {
                continue;
            }
            cover(used, start, end);
            links.add(new Link(start, end, type, text.substring(start, end)));
        }
    }

    private static int trimTrailingPunctuation(String text, int start, int end) {
        while (end > start) {
            char c = text.charAt(end - 1);
            if (".,;:!?'\")]}>".indexOf(c) >= 0) {
                // keep a closing bracket that closes one inside the url
                if (c == ')' && count(text, start, end, '(') >= count(text, start, end, ')')) {
                    break;
                }
                end--;
            } else {
                break;
            }
        }
        return end;
    }

    private static int count(String text, int start, int end, char c) {
        int n = 0;
        for (int i = start; i < end; i++) {
            if (text.charAt(i) == c) {
                n++;
            }
        }
        return n;
    }

    private static boolean isCovered(boolean[] covered, int start, int end) {
        // Ranges are clamped to the mask, so indexes outside it are ignored rather than throwing.
        for (int i = Math.max(0, start); i < end && i < covered.length; i++) {
            if (covered[i]) {
                return true;
            }
        }
        return false;
    }

    private static void cover(boolean[] covered, int start, int end) {
        for (int i = Math.max(0, start); i < end && i < covered.length; i++) {
            covered[i] = true;
        }
    }

    private static void setSpan(SpannableStringBuilder ssb, Object span, int start, int end) {
        // Invalid or empty ranges are skipped silently; SPAN_EXCLUSIVE_EXCLUSIVE keeps text
        // inserted at either edge out of the span.
        if (start < 0 || end > ssb.length() || start >= end) {
            return;
        }
        ssb.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
