/*
 * Draws placeholder avatars in memory. getHead(String) sorts an id into a kind and a colour index.
 * drawable() looks up the bitmap for that pair in a shared cache keyed by kind name plus index,
 * draws it with draw() on a miss, and wraps it in a new BitmapDrawable. An id always hashes to the
 * same colour. A numeric id and the other member of a two-person session resolve to the same user
 * head as the gid itself. getNoneHead prefers a packaged picture and falls back to a drawn grey
 * head. All cache access is guarded by the bitmaps lock.
 */
package im.xinda.youdu.sdk.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.util.HashMap;
import java.util.Map;

import im.xinda.youdu.sdk.R;
import im.xinda.youdu.sdk.datastructure.tables.SessionInfo;
import im.xinda.youdu.sdk.impl.YDApiClient;

/**
 * Placeholder heads shown until a real avatar is loaded. Every head is a BitmapDrawable
 * (callers take its bitmap); the colour is picked from the id so that a user keeps the same one.
 */
public class DefaultHeadHelper {

    private static final int SIZE = 120;
    private static final int[] COLORS = {
            0xFF5B8FF9, 0xFF4DB6AC, 0xFFF6BD16, 0xFFE8684A, 0xFF9270CA, 0xFF6DC8EC
    };
    private static final int APP_COLOR = 0xFF3D7EFF;
    private static final int NONE_COLOR = 0xFFC4C8CF;
    private static final int APP_BORDER = 0xFFE5E5E5;

    private enum Kind { USER, GROUP, APP, CHANNEL, BROADCAST, SYSTEM, ASSISTANT, SMS, NONE }

    /**
     * Drawables handed out share the cached bitmap. An entry is replaced only when its bitmap has
     * been recycled, so a caller that recycles one forces a redraw on the next request.
     */
    private static final Map<String, Bitmap> bitmaps = new HashMap<>();
    /**
     * Set after the first decode attempt, so a missing or undecodable picture is not decoded
     * again.
     */
    private static boolean noneArtTried;

    public static Drawable getHead(long gid) {
        // The gid is turned into its decimal string so it hashes like the string form: gid 12 and
        // id "12" both give colour 3.
        return drawable(Kind.USER, colorIndex(String.valueOf(gid)));
    }

    /** A gid, a session id or any other id. */
    public static Drawable getHead(String id) {
        if (id == null || id.isEmpty()) {
            return getNoneHead();
        }
        // Ids made only of digits are gids; a number too large for long parses to 0 and gets the
        // colour of "0".
        if (isDigits(id)) {
            return getHead(parseGid(id));
        }
        // The fixed session kinds are checked before the two-gid pattern, and each has its own
        // constant colour index.
        if (SessionInfo.isAssistant(id)) {
            return drawable(Kind.ASSISTANT, 1);
        }
        if (SessionInfo.isBroadcast(id)) {
            return drawable(Kind.BROADCAST, 3);
        }
        if (SessionInfo.isSystem(id)) {
            return drawable(Kind.SYSTEM, 0);
        }
        if (SessionInfo.isSms(id)) {
            return drawable(Kind.SMS, 2);
        }
        // A one-to-one session id such as "12-34" shows the other member's user head. Any other id
        // is treated as a group and coloured by the whole id.
        long other = otherGidOfSingleSession(id);
        if (other > 0) {
            return getHead(other);
        }
        return drawable(Kind.GROUP, colorIndex(id));
    }

    public static Drawable getAppHead(String appId) {
        return drawable(Kind.APP, -1);
    }

    public static Drawable getChannelHead() {
        return drawable(Kind.CHANNEL, 4);
    }

    public static Drawable getNoneHead() {
        Context context = YDApiClient.INSTANCE.getContext();
        synchronized (bitmaps) {
            Bitmap art = bitmaps.get("art_none");
            // Decodes when no attempt has been made yet, or when the cached picture was recycled.
            if ((art == null && !noneArtTried) || (art != null && art.isRecycled())) {
                // the packaged picture when there is one (the placeholder resource is not a bitmap)
                noneArtTried = true;
                try {
                    art = BitmapFactory.decodeResource(context.getResources(), R.drawable.head_none);
                } catch (RuntimeException e) {
                    art = null;
                }
                if (art != null) {
                    bitmaps.put("art_none", art);
                }
            }
            if (art != null) {
                return new BitmapDrawable(context.getResources(), art);
            }
        }
        // Reached when there is no usable picture; the drawn head is cached under "NONE-1".
        return drawable(Kind.NONE, -1);
    }

    /** Border drawn around a placeholder head: a light tint of its colour, grey for apps. */
    public static int getBorderColor(String id, boolean isApp) {
        if (isApp) {
            return APP_BORDER;
        }
        int c = COLORS[colorIndex(id == null ? "" : id)];
        // The border uses the head's own colour at 0x66 alpha (40%). A null id hashes as "" and
        // gets COLORS[0].
        return Color.argb(0x66, Color.red(c), Color.green(c), Color.blue(c));
    }

    // ---- drawing

