/*
 * One cached translation of a message, stored through the xutils annotations. The row holds the
 * session, the message id, the source and target language codes, a translator code and the
 * translated text. Lookups use those five values together, so one message can have several rows
 * that differ in language or engine.
 */
package im.xinda.youdu.sdk.datastructure.tables;

import im.xinda.youdu.sdk.lib.xutils.db.annotation.Column;
import im.xinda.youdu.sdk.lib.xutils.db.annotation.Id;
import im.xinda.youdu.sdk.lib.xutils.db.annotation.Table;

import java.io.Serializable;

// 消息翻译结果, 按 (sessionId, msgId, 源语言, 目标语言, 翻译引擎) 查询
@Table(name = "t_translation")
public class Translation implements Serializable {

    /**
     * Auto-increment row id. Lookups go through the five key fields, not through this id.
     */
    @Id(column = "id")
    private long id;

    @Column(column = "sessionId")
    private String sessionId;

    @Column(column = "msgId")
    private long msgId;

    /**
     * Language codes are plain strings, matched as they are stored. This class does no
     * normalising, so two spellings of the same language are different values.
     */
    @Column(column = "sourceLanguageCode")
    private String sourceLanguageCode;

    @Column(column = "targetLanguageCode")
    private String targetLanguageCode;

    /**
     * An int code whose values are not defined here. A row with no code set holds 0.
     */
    @Column(column = "translatorCode")
    private int translatorCode;

    /**
     * The translated text, null until set.
     */
    @Column(column = "translation")
    private String translation;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public long getMsgId() {
        return msgId;
    }

    public void setMsgId(long msgId) {
        this.msgId = msgId;
    }

    public String getSourceLanguageCode() {
        return sourceLanguageCode;
    }

    public void setSourceLanguageCode(String sourceLanguageCode) {
        this.sourceLanguageCode = sourceLanguageCode;
    }

    public String getTargetLanguageCode() {
        return targetLanguageCode;
    }

    public void setTargetLanguageCode(String targetLanguageCode) {
        this.targetLanguageCode = targetLanguageCode;
    }

    public int getTranslatorCode() {
        return translatorCode;
    }

    public void setTranslatorCode(int translatorCode) {
        this.translatorCode = translatorCode;
    }

    public String getTranslation() {
        return translation;
    }

    public void setTranslation(String translation) {
        this.translation = translation;
    }
}
