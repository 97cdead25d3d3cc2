/*
 * Wraps one server request path per instance. Each public request method first runs precheck,
 * which refuses without touching the network when no server or needed login is set, and then hands
 * the resolved URL and body to the CoreHttp held in mHttp, which does the transfer. The upload
 * methods differ only in which multipart parts they build, and all of them go through upload. The
 * static helpers read and write files as MAGIC, IV and ciphertext through encryptingStream and
 * decryptingStream, which CoreHttp also calls to decrypt files for upload and to encrypt downloads
 * as they are saved.
 */
package im.xinda.youdu.jgapi;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.alibaba.fastjson.JSONObject;

/**
 * A v3 API request to the current server (Api.CreateCipherHttp): JSON posts, multipart uploads
 * (fields "file", "fileId" = FileId of the plain content, "name", plus "sessionId" / "preview")
 * and downloads (JSON {"fileId"}, binary answer). Plain HTTP here; the statics encrypt files at rest.
 * Encrypted file format: "YDE1" + 16-byte IV + AES-128-CBC/PKCS5 data, key = SHA-256(password)[0..16].
 */
public final class CipherHttp {
    /**
     * Header that decryptingStream compares against to tell an encrypted file from a plain one.
     */
    private static final byte[] MAGIC = {'Y', 'D', 'E', '1'};
    /**
     * AES block size. The IV is written in full right after MAGIC and is read back before
     * decryption starts.
     */
    private static final int IV_LENGTH = 16;
    /**
     * Shared generator for IVs and for EncryptKey.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Request path, either relative to CoreHttp.baseUrl or absolute. It is never null after
     * construction, so precheck can call startsWith on it without a check.
     */
    private final String mUri;
    private final boolean mRequireAuth;
    /**
     * Transport for the current request. It is volatile because PostWithReqId replaces it while
     * Cancel or RequestId may read it from another thread. A null request id makes CoreHttp
     * generate a random UUID.
     */
    private volatile CoreHttp mHttp = new CoreHttp(null);
    /**
     * Kept so that a replacement transport built by PostWithReqId gets the same progress callback.
     */
    private volatile CipherHttpCallback mCallback;

    CipherHttp(String uri, boolean requireAuth) {
        mUri = uri == null ? "" : uri;
        mRequireAuth = requireAuth;
    }

    /**
     * Sets the callback both here and on the current transport. A transport created later by
     * PostWithReqId picks it up from mCallback.
     */
    public void SetCallback(CipherHttpCallback callback) {
        mCallback = callback;
        mHttp.setCallback(callback);
    }

    /**
     * Acts only on the transport now in mHttp. CoreHttp sets its cancelled flag and disconnects
     * any open connection, so the running transfer fails with the aborted code.
     */
    public void Cancel() {
        mHttp.cancel();
    }

    /**
     * Both identifiers belong to the current transport, so they change once PostWithReqId swaps
     * it.
     */
    public String RandomSequence() {
        return mHttp.randomSequence();
    }

    public String RequestId() {
        return mHttp.requestId();
    }

    /**
     * Sends json as a UTF-8 body. A refusal from precheck is returned as it is. Otherwise the
     * result comes from CoreHttp, which turns exceptions into failure codes instead of throwing.
     */
    public HttpResp Post(String json) {
        HttpResp refused = precheck();
        if (refused != null) {
            return refused;
        }
        return mHttp.postBody(CoreHttp.fullUrl(mUri), json, "application/json; charset=utf-8");
    }

    /**
     * Builds a fresh transport carrying the given id (a null or empty id makes it generate a UUID)
     * and moves the callback over. It installs the transport as mHttp so Cancel and RequestId see
     * it, then posts through the normal Post path.
     */
    public HttpResp PostWithReqId(String json, String requestId) {
        CoreHttp http = new CoreHttp(requestId);
        http.setCallback(mCallback);
        mHttp = http;
        return Post(json);
    }

    /**
     * Part order sets the body layout. writeMultipart appends the fileId digest after all listed
     * parts, so the body is file, name, fileId. A non-empty password means path holds an encrypted
     * file, which is decrypted while the body is written.
     */
    public HttpResp PostFile(String path, String fileName, String mimeType, String password) {
        List<CoreHttp.Part> parts = new ArrayList<>();
        parts.add(CoreHttp.Part.file("file", path, fileName, mimeType, password, "fileId"));
        parts.add(CoreHttp.Part.text("name", fileName));
        return upload(parts);
    }

    /**
     * Same as PostFile with a leading sessionId text part.
     */
    public HttpResp PostSessionFile(String sessionId, String path, String fileName, String mimeType, String password) {
        List<CoreHttp.Part> parts = new ArrayList<>();
        parts.add(CoreHttp.Part.text("sessionId", sessionId));
        parts.add(CoreHttp.Part.file("file", path, fileName, mimeType, password, "fileId"));
        parts.add(CoreHttp.Part.text("name", fileName));
        return upload(parts);
    }

