/*
 * Holds the id, name and size of a file carried in a message, along with a local path that stays
 * out of the serialized content. Audio, image and video segments reuse these fields and pass their
 * own ContentType through the protected constructor.
 */
package im.xinda.youdu.sdk.segment;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

// 文件类消息段: 序列化为消息内容 {"msgType":3,"id":...,"name":...,"size":...}
public class FileSegment extends MsgSegmentBase implements Serializable {

    private String id;

    private String name;

    private long size;

    // 本地路径, 不写入消息内容
    private String filePath;

    public FileSegment() {
        super(ContentType.FILE);
    }

    /**
     * Lets subclasses keep every file field while reporting a different content type.
     */
    protected FileSegment(ContentType contentType) {
        super(contentType);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    /**
     * fastjson skips this getter when serializing, so the local path never goes into the message
     * content.
     */
    @JSONField(serialize = false)
    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
}
