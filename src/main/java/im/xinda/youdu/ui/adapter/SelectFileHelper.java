/*
 * Selection contract for files keyed by fid strings: add one or many, remove, check membership,
 * download.
 */
package im.xinda.youdu.ui.adapter;

import im.xinda.youdu.sdk.utils.File;

import java.util.HashSet;

public interface SelectFileHelper {

    boolean onSelected(String fid);

    boolean onSelected(HashSet<String> fids);

    void requestDownload(File file);

    boolean onRemoved(String fid);

    void onMultiSelected();

    boolean contain(String fid);
}
