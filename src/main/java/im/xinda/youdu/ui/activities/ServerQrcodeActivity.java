/*
 * Shows the server QR code image, read from a fixed file in internal storage. For an authenticated
 * user it also offers a one-row list to share that image with coworkers. Tapping the row sends an
 * ACTION_SEND intent holding the file's URI through ActivityDispatcher.gotoShare with request code
 * SHARE_AT. A RESULT_OK for that code shows a success hint. setListview reads tags and listView,
 * so it relies on initSetting and findViewsId having run first.
 */
package im.xinda.youdu.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import im.xinda.youdu.sdk.item.MoreInfo;
import im.xinda.youdu.sdk.lib.utils.FileUtils;
import im.xinda.youdu.sdk.model.YDLoginModel;
import im.xinda.youdu.sdk.presenter.ImagePresenter;
import im.xinda.youdu.ui.R;
import im.xinda.youdu.ui.adapter.AboutAdapter;
import im.xinda.youdu.ui.presenter.ActivityDispatcher;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ServerQrcodeActivity extends BaseActivity {

    private final Context context = this;

    private ListView listView;

    private ImageView qrcodeIV;

    private AboutAdapter adapter;

    /**
     * Filled in initSetting because the labels come from string resources. The row label doubles
     * as the key the click handler matches on.
     */
    private String[] tags;

    /**
     * The same path is used to load the bitmap and to build the shared file URI, so both always
     * refer to one image.
     */
    private final String qrcodePath = FileUtils.INTERNAL_FILE_PATH + "/Qrcode.jpg";

    public static final int SHARE_AT = 1;

    @Override
    public int getContentViewId() {
        return R.layout.activity_server_setting;
    }

    @Override
    public void initSetting(Setting setting) {
        // A single label; setListview reads it as tags[0].
        tags = new String[]{getString(R.string.repost_to_workmate)};
        setting.title = getString(R.string.server_qrcode);
        setting.navigationIcon = NavigationIcon.BACK;

    }

    @Override
    public void findViewsId() {
        listView = (ListView) findViewById(R.id.server_setting_listview);
    }

    @Override
    public void loadDataAndBindListeners() {
        qrcodeIV = (ImageView) findViewById(R.id.qrcode_imageview);
        setListview();
    }

    public void setListview() {
        qrcodeIV.setVisibility(View.VISIBLE);
        Bitmap bitmap = ImagePresenter.getBitmap(qrcodePath);
        qrcodeIV.setImageBitmap(bitmap);
        listView.setVisibility(View.VISIBLE);
        // When the user is not authenticated, no list rows are built, so only the image is shown.
        if (YDLoginModel.isAuthed()) {
            List<MoreInfo> infos = new ArrayList<>();
            infos.add(new MoreInfo(0, tags[0], true));
            adapter = new AboutAdapter(this, infos);
            adapter.setOnItemClickListener((s) -> {
                // Rows are dispatched by their label text, which here can only be the share entry.
                if (s.equals(tags[0])) {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(qrcodePath)));
                    ActivityDispatcher.gotoShare(context, intent, SHARE_AT);
                }
            });
        }

        listView.setAdapter(adapter);
    }
    @Override
    protected void onActivityResult(int requestCode,int resultCode,Intent data){
        // Only a successful return from the share flow started with SHARE_AT shows the hint; other
        // codes and cancelled results fall through to the base class silently.
        if(resultCode==RESULT_OK){
            if(requestCode==SHARE_AT){
                showHint(getString(R.string.repost_success),true);
            }
        }
        super.onActivityResult(requestCode,resultCode,data);
    }

    @Override
    public boolean handleIntent(Intent intent) {
        return false;
    }

    @Override
    public void initSecondaryIfOvermuch() {
    }
}
