/*
 * A `ProgressBar` whose spinner runs only while it is visible. From Android M onward, it swaps in
 * a frame animation picked by the `black` style attribute, which defaults to false.
 */
package im.xinda.youdu.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

import im.xinda.youdu.sdk.utils.RUtilsKt;
import im.xinda.youdu.ui.R;

/**
 * 自动区分透明（白色）和黑色样式的ProgressBar
 */
public class YDProgressbar extends ProgressBar {

  public YDProgressbar(Context context, AttributeSet attrs) {
    super(context, attrs);
    initDrawable(context, attrs);
  }

  public YDProgressbar(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initDrawable(context, attrs);
  }

  @Override
  public void setVisibility(int v) {
    // Showing the bar turns indeterminate mode on and hiding it turns it off, so the animation
    // does not run while hidden.
    setIndeterminate(v == View.VISIBLE);
    super.setVisibility(v);
  }

  private void initDrawable(Context context, AttributeSet attrs) {
    setIndeterminate(true);
    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ProgressbarStyle);
    boolean isBlack = a.getBoolean(R.styleable.ProgressbarStyle_black, false);
    a.recycle();

    // Below Android M, the theme's default indeterminate drawable is kept. At M and above, the
    // resource must be an `AnimationDrawable` or the cast fails.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      AnimationDrawable progressDrawable = (AnimationDrawable) RUtilsKt.getDrawable(isBlack ? R.drawable.progressbar_loading_black_23 : R.drawable.progressbar_loading_23);
      setIndeterminateDrawable(progressDrawable);
    }
  }
}
