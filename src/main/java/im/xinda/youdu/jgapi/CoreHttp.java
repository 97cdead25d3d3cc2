/*
 * Performs the HTTP POSTs behind CipherHttp using HttpURLConnection. Server, port and token are
 * statics shared by every instance. Each instance holds one request id, a cancel flag and the
 * connection in flight, so cancel from another thread can disconnect it. Every request is opened
 * through open and finished by readResponse or a streaming loop. Exceptions never leave the
 * request methods: fromException maps them to CURLE-style codes in an HttpResp. Uploads are
 * written whole to a temporary file first, so their exact length is known for fixed-length
 * streaming and progress.
 */
package im.xinda.youdu.jgapi;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Plain-HTTP transport of the Java core: JSON posts, multipart uploads and downloads to the server
 * set by Api.SetCloudDnsAddress. The session token goes in the header X-Youdu-Token.
 */
final class CoreHttp {
    static final String HEADER_TOKEN = "X-Youdu-Token";
    static final String HEADER_REQUEST_ID = "X-Youdu-Request-Id";

    /**
     * Timeouts are in milliseconds. The connect timeout applies to every request. READ_TIMEOUT
     * applies to plain posts, and TRANSFER_TIMEOUT (five minutes) to uploads and downloads, where
     * a single read may wait longer.
     */
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 60000;
    private static final int TRANSFER_TIMEOUT = 300000;
    private static final int BUFFER = 32 * 1024;

    /**
     * Process-wide settings read by every request. They are volatile so that a change from
     * setServer or setToken is seen by requests started later on other threads.
     */
    private static volatile String sServer = "";
    private static volatile String sIntranet = "";
    private static volatile int sPort = 0;
    private static volatile String sToken = "";

    /**
     * Null becomes empty and whitespace is trimmed, so server() and baseUrl can test length alone.
     */
    static void setServer(String server, String intranet, int port) {
        sServer = server == null ? "" : server.trim();
        sIntranet = intranet == null ? "" : intranet.trim();
        sPort = port;
    }

    /**
     * The first name wins, and the intranet name is used only when the first one is empty.
     */
    static String server() {
        return sServer.length() > 0 ? sServer : sIntranet;
    }

    static int port() {
        return sPort;
    }

    static void setToken(String token) {
        sToken = token == null ? "" : token;
    }

    static String token() {
        return sToken;
    }

    /** "http://host:port" of the configured server without a trailing slash, or "" when none is set. */
    static String baseUrl() {
        String host = server();
        if (host.length() == 0) {
            return "";
        }
        String url = host.contains("://") ? host : "http://" + host;
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        int hostStart = url.indexOf("://") + 3;
        boolean hasPort = url.indexOf(':', hostStart) > 0;
        if (!hasPort && sPort > 0) {
            int pathStart = url.indexOf('/', hostStart);
            url = pathStart < 0 ? url + ":" + sPort : url.substring(0, pathStart) + ":" + sPort + url.substring(pathStart);
        }
        return url;
    }

