package im.xinda.youdu.sdk.utils;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

/**
 * Stack of the tags of the live activities (BaseActivity puts its tag when created and pops it
 * when destroyed). A tag is the activity's class name, see UIModel.getTagByActivityClass().
 */
public class ActivityCollector {

    private static final long ONE_SECOND = 1000;
    private static final ActivityCollector instance = new ActivityCollector();

    private static final class Entry {
        final String tag;
        long putAt;

        Entry(String tag, long putAt) {
            this.tag = tag;
            this.putAt = putAt;
        }
    }

    /**
     * The last element is the top of the stack.
     */
    private final List<Entry> stack = new ArrayList<>();
    private long lastAccess;

    public static ActivityCollector getInstance() {
        return instance;
    }

    private ActivityCollector() {
    }

    /**
     * Pushes a tag. A tag put again on top within a second (a dispatcher registers an activity
     * it is starting, then the activity registers itself) is one entry.
     */
    public synchronized void put(String tag) {
        if (tag == null) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        if (!stack.isEmpty()) {
            Entry top = stack.get(stack.size() - 1);
            // A repeated put of the top tag within a second refreshes its time instead of pushing
            // a second entry. After a second it is pushed again.
            if (top.tag.equals(tag) && now - top.putAt < ONE_SECOND) {
                top.putAt = now;
                return;
            }
        }
        stack.add(new Entry(tag, now));
    }

    /** Removes the topmost entry of the tag. */
    public synchronized void pop(String tag) {
        if (tag == null) {
            return;
        }
        // Searches from the top, so the latest instance of the tag goes. A tag that is not present
        // is ignored.
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (stack.get(i).tag.equals(tag)) {
                stack.remove(i);
                return;
            }
        }
    }

    public synchronized boolean isTop(String tag) {
        return tag != null && !stack.isEmpty() && stack.get(stack.size() - 1).tag.equals(tag);
    }

    public boolean isTop(Class<?> cls) {
        return cls != null && isTop(cls.getName());
    }

    /** True when that activity is on top and was put less than a second ago (a start already under way). */
    public synchronized boolean isTopUnderSecond(Class<?> cls) {
        if (cls == null || !isTop(cls.getName())) {
            return false;
        }
        // elapsedRealtime() is monotonic, so wall-clock changes do not affect the one-second
        // window.
        return SystemClock.elapsedRealtime() - stack.get(stack.size() - 1).putAt < ONE_SECOND;
    }

    /** Lets one caller through per second (guards against starting the main screen twice). */
    public synchronized boolean canAccess() {
        long now = SystemClock.elapsedRealtime();
        // 0 means never accessed, so the first call always passes.
        if (lastAccess != 0 && now - lastAccess < ONE_SECOND) {
            return false;
        }
        lastAccess = now;
        return true;
    }
}