    private static Drawable drawable(Kind kind, int colorIndex) {
        Context context = YDApiClient.INSTANCE.getContext();
        // Keys look like "USER3", or "APP-1" for the kinds that ignore the index.
        String key = kind.name() + colorIndex;
        Bitmap bitmap;
        synchronized (bitmaps) {
            bitmap = bitmaps.get(key);
            if (bitmap == null || bitmap.isRecycled()) {
                // A missing or recycled bitmap is redrawn and replaces the entry.
                bitmap = draw(kind, colorIndex);
                bitmaps.put(key, bitmap);
            }
        }
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    private static Bitmap draw(Kind kind, int colorIndex) {
        Bitmap bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Only APP and NONE ignore colorIndex. Every other kind needs it in 0..5, which
        // colorIndex() and the fixed indices in getHead and getChannelHead keep.
        int background = kind == Kind.APP ? APP_COLOR : kind == Kind.NONE ? NONE_COLOR : COLORS[colorIndex];
        canvas.drawColor(background);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        float s = SIZE;
        switch (kind) {
            case USER:
            case NONE:
                person(canvas, paint, s * 0.5f, s * 0.5f, s);
                break;
            case GROUP:
                paint.setAlpha(0xB0);
                // The group's back figure is drawn first: smaller, shifted right and up, and
                // partly transparent. The front figure is then drawn fully opaque on top.
                person(canvas, paint, s * 0.62f, s * 0.46f, s * 0.8f);
                paint.setAlpha(0xFF);
                person(canvas, paint, s * 0.4f, s * 0.56f, s * 0.8f);
                break;
            case APP:
                // With SIZE 120 this gives cells of 24, a gap of 9.6 and a start of 31.2, so the
                // 2x2 grid spans 31.2 to 88.8 and is centred.
                float cell = s * 0.2f, gap = s * 0.08f, start = (s - 2 * cell - gap) / 2;
                for (int i = 0; i < 2; i++) {
                    for (int j = 0; j < 2; j++) {
                        float l = start + i * (cell + gap), t = start + j * (cell + gap);
                        canvas.drawRoundRect(new RectF(l, t, l + cell, t + cell), cell * 0.25f, cell * 0.25f, paint);
                    }
                }
                break;
            default:
                glyph(canvas, paint, kind == Kind.CHANNEL ? "#" : kind == Kind.BROADCAST ? "B"
                        : kind == Kind.SYSTEM ? "S" : kind == Kind.ASSISTANT ? "A" : "M", s);
                break;
        }
        return bitmap;
    }

    // head and shoulders centred on (cx, cy) in a box of the given size
    private static void person(Canvas canvas, Paint paint, float cx, float cy, float size) {
        // For size 120 centred at (60, 60), the head has radius 19.2 at (60, 45.6). The body oval
        // spans 24 to 96 by 72 to 134.4 and is clipped to its top 26.4 px (y 72 to 98.4), leaving
        // rounded shoulders.
        float r = size * 0.16f;
        canvas.drawCircle(cx, cy - size * 0.12f, r, paint);
        RectF body = new RectF(cx - size * 0.3f, cy + size * 0.1f, cx + size * 0.3f, cy + size * 0.62f);
        // save and restore keep the clip from cutting into later drawing, such as the second
        // figure of a group.
        canvas.save();
        canvas.clipRect(cx - size * 0.3f, cy + size * 0.1f, cx + size * 0.3f, cy + size * 0.32f);
        canvas.drawOval(body, paint);
        canvas.restore();
    }

    private static void glyph(Canvas canvas, Paint paint, String text, float size) {
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextSize(size * 0.5f);
        paint.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics fm = paint.getFontMetrics();
        // ascent is negative and descent positive, so subtracting their mean moves the baseline
        // down far enough to centre the text box vertically at size/2.
        canvas.drawText(text, size / 2, size / 2 - (fm.ascent + fm.descent) / 2, paint);
    }

    // ---- ids

    private static int colorIndex(String id) {
        int h = 0;
        for (int i = 0; i < id.length(); i++) {
            // The same polynomial as String.hashCode, with overflow wrapping. The sign bit is
            // masked before the modulo so the index stays in 0..5. For "12": 49*31 + 50 = 1569,
            // and 1569 % 6 = 3.
            h = h * 31 + id.charAt(i);
        }
        return (h & 0x7fffffff) % COLORS.length;
    }

    private static boolean isDigits(String s) {
        // An empty string passes this check, so callers test for emptiness themselves.
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isDigit(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    private static long parseGid(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // "gid1-gid2" → the gid that is not the current user's, else 0
    private static long otherGidOfSingleSession(String sessionId) {
        String[] parts = sessionId.split("-");
        // Requires exactly two non-empty, all-digit parts. "12-34-56", "12-", "-34" and "a-34" all
        // give 0.
        if (parts.length != 2 || !isDigits(parts[0]) || !isDigits(parts[1]) || parts[0].isEmpty() || parts[1].isEmpty()) {
            return 0;
        }
        long a = parseGid(parts[0]), b = parseGid(parts[1]);
        long me = 0;
        try {
            // If the account cannot be read, me stays 0 and the first gid is returned.
            me = YDApiClient.INSTANCE.getModelManager().getYdAccountInfo().getGid();
        } catch (Exception ignored) {
        }
        // For "12-34", this returns 34 when the current user is 12, and 12 otherwise.
        return a == me ? b : a;
    }
}
