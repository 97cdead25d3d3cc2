/*
 * Abstract speech-recognition contract that keeps a ModelManager for subclasses and starts or
 * stops recognition for a given string key.
 */
package im.xinda.youdu.sdk.model;

public abstract class YDSpeechRecognitionModel {

    protected ModelManager modelMgr;

    public YDSpeechRecognitionModel(ModelManager mgr) {
        modelMgr = mgr;
    }

    public abstract void initSpeechConfig();

    public abstract void startRecognize(String key);

    public abstract void stopRecognize(String key);

}