    /** base + path, or path itself when it is already absolute; "" when there is no server. */
    static String fullUrl(String path) {
        if (path == null) {
            return "";
        }
        // Absolute URLs bypass the configured server entirely.
        if (path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        String base = baseUrl();
        if (base.length() == 0) {
            return "";
        }
        // Exactly one slash joins base and path, so "a/b" and "/a/b" both give base + "/a/b".
        return path.startsWith("/") ? base + path : base + "/" + path;
    }

    /** One field of a multipart body. */
    static final class Part {
        final String name;
        final String value;
        final String filePath;
        final String fileName;
        final String mimeType;
        final String password;
        /**
         * Name of the text field that receives the MD5 of the bytes this part actually sends, or
         * null for no digest.
         */
        final String digestField;

        private Part(String name, String value, String filePath, String fileName, String mimeType,
                     String password, String digestField) {
            this.name = name;
            this.value = value;
            this.filePath = filePath;
            this.fileName = fileName;
            this.mimeType = mimeType;
            this.password = password;
            this.digestField = digestField;
        }

        /**
         * A null value becomes empty, so writeUtf8 never receives null.
         */
        static Part text(String name, String value) {
            return new Part(name, value == null ? "" : value, null, null, null, null, null);
        }

        /** a file, decrypted with password when it is not empty; digestField names a text part that gets its FileId */
        static Part file(String name, String path, String fileName, String mimeType, String password, String digestField) {
            // A null or empty fileName falls back to the file's base name, and a null mimeType to
            // application/octet-stream.
            String fn = fileName == null || fileName.length() == 0 ? new File(path).getName() : fileName;
            return new Part(name, null, path, fn, mimeType == null ? "application/octet-stream" : mimeType,
                    password, digestField);
        }
    }

    /**
     * Fixed for the life of the instance and sent with every request in the request-id header.
     */
    private final String mRequestId;
    private final String mRandomSequence;
    /**
     * These three fields are written by cancel and open from any thread and read by the transfer
     * loops. close clears mConnection when a request ends.
     */
    private volatile CipherHttpCallback mCallback;
    private volatile boolean mCancelled;
    private volatile HttpURLConnection mConnection;

    /**
     * A null or empty id is replaced by a random UUID. The random sequence mixes the bits of
     * Math.random with nanoTime; this class only hands it out and never sends it.
     */
    CoreHttp(String requestId) {
        mRequestId = requestId == null || requestId.length() == 0 ? UUID.randomUUID().toString() : requestId;
        mRandomSequence = Long.toHexString(Double.doubleToLongBits(Math.random()) ^ System.nanoTime());
    }

    String requestId() {
        return mRequestId;
    }

    String randomSequence() {
        return mRandomSequence;
    }

    void setCallback(CipherHttpCallback callback) {
        mCallback = callback;
    }

    /**
     * The flag is set first, so a request not yet opened fails at the check in open. Then any live
     * connection is disconnected, so a blocked read or write ends with an exception. Nothing
     * resets the flag, so the instance stays cancelled.
     */
    void cancel() {
        mCancelled = true;
        HttpURLConnection connection = mConnection;
        if (connection != null) {
            connection.disconnect();
        }
    }

    HttpResp postBody(String url, String body, String contentType) {
        return postBody(url, body, contentType, READ_TIMEOUT);
    }

    HttpResp postBody(String url, String body, String contentType, int readTimeout) {
        HttpURLConnection connection = null;
        try {
            // The body is encoded up front so its exact byte length can be fixed before sending. A
            // null body is sent as empty.
            byte[] data = (body == null ? "" : body).getBytes(StandardCharsets.UTF_8);
            connection = open(url, contentType, readTimeout);
            connection.setFixedLengthStreamingMode(data.length);
            OutputStream out = connection.getOutputStream();
            out.write(data);
            out.close();
            return readResponse(connection);
        } catch (Exception e) {
            return fromException(e);
        } finally {
            close(connection);
        }
    }

    HttpResp postMultipart(String url, List<Part> parts) {
        // A random boundary keeps the separator from matching file content in practice.
        String boundary = "----YouduBoundary" + UUID.randomUUID().toString().replace("-", "");
        File bodyFile = null;
        HttpURLConnection connection = null;
        try {
            // Reading or decrypting a source file can fail here. That is reported as a file error
            // before any connection opens.
            try {
                bodyFile = File.createTempFile("ydhttp", ".body");
                writeMultipart(bodyFile, boundary, parts);
            } catch (IOException | RuntimeException e) {
                return HttpResp.failure(HttpResp.CURLE_READ_ERROR, HttpResp.ERR_FILE, "multipart: " + e);
            }
            // The temp file's size is the exact Content-Length. This allows fixed-length streaming
            // and gives a known upload total for progress.
            long total = bodyFile.length();
            connection = open(url, "multipart/form-data; boundary=" + boundary, TRANSFER_TIMEOUT);
            connection.setFixedLengthStreamingMode(total);
            OutputStream out = connection.getOutputStream();
            InputStream in = new FileInputStream(bodyFile);
            try {
                byte[] buffer = new byte[BUFFER];
                long sent = 0;
                int n;
                while ((n = in.read(buffer)) > 0) {
                    // Checked before each 32 KB chunk, so cancel stops the upload between writes.
                    // Progress reports bytes sent against the body total, with the download fields
                    // left at zero.
                    checkCancelled();
                    out.write(buffer, 0, n);
                    sent += n;
                    progress(0, 0, total, sent);
                }
            } finally {
                in.close();
            }
            out.close();
            return readResponse(connection);
        } catch (Exception e) {
            return fromException(e);
        } finally {
            // The temp body file is deleted on every path: success, failure or cancel.
            close(connection);
            if (bodyFile != null) {
                bodyFile.delete();
            }
        }
    }

    /** POSTs the JSON request; a non-JSON 2xx answer is the file, saved to path (encrypted with password if set). */
    HttpResp download(String url, String jsonBody, String path, String password) {
        HttpURLConnection connection = null;
        File dest = new File(path);
        try {
            byte[] data = jsonBody.getBytes(StandardCharsets.UTF_8);
            connection = open(url, "application/json; charset=utf-8", TRANSFER_TIMEOUT);
            connection.setFixedLengthStreamingMode(data.length);
            OutputStream req = connection.getOutputStream();
            req.write(data);
            req.close();

            int status = connection.getResponseCode();
            String contentType = connection.getContentType();
            // A non-2xx status or any JSON content type means the answer is not file content. It
            // is read into the HttpResp body and path is not written.
            boolean isJson = contentType != null && contentType.toLowerCase().contains("json");
            if (status < 200 || status >= 300 || isJson) {
                return readResponse(connection);
            }
            // getContentLengthLong gives -1 when the length is unknown, and then the progress
            // total is the number of bytes received so far.
            long total = connection.getContentLengthLong();
            File parent = dest.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            InputStream in = connection.getInputStream();
            OutputStream out;
            try {
                out = new BufferedOutputStream(new FileOutputStream(dest));
                // With a password the file is saved in CipherHttp's encrypted format, header
                // first. Without one the raw bytes are written.
                if (password != null && password.length() > 0) {
                    out = CipherHttp.encryptingStream(out, password);
                }
            } catch (IOException | java.security.GeneralSecurityException e) {
                in.close();
                return new HttpResp(HttpResp.CURLE_WRITE_ERROR, HttpResp.ERR_FILE, "cannot write " + path + ": " + e,
                        status, "", contentType);
            }
            long now = 0;
            try {
                byte[] buffer = new byte[BUFFER];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    checkCancelled();
                    out.write(buffer, 0, n);
                    now += n;
                    progress(total > 0 ? total : now, now, 0, 0);
                }
            } finally {
                in.close();
                // Closing out finishes the cipher's last block when encrypting.
                out.close();
            }
            // A final report with the total equal to the bytes received, so listeners see
            // completion even when the length was unknown.
            progress(now, now, 0, 0);
            return new HttpResp(HttpResp.CURLE_OK, HttpResp.ERR_NONE, "", status, "", contentType);
        } catch (Exception e) {
            // Any exception, including a cancel mid-transfer, deletes the file at path, so a
            // partial download isn't left behind.
            dest.delete();
            return fromException(e);
        } finally {
            close(connection);
        }
    }

