/*
 * Draws a circular busy indicator: a bordered ring, a short arc that rotates around it while
 * running, a filled inner disc, and centred text shown only while running. run() starts a handler
 * loop that advances the arc angle every 20 ms and redraws. stop() clears the flag so the loop
 * stops rescheduling. Colours, widths and text come from setters and are read at draw time.
 */
package im.xinda.youdu.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

public class ScanProgressView extends View {

	public ScanProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScanProgressView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * 设置外部圆环边颜色
	 */
	private int borderColor;

	public void setBorderColor(int borderColor) {
		this.borderColor = borderColor;
	}

	/**
	 * 设置外部圆环边宽度
	 */
	private int borderWidth;

	public void setBorderWidth(int borderWidth) {
		this.borderWidth = borderWidth;
	}

	/**
	 * 设置动态弧长度，越大越长，取值0-360
	 */
	private float runAngle = 30;

	public void setRunAngle(float runAngle) {
		this.runAngle = runAngle;
	}

	private String text;

	public void setText(String text) {
		this.text = text;
	}

	private int textColor;

	public void setTextColor(int textColor) {
		this.textColor = textColor;
	}

	private int textSize;

	public void setTextSize(int textSize) {
		this.textSize = textSize;
	}

	private float nowAngle = 0;

	private int runColor;

	public void setRunColor(int runColor) {
		this.runColor = runColor;
	}

	/**
	 * A divisor rather than pixels: width 300 with rate 10 gives 30 px of padding.
	 */
	private int paddingRate;

	/**
	 * 设置边缘内边距
	 * 
	 * @param padding
	 *            边距等于宽度除以这个值
	 */
	public void setPadding(int padding) {
		this.paddingRate = padding;
	}

	Paint p = new Paint();

	private boolean isRunning = false;
	private final Handler handler = new Handler();

	/**
	 * 开始动画
	 */
	public void run() {
		isRunning = true;
		handler.postDelayed(animationRunnable, 20);
	}

	/**
	 * 结束动画
	 */
	public void stop() {
		isRunning = false;
	}

	private final Runnable animationRunnable = new Runnable() {

		@Override
		public void run() {
			// 12 degrees per 20 ms tick, so one turn takes 30 ticks, about 600 ms; wrapping keeps
			// the angle within 0..360.
			nowAngle += 12f;
			if (nowAngle > 360) {
				nowAngle -= 360;
			}
			invalidate();
			// After stop(), the tick already queued runs once more, redraws without the arc and
			// does not reschedule.
			if (isRunning) {
				handler.postDelayed(animationRunnable, 20);
			}
		}
	};

	private int color;

	@Override
	public void setBackgroundColor(int color) {
		this.color = color;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec),
				getDefaultSize(0, heightMeasureSpec));
		// 高度取与宽度相同
		int childWidthSize = getMeasuredWidth();
		// Measures again with both specs set to the measured width, which makes the view square.
		heightMeasureSpec = widthMeasureSpec = MeasureSpec.makeMeasureSpec(
				childWidthSize, MeasureSpec.EXACTLY);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int canvW = canvas.getWidth();
		int canvH = canvas.getHeight();
		int padding = canvW / paddingRate;
		// Inset by the padding and half the border so the stroke stays inside. For example, width
		// 300, padding 30 and border 6 give edges at 33 and 267 and a radius of 150 - 3 - 30 =
		// 117.
		RectF rect = new RectF(0 + padding + borderWidth / (float) 2, 0
				+ padding + borderWidth / (float) 2, canvW - padding - borderWidth / (float) 2,
				canvH - padding - borderWidth / (float) 2);
		float c_x = canvW / (float) 2;
		float c_y = canvH / (float) 2;
		float radius = Math.min(c_x, c_y) - borderWidth / (float) 2 - padding;

		p.setAntiAlias(true);
		p.setColor(borderColor);
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeWidth(borderWidth);
		canvas.drawCircle(c_x, c_y, radius, p);

		if (isRunning) {
			p.setStrokeCap(Paint.Cap.ROUND);
			p.setColor(runColor);
			canvas.drawArc(rect, nowAngle, runAngle, false, p);
		}

		p.setStyle(Paint.Style.FILL);
		p.setColor(color);
		// The fill radius is one full border width smaller so the ring stays visible around the
		// disc.
		canvas.drawCircle(c_x, c_y, radius - borderWidth, p);

		if (isRunning) {
			p.setColor(textColor);
			p.setTextAlign(Paint.Align.CENTER);
			p.setTextSize(textSize);
			// The baseline is shifted down by half the text size to roughly centre the text
			// vertically.
			canvas.drawText(text, c_x, c_y + textSize / 2f, p);
		}
	}
}
