/*
 * Declares the file-upload contract. uploadApiType reports which of two paths applies: QINIU goes
 * through the Qiniu SDK's uploadFile with its completion handler and options, and YOUDU goes
 * through the other API. The contract also covers fetching upload tokens, recording uploads,
 * resolving download URLs and moving files into a session space. It lists network-disk error codes
 * as well.
 */
package im.xinda.youdu.sdk.model;

import android.util.Pair;

import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadOptions;

public abstract class YDUploadModel {
    public static final String NOTIFICATION_NAME_MOVE_TO_GROUP_ZONE_DONE = "NOTIFICATION_NAME_MOVE_TO_GROUP_ZONE_DONE";

    public static final String SERVER_EXCEED_LIMIT = "SERVER_EXCEED_LIMIT";
    public static final String LOCAL_FILE_IS_NOT_EXIST = "LOCAL_FILE_IS_NOT_EXIST";

    protected YDUploadModel() {
    }

    public abstract UPLOAD_API_TYPE uploadApiType();

    /**
     * The result is a Boolean paired with two strings, not a bare token.
     */
    public abstract Pair<Boolean, Pair<String, String>> getUploadToken(String fileType);

    public abstract boolean qiniuUploadRecord(String filename, long filelen, String key, String token);

    public abstract Pair<String, String> getDownloadUrlAndKey(String filename);

    public abstract void uploadFile(String filePath, String key, String token, UpCompletionHandler upCompletionHandler, UploadOptions uploadOpt);

    public abstract void moveFileToSessionSpace(final String sessionId, final String sessionType, final String fileLink);


    public enum UPLOAD_API_TYPE {
        QINIU,//通过七牛SDK
        YOUDU,//通过有度的api
    }

    /**
     * Each constant carries a fixed numeric code. There is no lookup from a code back to a
     * constant here, so matching a server code means comparing it against getCode() of each value.
     */
    public enum NetDiskError {
        INVALID_PARAMS(2),
        FILE_NOT_EXISTS(1000),
        STORAGE_ERROR(1100),
        NOT_ENOUGH_STORAGE(1101),
        CHECK_FILE_EXISTS_ERROR(1102),
        ERROR_SAVING_FILE(1103),
        FILE_NAME_EXISTS(1105),
        ERROR_DETECTING_UPLOAD_RIGHT(1106),
        NO_RIGHT_TO_UPLOAD_OR_MODIFY(1107);
        private final int code;

        NetDiskError(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

    }

}
