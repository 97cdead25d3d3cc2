package im.xinda.youdu.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import im.xinda.youdu.sdk.utils.Album;
import im.xinda.youdu.sdk.utils.Utils;
import im.xinda.youdu.ui.R;
import im.xinda.youdu.ui.utils.IntentWrapper;

import java.util.ArrayList;

/**
 * 相册大图浏览与勾选（AlbumActivity 打开）；确认时 send=true，返回时带回当前勾选
 */
public class GalleryActivity extends BaseActivity {

    /** 要浏览的相册，由 ActivityDispatcher.gotoGallerySelector 设置 */
    public static Album album;

    private int maxSize;
    private int index;
    private ArrayList<String> selected;
    private String confirmText;

    private ViewPager viewPager;
    private CheckBox selectCb;
    private Button confirmButton;

    @Override
    public boolean handleIntent(Intent intent) {
        maxSize = intent.getIntExtra("showSize", 9);
        index = intent.getIntExtra("index", 0);
        selected = intent.getStringArrayListExtra("list");
        confirmText = intent.getStringExtra("confirmText");
        if (selected == null) {
            selected = new ArrayList<>();
        }
        return album == null || album.size() == 0;
    }

    @Override
    public int getContentViewId() {
        return R.layout.activity_gallery;
    }

    @Override
    public void initSetting(Setting setting) {
        setting.title = album.getName();
        setting.navigationIcon = NavigationIcon.BACK;
    }

    @Override
    public void findViewsId() {
        viewPager = findViewById(R.id.gallery_viewpager);
        selectCb = findViewById(R.id.gallery_select_cb);
        confirmButton = findViewById(R.id.gallery_confirm_button);
    }

    @Override
    public void loadDataAndBindListeners() {
        final int width = Utils.getDeviceWidth(this);
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return album.size();
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                return view == object;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                ImageView imageView = new ImageView(GalleryActivity.this);
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imageView.setImageBitmap(decode(album.get(position).path, width));
                container.addView(imageView);
                return imageView;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView((View) object);
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateSelectState(position);
            }
        });
        selectCb.setOnClickListener(v -> {
            String path = album.get(viewPager.getCurrentItem()).path;
            if (selected.contains(path)) {
                selected.remove(path);
            } else if (selected.size() < maxSize) {
                selected.add(path);
            } else {
                showHint(getString(R.string.fs_selection_limit, String.valueOf(maxSize)), false);
            }
            updateSelectState(viewPager.getCurrentItem());
        });
        confirmButton.setOnClickListener(v -> {
            if (selected.isEmpty()) {
                selected.add(album.get(viewPager.getCurrentItem()).path);
            }
            setResult(Activity.RESULT_OK, IntentWrapper.galleryBackIntent(selected, viewPager.getCurrentItem(), true));
            finish();
        });
        viewPager.setCurrentItem(Math.min(index, album.size() - 1), false);
        updateSelectState(viewPager.getCurrentItem());
    }

    private void updateSelectState(int position) {
        selectCb.setChecked(selected.contains(album.get(position).path));
        String text = confirmText == null ? getString(R.string.determine) : confirmText;
        confirmButton.setText(selected.isEmpty() ? text : text + "(" + selected.size() + ")");
    }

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
    public void onBackPressed() {
        // 返回相册时带回勾选变化
        setResult(Activity.RESULT_OK, IntentWrapper.galleryBackIntent(selected, viewPager.getCurrentItem(), false));
        super.onBackPressed();
    }

    @Override
    public void initSecondaryIfOvermuch() {
    }
}
