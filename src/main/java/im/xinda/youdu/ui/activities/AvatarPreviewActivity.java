/*
 * Shows the cropped avatar bitmap held in the shared Const.tempBitmap slot, and uploads it when
 * the user confirms. The slot is cleared once read, so each stored bitmap feeds one preview. The
 * upload result arrives as the NOTIFICATION_UPLOADAVATAR_RESULT notification. On success the
 * handler closes this screen with RESULT_OK, which makes the calling crop screen finish too.
 */
package im.xinda.youdu.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.ImageView;
import android.widget.TextView;

import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.lib.notification.NotificationHandler;
import im.xinda.youdu.sdk.utils.Const;
import im.xinda.youdu.sdk.utils.UiUtils;
import im.xinda.youdu.ui.R;

public class AvatarPreviewActivity extends BaseActivity{

    /**
     * The calling crop screens compare against this request code in onActivityResult.
     */
    public static final int REQUEST_CODE_AVATAR_PREVIEW = 4097;

    Bitmap mBitmap;
    private ImageView imageView;
    TextView tvConfirm;
    TextView tvCancel;

    @Override
    public void initSetting(Setting setting) {

    }

    @Override
    public void initSecondaryIfOvermuch() {

    }

    @Override
    public boolean handleIntent(Intent intent) {
        return false;
    }

    @Override
    public int getContentViewId() {
        return R.layout.avatar_preview;
    }

    @Override
    public void findViewsId() {
        UiUtils.INSTANCE.setStatusBarColorIfSupported(getWindow(), Color.BLACK, true);

        imageView = findViewById(R.id.ivPreview);
        tvConfirm = findViewById(R.id.confirm);
        tvCancel = findViewById(R.id.tvCancle);
    }

    @Override
    public void loadDataAndBindListeners() {
        mBitmap = Const.tempBitmap;
        // Clearing the slot drops the static reference once this activity holds the bitmap.
        Const.tempBitmap = null;
        imageView.setImageBitmap(mBitmap);

        tvConfirm.setOnClickListener(v -> {
            // The loading dialog stays up until the result notification dismisses it.
            showLoadingDialog(getString(R.string.uploading));
            YDApiClient.INSTANCE.getModelManager().getAvatarModel().uploadAvatar(mBitmap);
        });

        tvCancel.setOnClickListener(v -> {finish();});

    }

    /**
     * On failure a hint is shown and the screen stays open, so confirm can be tapped again.
     */
    @NotificationHandler(name = "NOTIFICATION_UPLOADAVATAR_RESULT")
    void onAvatarUplodaResult(boolean ret) {
        dismissLoadingDialog();
        if (ret) {
            showToast(getString(R.string.upload_successfully));
            setResult(Activity.RESULT_OK);
            finish();

        } else {
            showHint(getString(R.string.upload_failed), false);
        }
    }


}
