/*
 * Stores values as one file per key inside a directory, with one shared instance per directory
 * path. Each put turns its value into bytes and hands them to write. Strings, numbers and JSON
 * become UTF-8 text, and other objects are serialized. write saves a temporary file, renames it
 * over the key's file, updates the running size and count, and then trims the oldest files while
 * over the limits. Each get goes through read, which drops an expired legacy header and refreshes
 * the file's modification time, so that time serves as the last-use order for trimming. All file
 * work runs under the instance's lock.
 */
package im.xinda.youdu.sdk.utils;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import im.xinda.youdu.sdk.lib.log.Logger;

/**
 * Small key/value store kept on disk, one file per key under a directory.
 * Strings are stored as UTF-8 text, other values as serialized objects.
 */
public class ACache {

    private static final String ROOT = "felo/cache";          // same as lib.utils.FileUtils.ACACHE_PATH
    private static final String DEFAULT_NAME = "ACache";
    private static final long DEFAULT_MAX_SIZE = 50L * 1024 * 1024;
    private static final int DEFAULT_MAX_COUNT = Integer.MAX_VALUE;
    private static final int MAX_FILE_NAME = 200;

    /**
     * Shared by all callers and guarded by synchronizing on itself; entries are never removed, so
     * an instance lives as long as the process.
     */
    private static final Map<String, ACache> instances = new HashMap<>();

    private final File dir;
    private final long maxSize;
    private final int maxCount;
    /**
     * -1 means the directory has not been scanned yet; remove leaves both counters alone in that
     * state, and computeUsage fills them on the next write.
     */
    private long totalSize = -1;   // computed lazily
    private int totalCount;

    public static ACache get(Context context) {
        return get(context, DEFAULT_NAME);
    }

    public static ACache get(Context context, String name) {
        File root = new File(context.getFilesDir(), ROOT);
        return get(new File(root, name), DEFAULT_MAX_SIZE, DEFAULT_MAX_COUNT);
    }

    /**
     * Instances are keyed by absolute path, so the limits given by the first call for a directory
     * stay in force; a later call with other limits gets the existing instance.
     */
    public static ACache get(File dir, long maxSize, int maxCount) {
        String key = dir.getAbsolutePath();
        synchronized (instances) {
            ACache cache = instances.get(key);
            if (cache == null) {
                cache = new ACache(dir, maxSize, maxCount);
                instances.put(key, cache);
            }
            return cache;
        }
    }

    private ACache(File dir, long maxSize, int maxCount) {
        this.dir = dir;
        this.maxSize = maxSize;
        this.maxCount = maxCount;
        // A failure here is only logged; write tries to create the directory again and gives up on
        // that one write if it still can't.
        if (!dir.exists() && !dir.mkdirs()) {
            Logger.error("ACache: can not create " + dir.getAbsolutePath());
        }
    }

    // ---- write

    public void put(String key, String value) {
        // A null value deletes the entry instead of storing anything, so a later get returns null.
        if (value == null) {
            remove(key);
            return;
        }
        write(key, value.getBytes(StandardCharsets.UTF_8));
    }

    /** Numbers are kept as text, so getAsString() reads them back. */
    public void put(String key, long value) {
        put(key, String.valueOf(value));
    }

    public void put(String key, JSONObject value) {
        put(key, value == null ? null : value.toString());
    }

    public void put(String key, JSONArray value) {
        put(key, value == null ? null : value.toString());
    }

    public void put(String key, Serializable value) {
        if (value == null) {
            remove(key);
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // If serialization fails the method returns before write, so any earlier value under the
        // key stays as it was.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        } catch (IOException e) {
            Logger.error("ACache: can not serialize " + key, e);
            return;
        }
        write(key, bytes.toByteArray());
    }

    // ---- read

    public String getAsString(String key) {
        byte[] data = read(key);
        return data == null ? null : new String(data, StandardCharsets.UTF_8);
    }