    /**
     * Two file parts, each with its own digest field, so the body ends with fileId for the video
     * and then previewId for the snapshot. The null name for the preview makes Part.file use the
     * snapshot file's own name.
     */
    public HttpResp PostVideo(String videoPath, String snapshotPath, String fileName, String mimeType, String password) {
        List<CoreHttp.Part> parts = new ArrayList<>();
        parts.add(CoreHttp.Part.file("file", videoPath, fileName, mimeType, password, "fileId"));
        parts.add(CoreHttp.Part.file("preview", snapshotPath, null, "application/octet-stream", password, "previewId"));
        parts.add(CoreHttp.Part.text("name", fileName));
        return upload(parts);
    }

    /**
     * Same parts in the same order as PostSessionFile.
     */
    public HttpResp PostChannelAvatar(String sessionId, String path, String fileName, String mimeType, String password) {
        List<CoreHttp.Part> parts = new ArrayList<>();
        parts.add(CoreHttp.Part.text("sessionId", sessionId));
        parts.add(CoreHttp.Part.file("file", path, fileName, mimeType, password, "fileId"));
        parts.add(CoreHttp.Part.text("name", fileName));
        return upload(parts);
    }

    /** Downloads fileId into path; a non-empty password encrypts the saved file. */
    public HttpResp DownFile(String fileId, String path, String password) {
        HttpResp refused = precheck();
        if (refused != null) {
            return refused;
        }
        JSONObject request = new JSONObject();
        request.put("fileId", fileId);
        return mHttp.download(CoreHttp.fullUrl(mUri), request.toJSONString(), path, password);
    }

    /**
     * Common path for all uploads. precheck runs first, so a missing server or login never creates
     * a temporary body file.
     */
    private HttpResp upload(List<CoreHttp.Part> parts) {
        HttpResp refused = precheck();
        if (refused != null) {
            return refused;
        }
        return mHttp.postMultipart(CoreHttp.fullUrl(mUri), parts);
    }

    private HttpResp precheck() {
        if (CoreHttp.baseUrl().length() == 0 && !mUri.startsWith("http")) {
            return HttpResp.failure(HttpResp.CURLE_COULDNT_RESOLVE_HOST, HttpResp.ERR_NO_SERVER, "no server configured");
        }
        if (mRequireAuth && CoreHttp.token().length() == 0) {
            return HttpResp.failure(HttpResp.CURLE_OK, HttpResp.ERR_NOT_AUTHED, "not logged in");
        }
        return null;
    }

    /* ---- file helpers ---- */

