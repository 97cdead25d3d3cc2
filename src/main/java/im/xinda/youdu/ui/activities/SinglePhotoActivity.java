package im.xinda.youdu.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.lib.utils.StringUtils;
import im.xinda.youdu.sdk.utils.Utils;
import im.xinda.youdu.ui.R;

/**
 * 查看一张图片；带按钮文字时可确认：给了 sessionId 则设为该会话的聊天背景（失败 resultCode 1），否则返回 path
 */
public class SinglePhotoActivity extends BaseActivity {

    private static final int RESULT_FAILED = 1;

    private String path;
    private String buttonText;
    private String sessionId;

    @Override
    public boolean handleIntent(Intent intent) {
        path = intent.getStringExtra("path");
        buttonText = intent.getStringExtra("text");
        sessionId = intent.getStringExtra("sessionId");
        return StringUtils.isEmptyOrNull(path);
    }

    @Override
    public int getContentViewId() {
        return R.layout.activity_single_photo;
    }

    @Override
    public void initSetting(Setting setting) {
    }

    @Override
    public void findViewsId() {
    }

    @Override
    public void loadDataAndBindListeners() {
        ImageView imageView = findViewById(R.id.single_photo_iv);
        imageView.setImageBitmap(decode(path, Utils.getDeviceWidth(this)));
        imageView.setOnClickListener(v -> finish());
        Button button = findViewById(R.id.single_photo_button);
        if (StringUtils.isEmptyOrNull(buttonText) || Utils.isAllDigital(buttonText)) {
            // 只查看（text 也可能是消息 id）
            return;
        }
        button.setVisibility(View.VISIBLE);
        button.setText(buttonText);
        button.setOnClickListener(v -> {
            if (sessionId == null) {
                Intent data = new Intent();
                data.putExtra("path", path);
                setResult(Activity.RESULT_OK, data);
                finish();
                return;
            }
            showLoadingDialog("");
            YDApiClient.INSTANCE.getModelManager().getSessionModel().setBackground(sessionId, path, success -> {
                dismissLoadingDialog();
                setResult(success ? Activity.RESULT_OK : RESULT_FAILED);
                finish();
            });
        });
    }

    /** 按屏宽缩小解码，避免大图占满内存 */
    private static Bitmap decode(String path, int maxWidth) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        while (options.outWidth / (sample * 2) >= maxWidth) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    @Override
    public void initSecondaryIfOvermuch() {
    }
}