    public Object getAsObject(String key) {
        byte[] data = read(key);
        if (data == null) {
            return null;
        }
        // Any failure is logged and read as a missing entry, including bytes that were stored as
        // text and lack the serialization header.
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
            return in.readObject();
        } catch (Exception e) {
            Logger.warn("ACache: " + key + " is not an object: " + e);
            return null;
        }
    }

    public JSONObject getAsJSONObject(String key) {
        String text = getAsString(key);
        // An empty or unparsable text gives null rather than an exception, the same as a missing
        // key.
        if (text == null || text.isEmpty()) {
            return null;
        }
        try {
            return new JSONObject(text);
        } catch (Exception e) {
            return null;
        }
    }

    public JSONArray getAsJSONArray(String key) {
        String text = getAsString(key);
        if (text == null || text.isEmpty()) {
            return null;
        }
        try {
            return new JSONArray(text);
        } catch (Exception e) {
            return null;
        }
    }

    // ---- files

    private synchronized void remove(String key) {
        File file = fileOf(key);
        if (file.exists()) {
            long len = file.length();
            // Counters are adjusted only when usage is already known and the file really went
            // away; otherwise the next scan counts from the directory itself.
            if (file.delete() && totalSize >= 0) {
                totalSize -= len;
                totalCount--;
            }
        }
    }

    private synchronized void write(String key, byte[] data) {
        if (!dir.exists() && !dir.mkdirs()) {
            Logger.error("ACache: can not create " + dir.getAbsolutePath());
            return;
        }
        // The counters must be valid before they are adjusted below, otherwise the -1 marker would
        // be added to.
        computeUsage();
        File file = fileOf(key);
        // Writing to a side file and renaming it means a reader sees either the old content or the
        // full new content, never a half-written file; the sync pushes the bytes to storage before
        // the rename.
        File tmp = new File(dir, file.getName() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(data);
            out.getFD().sync();
        } catch (IOException e) {
            Logger.error("ACache: can not write " + key, e);
            tmp.delete();
            return;
        }
        // -1 marks a new key. For example, replacing a 100-byte entry with 40 bytes subtracts 100
        // and adds 40 and leaves the count as it was, while a new 40-byte key adds 40 and one to
        // the count.
        long oldLen = file.exists() ? file.length() : -1;
        if (!tmp.renameTo(file)) {
            // rename over an existing file can fail on some file systems
            file.delete();
            if (!tmp.renameTo(file)) {
                Logger.error("ACache: can not store " + key);
                tmp.delete();
                return;
            }
        }
        if (oldLen >= 0) {
            totalSize -= oldLen;
        } else {
            totalCount++;
        }
        totalSize += data.length;
        // The file just written is passed in so trimming never deletes the value the caller has
        // just stored.
        trim(file);
    }

    private synchronized byte[] read(String key) {
        if (key == null) {
            return null;
        }
        File file = fileOf(key);
        if (!file.isFile()) {
            return null;
        }
        byte[] data;
        try (InputStream in = new FileInputStream(file)) {
            // The stream is sized from the file length up front, with at least 16 bytes, so most
            // files are read without the buffer growing.
            ByteArrayOutputStream out = new ByteArrayOutputStream((int) Math.max(16, file.length()));
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            data = out.toByteArray();
        } catch (IOException e) {
            Logger.error("ACache: can not read " + key, e);
            return null;
        }
        // An expired legacy entry comes back null here and has already been deleted.
        data = stripDeadline(key, data);
        if (data != null) {
            // Touching the file marks it as recently used, which moves it toward the end of the
            // order trim deletes in.
            file.setLastModified(System.currentTimeMillis());
        }
        return data;
    }

    // Old cache files may start with "<13-digit save time>-<seconds> "; honour and drop that header.
    private byte[] stripDeadline(String key, byte[] data) {
        // 16 bytes is the shortest possible header: 13 digits, the dash, one digit and the space.
        if (data.length < 16 || data[13] != '-') {
            return data;
        }
        for (int i = 0; i < 13; i++) {
            if (data[i] < '0' || data[i] > '9') {
                return data;
            }
        }
        int space = -1;
        // The seconds field must end with a space before byte 40; if none is found, space stays -1
        // and the data is returned unchanged.
        for (int i = 14; i < Math.min(data.length, 40); i++) {
            if (data[i] == ' ') {
                space = i;
                break;
            }
            if (data[i] < '0' || data[i] > '9') {
                return data;
            }
        }
        if (space <= 14) {
            return data;
        }
        long saved = Long.parseLong(new String(data, 0, 13, StandardCharsets.US_ASCII));
        long seconds = Long.parseLong(new String(data, 14, space - 14, StandardCharsets.US_ASCII));
        // The header's first number is the save time in milliseconds and the second is a lifetime
        // in seconds. For a header of 13 digits followed by "-60 " and the payload, the space is
        // at index 16 and seconds is 60. The entry expires 60000 ms after the save time, and until
        // then the bytes from index 17 are returned.
        if (System.currentTimeMillis() > saved + seconds * 1000) {
            remove(key);
            return null;
        }
        return Arrays.copyOfRange(data, space + 1, data.length);
    }

    private void computeUsage() {
        if (totalSize >= 0) {
            return;
        }
        long size = 0;
        int count = 0;
        // Only regular files count, so subdirectories add nothing; the scan runs once per
        // instance, after which write and remove keep the counters up to date.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isFile()) {
                    size += f.length();
                    count++;
                }
            }
        }
        totalSize = size;
        totalCount = count;
    }

    // Drops the least recently used entries while over the limits; never the one just written.
    private void trim(File keep) {
        // A cheap check on the running counters, so the directory is listed only when a limit is
        // exceeded.
        if (totalSize <= maxSize && totalCount <= maxCount) {
            return;
        }
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        // recount from the listing, other writers may have touched the folder
        totalSize = 0;
        totalCount = 0;
        for (File f : files) {
            if (f.isFile()) {
                totalSize += f.length();
                totalCount++;
            }
        }
        // Oldest modification time first; since read refreshes that time, entries not read or
        // written for longest are deleted first.
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        // Deletion stops as soon as both limits hold; if only the kept file is left and it alone
        // exceeds the size limit, the loop ends still over the limit.
        for (File f : files) {
            if (totalSize <= maxSize && totalCount <= maxCount) {
                break;
            }
            if (!f.isFile() || f.equals(keep)) {
                continue;
            }
            long len = f.length();
            if (f.delete()) {
                totalSize -= len;
                totalCount--;
            }
        }
    }

    // Keys are used as file names (URL-encoded); the old cache's numeric names are read as keys.
    private File fileOf(String key) {
        String name;
        try {
            // URL encoding maps the key to characters valid in a file name, e.g. "a/b" becomes
            // "a%2Fb", so a key can't point into another directory.
            name = URLEncoder.encode(key, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            name = key;
        }
        // Three kinds of name are replaced by "h_" and the 40 hex characters of the key's SHA-1:
        // over-long names, names that would look like a temporary file from write, and the
        // directory names "." and "..".
        if (name.length() > MAX_FILE_NAME || name.endsWith(".tmp") || name.equals(".") || name.equals("..")) {
            name = "h_" + sha1(key);
        }
        return new File(dir, name);
    }

    private static String sha1(String s) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                // Masking with 0xff keeps negative bytes from printing as sign-extended values;
                // each byte becomes two lowercase hex digits.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            // Falls back to the string's hash code if the digest can't be computed.
            return String.valueOf(s.hashCode());
        }
    }
}