    /** MD5 of the file's content in lowercase hex, or null when it can't be read. */
    public static String FileId(String path) {
        if (path == null) {
            return null;
        }
        File file = new File(path);
        // Directories and missing paths give null instead of an exception.
        if (!file.isFile()) {
            return null;
        }
        try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[32 * 1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                md5.update(buffer, 0, n);
            }
            return hex(md5.digest());
        } catch (IOException | GeneralSecurityException e) {
            Api.log(LogQueue.LEVEL_ERROR, "FileId failed for " + path + ": " + e);
            return null;
        }
    }

    /**
     * Same lowercase-hex MD5 form as FileId, so both give the same id for the same bytes.
     */
    public static String FileIdFromBinary(byte[] data) {
        if (data == null) {
            return null;
        }
        try {
            return hex(MessageDigest.getInstance("MD5").digest(data));
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    /** A new random key for ZipAndEncryptFile (32 hex chars). */
    public static String EncryptKey() {
        // The 16 random bytes become 32 hex characters. It is this string, not the raw bytes, that
        // secretKey later hashes.
        byte[] key = new byte[16];
        RANDOM.nextBytes(key);
        return hex(key);
    }

    /**
     * Writes MAGIC and a fresh IV through encryptingStream, then the ciphertext.
     */
    public static boolean EncryptFile(String srcPath, String key, String destPath) {
        try (InputStream in = new FileInputStream(srcPath); OutputStream raw = openOutput(destPath)) {
            OutputStream out = encryptingStream(raw, key);
            copy(in, out);
            // Closing the cipher stream inside the try emits the final padded block, and any
            // failure in doing so still leads to the cleanup below.
            out.close();
            return true;
        } catch (IOException | GeneralSecurityException | RuntimeException e) {
            // Try-with-resources has already closed both streams by the time this runs, so the
            // partial output can be deleted.
            new File(destPath).delete();
            Api.log(LogQueue.LEVEL_ERROR, "EncryptFile failed " + srcPath + ": " + e);
            return false;
        }
    }

    /** Decrypts a file written by EncryptFile; a file without the header is copied as it is. */
    public static boolean DecryptFile(String srcPath, String key, String destPath) {
        // decryptingStream passes files without the header through unchanged, so this also works
        // as a plain copy.
        try (InputStream raw = new FileInputStream(srcPath); OutputStream out = openOutput(destPath)) {
            copy(decryptingStream(raw, key), out);
            return true;
        } catch (IOException | GeneralSecurityException | RuntimeException e) {
            new File(destPath).delete();
            Api.log(LogQueue.LEVEL_ERROR, "DecryptFile failed " + srcPath + ": " + e);
            return false;
        }
    }

    /** Zips the file (one entry named like it) and encrypts the zip with key. */
    public static boolean ZipAndEncryptFile(String srcPath, String key, String destPath) {
        File src = new File(srcPath);
        try (InputStream in = new FileInputStream(src); OutputStream raw = openOutput(destPath)) {
            // The zip is written inside the encryption layer, so the file on disk is MAGIC, IV,
            // then the encrypted zip.
            ZipOutputStream zip = new ZipOutputStream(encryptingStream(raw, key));
            // Only the base name goes into the entry, so the directories in srcPath are not
            // stored.
            zip.putNextEntry(new ZipEntry(src.getName()));
            copy(in, zip);
            zip.closeEntry();
            // Closing the zip writes its central directory and then closes the cipher stream,
            // which flushes the last block.
            zip.close();
            return true;
        } catch (IOException | GeneralSecurityException | RuntimeException e) {
            new File(destPath).delete();
            Api.log(LogQueue.LEVEL_ERROR, "ZipAndEncryptFile failed " + srcPath + ": " + e);
            return false;
        }
    }

    /**
     * Decrypts the file, or passes a plain zip through, and extracts only the first entry to
     * destPath whatever its name. An archive with no entries returns false and destPath is never
     * created.
     */
    public static boolean DecryptAndUnzipFile(String srcPath, String key, String destPath) {
        try (InputStream raw = new FileInputStream(srcPath)) {
            ZipInputStream zip = new ZipInputStream(decryptingStream(raw, key));
            if (zip.getNextEntry() == null) {
                return false;
            }
            try (OutputStream out = openOutput(destPath)) {
                copy(zip, out);
            }
            return true;
        } catch (IOException | GeneralSecurityException | RuntimeException e) {
            new File(destPath).delete();
            Api.log(LogQueue.LEVEL_ERROR, "DecryptAndUnzipFile failed " + srcPath + ": " + e);
            return false;
        }
    }

    /**
     * Writes MAGIC and a new random IV straight to out, then returns a stream that encrypts what
     * follows. Callers must close the returned stream, not only out, or the last padded block is
     * lost. A new IV is picked on every call, so the same file and key give different output.
     */
    static OutputStream encryptingStream(OutputStream out, String key) throws IOException, GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, secretKey(key), new IvParameterSpec(iv));
        out.write(MAGIC);
        out.write(iv);
        return new CipherOutputStream(out, cipher);
    }

    /**
     * Reads up to four bytes and checks them against MAGIC. On a mismatch, or when the input is
     * shorter than the header, the bytes read are pushed back and the stream is returned
     * unchanged. Example: a two-byte file "ab" gives read = 2, both bytes are unread, and the
     * caller reads "ab".
     */
    static InputStream decryptingStream(InputStream in, String key) throws IOException, GeneralSecurityException {
        PushbackInputStream pushback = new PushbackInputStream(new BufferedInputStream(in), MAGIC.length);
        byte[] head = new byte[MAGIC.length];
        int read = readFully(pushback, head);
        if (read < MAGIC.length || !Arrays.equals(head, MAGIC)) {
            // The pushback buffer holds exactly MAGIC.length bytes, which is the most that can
            // have been read here.
            if (read > 0) {
                pushback.unread(head, 0, read);
            }
            return pushback;
        }
        byte[] iv = new byte[IV_LENGTH];
        // A header followed by fewer than 16 bytes can't hold an IV, so this is treated as an
        // error rather than as plain data.
        if (readFully(pushback, iv) < IV_LENGTH) {
            throw new IOException("truncated encrypted file");
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, secretKey(key), new IvParameterSpec(iv));
        return new CipherInputStream(pushback, cipher);
    }

    /**
     * A key of any length yields a 16-byte AES key. A null key is hashed as if it were empty.
     */
    private static SecretKeySpec secretKey(String key) throws GeneralSecurityException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest((key == null ? "" : key).getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
    }

    /**
     * Loops because one read may return fewer bytes than asked for. The count returned is less
     * than buffer.length only at end of stream.
     */
    private static int readFully(InputStream in, byte[] buffer) throws IOException {
        int total = 0;
        while (total < buffer.length) {
            int n = in.read(buffer, total, buffer.length - total);
            if (n < 0) {
                break;
            }
            total += n;
        }
        return total;
    }

    /**
     * Creates missing parent directories first. A directory that can't be made shows up as the
     * exception from opening the file.
     */
    private static OutputStream openOutput(String path) throws IOException {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        return new BufferedOutputStream(new FileOutputStream(file));
    }

    /**
     * Copies to end of stream without closing either side; the callers own both streams.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[32 * 1024];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
    }

    /**
     * Each byte becomes two lowercase hex digits, high nibble first. The & 0xf strips sign
     * extension, so the byte -1 (0xff) gives "ff".
     */
    static String hex(byte[] bytes) {
        char[] digits = "0123456789abcdef".toCharArray();
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            out[2 * i] = digits[(bytes[i] >> 4) & 0xf];
            out[2 * i + 1] = digits[bytes[i] & 0xf];
        }
        return new String(out);
    }
}
