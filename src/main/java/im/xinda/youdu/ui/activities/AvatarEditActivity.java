/*
 * Shows an image file, whose path arrives as the "path" intent extra, in a zoomable crop view so
 * the user can frame an avatar. The cropped bitmap is then passed to the preview screen. Decoding
 * runs on the global executor, and the drawable is applied on the main executor. An OK result from
 * the preview closes this screen. A cancelled return rebuilds the layout and re-applies the kept
 * drawable.
 */
package im.xinda.youdu.ui.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.TextView;

import im.xinda.youdu.sdk.lib.log.Logger;
import im.xinda.youdu.sdk.lib.task.Task;
import im.xinda.youdu.sdk.lib.task.TaskManager;
import im.xinda.youdu.sdk.presenter.ImagePresenter;
import im.xinda.youdu.ui.R;
import im.xinda.youdu.ui.presenter.ActivityDispatcher;

import io.togoto.imagezoomcrop.cropoverlay.CropOverlayView;
import io.togoto.imagezoomcrop.photoview.PhotoView;

import java.io.File;

public class AvatarEditActivity extends BaseActivity{

    private PhotoView photoView;
    private CropOverlayView cropOverlayView;
    private TextView cropImage;
    private TextView tvCancle;
    private String path;
    private BitmapDrawable mDrawable;

    @Override
    public void initSetting(Setting setting) {

    }

    @Override
    public void initSecondaryIfOvermuch() {

    }

    @Override
    public boolean handleIntent(Intent intent) {
        // The stored path is what loadDataAndBindListeners decodes later.
        path = intent.getStringExtra("path");
        return false;
    }

    @Override
    public int getContentViewId() {
        return R.layout.avatar_edit;
    }

    @Override
    public void findViewsId() {
        photoView = findViewById(R.id.ivPicture);
        cropOverlayView = findViewById(R.id.overLay);

        photoView.setImageBoundsListener(() -> cropOverlayView.getImageBounds());

        cropImage = findViewById(R.id.cropImage);
        tvCancle = findViewById(R.id.tvCancle);

        // The crop is taken at click time, so it reflects the current pan and zoom.
        cropImage.setOnClickListener(v -> {ActivityDispatcher.gotoAvatarPreview(AvatarEditActivity.this, photoView.getCroppedImage());});
        tvCancle.setOnClickListener(v -> {finish();});
    }

    @Override
    public void loadDataAndBindListeners() {
        // Decoding happens off the main thread; only the view updates are posted back to it.
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() {
                ImagePresenter.getImageWidthAndHeight(path);

                try {
                    Bitmap bitmap = ImagePresenter.getBitmap(AvatarEditActivity.this, Uri.fromFile(new File(path)));
                    mDrawable = new BitmapDrawable(getResources(), bitmap);

                } catch (Exception e) {
                    // Any decode failure is logged and ends the task, leaving the photo view
                    // empty.
                    Logger.error(e);
                    return;
                }

                TaskManager.getMainExecutor().post(new Task() {
                    @Override
                    public void run() {
                        photoView.setImageDrawable(mDrawable);
                        // The fit scale becomes the minimum, with 2x and 3x as the zoom steps; the
                        // view starts fully fitted.
                        float minScale = photoView.setMinimumScaleToFit(mDrawable);
                        photoView.setMediumScale(minScale * 2);
                        photoView.setMaximumScale(minScale * 3);
                        photoView.setScale(minScale);
                    }
                });
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == AvatarPreviewActivity.REQUEST_CODE_AVATAR_PREVIEW && resultCode == RESULT_OK) {
            finish();
        } else if (resultCode == 0 && mDrawable != null && photoView != null) {
            setContentView(getContentViewId());
            findViewsId();
            photoView.setImageDrawable(mDrawable);
            float minScale = photoView.setMinimumScaleToFit(mDrawable);
            photoView.setMediumScale(minScale * 2);
            photoView.setMaximumScale(minScale * 3);
            photoView.setScale(minScale);

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
