/*
 * Shows the voice-recording overlay: a volume-level image, a tip text, and a mic or cancel icon on
 * a rounded background. inflateContent builds the views and starts with isUp set. Because of that,
 * the first setFingerUp(false) switches to the mic layout. After that, setFingerUp swaps between
 * the slide-up-to-cancel and release-to-cancel looks only when the state changes, and setShort
 * shows a too-short warning. mode and isUp are shared state: isStart reports mode 0, and setVoice
 * redraws the volume only while isUp is false.
 */
package im.xinda.youdu.ui.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import im.xinda.youdu.sdk.utils.LanguageUtil;
import im.xinda.youdu.sdk.utils.RUtilsKt;
import im.xinda.youdu.ui.R;

/**
 * 录制语音对话框
 */
public class VoiceDialog extends TranslucentDialog {
	/**音量图片数组 */
	private final int[] vIndex = {
		R.drawable.a12300_064_01,
		R.drawable.a12300_064_02,
		R.drawable.a12300_064_03,
		R.drawable.a12300_064_04,
		R.drawable.a12300_064_05,
		R.drawable.a12300_064_06,
		R.drawable.a12300_064_07,
		R.drawable.a12300_064_08,
		R.drawable.a12300_064_09,
		R.drawable.a12300_064_10,
		R.drawable.a12300_064_11,
		R.drawable.a12300_064_12,
		R.drawable.a12300_064_13
		};

	/**
	 * 0 while recording and 1 after setShort; setFingerUp and setVoice both reset it to 0.
	 */
	private int mode;
	/**提示TextView */
	private TextView tips;
	/**音量音阶 */
	private ImageView volumn;
	/**动画图片 */
	private ImageView ivImg;
	/**是否开始 */
	private boolean actionDown = false;
	private LinearLayout ll;
	/**
	 * Index into vIndex for the current volume; setVoice keeps it within 1 to 12, so entry 0 is
	 * shown only by the reset in setFingerUp.
	 */
	private int nowIndex;
	private final Context context;

	/**
	 * 构造方法
	 * @param context 上下文
	 */
	public VoiceDialog(Context context) {
		super(context);
		this.context = context;
		// Not cancelable, so the back key cannot close it during recording.
		setCancelable(false);
	}

	/**
	 * 设置是否开始
	 * @param actionDown 是否开始
	 */
	public void setActionDown(boolean actionDown) {
		this.actionDown = actionDown;
	}

	private boolean isUp;

	/**是否在上滑取消 */
	public void setFingerUp(boolean isUp) {
		mode = 0;
		// Before inflateContent has run there are no views, and isUp is left unchanged.
		if (tips == null) {
			return;
		}
		// The views change only when the state flips, so repeated calls with the same value do
		// nothing.
		if(isUp && !this.isUp){
			tips.setText(LanguageUtil.getString(R.string.release_and_cancel));
			volumn.setVisibility(View.INVISIBLE);
			ivImg.setImageDrawable(RUtilsKt.getDrawable(R.drawable.a12300_063));//cancel
			ll.setBackground(RUtilsKt.getDrawable(R.drawable.shape_red_round_70));
		}else if(!isUp && this.isUp){
			tips.setText(LanguageUtil.getString(R.string.slide_up_to_cancel));
			volumn.setImageDrawable(RUtilsKt.getDrawable(vIndex[0]));
			ivImg.setImageDrawable(RUtilsKt.getDrawable(R.drawable.a12300_062));//mic
			volumn.setVisibility(View.VISIBLE);
			ll.setBackground(RUtilsKt.getDrawable(R.drawable.shape_black_round));
		}
	   this.isUp = isUp;
	}

	/**
	 * 设置为录音过短提示
	 */
	public void setShort() {
		mode = 1;
		// Setting isUp stops setVoice from redrawing the volume over the warning.
		isUp = true;
		if (tips != null) {
			tips.setText(LanguageUtil.getString(R.string.speech_too_short));
	        volumn.setImageDrawable(RUtilsKt.getDrawable(R.drawable.record_warn_icon));
		} else {
			if (this.isShowing()) {
				this.dismiss();
			}
		}
	}


	public boolean isStart() {
		return mode == 0;
	}


	public void setVoice(int db) {
		if (db < 0) {
			return;
		}
		// Maps decibels to a step: 60 dB gives rint(20 / 2.5) = 8, 40 dB or less clamps to 1, and
		// 70 dB or more clamps to 12.
		int t = (int) Math.rint(((db-40) / 2.5));
		mode = 0;
		nowIndex = Math.max(1, t);
		nowIndex = Math.min(12, nowIndex);
		if (!isUp) {
			setAnimation();
		}
	}

	public void setAnimation(){
		volumn.setImageDrawable(RUtilsKt.getDrawable(vIndex[nowIndex]));
	}

	@Override
	protected View inflateContent() {
		// Starts in the cancel state so the first setFingerUp(false) switches the views to the
		// microphone layout.
		isUp = true;
		ll = (LinearLayout) LayoutInflater.from(context).inflate(
				R.layout.dialog_voice_layout2, null);
		tips = (TextView) ll.findViewById(R.id.dialog_voice_textview);
		volumn = (ImageView) ll.findViewById(R.id.ivVolumn);
		ivImg = (ImageView) ll.findViewById(R.id.dialog_voice_imageview);

		nowIndex = 0;
		return ll;
	}

}
