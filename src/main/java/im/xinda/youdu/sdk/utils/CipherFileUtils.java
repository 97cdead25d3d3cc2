/*
 * Seals a file with AES-GCM and opens it again. encryptFile reads the source whole, encrypts it
 * under the key from key() with a fresh IV, and writes magic, IV and ciphertext to dest.
 * decryptFile checks the magic and the length, then decrypts and verifies the tag in one step.
 * Both derive the key on each call from the current file key, so a file opens only while that same
 * key is current. Neither method throws: every failure becomes false or null.
 */
package im.xinda.youdu.sdk.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import im.xinda.youdu.sdk.lib.log.Logger;
import im.xinda.youdu.sdk.lib.utils.FileUtils;

/**
 * Encrypts small local files (thumbnails) at rest with AES-GCM under the account's file key
 * ({@link FileUtils#getCurrentKey()}). File layout: "YDC1" | 12-byte IV | ciphertext+tag.
 */
public class CipherFileUtils {

    private static final byte[] MAGIC = {'Y', 'D', 'C', '1'};
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;
    /**
     * One generator is shared for IVs. Each encryptFile draws a new 12-byte IV, because reusing an
     * IV under the same GCM key would break GCM's secrecy.
     */
    private static final SecureRandom random = new SecureRandom();

    /** Encrypts src into dest (replacing it); false on any failure. */
    public static boolean encryptFile(String src, String dest) {
        if (src == null || dest == null) {
            return false;
        }
        File out = new File(dest);
        File tmp = new File(dest + ".tmp");
        try {
            byte[] plain = readAll(new File(src));
            byte[] iv = new byte[IV_LENGTH];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, iv));
            byte[] sealed = cipher.doFinal(plain);
            // The whole output goes to dest + ".tmp" first. An exception while encrypting or
            // writing then deletes only the temp file and leaves dest untouched.
            try (FileOutputStream os = new FileOutputStream(tmp)) {
                os.write(MAGIC);
                os.write(iv);
                os.write(sealed);
            }
            if (out.exists() && !out.delete()) {
                tmp.delete();
                return false;
            }
            return tmp.renameTo(out);
        } catch (Exception e) {
            Logger.error("encryptFile " + src + " failed", e);
            tmp.delete();
            return false;
        }
    }

    /** The plain content of a file written by encryptFile(), or null when it can not be read or verified. */
    public static byte[] decryptFile(String path) {
        if (path == null) {
            return null;
        }
        try {
            byte[] data = readAll(new File(path));
            // The smallest valid file is 4 magic + 12 IV + 16 tag bytes = 32, which is exactly
            // what an empty plain text seals to. Anything shorter, or with other leading bytes, is
            // rejected without trying the key.
            if (data.length < MAGIC.length + IV_LENGTH + TAG_BITS / 8
                    || !Arrays.equals(Arrays.copyOf(data, MAGIC.length), MAGIC)) {
                return null;
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(),
                    new GCMParameterSpec(TAG_BITS, data, MAGIC.length, IV_LENGTH));
            int offset = MAGIC.length + IV_LENGTH;
            // doFinal checks the tag over the bytes after the IV. A changed file or a different
            // key throws AEADBadTagException, and the catch turns that into null.
            return cipher.doFinal(data, offset, data.length - offset);
        } catch (Exception e) {
            Logger.warn("decryptFile " + path + " failed: " + e);
            return null;
        }
    }

    private static SecretKeySpec key() throws Exception {
        String secret = FileUtils.getCurrentKey();
        if (secret == null) {
            throw new IllegalStateException("no file key");
        }
        // Any key string is hashed to 32 bytes, so the cipher always runs as AES-256. A null key
        // throws above, and both callers then report failure.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(digest, "AES");
    }

    private static byte[] readAll(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            // The buffer is presized to the file length (at least 32) so a small file is copied
            // once; the whole file is held in memory.
            ByteArrayOutputStream out = new ByteArrayOutputStream((int) Math.max(32, file.length()));
            byte[] buf = new byte[16 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }
}