    /**
     * Checks for cancel first and records the connection in mConnection so cancel can disconnect
     * it. All headers are set here, before any output, since HttpURLConnection rejects header
     * changes once connected. The token is read once from the shared static and left out when
     * empty.
     */
    private HttpURLConnection open(String url, String contentType, int readTimeout) throws IOException {
        checkCancelled();
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        mConnection = connection;
        connection.setConnectTimeout(CONNECT_TIMEOUT);
        connection.setReadTimeout(readTimeout);
        connection.setUseCaches(false);
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", contentType);
        connection.setRequestProperty(HEADER_REQUEST_ID, mRequestId);
        String token = sToken;
        if (token.length() > 0) {
            connection.setRequestProperty(HEADER_TOKEN, token);
        }
        return connection;
    }

    /**
     * Status 400 and above reads the error stream, which may be null, giving an empty body. The
     * body is decoded as UTF-8 whatever the content type says. The transport code is always
     * CURLE_OK here, so HTTP errors show only in the status and message.
     */
    private HttpResp readResponse(HttpURLConnection connection) throws IOException {
        int status = connection.getResponseCode();
        InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        String body = "";
        if (in != null) {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[BUFFER];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    checkCancelled();
                    bytes.write(buffer, 0, n);
                }
                body = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
            } finally {
                in.close();
            }
        }
        String message = status >= 200 && status < 300 ? "" : connection.getResponseMessage();
        return new HttpResp(HttpResp.CURLE_OK, HttpResp.ERR_NONE, message, status, body, connection.getContentType());
    }

    /**
     * Writes the parts to bodyFile in list order. A file part with a password is read through
     * decryptingStream, so the body holds plain content and the MD5 covers those same bytes.
     * Digest fields are collected and written after all listed parts, because a digest is known
     * only after its file has been copied.
     */
    private void writeMultipart(File bodyFile, String boundary, List<Part> parts) throws IOException {
        OutputStream out = new BufferedOutputStream(new FileOutputStream(bodyFile));
        try {
            List<Part> digests = new ArrayList<>();
            for (Part part : parts) {
                if (part.filePath == null) {
                    writeTextPart(out, boundary, part.name, part.value);
                    continue;
                }
                writeAscii(out, "--" + boundary + "\r\n");
                writeUtf8(out, "Content-Disposition: form-data; name=\"" + part.name + "\"; filename=\""
                        + part.fileName.replace("\"", "_") + "\"\r\n");
                writeAscii(out, "Content-Type: " + part.mimeType + "\r\n\r\n");
                MessageDigest md5;
                try {
                    md5 = MessageDigest.getInstance("MD5");
                } catch (java.security.NoSuchAlgorithmException e) {
                    throw new IOException(e);
                }
                InputStream in;
                // decryptingStream passes a file without the header straight through, so a
                // password on a plain file still uploads it unchanged.
                if (part.password != null && part.password.length() > 0) {
                    try {
                        in = CipherHttp.decryptingStream(new FileInputStream(part.filePath), part.password);
                    } catch (java.security.GeneralSecurityException e) {
                        throw new IOException(e);
                    }
                } else {
                    in = new FileInputStream(part.filePath);
                }
                try {
                    byte[] buffer = new byte[BUFFER];
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                        md5.update(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                writeAscii(out, "\r\n");
                if (part.digestField != null) {
                    digests.add(Part.text(part.digestField, CipherHttp.hex(md5.digest())));
                }
            }
            for (Part part : digests) {
                writeTextPart(out, boundary, part.name, part.value);
            }
            // The boundary with trailing dashes ends the multipart body.
            writeAscii(out, "--" + boundary + "--\r\n");
        } finally {
            out.close();
        }
    }

    /**
     * Names and values go out as UTF-8, since they may not be ASCII.
     */
    private static void writeTextPart(OutputStream out, String boundary, String name, String value) throws IOException {
        writeAscii(out, "--" + boundary + "\r\n");
        writeUtf8(out, "Content-Disposition: form-data; name=\"" + name + "\"\r\n");
        writeAscii(out, "Content-Type: text/plain; charset=utf-8\r\n\r\n");
        writeUtf8(out, value);
        writeAscii(out, "\r\n");
    }

    private static void writeAscii(OutputStream out, String s) throws IOException {
        out.write(s.getBytes(StandardCharsets.US_ASCII));
    }

    private static void writeUtf8(OutputStream out, String s) throws IOException {
        out.write(s.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Reads the callback once, so a concurrent SetCallback can't change it between the check and
     * the call. Exceptions from the callback are logged and dropped, so they never abort a
     * transfer.
     */
    private void progress(double dltotal, double dlnow, double ultotal, double ulnow) {
        CipherHttpCallback callback = mCallback;
        if (callback != null) {
            try {
                callback.OnProgress(dltotal, dlnow, ultotal, ulnow);
            } catch (RuntimeException e) {
                Api.log(LogQueue.LEVEL_WARNING, "progress callback failed: " + e);
            }
        }
    }

    /**
     * CancelledException is an IOException, so a cancel unwinds through the normal I/O error
     * paths.
     */
    private void checkCancelled() throws IOException {
        if (mCancelled) {
            throw new CancelledException();
        }
    }

    /**
     * A set cancel flag wins over the exception's type, so a disconnect caused by cancel is
     * reported as aborted whatever exception it produced. SocketTimeoutException is a subclass of
     * InterruptedIOException, and both map to timeout. FileNotFoundException is reported as a file
     * error rather than a network one.
     */
    private HttpResp fromException(Exception e) {
        int curl;
        if (mCancelled || e instanceof CancelledException) {
            curl = HttpResp.CURLE_ABORTED_BY_CALLBACK;
        } else if (e instanceof MalformedURLException || e instanceof IllegalArgumentException) {
            curl = HttpResp.CURLE_URL_MALFORMAT;
        } else if (e instanceof UnknownHostException) {
            curl = HttpResp.CURLE_COULDNT_RESOLVE_HOST;
        } else if (e instanceof ConnectException || e instanceof NoRouteToHostException) {
            curl = HttpResp.CURLE_COULDNT_CONNECT;
        } else if (e instanceof SocketTimeoutException || e instanceof InterruptedIOException) {
            curl = HttpResp.CURLE_OPERATION_TIMEDOUT;
        } else if (e instanceof FileNotFoundException) {
            return HttpResp.failure(HttpResp.CURLE_READ_ERROR, HttpResp.ERR_FILE, String.valueOf(e));
        } else {
            curl = HttpResp.CURLE_RECV_ERROR;
        }
        return HttpResp.failure(curl, HttpResp.ERR_NONE, String.valueOf(e));
    }

    /**
     * Clears mConnection so a later cancel doesn't disconnect a finished connection.
     */
    private void close(HttpURLConnection connection) {
        if (connection != null) {
            connection.disconnect();
        }
        mConnection = null;
    }

    /**
     * Marker type that fromException treats as a user abort.
     */
    private static final class CancelledException extends IOException {
        CancelledException() {
            super("cancelled");
        }
    }
}
